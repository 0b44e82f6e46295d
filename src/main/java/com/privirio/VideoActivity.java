package com.privirio;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a full-page WebView that loads the URL from the URL intent extra with JavaScript enabled,
 * no cache, and an autoplay=1 query parameter added.
 */
public class VideoActivity extends Activity 
{
	public static final String URL = "urldelavideo";
	protected WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		
		webView = (WebView)findViewById(R.id.videoWebView);
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		WebChromeClient webChromeClient=new WebChromeClient();
         
	    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	     
	    webChromeClient.onShowCustomView(webView, new WebChromeClient.CustomViewCallback() 
	    {
	    	@Override
	    	public void onCustomViewHidden() 
	    	{
	    		//if our video is in the fullscreen mode.
	    	}
	    });
	    webView.setWebChromeClient(webChromeClient);
	  
	    webView.setWebViewClient(new WebViewClient());
	    String url = this.getIntent().getStringExtra(URL);
	    // Examples: "v?x=1" becomes "v?x=1&autoplay=1", "v/" becomes "v?autoplay=1", and "v"
	    // becomes "v?autoplay=1".
	    if(url.contains("?"))
	    {
	    	url += "&autoplay=1";
	    }
	    else
	    {
	    	if(url.charAt(url.length()-1) == '/')
	    	{
	    		url = url.subSequence(0, url.length()-1) + "?autoplay=1";
	    	}
	    	else
	    	{
		    	url += "?autoplay=1";
	    	}
	    }
	    Log.e("SD", url);
	    webView.loadUrl(url);
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		// Forwards the activity lifecycle so the page pauses and resumes along with the activity.
		webView.onPause();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		webView.onResume();
	}
}
