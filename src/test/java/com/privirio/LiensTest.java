/*
 * Hands links to the app's WebViewClient as the page would and checks what MainActivity does with
 * each. It checks the Intent started for phone, mail, maps, web, video, share, calendar, scanner
 * and camera, and the javascript: URL loaded back into the page. Each test starts the app offline
 * from the launcher. Some make the package manager resolve an intent, or register a content
 * provider, so that a scanner or camera app seems installed. The last test covers the back and
 * menu keys and the page's goBack through the history.
 */
package com.privirio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The page's links to the device's apps and to the app's own screens, the keys and the history. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Appli.WebViewEnregistree.class)
public class LiensTest {
	MainActivity a;

	@Before
	public void demarrer() {
		Appli.enLigne(false);
		a = Appli.demarrer();
	}

	/**
	 * True from the client means it took the link and the WebView does not load it. Robolectric's
	 * getNextStartedActivity gives null when nothing was started.
	 */
	Intent ouvert(String lien) {
		assertTrue(Appli.lien(a, lien));
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Makes the package manager resolve this intent to an activity of the given package, so that a
	 * lookup for an app able to handle it finds one.
	 */
	void installer(Intent intent, String paquet) {
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = paquet;
		ri.activityInfo.name = paquet + ".Main";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(intent, ri);
	}

	@Test
	public void telMailGeoWebOuvrentLesApplisDeLAppareil() {
		// A tel: link is passed unchanged as the data of an ACTION_VIEW intent.
		Intent i = ouvert("tel:0102030405");
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("tel:0102030405", i.getDataString());
		assertEquals("mailto:club@example.org", ouvert("mailto:club@example.org").getDataString());
		// A geo: link becomes a maps web address that keeps its q query, and a web: link loses its
		// prefix.
		assertEquals("http://maps.google.com/maps?q=1%20rue%20du%20Stade", ouvert("geo:0,0?q=1%20rue%20du%20Stade").getDataString());
		assertEquals("http://club.example.org/", ouvert("web:http://club.example.org/").getDataString());
	}

	@Test
	public void videoOuvreVideoActivityEnAutoplay() {
		Intent i = ouvert("video://videos.example.org/embed/42");
		assertEquals(VideoActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("http://videos.example.org/embed/42", i.getStringExtra(VideoActivity.URL));
		// Each pair is the URL given to VideoActivity and the URL it loads. autoplay=1 follows ?
		// when there is no query and & after an existing one, and a trailing slash is removed
		// first.
		String[][] cas = {{"http://v.example.org/42", "http://v.example.org/42?autoplay=1"},
				{"http://v.example.org/42?t=3", "http://v.example.org/42?t=3&autoplay=1"},
				{"http://v.example.org/42/", "http://v.example.org/42?autoplay=1"}};
		for (String[] c : cas) {
			VideoActivity v = Robolectric.buildActivity(VideoActivity.class, new Intent().putExtra(VideoActivity.URL, c[0])).setup().get();
			assertEquals(c[1], shadowOf(v.webView).getLastLoadedUrl());
		}
	}

	@Test
	public void preferenceGardeEtRendUneValeur() {
		// The first link stores U13 under equipe. The second link has no query, so it reads the
		// value back through retourPreference.
		Appli.lien(a, "preference://equipe?U13");
		Appli.lien(a, "preference://equipe");
		assertEquals("javascript:retourPreference('equipe','U13')", Appli.dernierUrl(""));
		Appli.attendre(() -> a.gcm.getRegistrationId().length() > 0);
		String id = a.gcm.getRegistrationId();
		// If the page could write appVersion=99, getRegistrationId would return "" for the
		// mismatched version, so the one equality below checks that neither key was changed by the
		// page.
		Appli.lien(a, "preference://registration_id?x");
		Appli.lien(a, "preference://appVersion?99");
		assertEquals(id, a.gcm.getRegistrationId());
	}

	@Test
	public void partageOuvreLeChoixDePartage() {
		Intent i = ouvert("partage://club.example.org/match");
		assertEquals(Intent.ACTION_CHOOSER, i.getAction());
		Intent envoi = i.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, envoi.getAction());
		assertEquals("http://club.example.org/match", envoi.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void calendrierOuvreLAjoutDEvenement() {
		// The parameters are percent-decoded. begintime and endtime are year, month, day, hour and
		// minute separated by spaces, and month 3 is expected to come out as March.
		Intent i = ouvert("calendrier://title=Match%20U13&begintime=2027%203%2014%2015%2030&endtime=2027%203%2014%2017%2000"
				+ "&location=Stade&description=Contre%20Lyon&allday=false");
		assertEquals(Intent.ACTION_INSERT, i.getAction());
		assertEquals(CalendarContract.Events.CONTENT_URI, i.getData());
		assertEquals("Match U13", i.getStringExtra(CalendarContract.Events.TITLE));
		assertEquals("Stade", i.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
		assertEquals("Contre Lyon", i.getStringExtra(CalendarContract.Events.DESCRIPTION));
		assertFalse(i.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true));
		Calendar debut = Calendar.getInstance();
		debut.setTimeInMillis(i.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		assertEquals(2027, debut.get(Calendar.YEAR));
		assertEquals(Calendar.MARCH, debut.get(Calendar.MONTH));
		assertEquals(14, debut.get(Calendar.DAY_OF_MONTH));
		assertEquals(15, debut.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, debut.get(Calendar.MINUTE));
		long fin = i.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0);
		// From 15:30 to 17:00 is 90 minutes, which is 5,400,000 ms, allowed one second either way.
		assertEquals(90 * 60 * 1000L, fin - debut.getTimeInMillis(), 1000);
		assertEquals("Match", ouvert("calendrier://?title=Match").getStringExtra(CalendarContract.Events.TITLE));
	}

	@Test
	public void codescannerLanceLeScannerEtRendSonResultat() {
		// With no scanner installed, the link is still taken and a dialog is shown.
		assertTrue(Appli.lien(a, "codescanner://licence"));
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

		installer(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), "com.google.zxing.client.android");
		Appli.lien(a, "codescanner://licence");
		ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		// The scan reply comes back through retourCodeBarre with the link's id, the format, and
		// the text percent-encoded, so "123 456" becomes 123%20456.
		shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "123 456").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
		// Idles the main looper once so that the page call posted from the result has run before
		// the last URL is read.
		Appli.attendre(() -> true);
		assertEquals("javascript:retourCodeBarre('licence','EAN_13','123%20456')", Appli.dernierUrl(""));
	}

	/** The device's media scanner, which Android asks for a content address of the photo's file before the camera starts. */
	public static class ScannerMedia extends ContentProvider {
		@Override public Bundle call(String methode, String chemin, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, new Uri.Builder().scheme("content").authority(MediaStore.AUTHORITY).path(chemin).build());
			return b;
		}
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The camera: a real JPEG, 300x200, turned by its EXIF orientation, in the file behind the address it was given. */
	String photographier(String lien) throws Exception {
		Appli.lien(a, lien);
		ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		// The camera writes to the file behind the EXTRA_OUTPUT address that the app supplied.
		File f = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// 300 wide by 200 high. With the EXIF 90-degree rotation added below, the upright image is
		// 200 wide by 300 high.
		assertTrue(ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", f));
		ExifInterface exif = new ExifInterface(f.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();
		// The result carries no intent, so the app has to read the photo from the file it named.
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
		return Appli.dernierUrl("");
	}

	@Test
	public void photoRecadreeTourneeEtRendue() throws Exception {
		// Without a camera app, the page gets messagePasDAppareilPhoto.
		Appli.lien(a, "photo://carre");
		assertEquals("javascript:messagePasDAppareilPhoto()", Appli.dernierUrl(""));

		installer(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera");
		// Registers ScannerMedia under the media store authority, so that a call to that authority
		// gets an answer.
		Robolectric.setupContentProvider(ScannerMedia.class, MediaStore.AUTHORITY);
		// Photos are numbered from 1 under images/. carre is expected to give a 400 by 400 square.
		assertEquals("javascript:retourPhoto('photo_1.png')", photographier("photo://carre"));
		Bitmap carre = BitmapFactory.decodeFile(a.getFilesDir() + "/images/photo_1.png");
		assertEquals(400, carre.getWidth());
		assertEquals(400, carre.getHeight());

		assertEquals("javascript:retourPhoto('photo_2.png')", photographier("photo://150"));
		Bitmap grand = BitmapFactory.decodeFile(a.getFilesDir() + "/images/photo_2.png");
		assertEquals(100, grand.getWidth());
		assertEquals(150, grand.getHeight());
	}

	@Test
	public void lienInternetHorsLigneAfficheLeMessageAuChargement() {
		// The client returns false for this local page, so the WebView loads it. Offline,
		// messagePasInternet follows once progress reaches 100.
		String page = "file:///" + a.getFilesDir() + "/web/page.html?internet";
		assertFalse(Appli.lien(a, page));
		shadowOf(a.webView).getWebChromeClient().onProgressChanged(a.webView, 100);
		assertEquals("javascript:messagePasInternet()", Appli.attendreUrl("javascript:messagePasInternet()"));
	}

	@Test
	public void touchesEtRetourDansLHistorique() {
		// The back and menu keys are taken by the activity and passed to the page as javascript:
		// calls.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("javascript:keyBackSmartphone()", Appli.dernierUrl(""));
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertEquals("javascript:keyMenu()", Appli.dernierUrl(""));

		String dossier = "file:///" + a.getFilesDir() + "/";
		WebView w = a.webView;
		// The history holds the asset splash, the copied splash, web/index.html, then two more web
		// pages, and match.html is the current entry.
		for (String url : new String[] {"file:///android_asset/splash/index.html", dossier + "splash/index.html",
				dossier + "web/index.html", dossier + "web/equipe.html", dossier + "web/match.html"})
			shadowOf(w).pushEntryToHistory(url);
		// Hands match.html to the client as the current page, as the WebView would on navigation.
		Appli.lien(a, dossier + "web/match.html");
		MainActivity.WebAppInterface smartphone = (MainActivity.WebAppInterface) shadowOf(w).getJavascriptInterface("Smartphone");
		// The first goBack is expected to land on web/index.html rather than equipe.html. The
		// second is expected to finish the activity rather than go back to the splash entries.
		smartphone.goBack();
		assertEquals(dossier + "web/index.html", w.copyBackForwardList().getCurrentItem().getUrl());
		assertFalse(a.isFinishing());
		smartphone.goBack();
		assertTrue(a.isFinishing());
	}
}
