/*
 * Fetches details for a set of friends and reports them to the dispatcher's listener as
 * FB_SERVICE_FRIEND_INFO. execute requests at once when permission 2 is granted. Otherwise it asks
 * for "offline_access" on the UI thread and fetches from PermissionListener.onComplete.
 * FriendRequestListener reads the response as an object whose every key maps to one friend object,
 * turns each value into an FBFriend, and passes the list with every status.
 * FBFriendsCheckinsHandler reaches this handler through the dispatcher with an "ids" bundle.
 */
package com.facebook.handlers;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.facebook.data.FBFriend;
import com.facebook.data.LptFBAyncRequestListener;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FBFriendsHandler extends FBHandler {
	private static final String TAG = FBFriendsHandler.class.getSimpleName();

	protected static String[] FRIENDS_PERMISSIONS = new String[] { "offline_access" };

	/**
	 * Cleared at the start of each parse, so it holds only the latest response's friends; it is
	 * also passed with error statuses.
	 */
	protected ArrayList<FBFriend> fbFriends = new ArrayList<FBFriend>();

	public void execute(final Facebook fb, Activity ownerActivity, String graphPath, Bundle parameters) {
		this.activity = ownerActivity;
		this.mFacebook = fb;
		this.parameters = parameters;
		this.graphPath = graphPath;

		if (FBPermissionManager.isPermissionGranted(2)) {
			Log.i(TAG, "Permission granted, fetching friends information...");
			fetchFriends(graphPath, parameters);
		} else {
			Log.i(TAG, "aksing permission for friends offline access permission...");
			Activity activity = getActivity();
			activity.runOnUiThread(new Runnable() {
				public void run() {
					fb.authorize(getActivity(), getLooptApplicationID(), FRIENDS_PERMISSIONS, new PermissionListener());
				}
			});
		}
	}

	public void fetchFriends(String graphPath, Bundle bundle) {
		AsyncFacebookRunner mRunner = new AsyncFacebookRunner(mFacebook);
		// Uses the caller's graph path, with the bundle sent as the request parameters.
		mRunner.request(graphPath, bundle, new FriendRequestListener());
	}

	private void parseFBFriends(JSONObject friendJson) throws JSONException {
		fbFriends.clear();
		// Each top-level value becomes one friend, e.g. {"11": {...}, "22": {...}} gives two;
		// order follows the JSONObject's key iteration.
		Iterator<String> it = friendJson.keys();
		while (it.hasNext()) {
			String key = it.next();
			// optJSONObject returns null for a value that is not an object, and that null is
			// passed on to parseFromJson.
			JSONObject json = friendJson.optJSONObject(key);
			FBFriend friend = FBFriend.parseFromJson(json);
			fbFriends.add(friend);
		}
	}

	@SuppressWarnings("unused")
	private void printFBUsers() {
		for (int i = 0; i < fbFriends.size(); i++) {
			FBFriend user = fbFriends.get(i);
			Log.i("User =", user.toString() + "\n");
		}
	}

	// For info/photo downloading
	public class FriendRequestListener extends LptFBAyncRequestListener {
		@Override
		public void onComplete(String response) {
			try {
				JSONObject obj = Util.parseJson(response);
				parseFBFriends(obj);
				notifyListener(IFBListener.FB_STATUS_SUCCESS, "Get Friends Info Successfully!");
			} catch (JSONException e) {
				Log.e(TAG, "JSON Error:" + e.getMessage());
				notifyListener(IFBListener.FB_JSON_PARSE_ERROR, e.getMessage());
			} catch (FacebookError e) {
				Log.e(TAG, "Facebook Error:" + e.getMessage());
				// Facebook errors use status 4, as in the other handlers.
				notifyListener(4, e.getMessage());
			}
		}

		@Override
		protected void notifyListener(int statusCode, String message) {
			if (getFBListener() != null)
				getFBListener().onFacebookStatus(IFBListener.FB_SERVICE_FRIEND_INFO, statusCode, message, fbFriends);
		}
	}

	private class PermissionListener implements Facebook.DialogListener {
		@Override
		public void onCancel() {
			// Cancel only logs, so no status reaches the listener.
			Log.d(TAG, "login canceled");
		}

		@Override
		public void onComplete(Bundle values) {
			// Fetches with the graph path and parameters that execute saved.
			fetchFriends(graphPath, parameters);
		}

		@Override
		public void onError(DialogError e) {
			Log.d(TAG, "dialog error: " + e);
			// Dialog and Facebook errors carry status 4 and the current friend list.
			if (getFBListener() != null)
				getFBListener().onFacebookStatus(IFBListener.FB_SERVICE_FRIEND_INFO, 4, e.getMessage(), fbFriends);
		}

		@Override
		public void onFacebookError(FacebookError e) {
			Log.d(TAG, "facebook error: " + e);
			if (getFBListener() != null)
				getFBListener().onFacebookStatus(IFBListener.FB_SERVICE_FRIEND_INFO, 4, e.getMessage(), fbFriends);
		}
	}
}
