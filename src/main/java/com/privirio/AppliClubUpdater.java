/*
 * Compares the version numbers in a remote JSON manifest with the local ones and turns the
 * differences into two FichiersList maps: files to download (path to size) and local files to
 * delete. checkMajFiles fetches the manifest through RequestTask and fills both maps via
 * calculDesDifferences, which walks the manifest's "files" tree with parcoursJsonFolder and
 * listJsonFiles. downloadFiles should run afterwards, because it fetches exactly what was
 * collected, writes each file through the AppliClubFileManager and only then deletes the listed
 * files. This class only adds to the two maps and never empties them.
 */
package com.privirio;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppliClubUpdater 
{
	/* ATTRIBUTS */
	protected final String TAG = "appliclubVersionChecker";
	protected Context context;
	protected FichiersList fichiersATelecharger, fichiersASupprimer;
	protected AppliClubFileManager fileManager;
	/**
	 * These are the top-level keys of "files" that hold application folders. The app-version
	 * branch handles them, and the assets branch skips them.
	 */
	protected final String[] arrAppChamps = new String[]{"web", "images", "splash"};

	/* CONSTRUCTEUR */
	public AppliClubUpdater(Context context, AppliClubFileManager fileManager)
	{
		this.context = context;
		this.fileManager = fileManager;
		this.fichiersATelecharger = new FichiersList();
		this.fichiersASupprimer = new FichiersList();
	}
	
	
	/**
	 * The listener runs on the UI thread once the request ends. callback.fin gets majDispo true
	 * only when the download map is non-empty. It gets erreur true when the response is null or
	 * empty or when the comparison failed.
	 */
	public void checkMajFiles(final RetourCheckMaj callback)
	{	
		//Requète à distance du fichier Json contenant les versions assets & application
		new RequestTask(MainActivity.urlMaj, new RequestTask.ResponseListener()
		{
			@Override
			public void onReceive(String response, byte[] rien)
			{
				boolean erreur =false, majDispo = false;
				if(response == null || response.length()==0)
				{
					erreur = true;
				}
				else
				{
					// Even when erreur is set, majDispo still reflects any entries added before
					// the failure.
					erreur |= ! calculDesDifferences(response);
					if(fichiersATelecharger.size() > 0)
						majDispo = true;
					else
						majDispo = false;
				}

				callback.fin(majDispo, erreur);
			}

		},true);
	}
	
	public FichiersList getFichiersATelecharger()
	{
		return fichiersATelecharger;
	}
	public FichiersList getFichiersASupprimer()
	{
		return fichiersASupprimer;
	}
	
	/**
	 * Returns false when the local versions cannot be read or a JSONException occurs, and true
	 * otherwise, including when both versions match and nothing is added.
	 */
	protected boolean calculDesDifferences(String jsonString)
	{
		boolean noError = true;
		
		//Versions locales
		int[] arr = fileManager.readPropertiesIni();
		if(arr==null)
		{
			noError = false;
		}
		else
		{
			int versionApp = arr[AppliClubFileManager.VERSION_APP];
			int versionAssets = arr[AppliClubFileManager.VERSION_ASSETS];
			
			try
			{
				//Versions distantes
				JSONObject jsonObject = new JSONObject(jsonString);
				
				// Versions are only tested for inequality, so a remote version lower than the
				// local one also triggers the rebuild.
				if(Integer.parseInt(jsonObject.getString("versionApp"))!=versionApp || Integer.parseInt(jsonObject.getString("versionAssets"))!=versionAssets)
				{ // différence detectées, construction des listes de modifications
					
					// Breaking to this label on a JSONException skips every remaining step,
					// including the deletion map, but keeps the entries already added.
					versionLabel:
					{
					
						JSONObject files = jsonObject.getJSONObject("files");
						
						if(Integer.parseInt(jsonObject.getString("versionApp"))!=versionApp)
						{
							// A file is skipped when its bare name, without the folder prefix,
							// appears in listImages(). This holds for all three folders, so
							// "web/logo.png" is skipped if "logo.png" is listed.
							String[] images = this.fileManager.listImages();
							for(int indexArrAppChamps=0; indexArrAppChamps < arrAppChamps.length; indexArrAppChamps++)
							{
								JSONObject folder = files.getJSONObject(arrAppChamps[indexArrAppChamps]);
								Iterator<String> folderKeys = folder.keys();

								while (folderKeys.hasNext()) 
								{
									String fileName = folderKeys.next();
									try 
									{
										int size = Integer.parseInt(folder.getString(fileName));
										
										boolean contient = false;
										for(int i=0; i<images.length; i++)
										{
											if(images[i].equals(fileName) ) {contient=true; break;}
										}
										
										if( ! contient )
										{
											// The key carries its folder, e.g. "images/a.png"
											// mapped to 12.
											fichiersATelecharger.put(arrAppChamps[indexArrAppChamps] +"/"+ fileName, size);
										}
									} 
									catch (JSONException e) 
									{
										Log.e(TAG, e.getMessage());
										noError = false;
										break versionLabel;
									}
								}
							}
						}
						
						if(Integer.parseInt(jsonObject.getString("versionAssets"))!=versionAssets)
						{
							Iterator<String> filesKeys = files.keys();
							while(filesKeys.hasNext())
							{
								String fileName = filesKeys.next();
								boolean appChamps = false;
								try
								{
									for(int i=0; i<arrAppChamps.length; i++)
									{
										if(arrAppChamps[i].equals(fileName)) {appChamps=true;break;}
									}
									if(!appChamps)
									{
										Object obj = files.get(fileName);
										String className = obj.getClass().getName();
										// Only nested objects become asset folders, and plain
										// values at the top level are ignored. The class-name test
										// also matches subclasses of JSONObject.
										if(className.contains("JSONObject"))
										{
											noError &= parcoursJsonFolder((JSONObject) obj, fileName);
										}
									}
								}
								catch (JSONException e)
								{
									Log.e(TAG, e.getMessage());
									noError = false;
									break versionLabel;
								}
							}
						}
						
						// This test is always true inside the outer branch, so the deletion map is
						// built whenever either version differs.
						if(Integer.parseInt(jsonObject.getString("versionApp"))!=versionApp || Integer.parseInt(jsonObject.getString("versionAssets"))!=versionAssets)
						{//Construction des fichiers à supprimer
									
							List<String> fichiersLocaux = fileManager.listFichiersLocaux();
							
							List<String> fichiersDistant = new ArrayList<String>();
							// The listing covers the whole "files" tree, including web, images and
							// splash, so local files still present in any of them are kept.
							fichiersDistant = listJsonFiles(files, "", fichiersDistant);
							
							boolean NExistePlus;
							for(int indexFichiersLocaux = 0; indexFichiersLocaux < fichiersLocaux.size(); indexFichiersLocaux++)
							{
								NExistePlus = true;
								for(int indexFichiersDistant = 0; indexFichiersDistant < fichiersDistant.size(); indexFichiersDistant++)
								{
									if(fichiersLocaux.get(indexFichiersLocaux).equals(fichiersDistant.get(indexFichiersDistant)))
									{
										NExistePlus = false;
										break;
									}
								}
								if(NExistePlus)
								{
									// Example: local "css/old.css" is absent from the remote
									// ["web/index.html", "css/sub/a.css"], so it is added with
									// size 0, which keeps this map's getTailleKo at 0.
									fichiersASupprimer.put(fichiersLocaux.get(indexFichiersLocaux), 0);
								}
							}
						}
						
					}//fin du label
				}
			}
			catch (JSONException e)
			{
				Log.e(TAG, e.getMessage());
				noError = false;
			}
		}
		
		return noError;
	}
	
	/**
	 * Adds every leaf of the folder under the path joined with "/". For example,
	 * {"sub":{"a.css":"3"}} with path "css" adds "css/sub/a.css" mapped to 3. A JSONException on
	 * one entry makes the result false, but the loop still processes the other keys.
	 */
	protected boolean parcoursJsonFolder(JSONObject folder, String path)
	{
		boolean retour = true;
		
		//Parcours des fichiers dans le dossier d'actif
		Iterator<String> folderKeys = folder.keys();
		while(folderKeys.hasNext())
		{										
			String fileName = folderKeys.next();
			try
			{
				//regarde si ceci est un dossier ou un fichier
				Object obj = folder.get(fileName);
				String className = obj.getClass().getName();
						
				//Si dossier, récursivité
				if(className.contains("JSONObject"))
				{
					retour &= parcoursJsonFolder((JSONObject)obj, path +"/"+fileName);
				}
				else//sinon on l'ajoute dans la liste de fichiers à télécharger
				{
					int size = Integer.parseInt(folder.getString(fileName));
					fichiersATelecharger.put(path +"/"+ fileName, size);
				}
			}
			catch (JSONException e)
			{
				Log.e(TAG, e.getMessage());
				retour = false;
			}
		}
		
		return retour;
	}
	
	//retourne la liste des fichiers présents dans l'objet Json
	protected List<String> listJsonFiles(JSONObject jsonObj, String path, List<String> files) throws JSONException
	{
	    // Each level appends its name plus "/" and no leading slash, so
	    // {"css":{"sub":{"a.css":"3"}}} from "" yields "css/sub/a.css". This is the same form the
	    // download paths use, which the deletion comparison relies on. One list is passed down and
	    // returned, so every level appends to it.
	    Iterator<String> keys = jsonObj.keys();

	    while (keys.hasNext()) 
	    {
	        String fileName = keys.next();

	        Object obj = jsonObj.get(fileName);
	        String className = obj.getClass().getName();
	        
            if(className.contains("JSONObject"))
            {
    	        files = listJsonFiles((JSONObject)obj, path + fileName +"/", files);
            }
            else
            {
    	        files.add(path + fileName); 
            }
	    }
	    
	    return files;
	}
	
	public void downloadFiles(final RetourDownloadMaj _interface)
	{
		// DownloadTasks calls onFichierRecu for each response that has data and fetches
		// properties.ini last. So the local version file is written only after the other files. It
		// then calls finish on its own thread, which deletes the files before notifying
		// _interface.
		DownloadTasks dt = new DownloadTasks(fichiersATelecharger);
		dt.setInterface(new DownloadTasks.DownloadTaskInterface()
		{
			@Override
			public void onFichierRecu(String fileName, byte[] content)
			{
				// Names come from the remote manifest. A path such as "web/../../x" is only
				// logged, never written.
				if(cheminRelatifValide(fileName))
				{
					fileManager.ecrireFichier(fileName, content);
				}
				else
				{
					Log.e(TAG, "chemin refusé : " + fileName);
				}
			}

			@Override
			public void finish()
			{
				fileManager.supprimerFichiers(fichiersASupprimer);
				_interface.fin();
			}
		});
		dt.start();
		
	}
	
	//vérifie que le chemin ne remonte pas au-dessus du dossier de l'application
	private boolean cheminRelatifValide(String path)
	{
		if(path == null)
			return false;
		// Both "/" and "\" separate segments, so "a\..\b" is refused, while "a..b" is a single
		// segment and is accepted.
		for(String segment : path.split("[/\\\\]"))
		{
			if(segment.equals(".."))
				return false;
		}
		return true;
	}
	
	public static interface RetourCheckMaj
	{
		public void fin(boolean majDispo, boolean erreur);
	}
	public static interface RetourDownloadMaj
	{
		public void fin();
	}
	
}
