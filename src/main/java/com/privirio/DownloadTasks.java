package com.privirio;

import android.util.Log;

import java.util.Iterator;
import java.util.concurrent.Semaphore;

//Télécharge les tâches de la liste de fichiers à télécharger
public class DownloadTasks 
{
	private final String TAG = "downloadTask";
	DownloadTaskInterface _interface;
	FichiersList fichiers;
	Semaphore nbThreadLimiter;
	Thread downloader;
	
	
	/**
	 * Runs at most 16 downloads at once. For example, 40 files give 16 permits and 5 files give 5.
	 */
	public DownloadTasks(FichiersList fichiersATelecharger) 
	{
		this.fichiers = fichiersATelecharger;
		
		//16 tâches simultanées maximum
		final int nombreSimultane = fichiersATelecharger.size()>16 ? 16 : fichiersATelecharger.size();
		nbThreadLimiter = new Semaphore(nombreSimultane);
		
		downloader = new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				
				//Requètage des données
				for(	Iterator<String> keys = fichiers.keySet().iterator();
						keys.hasNext();	)
				{
					try 
					{
						// Each DownloadTask releases its permit in its response callback, whether
						// or not data arrived.
						nbThreadLimiter.acquire();
					}
					catch (InterruptedException e) 
					{
						Log.e(TAG, e.getMessage());
					}
					
					String fileName = keys.next();
					new DownloadTask(fileName, fichiers.get(fileName)).download();
				}
				
				// wait for all of the executors to finish
				try 
				{
					// Taking every permit back waits until all outstanding downloads have
					// answered.
					nbThreadLimiter.acquire(nombreSimultane);
				}
				catch (InterruptedException e) 
				{
					Log.e(TAG, e.getMessage());
				}
				
				//Téléchargement du properties.ini
				new DownloadTask("properties.ini", 0).download();
				
				// properties.ini is fetched only after every other file, and this acquire waits
				// for its answer before finish is called. With no files the semaphore has 0
				// permits, so acquire(0) returns at once and properties.ini is still fetched.
				try 
				{
					nbThreadLimiter.acquire();
				}
				catch (InterruptedException e) 
				{
					Log.e(TAG, e.getMessage());
				}

				//Terminé
				_interface.finish();
	        }
		});	
	}
	
	public void start()
	{
		downloader.start();
	}
	
	public void setInterface(DownloadTaskInterface fr)
	{
		_interface = fr;
	}
	
	
	/********************************* téléchargement d'une tache *****************************************/
	protected class DownloadTask
	{
		protected String fileName;
		protected int taille;
		
		public DownloadTask(String fichier, int taille)
		{
			fileName = fichier;
			this.taille = taille;
		}
		
		public void download()
		{
			//requète
			new RequestTask(MainActivity.urlFileRacine +fileName, new RequestTask.ResponseListener()
			{
				@Override
				public void onReceive(String rien, byte[] data)
				{
					// A failed request passes no data, so the file is skipped but the permit is
					// still returned.
					if(data != null)
						_interface.onFichierRecu(fileName, data);
					nbThreadLimiter.release();
				}
				
			},false);
		}
		
	}
	
	
	/***************************** Interface à implémentée pour transmettre la réponse de requète au formulaire à actualiser *********************************/
	public interface DownloadTaskInterface
	{
		/**
		 * lorsqu' une tâche de téléchargement est faite on fait cette fonction
		 * @param fileName le nom du fichier téléchargé
		 * @param data le contenu du fichier
		 */
		public void onFichierRecu(String fileName, byte[] data);
		public void finish();
	}
		
}
