// Stand-in for the club's panel server, which can't be had here: a small working replacement on
// the JDK alone, serving the app's files, versions and previews from a content folder (one
// subfolder an app, named by its id) and answering the page's forms, requests and image uploads.
// Run: java stubs/panel/PanelServer.java PORT CONTENT_FOLDER
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class PanelServer {
	/** The app's own folders, listed flat; the others are listed nested. */
	private static final java.util.List<String> A_PLAT = Arrays.asList("web", "images", "splash");
	private final File contenu;
	private final HttpServer serveur;

	public PanelServer(int port, File contenu) throws IOException {
		this.contenu = contenu;
		serveur = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		serveur.createContext("/", this::traiter);
		serveur.start();
	}

	public void stop() {
		serveur.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new PanelServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("panel on http://localhost:" + args[0] + " serving " + new File(args[1]).getAbsolutePath());
	}

	private void traiter(HttpExchange ex) throws IOException {
		try {
			String chemin = ex.getRequestURI().getPath();
			String requete = ex.getRequestURI().getRawQuery();
			byte[] corps = ex.getRequestBody().readAllBytes();
			if (chemin.startsWith("/index.php/export/files/idapplication/")) {
				File appli = appli(chemin.substring(chemin.lastIndexOf('/') + 1));
				if (appli == null) repondre(ex, 404, "erreur:application inconnue");
				else repondre(ex, 200, listeFichiers(appli));
			} else if (chemin.startsWith("/export/app/")) {
				String[] parties = chemin.substring("/export/app/".length()).split("/", 2);
				File appli = appli(parties[0]);
				File f = appli == null || parties.length < 2 ? null : new File(appli, parties[1]);
				if (f == null || !f.isFile() || !f.getCanonicalPath().startsWith(appli.getCanonicalPath() + File.separator))
					repondre(ex, 404, "introuvable");
				else repondre(ex, 200, Files.readAllBytes(f.toPath()));
			} else if (chemin.equals("/index.php/export/preview")) {
				String id = parametres(requete).get("idapplication");
				if (appli(id) == null) repondre(ex, 200, "erreur:identifiants incorrects");
				else repondre(ex, 200, "url:http://localhost:" + serveur.getAddress().getPort() + "/export/app/" + id + "/web/index.html");
			} else if (chemin.equals("/form")) {
				String recu = URLDecoder.decode(new String(corps, StandardCharsets.UTF_8), "UTF-8");
				envois().mkdirs();
				try (Writer w = new FileWriter(new File(envois(), "formulaires.txt"), true)) {
					w.write(recu + "\n");
				}
				repondre(ex, 200, "Formulaire recu : " + recu.replace('\n', ' '));
			} else if (chemin.equals("/requete")) {
				StringBuilder json = new StringBuilder("{");
				for (Map.Entry<String, String> p : parametres(new String(corps, StandardCharsets.UTF_8)).entrySet())
					json.append(json.length() > 1 ? "," : "").append(chaine(p.getKey())).append(':').append(chaine(p.getValue()));
				repondre(ex, 200, json.append('}').toString());
			} else if (chemin.equals("/envoiimage")) {
				String nom = parametres(requete).get("name");
				if (nom == null || corps.length == 0) {
					repondre(ex, 400, "image manquante");
				} else {
					nom = new File(nom).getName();
					envois().mkdirs();
					Files.write(new File(envois(), nom).toPath(), corps);
					repondre(ex, 200, "image " + nom + " recue (" + corps.length + " octets)");
				}
			} else {
				repondre(ex, 404, "introuvable");
			}
		} catch (RuntimeException e) {
			repondre(ex, 500, "erreur:" + e);
		}
	}

	/** An app is a folder of the content folder holding a properties.ini. */
	private File appli(String id) {
		if (id == null || !id.matches("\\d+")) return null;
		File appli = new File(contenu, id);
		return new File(appli, "properties.ini").isFile() ? appli : null;
	}

	private File envois() {
		return new File(contenu, "envois");
	}

	/** Versions from properties.ini; web, images and splash flat, other folders nested; sizes in Ko. */
	private String listeFichiers(File appli) throws IOException {
		Properties versions = new Properties();
		try (java.io.Reader r = Files.newBufferedReader(new File(appli, "properties.ini").toPath())) {
			versions.load(r);
		}
		StringBuilder json = new StringBuilder("{\"versionApp\":" + chaine(versions.getProperty("versionApp", "0").trim())
				+ ",\"versionAssets\":" + chaine(versions.getProperty("versionAssets", "0").trim()) + ",\"files\":{");
		for (String nom : A_PLAT) {
			json.append(virgule(json)).append(chaine(nom)).append(":{");
			ajouterAPlat(new File(appli, nom), "", json);
			json.append('}');
		}
		for (File dossier : trier(appli.listFiles())) {
			if (dossier.isDirectory() && !A_PLAT.contains(dossier.getName())) {
				json.append(',').append(chaine(dossier.getName())).append(':');
				ajouterImbrique(dossier, json);
			}
		}
		return json.append("}}").toString();
	}

	private void ajouterAPlat(File dossier, String prefixe, StringBuilder json) {
		for (File f : trier(dossier.listFiles())) {
			if (f.isDirectory()) ajouterAPlat(f, prefixe + f.getName() + "/", json);
			else json.append(virgule(json)).append(chaine(prefixe + f.getName())).append(':').append(ko(f));
		}
	}

	private void ajouterImbrique(File dossier, StringBuilder json) {
		json.append('{');
		for (File f : trier(dossier.listFiles())) {
			json.append(virgule(json)).append(chaine(f.getName())).append(':');
			if (f.isDirectory()) ajouterImbrique(f, json);
			else json.append(ko(f));
		}
		json.append('}');
	}

	/** The separator before a new member: none right after an object's opening brace. */
	private static String virgule(StringBuilder json) {
		return json.charAt(json.length() - 1) == '{' ? "" : ",";
	}

	private static File[] trier(File[] fichiers) {
		if (fichiers == null) return new File[0];
		Arrays.sort(fichiers);
		return fichiers;
	}

	private static String ko(File f) {
		return "\"" + (f.length() + 1023) / 1024 + "\"";
	}

	private static String chaine(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.append('"').toString();
	}

	private static Map<String, String> parametres(String requete) throws IOException {
		Map<String, String> params = new LinkedHashMap<>();
		if (requete == null || requete.isEmpty()) return params;
		for (String p : requete.split("&")) {
			String[] cleValeur = p.split("=", 2);
			params.put(URLDecoder.decode(cleValeur[0], "UTF-8"), cleValeur.length > 1 ? URLDecoder.decode(cleValeur[1], "UTF-8") : "");
		}
		return params;
	}

	private static void repondre(HttpExchange ex, int code, String texte) throws IOException {
		repondre(ex, code, texte.getBytes(StandardCharsets.UTF_8));
	}

	private static void repondre(HttpExchange ex, int code, byte[] donnees) throws IOException {
		ex.sendResponseHeaders(code, donnees.length == 0 ? -1 : donnees.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(donnees);
		}
	}
}
