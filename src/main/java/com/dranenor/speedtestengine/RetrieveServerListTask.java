/*
 * Downloads and parses a server list feed in the background and reports success on the UI thread.
 * doInBackground copies the options set through the setters into a new XmlConfigHandler, then
 * parses the URL given as the first execute argument; any exception is kept and makes the result
 * false. onPostExecute decides the final result and passes it to the
 * RetrieveServerListTaskComplete callback, so all setters must be called before execute.
 */
package com.dranenor.speedtestengine;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

public class RetrieveServerListTask extends AsyncTask<String, Integer, Boolean> {

	private static final String LOGTAG = "RetrieveServerListTask";
	
	private boolean					mRemoveAllServersFirstExplicitlySet	= false;

	/**
	 * Defaults to replacing the whole list; when false, a failed update is still reported as
	 * success in onPostExecute.
	 */
	protected boolean						mRemoveAllServersFirst		= true;
	protected Context						mContext 					= null;
	protected Runnable						mPreExecute 				= null;
	protected RetrieveServerListTaskComplete	mPostExecute				= null;
	protected boolean						mIgnoreServers				= false;
	protected Exception						mLastException				= null;
	protected boolean						mCustomClientFeed			= false;

	private boolean					mParseLocation = true;
	
	@Override
	protected void onPreExecute() {
		if (mPreExecute != null) {
			mPreExecute.run();
		}
		super.onPreExecute();
	}
	
	
	@Override
	protected Boolean doInBackground(String... params) {
		
		XmlConfigHandler xmlConfigHandler = new XmlConfigHandler();
		Boolean result = true;
		
		try {
			if (SpeedTestEngine.getInstance().isDebug()) {
				// params[0] is read inside the try, so calling execute with no arguments records
				// an exception and returns false instead of crashing the task.
				Log.v(LOGTAG, String.format("Running server update: %s", params[0]));
			}
			
    		xmlConfigHandler.mRemoveAllServersFirst = this.mRemoveAllServersFirst;
    		xmlConfigHandler.setIgnoreServers(mIgnoreServers);
    		xmlConfigHandler.setCustomClientFeed(mCustomClientFeed);
    		xmlConfigHandler.setParseLocation(mParseLocation);
    		// An unparsable URL string throws MalformedURLException here, before any parsing
    		// starts.
    		xmlConfigHandler.parse(mContext, new URL(params[0]));
    		
		} catch (MalformedURLException ex) {
			mLastException = ex;
			result = false;
		} catch (Exception ex) {
			mLastException = ex;
			result = false;
		}
		
		return result;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		if (SpeedTestEngine.getInstance().isDebug()) {
			Log.v(LOGTAG, String.format("RetrieveServerListTask complete: Success=%s", ((result==true)?"Yes":"No") ));
		}
		
		// Only failures that recorded an exception are adjusted and logged; the callback below
		// receives the result after any change made here.
		if (result == false && mLastException != null) {
			
			if (mRemoveAllServersFirst == false) {
				// Since we were only adding a set of servers to the existing list of servers
				// If we fail here, its not the end of the world, just use the old list
				result = true;
			}
			
			if (mLastException.getMessage() != null) {
				Log.e(LOGTAG, mLastException.getMessage(), mLastException);
			} else {
				Log.e(LOGTAG, "Unknown error occured", mLastException);
			}
		}
		
		if (mPostExecute != null) {
			// mResult is set before run, so the callback reads the final value.
			mPostExecute.mResult = result;
			mPostExecute.run();
		}
		super.onPostExecute(result);
	}
	

	public void setContext(Context context) {
		mContext = context;
	}
	
	public void setRemoveAllServersFirst(boolean shouldRemoveServersFirst) {
		mRemoveAllServersFirstExplicitlySet = true;
		mRemoveAllServersFirst = shouldRemoveServersFirst;
	}
	
	public void setPreExecute(Runnable preExecute) {
		mPreExecute = preExecute;
	}


	public RetrieveServerListTaskComplete getPostExecute() {
		return mPostExecute;
	}


	public void setPostExecute(RetrieveServerListTaskComplete postExecute) {
		mPostExecute = postExecute;
	}


	public void setIgnoreServers(boolean ignore) {
		mIgnoreServers = ignore;
	}
	
	public void setCustomClientFeed(boolean customClientFeed) {
		mCustomClientFeed = customClientFeed;
	}
	
	public void setParseLocation(boolean parseLocation) {
		mParseLocation = parseLocation;
	}
}
