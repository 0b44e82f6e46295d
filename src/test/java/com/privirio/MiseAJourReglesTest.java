/*
 * Checks AppliClubUpdater's difference rules and AppliClubFileManager's path limits without
 * starting an activity. A fixed local set of files at version 1 is compared with a server listing,
 * and only the listing's versionApp or versionAssets changes between cases. Writes and deletes
 * that reach above the files directory are refused.
 */
package com.privirio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the update rests on: what to download, what to delete, and where files may go. */
@RunWith(RobolectricTestRunner.class)
public class MiseAJourReglesTest {
	/**
	 * Nested objects are folders, and each leaf maps a file name to a number. getTailleKo adds
	 * these numbers up for the files to download.
	 */
	static final String FICHIERS = "\"files\":{\"web\":{\"index.html\":\"2\"},\"images\":{\"logo.png\":\"1\",\"fond.png\":\"3\"},"
			+ "\"splash\":{\"index.html\":\"1\"},\"js\":{\"app.js\":\"1\",\"lib\":{\"a.js\":\"4\"}}}}";
	AppliClubFileManager fm;

	@Before
	public void fichiersLocaux() {
		fm = new AppliClubFileManager(RuntimeEnvironment.getApplication());
		// Local state: versions 1 and 1, plus web/ancien.html, which the listing does not contain.
		fm.ecrireFichier("properties.ini", "versionApp=1\nversionAssets=1\n".getBytes());
		for (String f : new String[] {"web/index.html", "web/ancien.html", "images/logo.png", "splash/index.html", "js/app.js"})
			fm.ecrireFichier(f, new byte[] {1});
	}

	AppliClubUpdater differences(int versionApp, int versionAssets) {
		AppliClubUpdater u = new AppliClubUpdater(RuntimeEnvironment.getApplication(), fm);
		assertTrue(u.calculDesDifferences("{\"versionApp\":\"" + versionApp + "\",\"versionAssets\":\"" + versionAssets + "\"," + FICHIERS));
		return u;
	}

	@Test
	public void calculDesDifferences() {
		AppliClubUpdater memes = differences(1, 1);
		assertTrue(memes.getFichiersATelecharger().isEmpty());
		assertTrue(memes.getFichiersASupprimer().isEmpty());

		// With only versionApp raised, the expected downloads are the web, images and splash files
		// listed, and their size is 2 + 3 + 1 = 6. The local logo.png is not among them.
		AppliClubUpdater appli = differences(2, 1);
		assertEquals(new HashSet<>(Arrays.asList("web/index.html", "images/fond.png", "splash/index.html")),
				appli.getFichiersATelecharger().keySet());
		assertEquals(6, appli.getFichiersATelecharger().getTailleKo());
		// web/ancien.html is local but not listed, so it is to be deleted.
		assertEquals(new HashSet<>(Arrays.asList("web/ancien.html")), appli.getFichiersASupprimer().keySet());

		// With only versionAssets raised, the js files are expected instead, and the nested lib
		// folder gives the path js/lib/a.js.
		AppliClubUpdater assets = differences(1, 2);
		assertEquals(new HashSet<>(Arrays.asList("js/app.js", "js/lib/a.js")), assets.getFichiersATelecharger().keySet());
		assertEquals(new HashSet<>(Arrays.asList("web/ancien.html")), assets.getFichiersASupprimer().keySet());

		FichiersList liste = new FichiersList();
		liste.put("web/index.html", 2);
		// A second put for the same path replaces the first size, so the total is 5 and not 7.
		liste.put("web/index.html", 5);
		assertEquals(5, liste.getTailleKo());
	}

	@Test
	public void cheminHorsDuDossierDeLAppliRefuse() throws Exception {
		File dehors = new File(fm.getPath() + "../dehors.txt");
		// The write reports true, yet no file appears outside the app's directory.
		assertTrue(fm.ecrireFichier("../dehors.txt", new byte[] {1}));
		assertFalse(dehors.exists());

		assertTrue(dehors.createNewFile());
		FichiersList liste = new FichiersList();
		liste.put("../dehors.txt", 0);
		// Deleting through the same path returns false, and the file outside stays.
		assertFalse(fm.supprimerFichiers(liste));
		assertTrue(dehors.exists());
	}
}
