/*
 * Fetches friends' checkins through the "search" Graph path, builds journal data from them, and
 * then chains a request for friend details. execute fetches at once when permission 1 is granted,
 * and otherwise asks for "friends_checkins" on the UI thread first. CheckinRequestListener parses
 * each checkin into the wrapper, collects its author into fbFriends, and reports the wrapper as
 * FB_SERVICE_FRIENDS_CHECKINS. It then runs FB_FRIENDS_HANDLER through the dispatcher with an ids
 * bundle built from those friends. When there are no friends, it reports an empty
 * FB_SERVICE_FRIEND_INFO list itself.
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
import com.facebook.data.FBCheckin;
import com.facebook.data.FBFriend;
import com.facebook.data.FBFriendsCheckinsWrapper;
import com.facebook.data.LptFBAyncRequestListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBFriendsCheckinsHandler extends FBHandler {
	private static final String TAG = FBFriendsCheckinsHandler.class.getSimpleName();

	/**
	 * Requested through authorize when permission 1 is not yet granted.
	 */
	protected static String[] FRIEND_CHECKIN_PERMISSIONS = new String[] { "friends_checkins" };

	/**
	 * Holds the parsed checkins, the journal data built from them and the fetch time; it is passed
	 * as data with every checkins status.
	 */
	protected FBFriendsCheckinsWrapper fbFriendCheckinWrapper = new FBFriendsCheckinsWrapper();

	/**
	 * Gets one entry per parsed checkin, so a friend with several checkins appears several times.
	 */
	protected ArrayList<FBFriend> fbFriends = new ArrayList<FBFriend>();

	public void execute(final Facebook fb, Activity ownerActivity, String graphPath, Bundle parameters) {
		this.activity = ownerActivity;
		this.mFacebook = fb;
		this.graphPath = graphPath;
		this.parameters = parameters;

		// Without the permission, the dialog runs on the UI thread. PermissionListener records the
		// grant and then fetches. Cancel only logs; an error is reported to the listener.
		if (FBPermissionManager.isPermissionGranted(1)) {
			Log.i(TAG, "Permission granted, fetching friends checkins...");
			fetchFriendsCheckinStream(graphPath, parameters);
		} else {
			Log.i(TAG, "aksing permission for friends checkins...");
			Activity activity = getActivity();
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// authorize is called on the UI thread; fb is final so this Runnable can use
					// it.
					fb.authorize(getActivity(), getLooptApplicationID(), FRIEND_CHECKIN_PERMISSIONS, new PermissionListener());
				}
			});
		}
	}

	private void fetchFriendsCheckinStream(String graphPath, Bundle bundle) {
		AsyncFacebookRunner mRunner = new AsyncFacebookRunner(mFacebook);
		// The path is fixed to "search", so the bundle given to execute must carry the search
		// parameters.
		mRunner.request("search", bundle, new CheckinRequestListener());
	}

	protected void parseFBFriendCheckIns(JSONObject checkinJson) throws JSONException {
		JSONArray placeArray = checkinJson.getJSONArray("data");

		for (int i = 0; i < placeArray.length(); i++) {
			// A failing entry is logged and skipped so the rest still load; a missing "data" array
			// instead throws and becomes a parse error.
			try {
				FBCheckin checkin = FBCheckin.parseFromJson((JSONObject) placeArray.get(i));
				fbFriendCheckinWrapper.getFbFriendCheckin().add(checkin);
				fbFriends.add(checkin.getFrom());
			} catch (Exception e) {
				Log.i(TAG, "Exception parse FBFriend Checkin " + e.getMessage());
			}
		}
		//make journal data after parsing friend checked-in list
		fbFriendCheckinWrapper.populateJournalData();
		// The fetch time is set even when no entry parsed.
		fbFriendCheckinWrapper.setLastFetchTime(System.currentTimeMillis());
	}

	@SuppressWarnings("unused")
	private void printCheckIns() {
		ArrayList<FBCheckin> fbFriendsCheckIns = fbFriendCheckinWrapper.getFbFriendCheckin();
		for (int i = 0; i < fbFriendsCheckIns.size(); i++) {
			FBCheckin checkin = fbFriendsCheckIns.get(i);
			Log.i("Place =", checkin.toString() + "\n");
		}
	}

	private Bundle getFriendRequestBundle() {
		StringBuilder builder = new StringBuilder();
		// A non-empty list from FacebookManager replaces the friends gathered from checkins.
		if (FacebookManager.getFBFriendNeedDetails().size() > 0)
			fbFriends = FacebookManager.getFBFriendNeedDetails();
		Bundle bundle;

		if (fbFriends == null || fbFriends.size() == 0) {
			Log.i(TAG, "There is no Facebook Friend checkin recently.");
			bundle = null;
		} else {
			bundle = new Bundle();

			// Builds a comma-separated id list, e.g. friends 11, 22 and 33 give "11,22,33".
			for (int i = 0; i < fbFriends.size(); i++) {
				if (i > 0)
					builder.append(",");
				builder.append(fbFriends.get(i).getId());
			}
			String idList = builder.toString();
			bundle.putString("ids", idList);
			bundle.putString("fields", "id,name,picture");
		}
		return bundle;
	}

	// Listeners
	private class CheckinRequestListener extends LptFBAyncRequestListener {
		@Override
		public void onComplete(String response) {
			try {
				JSONObject obj = Util.parseJson(response);
				parseFBFriendCheckIns(obj);
				// Checkins are reported before friend details are requested, so the listener gets
				// them even if that second step fails.
				notifyListener(IFBListener.FB_STATUS_SUCCESS, "Get Friends Checkin Successfully!...prefetching friend info...");

				Bundle bundle = getFriendRequestBundle();
				// A null bundle means there are no friends, so no details request is made and the
				// (empty) friend details are reported at once.
				if (bundle != null) {
					// Runs the friends handler with an empty graph path and the ids bundle.
					getDispatcher().runHandler(getFacebook(), getActivity(), FB_FRIENDS_HANDLER, "", bundle);
				} else if (getFBListener() != null) {
					getFBListener().onFacebookStatus(IFBListener.FB_SERVICE_FRIEND_INFO, IFBListener.FB_STATUS_SUCCESS, "No friend checked in", new ArrayList<FBFriend>());
				}
			} catch (JSONException e) {
				Log.e(TAG, "JSON Error:" + e.getMessage());
				notifyListener(IFBListener.FB_JSON_PARSE_ERROR, e.getMessage());
			} catch (FacebookError e) {
				Log.e(TAG, "Facebook Error:" + e.getMessage());
				notifyListener(4, e.getMessage());
			}
		}

		@Override
		protected void notifyListener(int statusCode, String message) {
			if (getFBListener() != null)
				getFBListener().onFacebookStatus(IFBListener.FB_SERVICE_FRIENDS_CHECKINS, statusCode, message,
						fbFriendCheckinWrapper);
		}
	}

	private class PermissionListener implements Facebook.DialogListener {
		@Override
		public void onCancel() {
			Log.d(TAG, "login canceled");
		}

		@Override
		public void onComplete(Bundle values) {
			// Records the grant under FB_PERM_FRIENDS_CHECKIN, then fetches with the graph path
			// and parameters that execute saved.
			FBPermissionManager.updatePermissionStatus(FBPermissionManager.FB_PERM_FRIENDS_CHECKIN, true);
			fetchFriendsCheckinStream(graphPath, parameters);
		}

		@Override
		public void onError(DialogError e) {
			// Dialog and Facebook errors carry status 4 and the wrapper, which may still be empty.
			Log.d(TAG, "dialog error: " + e);
			if (getFBListener() != null)
				getFBListener().onFacebookStatus(IFBListener.FB_SERVICE_FRIENDS_CHECKINS, 4, e.getMessage(), fbFriendCheckinWrapper);
		}

		@Override
		public void onFacebookError(FacebookError e) {
			Log.d(TAG, "facebook error: " + e);
			if (getFBListener() != null)
				getFBListener().onFacebookStatus(IFBListener.FB_SERVICE_FRIENDS_CHECKINS, 4, e.getMessage(), fbFriendCheckinWrapper);
		}
	}

}
