package com.facebook.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * A Facebook login: the Facebook object holding the access token, with the user's id and name.
 * It is kept in SharedPreferences, so a login survives a restart of the app.
 */
public class FBSession {
	private static final String PREFS_NAME = "facebook_session";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_ACCESS_EXPIRES = "access_expires";
	private static final String KEY_UID = "uid";
	private static final String KEY_NAME = "name";

	private Facebook fb;
	private String uid;
	private String name;

	public FBSession(Facebook fb, String uid, String name) {
		this.fb = fb;
		this.uid = uid;
		this.name = name;
	}

	/**
	 * Rebuilds the saved session with a Facebook object holding the saved token. Returns null
	 * when no token is saved.
	 */
	public static FBSession restore(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String token = prefs.getString(KEY_ACCESS_TOKEN, null);
		if (token == null) {
			return null;
		}
		Facebook fb = new Facebook();
		fb.setAccessToken(token);
		fb.setAccessExpires(prefs.getLong(KEY_ACCESS_EXPIRES, 0));
		return new FBSession(fb, prefs.getString(KEY_UID, ""), prefs.getString(KEY_NAME, ""));
	}

	/**
	 * Saves token, expiry, uid and name. A Facebook object without a token (logged out) clears
	 * the saved session instead.
	 */
	public void save(Context context) {
		if (fb.getAccessToken() == null) {
			clearSavedSession(context);
			return;
		}
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(KEY_ACCESS_TOKEN, fb.getAccessToken());
		editor.putLong(KEY_ACCESS_EXPIRES, fb.getAccessExpires());
		editor.putString(KEY_UID, uid);
		editor.putString(KEY_NAME, name);
		editor.commit();
	}

	public static void clearSavedSession(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
	}

	public Facebook getFb() {
		return fb;
	}

	public String getUid() {
		return uid;
	}
}
