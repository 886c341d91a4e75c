/*
 * Handles the four failure callbacks of AsyncFacebookRunner.RequestListener the same way: each one
 * logs the exception and passes FB_STATUS_ERROR and the exception's message to notifyListener.
 * Subclasses must supply notifyListener and any other callbacks the interface declares.
 */
package com.facebook.data;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.facebook.handlers.IFBListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public abstract class LptFBAyncRequestListener implements AsyncFacebookRunner.RequestListener{

	private static final String TAG = LptFBAyncRequestListener.class.getSimpleName();
	@Override
	public void onFacebookError(FacebookError e) {
		Log.e(TAG, "Faceook Error:"+e);
		notifyListener(IFBListener.FB_STATUS_ERROR, e.getMessage());
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e) {
		Log.e(TAG, "File Not Found:"+e);
		notifyListener(IFBListener.FB_STATUS_ERROR, e.getMessage());
	}

	@Override
	public void onIOException(IOException e) {
		Log.e(TAG, "IOException:"+e);
		notifyListener(IFBListener.FB_STATUS_ERROR, e.getMessage());
	}

	@Override
	public void onMalformedURLException(MalformedURLException e) {
		Log.e(TAG, "MalFormedURLException:"+e);
		notifyListener(IFBListener.FB_STATUS_ERROR, e.getMessage());
		
	}

	/**
	 * The message may be null, because getMessage returns null for an exception created without
	 * one.
	 */
	protected abstract void notifyListener(int status, String message);
	
}
