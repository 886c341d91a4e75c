package com.facebook.data;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the response as a JSON object and hands it to onComplete(JSONObject). A parse failure,
 * an error answer and every failure type are only logged; onComplete(JSONObject) is then not
 * called.
 */
public abstract class FBAyncRequestListener implements AsyncFacebookRunner.RequestListener{

	private static final String TAG = FBAyncRequestListener.class.getSimpleName();

	public abstract void onComplete(JSONObject obj);

	@Override
	public void onComplete(String response) {
		try {
			onComplete(Util.parseJson(response));
		} catch (JSONException e) {
			Log.e(TAG, "JSON Error:"+e.getMessage());
		} catch (FacebookError e) {
			Log.e(TAG, "Facebook Error:"+e.getMessage());
		}
	}

	@Override
	public void onFacebookError(FacebookError e) {
		Log.e(TAG, "Faceook Error:"+e);
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e) {
		Log.e(TAG, "File Not Found:"+e);
	}

	@Override
	public void onIOException(IOException e) {
		Log.e(TAG, "IOException:"+e);
	}

	@Override
	public void onMalformedURLException(MalformedURLException e) {
		Log.e(TAG, "MalFormedURLException:"+e);
	}
}
