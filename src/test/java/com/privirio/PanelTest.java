/*
 * Runs the app online against local HTTP servers on the port of the app_appdomaine property, and
 * checks each job that goes through the panel: the startup update, forms, requests, image uploads
 * and previews. PanelServer is started before each test and stopped after it, as is the bare
 * HttpServer where a test uses one. demarrer waits until the update has run and a GCM id is
 * stored, so that later links can send that id.
 */
package com.privirio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import panel.PanelServer;

/** The jobs that go through the club's panel, against the stand-in in stubs/panel. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Appli.WebViewEnregistree.class)
public class PanelTest {
	/**
	 * The panel's base URL. Its port is where both test servers listen.
	 */
	static final String PANEL = System.getProperty("app_appdomaine");
	/**
	 * The content that PanelServer serves. Uploaded images are written under its envois folder.
	 */
	static final File CONTENU = new File("stubs/panel/content");
	PanelServer panel;
	HttpServer sansContenu;
	MainActivity a;
	String dossier;

	@Before
	public void demarrerPanel() throws Exception {
		panel = new PanelServer(URI.create(PANEL).getPort(), CONTENU);
	}

	void demarrer() {
		Appli.enLigne(true);
		a = Appli.demarrer();
		dossier = a.getFilesDir().getAbsolutePath() + "/";
		// Waiting for both flags means later links do not race the update and do not send an empty
		// registration_id.
		Appli.attendre(() -> a.aEteMisAJour && a.gcm.getRegistrationId().length() > 0);
	}

	@After
	public void arreter() {
		if (panel != null) panel.stop();
		if (sansContenu != null) sansContenu.stop(0);
	}

	String lire(String f) throws Exception {
		return new String(Files.readAllBytes(new File(dossier + f).toPath()), "UTF-8");
	}

	@Test
	public void miseAJourTelechargeCeQuiAChangeEtSupprimeLeReste() throws Exception {
		demarrer();
		// Index 1 comes right after the asset splash at index 0: the splash page copied into the
		// files directory.
		assertEquals("file:///" + dossier + "splash/index.html", Appli.urls.get(1));
		assertEquals("file:///" + dossier + "web/index.html", Appli.dernierUrl(""));
		assertTrue(lire("web/index.html").contains("version 2"));
		assertTrue(lire("properties.ini").contains("versionApp=2"));
		assertTrue(new File(dossier + "js/app.js").isFile());
		assertTrue(new File(dossier + "images/fond.png").isFile());
		// The update is expected to have deleted logo.png.
		assertFalse(new File(dossier + "images/logo.png").exists());
	}

	@Test
	public void sansPanelLeDemarrageOuvreWebSansRienTelecharger() throws Exception {
		// With nothing listening on the port, the start still reaches web/index.html and keeps the
		// version 1 files, and a preview reports a server reply error.
		panel.stop();
		panel = null;
		demarrer();
		assertEquals("file:///" + dossier + "web/index.html", Appli.dernierUrl(""));
		assertTrue(lire("properties.ini").contains("versionApp=1"));
		assertTrue(new File(dossier + "images/logo.png").isFile());
		Appli.lien(a, "preview://prev?idapplication=1");
		assertEquals("javascript:messagePreviewErreurReponseServeur()", Appli.attendreUrl("javascript:messagePreview"));
	}

	/** A panel that lists version 2 of the bundled files, then answers each file with 204 No Content and a preview with a bare word. */
	@Test
	public void fichiersNonServisGardentLeurContenu() throws Exception {
		panel.stop();
		panel = null;
		sansContenu = HttpServer.create(new InetSocketAddress("localhost", URI.create(PANEL).getPort()), 0);
		sansContenu.createContext("/", ex -> {
			String chemin = ex.getRequestURI().getPath();
			// The files listing announces versionApp 2. A preview gets the bare word, and any
			// other path gets an empty body.
			byte[] corps = (chemin.contains("/files/") ? "{\"versionApp\":\"2\",\"versionAssets\":\"1\",\"files\":{\"web\":{\"index.html\":\"1\"},"
					+ "\"images\":{\"logo.png\":\"1\"},\"splash\":{\"index.html\":\"1\"}}}" : chemin.contains("preview") ? "maintenance" : "").getBytes();
			// For HttpServer, a length of -1 means no body follows, which suits the 204 status.
			ex.sendResponseHeaders(corps.length > 0 ? 200 : 204, corps.length > 0 ? corps.length : -1);
			ex.getResponseBody().write(corps);
			ex.close();
		});
		sansContenu.start();
		demarrer();
		// The bundled contents and properties.ini at version 1 are expected to stay, because the
		// files came back empty.
		assertTrue(lire("web/index.html").contains("<h1>Accueil</h1>"));
		assertTrue(lire("properties.ini").contains("versionApp=1"));
		Appli.lien(a, "preview://prev?idapplication=1");
		assertEquals("javascript:messagePreviewErreurReponseServeur()", Appli.attendreUrl("javascript:messagePreview"));
	}

	@Test
	public void formulaireEnvoyeAvecLIdentifiantGcm() {
		demarrer();
		// The form: prefix is followed by the full panel address, and the data parameter is
		// percent-encoded.
		Appli.lien(a, "form:" + PANEL + "/form?data=%7B%0A%20%20%22nom%22%3A%20%22Jean%22%0A%7D");
		String r = Appli.attendreUrl("javascript:retourForm(");
		// The expected echo has registration_id added to the data, with its double quotes shown as
		// doubled single quotes.
		assertTrue(r, r.startsWith("javascript:retourForm(\"1-Formulaire recu : data={   ''nom'': ''Jean'',   ''registration_id'': ''"
				+ a.gcm.getRegistrationId() + "'' }"));
		Appli.enLigne(false);
		// Offline, the page gets messagePasInternetApresForm.
		Appli.lien(a, "form:" + PANEL + "/form?data=x");
		assertEquals("javascript:messagePasInternetApresForm()", Appli.dernierUrl(""));
	}

	@Test
	public void requeteRepondueAvecSonId() {
		demarrer();
		Appli.lien(a, "requete" + PANEL + "/requete?idrequete=3&nom=Jean");
		String r = Appli.attendreUrl("javascript:retourRequeteHttp(");
		// The reply gives the idrequete value, then the parameters plus registration_id as JSON,
		// encoded with Uri.encode.
		assertEquals("javascript:retourRequeteHttp('3','" + android.net.Uri.encode("{\"idrequete\":\"3\",\"nom\":\"Jean\",\"registration_id\":\""
				+ a.gcm.getRegistrationId() + "\"}") + "')", r);
	}

	@Test
	public void imageEnvoyeeAuPanel() throws Exception {
		demarrer();
		// Uploads images/fond.png from the files directory. Both the reply and the saved copy in
		// envois show 104 bytes.
		Appli.lien(a, "envoiimage" + PANEL + "/envoiimage?name=fond.png");
		String r = Appli.attendreUrl("javascript:retourEnvoiImage(");
		assertEquals("javascript:retourEnvoiImage('image%20fond.png%20recue%20(104%20octets)')", r);
		assertEquals(104, new File(CONTENU, "envois/fond.png").length());
		// An unknown path gives an empty retourEnvoiImage.
		Appli.lien(a, "envoiimage" + PANEL + "/inconnu?name=fond.png");
		Appli.attendreUrl("javascript:retourEnvoiImage('')");
	}

	@Test
	public void previewDUneAppliConnueOuNon() {
		demarrer();
		Appli.lien(a, "preview://prev?idapplication=1");
		// Known id 1 gives the panel address of that app's web index, and id 9 gets the
		// incorrect-credentials message with the server's text.
		assertEquals("javascript:preview('" + PANEL + "/export/app/1/web/index.html')", Appli.attendreUrl("javascript:preview("));
		Appli.lien(a, "preview://prev?idapplication=9");
		assertEquals("javascript:messagePreviewIdentifiantsIncorrects('identifiants incorrects')",
				Appli.attendreUrl("javascript:messagePreviewIdentifiantsIncorrects("));
	}
}
