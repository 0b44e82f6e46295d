/*
 * Runs one HTTP request as an AsyncTask that starts itself in its constructor: a GET with the URL
 * alone, or a POST with the URL and a form-encoded body. A 200 response body is buffered into out.
 * onPostExecute then hands the listener either the text or the raw bytes, depending on
 * retourString.
 */
package com.privirio;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;

class RequestTask extends AsyncTask<String, String, String>
{	
	protected ResponseListener rp;
	protected boolean retourString;
	protected ByteArrayOutputStream out;
	
    public RequestTask(String url, ResponseListener reponse, boolean retourString)
    {
    	this.rp = reponse;
		this.retourString = retourString;
		out= new ByteArrayOutputStream();
    	
    	// Building the object starts the request, so no separate execute call is needed. AsyncTask
    	// requires construction on the UI thread.
    	execute(url);
    }
    
    public RequestTask(String url, String postData, ResponseListener reponse, boolean retourString)
    {
    	this.rp = reponse;
		this.retourString = retourString;
		out= new ByteArrayOutputStream();
    	
        execute(url, postData);
    }

    @Override
    protected String doInBackground(String... uri)
    {
        HttpClient httpclient = new DefaultHttpClient();
        HttpResponse response;
        String responseString = "";
        try
        {
        	// The number of parameters selects the method: one means GET, two means URL plus POST
        	// body.
        	if(uri.length == 1)
        	{
	            response = httpclient.execute(new HttpGet(uri[0]));
        	}
        	else
        	{
        		//POST
        		HttpPost httppost = new HttpPost(uri[0]);
        		StringEntity se = new StringEntity(uri[1], HTTP.UTF_8);
                se.setContentType(URLEncodedUtils.CONTENT_TYPE);
        		httppost.setEntity(se); 
        		response = httpclient.execute(httppost);
        	}
        	            
        	//récupère la réponse
            StatusLine statusLine = response.getStatusLine();
            if(statusLine.getStatusCode() == HttpStatus.SC_OK)
            {
            	response.getEntity().writeTo(out);
            	// In byte mode out stays open and responseString stays "", so onPostExecute can
            	// still read the bytes.
            	if(retourString)
            	{
	            	responseString = out.toString();
	            	out.close();
            	}
            }
            else
            { //Closes the connection.
                // Any non-200 status makes the result null. The thrown IOException is caught
                // below, which logs the reason phrase.
                responseString = null;
                if(response.getEntity() != null)
                    response.getEntity().getContent().close();
                throw new IOException(statusLine.getReasonPhrase());
            }
        }
        catch (ClientProtocolException e)
        {
            responseString = null;
            Log.e("RequestTask", e.getMessage());
        }
        catch (IOException e)
        {
        	responseString = null;
        	Log.e("RequestTask", e.getMessage());
        }
        finally
        {
        	// The connection manager is shut down on every path, including errors.
        	httpclient.getConnectionManager().shutdown();
        }
        return responseString;
    }

    @Override
    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);
        if(retourString)
        {
        	rp.onReceive(result, null);
        }
        else
        {
        	// In byte mode, a non-null result marks success ("" versus null), and only then are
        	// the buffered bytes passed on.
        	rp.onReceive(null, result != null ? out.toByteArray() : null);
        	try {out.close();} catch (IOException e) {Log.e("RequestTask", e.getMessage());}
        }
    }
    
    public static interface ResponseListener
	{
		public void onReceive(String response, byte[] data);
	}
}
