// Stand-in for the old Facebook Android SDK (sign-in and social service): login completes at once, no network.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	/**
	 * How the user answers the next sign-in and permission dialogs (the host's part): "allow",
	 * "deny" (the service answers access_denied) or "cancel".
	 */
	public static volatile String dialogAnswer = "allow";

	private String mAccessToken;
	/** 0 means the token never expires. */
	private long mAccessExpires;

	public Facebook() {}

	/**
	 * Completes at once with exactly one callback, posted to the main thread as the dialog's answer
	 * would be. When the user allows, a new token is issued unless the session is still valid, and
	 * the permissions are granted to the graph's user.
	 */
	public void authorize(Activity activity, String applicationId, String[] permissions, DialogListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> answer(applicationId, permissions, listener));
	}

	private void answer(String applicationId, String[] permissions, DialogListener listener) {
		if ("deny".equals(dialogAnswer)) {
			listener.onFacebookError(new FacebookError("access_denied: the user denied your request"));
			return;
		} else if ("cancel".equals(dialogAnswer)) {
			listener.onCancel();
			return;
		}
		if (!isSessionValid()) {
			mAccessToken = applicationId + "|" + UUID.randomUUID().toString().replace("-", "");
			mAccessExpires = 0;
		}
		AsyncFacebookRunner.grantPermissions(permissions);
		listener.onComplete(new Bundle());
	}

	/** Login never starts another activity here, so there is no result to take. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {}

	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String logout(Context context) {
		mAccessToken = null;
		mAccessExpires = 0;
		return "true";
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}
}
