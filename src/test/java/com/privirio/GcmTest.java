package com.privirio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** GCM registration, pushes, and links into the app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Appli.WebViewEnregistree.class)
public class GcmTest {
	/**
	 * Kept so that a test can pause and resume the same activity.
	 */
	ActivityController<MainActivity> c;
	MainActivity a;

	@Before
	public void demarrer() {
		Appli.enLigne(false);
		c = Appli.demarrer(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		a = c.get();
	}

	/** GCM's part: the push broadcast, then the service that the manifest's receiver started, run as Android does. */
	void pousser(String message, String module) {
		Context app = RuntimeEnvironment.getApplication();
		// The receiver only gets this broadcast if the manifest registers it for this action and
		// category, and the next lines check that it started GcmIntentService.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.privirio")
				.putExtra("message", message).putExtra("module", module));
		// The condition is already true, so attendre skips its loop and idles the main looper
		// once, which delivers the broadcast.
		Appli.attendre(() -> true);
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		// create() only sets the service up, so onHandleIntent is called directly with the intent
		// that the receiver started.
		Robolectric.buildIntentService(GcmIntentService.class, service).create().get().onHandleIntent(service);
		Appli.attendre(() -> true);
	}

	@Test
	public void enregistrementGardeLIdentifiantJusquANouvelleVersion() {
		// GcmRegister.onResume registers on a background thread, so the test polls until an id is
		// stored.
		Appli.attendre(() -> a.gcm.getRegistrationId().length() > 0);
		String id = a.gcm.getRegistrationId();
		SharedPreferences prefs = a.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
		assertEquals(id, prefs.getString("registration_id", ""));
		// The resume runs onResume again, but the stored id is not empty for the current version,
		// so no new registration starts.
		c.pause().resume();
		assertEquals(id, a.gcm.getRegistrationId());

		// Raising versionCode to 2 makes it differ from the stored appVersion text, so
		// getRegistrationId gives "" before any new registration.
		shadowOf(a.getPackageManager()).getInternalMutablePackageInfo("com.privirio").versionCode = 2;
		assertEquals("", a.gcm.getRegistrationId());
		c.pause().resume();
		// The next resume sees the empty id and registers again. register returns a new random id,
		// and the version is now stored as the text "2".
		Appli.attendre(() -> a.gcm.getRegistrationId().length() > 0);
		assertNotEquals(id, a.gcm.getRegistrationId());
		assertEquals("2", prefs.getString("appVersion", ""));
	}

	@Test
	public void pushAppliDevantAfficheLeDialogue() {
		pousser("Match avance a 14h", "actus");
		// The dialog's message is the pushed text, and its positive button is expected to load
		// setPage with the pushed module.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Notification", shadowOf(d).getTitle());
		assertEquals("Match avance a 14h", shadowOf(d).getMessage());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("javascript:setPage('actus')", Appli.attendreUrl("javascript:setPage("));
	}

	@Test
	public void pushAppliDerriereNotifieEtOuvreLeModuleAuRetour() {
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		// Tells the client that the last loaded page has finished, as the WebView would, before
		// the activity is paused.
		shadowOf(a.webView).getWebViewClient().onPageFinished(a.webView, Appli.dernierUrl(""));
		c.pause();
		// An empty message is expected to give neither a notification nor a dialog.
		pousser("", "actus");
		assertNull(shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		pousser("Nouvel article", "actus");
		Notification n = shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID);
		assertEquals("Privirio", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Nouvel article", n.extras.getString(Notification.EXTRA_TEXT));
		// The notification's tap intent opens MainActivity, and the resume is then expected to
		// load setPage for the pushed module.
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		c.resume();
		assertEquals("javascript:setPage('actus')", Appli.dernierUrl(""));
	}

	@Test
	public void lienVersLAppliOuvreSonModule() {
		Intent lien = new Intent(Intent.ACTION_VIEW, Uri.parse("privirio://ouvrir?module=agenda")).addCategory(Intent.CATEGORY_BROWSABLE);
		assertEquals(MainActivity.class.getName(), a.getPackageManager().resolveActivity(lien, 0).activityInfo.name);
		MainActivity b = Appli.demarrer(lien).get();
		// Reports 100% progress as the WebView would once the page has loaded, after which setPage
		// for the link's module is expected.
		shadowOf(b.webView).getWebChromeClient().onProgressChanged(b.webView, 100);
		assertEquals("javascript:setPage('agenda')", Appli.attendreUrl("javascript:setPage("));
	}
}
