/*
 * Runs one HTTP GET of the first URL passed to execute on an AsyncTask background thread and hands
 * the response body to the listener on the UI thread. Gzip is requested and undone when the server
 * uses it. Any non-200 status or failure gives the listener null.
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class GetRequest extends AsyncTask<String, String, String> {
    public interface CompletedListener
    {
        void onTaskComplete (String result);
    }
    
    /**
     * Kept in a field so onCancelled can abort a request still in flight; it stays null until
     * doInBackground starts.
     */
    HttpGet httpGet;
    private CompletedListener callback;
    
    public GetRequest (CompletedListener cb){
        callback = cb;
    }
    
    @Override
    protected void onCancelled(){
        if(httpGet != null)
            httpGet.abort();
    }
    
    @Override
    protected String doInBackground(String... uri) {
        String responseString = null;
        HttpClient httpClient = new DefaultHttpClient();
        HttpResponse response = null;
        InputStream inputStream;
        try {
            httpGet = new HttpGet(uri[0]);
            AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpGet);
            response = httpClient.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                inputStream = AndroidHttpClient.getUngzippedContent(response.getEntity());
                BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder total = new StringBuilder();
                String line;
                // readLine drops line breaks, so a body of "a\nb" is delivered as "ab".
                while ((line = r.readLine()) != null) {
                    total.append(line);
                }
                responseString = total.toString();
            } else{
                //Closes the connection.
                response.getEntity().getContent().close();
                throw new IOException(statusLine.getReasonPhrase());
            }
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        } catch (Exception e) {

        }
        return responseString;
    }
    
    @Override
    protected void onPostExecute(final String result) {
        // AsyncTask skips this after a cancel, so the listener never hears about a cancelled
        // request.
        callback.onTaskComplete(result);
    }
}
