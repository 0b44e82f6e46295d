package com.privirio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app's start, as the home screen does it, online; prints each URL that the WebView loaded. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Appli.WebViewEnregistree.class)
public class Start {
	@Test
	public void start() {
		Appli.enLigne(true);
		MainActivity a = Appli.demarrer();
		// Waits for the update so that the list includes the loads that follow it.
		Appli.attendre(() -> a.aEteMisAJour);
		synchronized (Appli.urls) {
			for (String url : Appli.urls) System.out.println("loaded: " + url);
		}
	}
}
