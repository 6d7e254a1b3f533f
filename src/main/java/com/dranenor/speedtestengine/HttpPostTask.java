/*
 * Sends a URL-encoded form POST on a background thread and hands the outcome back on the UI
 * thread. onPreExecute clears the previous result, and doInBackground performs the request with
 * Apache HttpClient and records success. onPostExecute stores the body, parses it as an integer
 * into the HttpPostTaskComplete callback and then runs the optional plain Runnable, so callbacks
 * and flags must be set before execute.
 */
package com.dranenor.speedtestengine;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpPostTask extends AsyncTask<Void, Integer, String> {
	public final static String LOGTAG = "HttpPostTask";

	protected HttpPostTaskComplete	mPostComplete = null;
	protected Runnable				mPostCompleteRunnable = null;
	protected boolean				mSuccess = false;
	protected String				mResponseText = null;	
	protected boolean				mIgnoreNontrustedCert = false;
	protected String				mUrl = null;
	protected List<NameValuePair>	mPostData = null;

	public HttpPostTask(String url, List<NameValuePair> postData) {
		mUrl = url;
		mPostData = postData;
	}
	

	@Override
	protected String doInBackground(Void... params) {
    	// Stays null on any failure, including a non-2xx reply, because BasicResponseHandler
    	// throws for status codes of 300 and above.
    	String response = null;
    	DefaultHttpClient httpClient = null;
		try {
    	    httpClient = new DefaultHttpClient();
    	    
    	    if (mIgnoreNontrustedCert && mUrl.startsWith("https://")) {
    	    	installAllTrustingManager(httpClient);
    	    }
    	    
    	    HttpPost httpPost = new HttpPost(mUrl);
			httpPost.setEntity(new UrlEncodedFormEntity(mPostData, "UTF-8"));
			
			if (SpeedTestEngine.getInstance().isDebug()) {
				// The form entity is string-backed and repeatable, so reading its content here for
				// the log does not consume the body that execute sends.
				Log.v(LOGTAG, String.format("Http Post Task: %s", 
					convertStreamToString(httpPost.getEntity().getContent())));
			}

			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			response = httpClient.execute(httpPost, responseHandler);
			mSuccess = true;
	    } catch (Exception ex) {
	    	Log.e(LOGTAG, ex.getMessage());
	    } finally {
	    	if (httpClient != null) {
	    		// Shutting down the connection manager releases the client's connections whether
	    		// or not the request succeeded.
	    		httpClient.getConnectionManager().shutdown();
	    	}
	    }
		
		return response;
	}

	
	
	public String convertStreamToString(InputStream is) throws IOException {
		if (is != null) {
			StringBuilder sb = new StringBuilder();
			
			try {
				// Lines are rejoined with a single newline each, so "a\r\nb" becomes "a\nb\n"; the
				// stream is closed even if reading fails, and a null stream gives an empty string.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line;
				
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}
			}
			finally {
				is.close();
			}
			
			return sb.toString();
		}
		else {
			return "";
		}
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();	
	}
	
	@Override
	protected void onPostExecute(String result) {
		
		// mResponseText is set only when the request completed, so it stays null after a failure.
		if (mSuccess == true) {
			mResponseText = result;
		}
		
		if (mPostComplete != null) {
			if (result != null) {
				try {
					// A body of "42" sets mResult to 42; a non-numeric body is logged and leaves
					// mResult as it was, and the callback still runs, even when result is null.
					mPostComplete.mResult = Integer.parseInt(result);
				} catch (Exception ex) {
					Log.e(LOGTAG, ex.getMessage());
				}
			}
			mPostComplete.run();
		}
		
		if (mPostCompleteRunnable != null) {
			mPostCompleteRunnable.run();
		}
		super.onPostExecute(result);
	}
	
	@Override
	protected void onPreExecute() {
		mSuccess = false;
		mResponseText = null;
		super.onPreExecute();
	}
	

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
	
	public void setPostComplete(HttpPostTaskComplete finished) {
		mPostComplete = finished;
	}
	
	public HttpPostTaskComplete getPostComplete() {
		return mPostComplete;
	}
	
	public boolean getSuccess() {
		return mSuccess;
	}
	
	public String getResponseText() {
		return mResponseText;
	}

	public void setPostCompleteRunnable(Runnable runnable) {
		mPostCompleteRunnable = runnable;
	}
	
	public void setIgnoreNontrustedCert(boolean ignore) {
		mIgnoreNontrustedCert = ignore;
	}


	private void installAllTrustingManager(DefaultHttpClient httpClient) {
		SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
		
		Scheme sch = new Scheme("https", sslFactory, 443);
		httpClient.getConnectionManager().getSchemeRegistry().register(sch);
	}
}
