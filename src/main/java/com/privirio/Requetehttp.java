/*
 * Sends HTTP POST requests and reports the body of a 200 response, or null on failure, to an
 * HttpResponseListener. The file constructor streams a file on its own thread and calls back with
 * a null id. The URL constructor splits off the query string, reads its idrequete value, posts the
 * query as a body through RequestTask, and calls back once with that id.
 */
package com.privirio;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class Requetehttp 
{
	protected HttpResponseListener rp;
	protected String id = "";
	protected boolean reponseUnique = true;
	
	public Requetehttp(final String urlWithParam, final File fichier, HttpResponseListener hrp)
	{
		this.rp = hrp;
		
		new Thread(new Runnable() 
		{
			@Override
			public void run()
			{
				String reponse = "";
				InputStream is = null;
				HttpClient httpclient = null;
				try 
				{
		        	HttpPost post = new HttpPost(urlWithParam); 
		            is = new FileInputStream(fichier);
		            // The entity length is the file length, so the file is streamed as the body
		            // rather than read into memory first.
		            InputStreamEntity reqEntity = new InputStreamEntity(is,fichier.length());
		        	reqEntity.setContentType("binary/octet-stream");
		            post.setEntity(reqEntity);
		            
		            httpclient = new DefaultHttpClient();
		            HttpResponse response = httpclient.execute(post);
		            
		        	//récupère la réponse
		            StatusLine statusLine = response.getStatusLine();
		            if(statusLine.getStatusCode() == HttpStatus.SC_OK)
		            {
		            	ByteArrayOutputStream out = new ByteArrayOutputStream();
		            	response.getEntity().writeTo(out);
		            	reponse = out.toString();
		            }
		            else
		            { //Closes the connection.
		            	reponse = null;
		                if(response.getEntity() != null)
		                    response.getEntity().getContent().close();
		                throw new IOException(statusLine.getReasonPhrase());
		            }
				}
				catch (ClientProtocolException e)
		        {
		            Log.e("Requetehttp", e.getMessage());
		        }
		        catch (IOException e)
		        {
		        	Log.e("Requetehttp", e.getMessage());
		        }
				finally
				{
					if(httpclient != null) httpclient.getConnectionManager().shutdown();
					// The client and the file stream are closed whether the request succeeded or
					// not.
					try { if(is != null) is.close(); } catch (IOException e) { Log.e("Requetehttp", e.getMessage()); }
				}
				// This callback runs on the background thread, not the UI thread.
				rp.onReceive(null, reponse);
			}
		}).start();
	}
	
	
	public Requetehttp(String urlWithParam, HttpResponseListener hrp)
	{
		this.rp = hrp;
				
		final String[] tmp = urlWithParam.split("\\?");
		final String param = tmp[1];
		final String url = tmp[0];
				
		String[] splitedParam = param.split("&");
		for(int i=0; i<splitedParam.length; i++)
		{
			String[] splittedParamValue = splitedParam[i].split("=");
			// If idrequete appears more than once, the last value wins. With no match, id stays
			// "".
			if( splittedParamValue[0].equals("idrequete") )
			{
				id = splittedParamValue[1];
			}
		}	
		
		//Requète POST asynchrone, une seule réponse transmise
		new RequestTask(url, param, new RequestTask.ResponseListener() 
		{
			@Override
			public void onReceive(String response, byte[] rien)
			{
				// The flag lets the listener receive at most one response from this object.
				if(reponseUnique)
				{
					reponseUnique = false;
					rp.onReceive(id, response);
				}
			}
		},true);
	}
	
	
	
	public interface HttpResponseListener
    {
    	/*id : id donnée lors de l' appel

    	  reponse : contenu de la réponse*/
    	public void onReceive(String id, String reponse); 
    }

	
}
