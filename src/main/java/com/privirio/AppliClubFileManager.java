/*
 * Manages the app's private files directory: on first run it copies the bundled assets into it on
 * a background thread, then reads version numbers from properties.ini and reads, writes, lists and
 * deletes files under it. It also prunes the cache folder and turns camera photos into resized,
 * EXIF-rotated PNG files. The existence of properties.ini marks the asset copy as finished, so
 * deplacementEffectue and deplacerSiNecessaire depend on it being written last. Relative names are
 * appended to path, which ends in "/", and writes and deletes are checked against its canonical
 * form.
 */
package com.privirio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AppliClubFileManager {

	// Variables statiques
	public static final int VERSION_APP = 0;
	/**
	 * Both constants index the two-slot array returned by readPropertiesIni: slot 0 holds
	 * versionApp and slot 1 holds versionAssets.
	 */
	public static final int VERSION_ASSETS = 1;

	// Variables privees
	private final String TAG = "appliclubFileManager";
	private Context context = null;
	private final String path;
	/**
	 * listFichierLocaux only descends into children whose path starts with path plus one of these
	 * names; this is a prefix test, so a folder named "webfoo" would also match "web".
	 */
	protected final String[] arrAppliFolder = new String[]{"web", "images", "splash", "js", "css", "fonts"}; // Liste des dossiers contenus dans l'application

	// Variables public
	public String mCurrentPhotoPath = null;


	public AppliClubFileManager(Context c) {
		this.context = c;
		// The trailing "/" lets callers append plain names such as "properties.ini";
		// listFichiersLocaux strips it again before recursing.
		this.path = context.getFilesDir().getAbsolutePath() + "/";
	}

	public String getPath() {
		return path;
	}


	/**
	 * Verifie si le déplacement des fichiers du dossier assets a été fait dans le dossier files de l'application
	 */
	public boolean deplacementEffectue() {
		// properties.ini is the completion marker written at the very end of the asset copy.
		File f = new File(path + "properties.ini");
		return f.exists();
	}


	/**
	 * Déplace les fichiers du dossier assets/ dans le dossier files de l'application
	 */
	public void deplacerSiNecessaire(final DeplacerSiNecessaireInterface callback) {
		// When the copy is already done, fin(false) runs synchronously on the caller's thread.
		// Otherwise debutDeplacement runs on the caller's thread and fin runs later on the worker
		// thread, so the callback must not assume the UI thread.
		if(!deplacementEffectue()) {
			callback.debutDeplacement();
			new Thread(new Runnable() {
				@Override
				public void run() {
					boolean error = false;
					try {
						String[] files = context.getResources().getAssets().list("");
						for (int i = 0; i < files.length; i++) {
							// The top-level "sounds" and "webkit" asset entries are never copied.
							if (!files[i].equals("sounds") && !files[i].equals("webkit")) {
								copyAssetFolder(files[i], path);
							}
						}
						// Because this copy comes after every folder, a failure earlier throws
						// past it and leaves the marker absent, so the next call repeats the whole
						// copy.
						copyAsset("properties.ini", path + "properties.ini");
					} catch (IOException e) {
						Log.e(TAG, e.getMessage());
						error = true;
					}
					// fin is reached after both success and a caught IOException, carrying the
					// outcome in error.
					callback.fin(error);
				}
			}).start();

		} else {
			callback.fin(false);
		}
	}

	/**
	 * Interface pour DeplacerSiNecessaire
	 */
	public interface DeplacerSiNecessaireInterface {
    	public void debutDeplacement();
        public void fin(boolean error);
    }


	/**
	 * Lit les numeros de version (versionApp, versionAssets) dans properties.ini
	 */
	public int[] readPropertiesIni() {
		// A key missing from the file leaves 0 in its slot.
		int[] arrProperties = new int[2];
		InputStream in = null;
		BufferedReader br = null;
		try {
			File propertiesini = new File(path + "properties.ini");
			if(propertiesini.exists()) {
				in = new BufferedInputStream(new FileInputStream(propertiesini));
				br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line;
				while((line = br.readLine()) != null) {
					// Removing spaces turns "versionApp = 3" into "versionApp=3", which splits
					// into ["versionApp", "3"].
					line = line.replace(" ", "");
					String[] splitted = line.split("=");
					if(splitted[0].equals("versionApp"))
						arrProperties[VERSION_APP] = Integer.parseInt(splitted[1]);
					if(splitted[0].equals("versionAssets"))
						arrProperties[VERSION_ASSETS] = Integer.parseInt(splitted[1]);
				}
			} else {
				// null, rather than zeros, tells the caller that the file does not exist.
				return null;
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			return null;
		} finally {
			try {
				if(in != null) in.close();
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
			try {
				if(br != null) br.close();
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		return arrProperties;
	}


	/**
	 * Lit le contenu d'un fichier, ou retourne null s'il n'existe pas
	 */
	public String lireFichier(String chemin) throws IOException {
		File f = new File(chemin);
		if (f.exists()) {
			InputStream in = new BufferedInputStream(new FileInputStream(f));
			BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			// The text is decoded as UTF-8 and appended one char at a time; an empty file yields
			// "" and a missing file yields null.
			String data = "";
			int c;
			try {
				while ((c = br.read()) != -1) {
					data += (char) c;
				}
			} finally {
				br.close();
			}
			return data;
		}
		return null;
	}

	/**
	 * Liste les images contenu dans le dossier de l'appli et les retourne
	 */
	public String[] listImages() {
		File f = new File(path + "images");
		File[] imagesFiles = f.listFiles();
		// Only bare file names are returned, in the order listFiles gives them.
		String[] images = new String[imagesFiles.length];
		for(int i = 0; i < imagesFiles.length; i++) {
			images[i] = imagesFiles[i].getName();
		}
		return images;
	}


	/**
	 * Copie un dossier recursivement depuis les assets vers un dossier
	 */
    private void copyAssetFolder(String fromAssetPath, String toPath) throws IOException {
        try {
            String[] files = context.getResources().getAssets().list(fromAssetPath);
            for (int i = 0; i < files.length; i++) {
				// An entry is treated as a folder when listing it returns children; an entry with
				// no children is copied as a file.
				String[] filesIn = context.getResources().getAssets().list(fromAssetPath + "/" + files[i]);
				if (filesIn.length > 0) {
					// The destination mirrors the asset path under toPath, e.g. asset
					// "web/index.html" is written to toPath + "/web/index.html".
					createEmptyDir(toPath + "/" + fromAssetPath + "/" + files[i]);
					copyAssetFolder(fromAssetPath + "/" + files[i], toPath);
				} else {
					createEmptyFile(toPath + "/" + fromAssetPath + "/" + files[i]);
					copyAsset(fromAssetPath + "/" + files[i], toPath + "/" + fromAssetPath + "/" + files[i]);
				}
            }
        } catch (Exception e) {
            // Any failure stops this folder's loop and is passed on, so the caller reports the
            // error and does not mark the copy as done.
            Log.e(TAG, "1: " + e.getMessage());
            throw new IOException(e);
        }
    }


    /**
     * Copie un asset vers un fichier
     */
	private void copyAsset(String fromAssetPath, String toPath) throws IOException {
		InputStream in;
		try {
			in = context.getResources().getAssets().open(fromAssetPath);
			try {
				// The asset stream is closed in finally even when the copy fails; the error is
				// then logged and rethrown to the caller.
				copyFile(in, toPath);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "2: " + e.getMessage() + " - " + e.getCause());
			throw e;
		}
	}


	/**
	 * Copie le contenu d'un flux dans un fichier
	 */
	private void copyFile(InputStream in, String filename) throws IOException {
		// Opening the output stream creates or truncates the file, so an existing file is
		// overwritten.
		FileOutputStream fos = new FileOutputStream(new File(filename));

		byte[] buffer = new byte[1024];
		int read;
		try {
			while ((read = in.read(buffer)) != -1) {
				fos.write(buffer, 0, read);
			}
		} finally {
			fos.close();
		}
	}


	/**
	 * Permet de creer un fichier vide
	 */
	private File createEmptyFile(String path) throws IOException {
		// The parent directory is rebuilt from every segment but the last: "/d/files/web/a.html"
		// splits into ["", "d", "files", "web", "a.html"] and gives "/d/files/web/". The leading
		// empty segment keeps the leading "/".
		String[] folders = path.split("/");
		String dirs = "";
		for (int i = 0; i < folders.length - 1; i++)
			dirs += folders[i] + "/";

		new File(dirs).mkdirs();
		File retour = new File(path);
		// createNewFile's false result for an existing file is ignored; callers then overwrite it.
		retour.createNewFile();
		return retour;
	}

	/**
	 * Permet de creer un dossier
	 * @throws IOException 
	 */
	private boolean createEmptyDir(String path) throws IOException {
		// mkdirs returns false when the directory already exists; the caller ignores the result.
		return new File(path).mkdirs();
	}

	/**
	 * Ecrit un contenu dans un fichier du dossier de l'appli, retourne true en cas d'erreur
	 */
	public boolean ecrireFichier(String fileName, byte[] content) {
		// The result is inverted: true means the write failed.
		boolean error = false;
		String filePath = path + fileName;
		// Cree le chemin et le fichier
		BufferedOutputStream bos;
		try {
			// Canonical resolution means a name such as "../x" is rejected before any directory or
			// file is created.
			if (!estDansDossierAppli(new File(filePath))) {
				throw new IOException("Chemin hors du dossier de l'appli : " + fileName);
			}
			File file = createEmptyFile(filePath);
			bos = new BufferedOutputStream(new FileOutputStream(file));
			try {
				bos.write(content);
	    		bos.flush();
			} finally {
	    		bos.close();
			}
		} catch (IOException e) {
			error = true;
			Log.e(TAG, e.getMessage());
		}
		return error;
	}


	/**
	 * Permet de récupérer les fichiers presents dans le dossier de l'appli
	 */
	public List<String> listFichiersLocaux() {
		// With path "/d/files/" the walk starts at "/d/files"; a child "web" then becomes
		// "/d/files/web", which matches path + "web", and files are recorded relative to path,
		// e.g. "web/index.html".
		return listFichierLocaux(path.substring(0, path.length() - 1), new ArrayList<String>());
	}


	/**
	 * Parcourt recursivement chemin et ajoute les fichiers des dossiers de l'appli (hors images/android)
	 */
	public List<String> listFichierLocaux(String chemin, List<String> fichiers) {
		File f = new File(chemin);
		// Files at the root, such as properties.ini, are never listed, because only children
		// matching arrAppliFolder are entered; anything under images/android is skipped.
		if(f.isFile() && !f.getPath().contains("images/android")) {
			fichiers.add(f.getPath().substring(path.length()));
		} else {
			File[] fichiersDedans = f.listFiles();
			if(fichiersDedans != null) {
				for(int i = 0; i < fichiersDedans.length; i++) {
					for(int j = 0; j < arrAppliFolder.length; j++) {
						String actuel = path + arrAppliFolder[j];
						String futurChemin = chemin + "/" + fichiersDedans[i].getName();
						if (futurChemin.length() >= actuel.length() && futurChemin.startsWith(actuel)) {
							listFichierLocaux(futurChemin, fichiers);
							// The break makes each child be visited at most once even if several
							// folder prefixes match it.
							break;
						}
					}
				}
			}
		}
		return fichiers;
	}



	/**
	 * Permet de supprimer une liste de fichier
	 */
	public boolean supprimerFichiers(FichiersList fichiersASupprimer) {
		boolean retour = true;
		// Only the key set is used, each key being a name relative to path.
		Iterator<String> names = fichiersASupprimer.keySet().iterator();
		while (names.hasNext()) {
			String fileName = names.next();
			File fichier = new File(path + fileName);
			if (!estDansDossierAppli(fichier)) {
				// A name resolving outside the directory makes the result false but does not stop
				// the remaining deletions.
				retour = false;
				continue;
			}
			// &= keeps false once any delete fails while still attempting the rest.
			retour &= fichier.delete();
		}
		return retour;
	}


	/**
	 * Verifie qu'un fichier se trouve dans le dossier de l'appli
	 */
	private boolean estDansDossierAppli(File f) {
		try {
			// Adding the separator stops a sibling such as "/d/files2" from passing as inside
			// "/d/files"; the directory itself does not pass either.
			String base = new File(path).getCanonicalPath() + File.separator;
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			return false;
		}
	}




    /**
     * Supprime recursivement les fichiers d'un dossier de cache plus vieux que numDays jours
     */
    protected int clearCacheFolder(final File dir, final int numDays) {

        int deletedFiles = 0;
        // A null or non-directory argument returns 0 without touching anything.
        if (dir!= null && dir.isDirectory()) {
            try {
                for (File child:dir.listFiles()) {

                    //first delete subdirectories recursively
                    if (child.isDirectory()) {
                        // Recursing first empties old subdirectories, because delete only succeeds
                        // on an empty directory.
                        deletedFiles += clearCacheFolder(child, numDays);
                    }

                    //then delete the files and subdirectories in this dir
                    //only empty directories can be deleted, so subdirs have been done first
                    if (child.lastModified() < new Date().getTime() - numDays * DateUtils.DAY_IN_MILLIS) {
                        if (child.delete()) {
                            deletedFiles++;
                        }
                    }
                }
            }
            catch(Exception e) {
                Log.e(TAG, String.format("Failed to clean the cache, error %s", e.getMessage()));
            }
        }
        return deletedFiles;
    }

    /**
     * Supprime les fichiers cache de l'application plus vieux que numDays jours
     */
    public void clearCache(final Context context, final int numDays) {
        Log.i(TAG, String.format("Starting cache prune, deleting files older than %d days", numDays));
        // The context parameter is used here, not the field.
        int numDeletedFiles = clearCacheFolder(context.getCacheDir(), numDays);
        Log.i(TAG, String.format("Cache pruning completed, %d files deleted", numDeletedFiles));

    }


	/**
	 * Déplace un fichier
	 */
	public boolean deplacerFile(File source,File dest)   {
		boolean result = false;
		try {
			// The copy is made first and the source deleted after; false means either the copy
			// threw or the delete failed, and in the latter case both files remain.
			FileInputStream sourceFile = new FileInputStream(source);
			try {
				FileOutputStream destinationFile = null;
				try {
					destinationFile = new FileOutputStream(dest);
					byte[] buffer = new byte[1024 * 512];
					int nbLecture;
					while ( (nbLecture = sourceFile.read(buffer)) != -1 ){
						destinationFile.write(buffer, 0, nbLecture);
					}
				} finally {
					if (destinationFile != null) destinationFile.close();
				}
			} finally {
				sourceFile.close();
			}
			result = source.delete();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return result;
	}



	/**
	 * Traite une photo carré
	 */
	public boolean traiterPhotoCarre(File imageTemp, File destination, int bitmapSize) {
		boolean result = false;
		// Redimensionne l'image en carre
		Bitmap bitmap = BitmapFactory.decodeFile(imageTemp.getAbsolutePath());
		if(bitmap == null) return result;
		Bitmap petit = null;
		// Landscape case: 4000x3000 with bitmapSize 300 scales to 400x300, then crops from x = 200
		// - 150 = 50, giving the centred 300x300 square.
		if(bitmap.getWidth() >= bitmap.getHeight()){
			petit = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()*bitmapSize/bitmap.getHeight(), bitmapSize, false);
			// The full-size bitmap is released as soon as the scaled copy exists, which keeps only
			// one large bitmap in memory at a time.
			bitmap.recycle();
			petit = Bitmap.createBitmap(petit, petit.getWidth()/2 - bitmapSize/2, 0, bitmapSize, bitmapSize);
		}else{
			petit = Bitmap.createScaledBitmap(bitmap, bitmapSize, bitmap.getHeight()*bitmapSize/bitmap.getWidth(), false);
			bitmap.recycle();
			petit = Bitmap.createBitmap(petit, 0, petit.getHeight()/2 - bitmapSize/2, bitmapSize, bitmapSize);
		}

		ExifInterface ei;
		try {
			// Orientation is read from the source file because the decoded bitmap carries no EXIF;
			// rotating the square afterwards keeps it 300x300. Orientation values other than the
			// three rotations are left as is.
			ei = new ExifInterface(imageTemp.getAbsolutePath());
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			switch(orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					petit = rotateBitmap(petit, 90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					petit = rotateBitmap(petit, 180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					petit = rotateBitmap(petit, 270);
					break;
			}
		} catch (IOException e1) {
			// On an EXIF read failure nothing is written and the temporary image is kept.
			Log.e(TAG, "Exif reader error");
			return result;
		}

		try {
			OutputStream stream = new FileOutputStream(destination.getAbsolutePath());
			// PNG is lossless, so Android ignores the quality value 80.
			petit.compress(Bitmap.CompressFormat.PNG, 80, stream);
			stream.close();
			petit.recycle();
		} catch (FileNotFoundException e) {
			Log.e(TAG, "file not found");
			return result;
		} catch (IOException e) {
			Log.e(TAG, "IOException : " + e.getLocalizedMessage());
			return result;
		}

		// true only when the PNG was written and the temporary image was deleted.
		result = imageTemp.delete();
		return result;
	}


	/**
	 * Permet de tourner une image
	 */
	protected Bitmap rotateBitmap(Bitmap source, float angle)
	{
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		// With filtering on, a 90 or 270 degree rotation swaps width and height.
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
				matrix, true);
	}


	/**
     * Permet de recuperer le chemin de la photo
     */
    public File createImageFile(String photoDebut, String nbPhoto) {
	    // Create an image file name
	    File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	    File image = null;
	    try {
	        // createTempFile inserts random characters between the prefix and ".jpg", and throws
	        // IllegalArgumentException, which is not caught here, if the prefix is shorter than
	        // three characters.
	        image = File.createTempFile(photoDebut + nbPhoto, ".jpg", storageDir);
	        mCurrentPhotoPath = "file://" + image.getAbsolutePath();
	    } catch (IOException e) {
	        Log.e(TAG, "create Temp File failed "+e.getMessage());
	    }
		return image;

	}


	/**
	 * Traite une photo de taille définie
	 */
	public boolean traiterPhotoGrand(File imageTemp, File destination, int bitmapSizeWidth) {
		boolean result = false;
		// Redimensionne l'image en grand
		Bitmap bitmap = BitmapFactory.decodeFile(imageTemp.getAbsolutePath());
		if(bitmap == null) return result;
		Bitmap petit = null;
		// The aspect ratio is kept with integer arithmetic: 4000x3000 at width 1000 gives height
		// 750, and no crop is made.
		int height = bitmap.getHeight()*bitmapSizeWidth/bitmap.getWidth();
		petit = Bitmap.createScaledBitmap(bitmap, bitmapSizeWidth, height, false);
		bitmap.recycle();

		ExifInterface ei;
		try {
			ei = new ExifInterface(imageTemp.getAbsolutePath());
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			switch(orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					petit = rotateBitmap(petit, 90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					petit = rotateBitmap(petit, 180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					petit = rotateBitmap(petit, 270);
					break;
			}
		} catch (IOException e1) {
			Log.e(TAG, "Exif reader error");
			return result;
		}

		try {
			OutputStream stream = new FileOutputStream(destination.getAbsolutePath());
			petit.compress(Bitmap.CompressFormat.PNG, 80, stream);
			stream.close();
			petit.recycle();
		} catch (FileNotFoundException e) {
			Log.e(TAG, "file not found");
			return result;
		} catch (IOException e) {
			Log.e(TAG, "IOException : " + e.getLocalizedMessage());
			return result;
		}

		// As in traiterPhotoCarre, success requires both the PNG write and deleting the temporary
		// image.
		result = imageTemp.delete();
		return result;
	}
}
