/*
 * Hosts the application's web interface in a WebView and links it to native device features.
 * onCreate derives an application id from the package name and prepares local files through
 * AppliClubFileManager. It then shows a splash page. When online, it runs checkMaj so
 * AppliClubUpdater can fetch new files before web/index.html is loaded; offline, it loads the
 * local copy directly. The page reaches the activity by navigating to custom-scheme URLs that
 * MyWebViewClient intercepts, and the activity answers by loading javascript: URLs that call page
 * functions. Shared flags such as webViewStarted, aEteMisAJour and estCree decide which of these
 * paths may run.
 */
package com.privirio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class MainActivity extends Activity {
	protected WebView webView;
	/**
	 * Base server address, read from a JVM system property with a fixed fallback. Every other
	 * server URL in this class is built from it, so it is resolved once when the class loads.
	 */
	protected static final String app_appdomaine = System.getProperty("app_appdomaine", "https://panel.example");
	protected static String urlPreview = app_appdomaine+"/index.php/export/preview";
	protected final String urlFileRacineBase = app_appdomaine+"/export/app/";
	protected final String urlMajBase = app_appdomaine+"/index.php/export/files/";
	/**
	 * Filled in by onCreate once idapplication is known. Because both are static, they hold the
	 * values set by the most recently created instance.
	 */
	public static String urlFileRacine = "";
	public static String urlMaj = "";
	protected String photoType = "";
	/**
	 * Number in the photo file names. It starts at 1 and goes up only after a successful capture,
	 * so a cancelled capture reuses the same name.
	 */
	protected int nbPhoto = 1;
	private static final String photoDebut = "photo_";
	private static final int CAMERA_PIC_REQUEST = 25;
	protected boolean lastKeyEvent = false;
	protected final String TAG = "appliclub_deployment";
	/**
	 * Most recent instance, assigned in onCreate; the barcode scanner is started from it.
	 */
	public static MainActivity self = null;
	/**
	 * Becomes true after the first onPageFinished; onResume forwards a pending notification page
	 * only once this is set.
	 */
	protected boolean estCree = false;
	public boolean active;
	/**
	 * Stays 1 when the package name is 13 characters or shorter; otherwise it is parsed from the
	 * characters after the 13th.
	 */
	protected int idapplication = 1;
	protected GcmRegister gcm;
	/**
	 * Set when the update check finishes, whatever the outcome; form submissions are refused until
	 * then.
	 */
	protected boolean aEteMisAJour = false;
	protected AppliClubFileManager appliClubFileManager;
	protected AppliClubUpdater appliClubUpdater;
	protected boolean webViewStarted;
	/**
	 * Lets only one form submission run at a time; it is cleared in the response callback or when
	 * an exception is caught.
	 */
	protected boolean envoiDeFormEnCours = false;
	/**
	 * Makes sure the page named in the launching intent's data is opened only once, even though
	 * progress reaches 100 on every page load.
	 */
	protected boolean aChargeNotif = false;
	protected boolean afficherMessageJSPasInternet = false;
	/**
	 * Set on each intercepted navigation and cleared by goBack; goBack steps back through history
	 * only while it is true.
	 */
	protected boolean changementDePage;
	protected String codeBarreIdRetourJS = "";
	
	/**
	 * Collects error flags from the file move and the update check with |=, so once true it stays
	 * true for the life of the activity.
	 */
	protected boolean erreurDansLesEtapes;
	
	@SuppressLint("NewApi") 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned first, so self is already set when the scanner or any callback uses it.
		self = this;
		changementDePage = false;
		webViewStarted=false;
		
		setContentView(R.layout.mainactivity);
		
		appliClubFileManager = new AppliClubFileManager(getApplicationContext());
		appliClubFileManager.clearCache(this,0);
		
		// For a 15-character package name whose last two characters are "42", substring(13) gives
		// "42" and idapplication becomes 42.
		if(getPackageName().length()>13){
			this.idapplication = Integer.parseInt(getPackageName().substring(13));
		}
		
		// With idapplication 42, these become urlMajBase + "idapplication/42" and
		// urlFileRacineBase + "42/".
		urlMaj = urlMajBase+"idapplication/"+this.idapplication;
		urlFileRacine = urlFileRacineBase+this.idapplication+"/";
		
		webView = (WebView) this.findViewById(R.id.webView);
		// JavaScript must be on, because every reply to the page is a javascript: URL and the page
		// calls the Smartphone bridge.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// Caching is turned off in three ways, so each load reads the current files; this matters
		// after an update replaces them.
		webView.clearCache(true);
		webView.getSettings().setAppCacheEnabled(false);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		// Progress callback used as the point where the page can receive calls. It acts only at
		// 100 and only after webViewStarted is set, so the splash page never receives these calls.
		WebChromeClient webChromeClient = new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100 && webViewStarted == true) {
					// A page requested by a notification is handed over once and then cleared, so
					// later loads do not reopen it.
					if(GcmIntentService.ouverture.length()>0) {
						// The value is escaped with echapperChaineJs so it cannot end the quoted
						// string. The call runs 500 ms later through
						// decalerLancementFonctionWebView rather than immediately.
						decalerLancementFonctionWebView("javascript:setPage('"+echapperChaineJs(GcmIntentService.ouverture)+"')");
						GcmIntentService.ouverture = "";
					}
					
					/*Arrivé sur l'application via la page web et une url de notification */
					if(!aChargeNotif && getIntent() != null && getIntent().getDataString() != null && getIntent().getDataString().length()>5){					
						String[] split = getIntent().getDataString().split("=");
						if(split.length>1)
							decalerLancementFonctionWebView("javascript:setPage('"+echapperChaineJs(split[1])+"')");
						aChargeNotif = true;
					}
					// Set by shouldOverrideUrlLoading when a URL asks for internet while offline;
					// the message is shown once the next page has loaded.
					if(afficherMessageJSPasInternet) {
						decalerLancementFonctionWebView("javascript:messagePasInternet()");
						afficherMessageJSPasInternet = false;
					}
				}
			}
		};
		
		webChromeClient.onShowCustomView(webView, new WebChromeClient.CustomViewCallback() {
			@Override
		    public void onCustomViewHidden(){
				}});
		
		
		webView.setWebChromeClient(webChromeClient);
		webView.setWebViewClient(new MyWebViewClient());
		
		//Permet de lancer des fonctions java depuis le html
	    webView.addJavascriptInterface(new WebAppInterface(this), "Smartphone");
	    
	    erreurDansLesEtapes = false;
	    // The bundled splash page is shown only while the files have not yet been moved; otherwise
	    // the next load comes from the file manager's path in the callback.
	    if(appliClubFileManager.deplacementEffectue() == false) webView.loadUrl("file:///android_asset/splash/index.html");
		
	    // Runs after the move attempt. Online, it shows the moved splash page and starts the
	    // update check; offline, it goes straight to web/index.html and marks the web view as
	    // started.
	    appliClubFileManager.deplacerSiNecessaire(new AppliClubFileManager.DeplacerSiNecessaireInterface() {
			
			@Override
			public void fin(boolean erreur) {
				erreurDansLesEtapes |= erreur;
				
				if(isInternetAvailable()){
					webView.loadUrl("file:///"+appliClubFileManager.getPath()+"splash/index.html");
					checkMaj();
				}else{
					// The cache is cleared again before the local app loads, so the files on disk
					// are read rather than cached copies.
					appliClubFileManager.clearCache(getApplicationContext(),0);
					
					webView.loadUrl("file:///"+appliClubFileManager.getPath()+"web/index.html");
					// From here on, key events and progress callbacks are routed to the page.
					webViewStarted = true;
				}
			}
			
			@Override
			public void debutDeplacement() {
								
			}
		});
	    
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
	    {
	        // Remote debugging of web contents is turned on only for debuggable builds, and only
	        // on API 19 and later, where the call exists.
	        if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))
	        {
	        	WebView.setWebContentsDebuggingEnabled(true);
	        }
	    }
		
		// Created last. onResume calls gcm.onResume, and the form, request and image handlers read
		// its registration id.
		gcm = new GcmRegister(this.getApplicationContext());
	}
	
	/**
	 * Runs the update check and then loads web/index.html on every outcome. When an update is
	 * available and there was no error, the load waits for the download; otherwise it happens at
	 * once. Both paths set aEteMisAJour and webViewStarted, which enables forms and page key
	 * handling.
	 */
	protected void checkMaj(){
		appliClubUpdater = new AppliClubUpdater(this.getApplicationContext(),appliClubFileManager);
		appliClubUpdater.checkMajFiles(new AppliClubUpdater.RetourCheckMaj() {
			
			@Override
			public void fin(boolean majDispo,boolean erreur) {
				erreurDansLesEtapes |= erreur;
				if (majDispo && !erreur){
					// Only the download path waits. Its callback clears the cache so the new files
					// are not served from cache.
					appliClubUpdater.downloadFiles(new AppliClubUpdater.RetourDownloadMaj() {

						@Override
						public void fin() {
							appliClubFileManager.clearCache(getApplicationContext(),0);
							
							webView.loadUrl("file:///"+appliClubFileManager.getPath()+"web/index.html");
							webViewStarted = true;
							
							aEteMisAJour = true;
						}
					});
				}
				else{
					aEteMisAJour = true;
					
					appliClubFileManager.clearCache(getApplicationContext(),0);
					
					webView.loadUrl("file:///"+appliClubFileManager.getPath()+"web/index.html");
					webViewStarted = true;
				}
			}
		});
	}
	
	/**
	 * Back and Menu go to the page's keyBackSmartphone and keyMenu functions once the web app has
	 * started. Before that, the default handling runs, so Back on the splash screen behaves
	 * normally.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(webViewStarted){
			if(keyCode == KeyEvent.KEYCODE_BACK){
				lastKeyEvent = true;
				webView.loadUrl("javascript:keyBackSmartphone()");
				return true;
			}else if(keyCode == KeyEvent.KEYCODE_MENU){
				webView.loadUrl("javascript:keyMenu()");
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The WebView is paused and resumed together with the activity; active is false while
		// paused.
		webView.onPause();
		active = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		webView.onResume();
		
		gcm.onResume();
		active = true;
		// Forwards a notification page that arrived while the activity was in the background. Both
		// flags must hold, so the page has loaded at least once. Unlike the progress callback,
		// this calls setPage at once, with no delay.
		if(webViewStarted && estCree) {
			if(GcmIntentService.ouverture.length()>0) {
				webView.loadUrl("javascript:setPage('"+echapperChaineJs(GcmIntentService.ouverture)+"')");
				GcmIntentService.ouverture = "";
			}
		}
	}

	/**
	 * Routes page navigation by URL prefix. Each custom scheme is handled natively and returns
	 * true so the WebView does not load it; any other URL returns false and loads normally.
	 * Prefixes are tested in order, so a URL is handled only by the first branch whose prefix it
	 * starts with.
	 */
	private class MyWebViewClient extends WebViewClient {
		@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			changementDePage = true;
			
			// Parameters are parsed for every URL, but only the presence of the internet key is
			// used here; its value does not matter.
			HashMap<String,String> urlParams = getUrlParam(url);

			if(urlParams.containsKey("internet") && !isInternetAvailable()){
				afficherMessageJSPasInternet = true;
			}
			
			if(url.startsWith("tel:") || url.startsWith("mailto:")){
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				return true;
			}else if(url.startsWith("geo:")){
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://maps.google.com/maps?"+url.substring(8)));
				startActivity(intent);
				return true;
			}else if(url.startsWith("web:")){
				// Everything after "web:" is opened in an external app. If the app cannot be
				// started, the error is logged and the page gets no reply.
				String urlWeb = url.substring(4);
				try{
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlWeb));
					startActivity(i);
				}catch(Exception e){
					Log.e(TAG,"webView erreur :"+urlWeb);
				}
				
				return true;
			}else if(url.startsWith("video:")){
				Intent i = new Intent(MainActivity.this, VideoActivity.class);
				i.putExtra(VideoActivity.URL, "http://"+url.substring(8));
				MainActivity.this.startActivity(i);
				return true;
			}else if(url.startsWith("form:")){
				String urlForm = url.substring(5);
				try{
					
					// Forms are sent only after the update check has finished, while a network is
					// available and when no other form is in flight. Each refusal calls a
					// different page function.
					if(aEteMisAJour){
					
						if(isInternetAvailable())
						{
							if(!envoiDeFormEnCours){
								envoiDeFormEnCours = true;
								// The query after the first '?' is the form body. Without a '?',
								// index 1 does not exist; the exception is caught below and
								// envoiDeFormEnCours is reset there.
								String des = urlForm.split("\\?")[1];
								
								// The registration id is inserted into the encoded body by
								// replacing a fixed encoded sequence; if that sequence is absent,
								// the body is sent unchanged.
								des = des.replace("%0A%7D","%2C%0A%20%20%22registration_id%22%3A%20%22"+gcm.getRegistrationId()+"%22%0A%7D");					
								urlForm = urlForm.split("\\?")[0];
								new RequestTask(urlForm, des,
										new RequestTask.ResponseListener() {
										  @Override
										  public void onReceive(final String response,byte[] binaryData) {
											  if(response!=null && response.length()!=0){
												  
												  // Double quotes become two single quotes so the
												  // response cannot close the double-quoted argument.
												  // The leading 1- or 0- tells the page whether the
												  // submission succeeded.
												  String r_final = response.replace("\"", "''");
												  
												  webView.loadUrl("javascript:retourForm(\"1-" + r_final + "\")");
											  }else{
												  String r_final = "Une erreur est survenue lors de l'envoi du formulaire".replace("\"", "''");
												  
												  webView.loadUrl("javascript:retourForm(\"0-" + r_final + "\")");
											  }
											  // Cleared only after a reply, whether successful or
											  // not, which is what allows the next form.
											  envoiDeFormEnCours = false;
										  }
										},true);
							}
						}	
						else{
							webView.loadUrl("javascript:messagePasInternetApresForm()");
						}
						
					}
					else{
						webView.loadUrl("javascript:messageApplicationNonCheckMaj()");
					}
				}catch(Exception e){
					envoiDeFormEnCours = false;
					Log.e(TAG,"webView erreur :"+urlForm);
				}
				
				return true;
			}else if(url.startsWith("requete")){
				if(isInternetAvailable()){
					String urlRequete = url.substring(7);
					
					// The registration id is added as a further parameter, or as the first one,
					// depending on whether a query already exists.
					if(urlRequete.contains("?")){
						urlRequete += "&registration_id="+gcm.getRegistrationId();
					}else{
						urlRequete += "?registration_id="+gcm.getRegistrationId();
					}
					new Requetehttp(urlRequete,new Requetehttp.HttpResponseListener() {
						@Override
						public void onReceive(String id, String response) {
							if(response!=null && response.length()!=0){
								// Uri.encode percent-encodes the reply but leaves apostrophes as
								// they are, so those are turned into double quotes to keep the
								// value inside the single-quoted JS argument.
								String responseEncoded = Uri.encode(response);
								responseEncoded = responseEncoded.replace('\'', '"');
								
								webView.loadUrl("javascript:retourRequeteHttp('"+id+"','" + responseEncoded + "')");
							}else{
								webView.loadUrl("javascript:messageRequeteServeurErrorOrResponseNull()");
							}
						}
					});
				}else{
					webView.loadUrl("javascript:messagePasInternetApresRequete()");
				}
				
				return true;
			}else if(url.startsWith("preference://")){
				String urlPref = url.substring(13);
				SharedPreferences prefs = getPreferences(MODE_PRIVATE);
				
				if(urlPref.contains("?")){
					// Splitting on '?' or '&' gives the key and the first value segment. For
					// "theme?dark&x", the key is "theme" and the value is "dark"; a missing value
					// stores an empty string.
					String key = urlPref.split("[\\?&]")[0];
					String val = urlPref.split("[\\?&]").length>1?urlPref.split("[\\?&]")[1]:"";
					
					// These two keys are never overwritten from the page.
					if(!key.equals("registration_id") && !key.equals("appVersion")){
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString(key, val);
						editor.commit();
					}
				}else{
					// Reads fall back to an empty string for unknown keys and reply through
					// retourPreference with the key and the encoded value.
					String valeur = prefs.getString(urlPref, "");
					String valeurEncoded = Uri.encode(valeur);
					valeurEncoded = valeurEncoded.replace('\'', '"');
					webView.loadUrl("javascript:retourPreference('"+urlPref+"','" + valeurEncoded + "')");
				}
				
				return true;
			}else if(url.startsWith("partage://")){
				String msg = url.substring(10);
				
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, "http://"+msg);
				MainActivity.this.startActivity(Intent.createChooser(i, "Partager avec..."));
				
				return true;
			}else if(url.startsWith("calendrier://")){
				// Calendar insert intents need API 14; older devices get messageSmartphoneTooOld
				// instead.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					String msg = url.substring(13);
					
					// Parameters are split on '?' and '&', and each value is URL-decoded. A
					// parameter without '=' maps to an empty string, and a repeated key keeps its
					// last value.
					String[] params = msg.split("[\\?&]");
					
					HashMap<String, String> hashParams = new HashMap<String, String>();
					for(String p : params){
						String[] splitted = p.split("=");
						
						hashParams.put(splitted[0],splitted.length>1?Uri.decode(splitted[1]):"");
					}
					
					Intent intent = new Intent(Intent.ACTION_INSERT);
				    intent.setData(CalendarContract.Events.CONTENT_URI);
				    
				    if(hashParams.containsKey("allday")){
				    	intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY,Boolean.parseBoolean(hashParams.get("allday")));
				    }
				    
				    if(hashParams.containsKey("begintime")){
				    	Calendar time = Calendar.getInstance();
				    	
				    	// Times are five space-separated numbers: year, month counted from 1, day,
				    	// hour and minute. A month value of 3 becomes 2 because Calendar months
				    	// count from 0. Seconds and milliseconds keep the values of the current
				    	// time.
				    	String[] arrInfos =  hashParams.get("begintime").split(" ");
				    	
				    	time.set(Integer.parseInt(arrInfos[0]),Integer.parseInt(arrInfos[1]) -1,Integer.parseInt(arrInfos[2]),Integer.parseInt(arrInfos[3]),Integer.parseInt(arrInfos[4]));
				    	
				    	intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, time.getTimeInMillis());
				    }
				    
				    if(hashParams.containsKey("endtime")){
				    	Calendar time = Calendar.getInstance();
				    	
				    	// Same five-number format as begintime.
				    	String[] arrInfos =  hashParams.get("endtime").split(" ");
				    	
				    	time.set(Integer.parseInt(arrInfos[0]),Integer.parseInt(arrInfos[1]) -1,Integer.parseInt(arrInfos[2]),Integer.parseInt(arrInfos[3]),Integer.parseInt(arrInfos[4]));
				    	
				    	intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, time.getTimeInMillis());
				    }
				    
				    if(hashParams.containsKey("title")){
				    	intent.putExtra(CalendarContract.Events.TITLE, hashParams.get("title"));
				    }
				    
				    if(hashParams.containsKey("description")){
				    	intent.putExtra(CalendarContract.Events.DESCRIPTION, hashParams.get("description"));
				    }
				    
				    if(hashParams.containsKey("location")){
				    	intent.putExtra(CalendarContract.Events.EVENT_LOCATION, hashParams.get("location"));
				    }
				    
				    intent.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
				    startActivity(intent);
				}else{
					webView.loadUrl("javascript:messageSmartphoneTooOld()");
				}
				
				return true;
			}else if(url.startsWith("codescanner://")){
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
					// The scanner's result comes back through onActivityResult. The id after the
					// 14-character scheme is stored for that reply.
					IntentIntegrator integrator = new IntentIntegrator(self);
					integrator.initiateScan();
					
					codeBarreIdRetourJS = url.substring(14);
				}else{
					webView.loadUrl("javascript:messagePasDAppareilPhoto()");
				}
					
				return true;
			}else if(url.startsWith("photo://")){
				photoType = url.substring(8);

				//requete pour utiliser camera
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera starts only if some app can handle the capture intent. The file is
				// created first so the camera writes to it through EXTRA_OUTPUT.
				if (cameraIntent.resolveActivity(getPackageManager()) != null) {
					    // Create the File where the photo should go
					File photoFile = appliClubFileManager.createImageFile(photoDebut,""+nbPhoto);

					// A null file is reported to the page as insufficient memory.
					if (photoFile != null) {
						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					        			Uri.fromFile(photoFile));
						startActivityForResult(cameraIntent,
					            CAMERA_PIC_REQUEST);
					}
					else{
						webView.loadUrl("javascript:messageMemoireInsuffisanteApresPhoto()");
					}
					
				}else{
					webView.loadUrl("javascript:messagePasDAppareilPhoto()");
				}
				
				return true;
			}else if(url.startsWith("envoiimage")){
				if(isInternetAvailable()){
					// Drops the 10-character "envoiimage" prefix, leaving the upload URL.
					String urlRequete = url.substring(10);
					
						if(urlRequete.contains("?")){
							urlRequete += "&registration_id="+gcm.getRegistrationId();
						}else{
							urlRequete += "?registration_id="+gcm.getRegistrationId();
						}
						File imgfichier = null;
						
						List<NameValuePair> parameters = null;
						try {
							// The query is parsed only to find the name parameter, matched without
							// regard to case. It names a file under images/ in the file manager's
							// path. A URI syntax error leaves parameters null, and the page then
							// gets an empty reply.
							parameters = URLEncodedUtils.parse(new URI(urlRequete), "UTF-8");
						} catch (URISyntaxException e) {
							Log.e(TAG,"URI string error : " + e.getMessage());
						}
						
						if(parameters != null){
							for(NameValuePair p : parameters){
								if(p.getName().equalsIgnoreCase("name")){
									imgfichier = new File(appliClubFileManager.getPath()+"images/"+p.getValue()); 
									break;
								}
							}
						}
						
						if(imgfichier!=null){
							
							new Requetehttp(urlRequete,imgfichier, new Requetehttp.HttpResponseListener() {
								@Override
								public void onReceive(String id, String response) {						
									// A null response is sent as an empty string, encoded the same
									// way as other replies.
									String responseEncoded = response!=null?Uri.encode(response):"";
									responseEncoded = responseEncoded.replace('\'', '"');

									webView.loadUrl("javascript:retourEnvoiImage('" + responseEncoded + "')");
								}
							});
						}else{
							webView.loadUrl("javascript:retourEnvoiImage('')");
						}
					}else{
						webView.loadUrl("javascript:messagePasInternetApresEnvoiimage()");
					}
					return true;
			}else if(url.startsWith("preview://prev?")){
				// The 15-character prefix is stripped and the remaining query is sent to the
				// preview endpoint.
				String urlpreview = url.substring(15);
				
				urlpreview = urlPreview+'?'+urlpreview;
				try{
					new RequestTask(urlpreview,
						new RequestTask.ResponseListener() {
						  @Override
						  public void onReceive(final String response,byte[] binaryData) {
							  // Replies are expected as kind:value. The split uses limit 2 so
							  // colons inside the value, as in a URL, stay in it. A kind of url
							  // previews that address; any other kind is shown as an identifier
							  // error message.
							  if(response==null || response.length()==0 || !response.contains(":")){
								  webView.loadUrl("javascript:messagePreviewErreurReponseServeur()");
							  }else{
								  String[] splitted = response.split(":", 2);
								  
								  if(splitted[0].equalsIgnoreCase("url")){
									  webView.loadUrl("javascript:preview('"+splitted[1]+"')");
								  }else{
									  webView.loadUrl("javascript:messagePreviewIdentifiantsIncorrects('"+splitted[1]+"')");
								  }
							  }
						  }
						},true);
				}catch(Exception e){
					webView.loadUrl("javascript:messagePreviewErreurRequeteServeur()");
				}
				
				return true;
			}

			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Hides the loading bar after any page finishes and records that at least one page has
			// loaded.
			MainActivity.this.
					findViewById(R.id.progressBar).setVisibility(View.GONE);
			estCree=true;
		}
	}

	/**
	 * Runs a javascript: URL about 500 ms later. The sleep happens off the UI thread in
	 * doInBackground, and onPostExecute loads the URL back on the UI thread. If the sleep is
	 * interrupted, the URL is still loaded, only sooner.
	 */
	protected void decalerLancementFonctionWebView(String fonction){
		new AsyncTask<String, String, String>() {
		    @Override
		    protected String doInBackground(String... params) {        
		        try {
		        	Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		        return params[0];
		    }

		    @Override
		    protected void onPostExecute(String result) {
		    	webView.loadUrl(result);
		    }
		}.execute(fonction);
	}
	
	/**
	 * Exposed to the page as the Smartphone object.
	 */
	public class WebAppInterface {
	    Context mContext;

	    /** Instantiate the interface and set the context */
	    WebAppInterface(Context c) {
	        mContext = c;
	    }

	    /** Go back in the history, skipping the splash page, or close the activity */
	    @JavascriptInterface
	    public void goBack(){
	    	// JavaScript bridge calls arrive off the UI thread, so the WebView work is posted to
	    	// the UI thread.
	    	runOnUiThread(new Runnable() {
	    	  @Override
	    	  public void run() {
		    	WebBackForwardList history = webView.copyBackForwardList();
		    	
		    	// When there are more than two entries and a page change since the last call, the
		    	// view jumps back to index 1, or to index 2 when index 1 is the splash page. With
		    	// 5 entries and the current one last, that is a step of -3 or -2. Otherwise the
		    	// activity finishes.
		    	if(history.getSize()>2 && changementDePage){
		    		String url = history.getItemAtIndex(1).getUrl();
		    		
		    		if(url.contains("/splash/")){
					    webView.goBackOrForward(-(history.getSize()-3));
					    changementDePage=false;
					    
		    		}else{
		    			webView.goBackOrForward(-(history.getSize()-2));
		    			changementDePage=false;
		    		}
		    	}else{
		    		finish();
		    	}
	    	  }
	    	});
	    }
	}
	
	/**
	 * Keeps letters, digits and _ - . / as they are and writes every other UTF-16 unit as a
	 * backslash, the letter u and four zero-padded hex digits. A space therefore becomes backslash
	 * u 0020, so the result can sit inside a single-quoted JS string.
	 */
	private static String echapperChaineJs(String valeur) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < valeur.length(); i++) {
			char c = valeur.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.' || c == '/') {
				sb.append(c);
			} else {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int j = hex.length(); j < 4; j++) sb.append('0');
				sb.append(hex);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns defaultVal when value is not a whole number. A null value also gives defaultVal,
	 * since parseInt throws NumberFormatException for null.
	 */
	public static int tryParseInt(String value, int defaultVal) {
	    try {
	        return Integer.parseInt(value);
	    } catch (NumberFormatException e) {
	        return defaultVal;
	    }
	}
	
	/**
	 * Builds the dialog on the UI thread, so it can be called from any thread. The Afficher
	 * button, which opens module in the page, appears only when module is non-empty; Ok just
	 * closes the dialog.
	 */
	public void AfficherDialogNotification(String msg,String module) {
		this.runOnUiThread(new Runnable() {
		  @Override
		  public void run() {
		    	AlertDialog.Builder monDialogue = new AlertDialog.Builder(webView.getContext());
		    	monDialogue.setTitle("Notification");
		    	monDialogue.setMessage(msg);
		    	
		    	if(module!=null && module.length()>0){
		    		monDialogue.setPositiveButton("Afficher", new DialogInterface.OnClickListener() {
		    		   public void onClick(DialogInterface dialog, int which) {
		    		       webView.loadUrl("javascript:setPage('"+echapperChaineJs(module)+"')");
		    		   }
		    		   });
		    	}
		    	
		    	monDialogue.setCancelable(true);
		    	monDialogue.setNegativeButton("Ok", null);
		    	AlertDialog alert = monDialogue.create();
		    	alert.show();
		    }
		   });
	}
	
	public void onActivityResult(int requestCode, int resultCode, final Intent intent)
	{
	    super.onActivityResult(requestCode, resultCode, intent);
	    // Camera results are recognised by their request code; any other result is passed to the
	    // barcode parser.
	    if (requestCode == CAMERA_PIC_REQUEST) {
		    if (resultCode == Activity.RESULT_OK) {
			   
		    	// mCurrentPhotoPath is parsed as a URI, so it must be a file: URI. The processed
		    	// copy goes to images/photo_N.png, which is the name the page receives.
		    	File f = new File(URI.create(appliClubFileManager.mCurrentPhotoPath));
			    File e = new File(appliClubFileManager.getPath()+"images/"+photoDebut+nbPhoto+".png");

			    // For photoType "carre", the picture is made square at 400; otherwise the type is
			    // read as a size, so "800" gives 800 and "" gives 1024.
			    if(photoType.equals("carre")){
			    	appliClubFileManager.traiterPhotoCarre(f,e,400);
			    }else{
			    	appliClubFileManager.traiterPhotoGrand(f,e,tryParseInt(photoType, 1024));
			    }
			    
			    webView.loadUrl("javascript:retourPhoto('"+photoDebut+nbPhoto+".png')");
				
    	        // Increased after the reply so the next capture gets a new file name.
    	        nbPhoto++;
		   }
	    }else{
	    IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
	    // Only a non-empty scan is reported; a cancelled scan sends nothing to the page.
	    if (scanResult != null && scanResult.getContents()!=null && scanResult.getContents().length()>0) {
	    	this.runOnUiThread(new Runnable() {
			  @Override
			  public void run() {
			        String valeurEncoded = Uri.encode(scanResult.getContents());
			        valeurEncoded = valeurEncoded.replace('\'', '"');
			        webView.loadUrl("javascript:retourCodeBarre('"+codeBarreIdRetourJS+"','" + scanResult.getFormatName() + "','" + valeurEncoded + "')");
			  }
			});
	    }
	    }
	}
	
	/* Assert the network is available
	 *
	 * @return True is the network is available, False else
	 */
	public boolean isInternetAvailable() {
		// Both available and connected must hold; when there is no active network, the result is
		// false.
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		return (activeNetInfo != null) ? (activeNetInfo.isAvailable() && activeNetInfo.isConnected()) : false;
	}
	
	/**
	 * Splits at '?', then at '&' and '='. A key without '=' maps to an empty string and values are
	 * not decoded; for "a.html?x=1&internet" the map is {x=1, internet=""}. A later duplicate key
	 * replaces the earlier one, and only the text between the first and second '?' is read.
	 */
	protected HashMap<String, String> getUrlParam(String url){
		HashMap<String, String> retour = new HashMap<String, String>();
		
		String [] ArrUrl = url.split("\\?");
		if(ArrUrl.length>=2){
			String [] ArrParams = ArrUrl[1].split("&");
			
			for(int i=0; i<ArrParams.length; i++){
				String [] keyValue = ArrParams[i].split("=");
				if(keyValue.length >= 2)
					retour.put(keyValue[0], keyValue[1]);
				else
					retour.put(keyValue[0], "");
			}
		}
		return retour;
	}
	
}
