package com.privirio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

/** Test helper: starts MainActivity as the home screen does and keeps every URL its WebView loads. */
public final class Appli {
	/**
	 * Iterating must hold the list's own lock, as dernierUrl and Start do.
	 */
	public static final List<String> urls = Collections.synchronizedList(new ArrayList<String>());

	/** The WebView of Robolectric, keeping each loaded URL. */
	@Implements(WebView.class)
	public static class WebViewEnregistree extends ShadowWebView {
		@Implementation
		protected void loadUrl(String url) {
			urls.add(url);
			// Calling super keeps the shadow's own record, which tests read through
			// getLastLoadedUrl.
			super.loadUrl(url);
		}
	}

	public static void enLigne(boolean enLigne) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network reads as offline.
		shadowOf(cm).setActiveNetworkInfo(enLigne ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Launches MainActivity with the launcher intent and runs the main looper until web/index.html is open. */
	public static MainActivity demarrer() {
		return demarrer(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
	}

	public static ActivityController<MainActivity> demarrer(Intent intent) {
		// Cleared so that urls.get(0) is the first load of this start.
		urls.clear();
		intent.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
		MainActivity a = c.get();
		attendre(() -> a.webViewStarted);
		return c;
	}

	/** Runs the main looper until the condition holds; fails after 20 seconds. */
	public static void attendre(java.util.function.BooleanSupplier condition) {
		long fin = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > fin) throw new AssertionError("timed out; loaded: " + urls);
			// This runs the tasks posted to the main looper; the sleep gives background threads
			// time to move on.
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		// One more pass runs whatever the step that met the condition has posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a loaded URL that starts with the prefix and gives it. */
	public static String attendreUrl(String prefixe) {
		attendre(() -> dernierUrl(prefixe) != null);
		// The latest match wins, since dernierUrl scans from the end.
		return dernierUrl(prefixe);
	}

	public static String dernierUrl(String prefixe) {
		synchronized (urls) {
			for (int i = urls.size() - 1; i >= 0; i--) if (urls.get(i).startsWith(prefixe)) return urls.get(i);
		}
		return null;
	}

	/** Hands a link of the page to the app's WebViewClient, as the WebView does. */
	public static boolean lien(MainActivity a, String url) {
		// True means the app took the link and the WebView will not load it.
		return shadowOf(a.webView).getWebViewClient().shouldOverrideUrlLoading(a.webView, url);
	}
}
