/*
 * Starts the app offline on an empty files directory and checks the first-run copy of the bundled
 * files, the order of the splash and web URLs, and a copy that fails.
 */
package com.privirio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Appli.WebViewEnregistree.class)
public class DemarrageTest {
	@Test
	public void premierDemarrageHorsLigneCopieLesAssetsEtOuvreWeb() {
		Appli.enLigne(false);
		MainActivity a = Appli.demarrer();
		String dossier = a.getFilesDir().getAbsolutePath() + "/";
		for (String f : new String[] {"properties.ini", "web/index.html", "splash/index.html", "images/logo.png"})
			assertTrue(f, new File(dossier + f).isFile());
		// Index 0 is the first URL loaded after demarrer clears the list, which is the splash page
		// from the APK assets.
		assertEquals("file:///android_asset/splash/index.html", Appli.urls.get(0));
		assertEquals("file:///" + dossier + "web/index.html", Appli.dernierUrl(""));
	}

	@Test
	public void copieInterrompueNEstPasMarqueeFaite() {
		Appli.enLigne(false);
		File dossier = RuntimeEnvironment.getApplication().getFilesDir();
		// A directory at web/index.html blocks writing that file, and properties.ini is then
		// expected to be missing.
		assertTrue(new File(dossier, "web/index.html").mkdirs());
		MainActivity a = Appli.demarrer();
		assertTrue(a.erreurDansLesEtapes);
		assertFalse(new File(dossier, "properties.ini").exists());
	}
}
