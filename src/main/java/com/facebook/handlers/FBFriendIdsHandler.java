/*
 * Fetches the current user's friend list from the "me/friends" Graph path and reports it to the
 * dispatcher's listener. execute stores its arguments in the base-class fields and starts the
 * async request. The listener parses each entry of the "data" array into an FBFriend and passes
 * the list along with every status it reports.
 */
package com.facebook.handlers;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.facebook.data.FBFriend;
import com.facebook.data.LptFBAyncRequestListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBFriendIdsHandler extends FBHandler {
	private static final String TAG = FBFriendIdsHandler.class.getSimpleName();

	/**
	 * Only appended to here, so running the same instance again adds to the earlier entries.
	 */
	protected ArrayList<FBFriend> fbFriendIds = new ArrayList<FBFriend>();

	public void execute(Facebook fb, Activity ownerActivity, String graphPath, Bundle parameters) {
		this.activity = ownerActivity;
		this.mFacebook = fb;
		this.graphPath = graphPath;
		this.parameters = parameters;
		fetchFriendsIds(graphPath, parameters);
	}

	private void fetchFriendsIds(String graphPath, Bundle bundle) {
		AsyncFacebookRunner mRunner = new AsyncFacebookRunner(mFacebook);
		// The path is fixed to "me/friends"; the bundle supplies the query parameters.
		mRunner.request("me/friends", bundle, new FriendIdsRequestListener());
	}

	protected void parseFBFriendIds(JSONObject checkinJson) throws JSONException {
		JSONArray friendArray = checkinJson.getJSONArray("data");

		// getJSONArray throws when "data" is missing, and the listener reports that as a parse
		// error.
		for (int i = 0; i < friendArray.length(); i++) {
			fbFriendIds.add(FBFriend.parseFromJson(friendArray.getJSONObject(i)));
		}
	}

	private class FriendIdsRequestListener extends LptFBAyncRequestListener {
		@Override
		public void onComplete(String response) {
			try {
				JSONObject obj = Util.parseJson(response);
				parseFBFriendIds(obj);
				// On the error paths below, the same list is passed, and it may be partly filled
				// if a later entry failed to parse.
				notifyListener(IFBListener.FB_STATUS_SUCCESS, "Got friend ids successfully/");
			} catch (JSONException e) {
				Log.e(TAG, "JSON Error:" + e.getMessage());
				notifyListener(IFBListener.FB_JSON_PARSE_ERROR, e.getMessage());
			} catch (FacebookError e) {
				Log.e(TAG, "Facebook Error:" + e.getMessage());
				// Facebook errors are reported with status code 4, the same code the other
				// handlers here use for them.
				notifyListener(4, e.getMessage());
			}
		}

		@Override
		protected void notifyListener(int statusCode, String message) {
			if (getFBListener() != null)
				getFBListener().onFacebookStatus(IFBListener.FB_SERVICE_FRIEND_IDS, statusCode, message, fbFriendIds);
		}
	}
}
