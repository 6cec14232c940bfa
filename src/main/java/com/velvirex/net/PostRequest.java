/*
 * Sends an HTTP POST in the background and hands the response body to a listener on the UI thread.
 * execute takes the target URL first and the request body second. doInBackground posts them and
 * reads a 200 response as text, returning null for any other status or any exception.
 * onPostExecute then routes null to onFailed and anything else to onTaskComplete.
 */
package com.velvirex.net;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class PostRequest extends AsyncTask<String, String, String>
{
	public static interface CompletedListener
	{
		void onTaskComplete(String json);
		void onFailed();
	}

	private CompletedListener callback;
	HttpPost httpPost;
	
	public PostRequest(CompletedListener _callback) 
	{
		callback = _callback;
	}
	
	/**
	 * On cancellation the platform calls this instead of onPostExecute, so the listener receives
	 * neither onTaskComplete nor onFailed.
	 */
	@Override
	protected void onCancelled() 
	{
		if(httpPost != null)
			httpPost.abort();
	}
		
	@Override
	protected String doInBackground(String... uri) 
	{
		String responseString = null;
	    HttpClient httpClient = new DefaultHttpClient();
	    try {
	    	httpPost = new HttpPost(uri[0]);
	    	httpPost.setEntity(new StringEntity(uri[1]));
	        
	        // Asks for a gzip body; getUngzippedContent below inflates it only when the response
	        // says it is gzip-encoded.
	        AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpPost);
	        HttpResponse response = httpClient.execute(httpPost);
	        StatusLine statusLine = response.getStatusLine();
	      
	        if(statusLine.getStatusCode() == HttpStatus.SC_OK){
	            InputStream inputStream = AndroidHttpClient.getUngzippedContent(response.getEntity());    
	            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
	            StringBuilder total = new StringBuilder();
	            String line;
	            while ((line = r.readLine()) != null) {
	                total.append(line);
	            }
	            responseString = total.toString();
	        } else {
	            //Closes the connection.
	            response.getEntity().getContent().close();
	            // Caught by this method's own handlers, which leave responseString null so the
	            // listener gets onFailed.
	            throw new IOException(statusLine.getReasonPhrase());
	        }
	    } catch (ClientProtocolException e) {
	    } catch (IOException e) {
	    }
	    catch (Exception e) {
	    }
	    return responseString;
	}

	@Override
	protected void onPostExecute(String result) 
	{
		if(result == null)
			callback.onFailed();
		else
			callback.onTaskComplete(result);
	}

}
