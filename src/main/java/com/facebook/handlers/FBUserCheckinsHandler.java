/*
 * Fetches a user's checkins from a Graph API path and collects them into an FBUserCheckinsWrapper
 * owned by the handler. If user_checkins is not recorded as granted, it first runs the authorize
 * dialog and fetches once the dialog completes. execute stores the request in inherited fields for
 * that later fetch. Results, including errors, go to the handler's listener under
 * FB_SERVICE_USER_CHECKINS, with the wrapper as the data.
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
import com.facebook.data.FBUserCheckinsWrapper;
import com.facebook.data.LptFBAyncRequestListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook user checkins handler.
 * <ul>
 * <li>Fetches the user's checkins if user_checkins permission is granted
 * <li>Otherwise asks the user for user_checkins permission first and fetches
 * once it is granted
 * </ul>
 * 
 * 
 */
public class FBUserCheckinsHandler extends FBHandler {

  private static final String TAG = FBUserCheckinsHandler.class.getSimpleName();
  protected static String[] USER_CHECKIN_PERMISSIONS = null;
  /**
   * There is one wrapper per handler. Checkins are appended and never cleared, so repeated fetches
   * on the same handler add to the same list.
   */
  protected FBUserCheckinsWrapper fbUserCheckinsWrapper = new FBUserCheckinsWrapper();

  // prepare permissions for user checkins
  static {
    USER_CHECKIN_PERMISSIONS = new String[] { "user_checkins" };
  }

  @Override
  public void execute(Facebook fb, Activity ownerActivity, String graphPath, Bundle parameters) {
    this.activity = ownerActivity;
    mFacebook = fb;
    this.parameters = parameters;
    this.graphPath = graphPath;
    // The user id is the part of the path before the first slash, so "12345/checkins" gives
    // "12345". With no slash, the id is left unchanged.
    int indexOfSlash = graphPath.indexOf("/");
    if (indexOfSlash != -1) {
      fbUserCheckinsWrapper.setFbUserId(graphPath.substring(0, indexOfSlash));
    }
    // Checks only the cached map in FBPermissionManager.
    if (FBPermissionManager.isPermissionGranted(FBPermissionManager.FB_PERM_USER_CHECKIN)) {
      Log.i(TAG, "Permission granted, fetching user's checkins...");
      fetchUserCheckinStream(graphPath, parameters);
    } else {
      Log.i(TAG, "aksing permission for user's checkins...");
      Activity activity = getActivity();
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Runs on the UI thread; the outcome arrives in PermissionListener below.
          fb.authorize(getActivity(), FBHandler.getLooptApplicationID(), USER_CHECKIN_PERMISSIONS, new PermissionListener());
        }
      });
    }
  }

  // get the fb checkin request
  private void fetchUserCheckinStream(String graphPath, Bundle params) {
    // No HTTP method is passed, so the request uses AsyncFacebookRunner's default.
    new AsyncFacebookRunner(mFacebook).request(graphPath, params, new CheckinRequestListener());
  }

  // checkin parser
  protected void parseUserCheckIns(JSONObject placeJson) throws JSONException {
    // getJSONArray throws JSONException when "data" is missing, which reaches the listener as
    // FB_JSON_PARSE_ERROR.
    JSONArray placeArray = placeJson.getJSONArray("data");
    for (int i = 0; i < placeArray.length(); i++) {
      // Each element is cast to JSONObject before it is parsed.
      FBCheckin checkIn = FBCheckin.parseFromJson((JSONObject) placeArray.get(i));
      // If a later element fails, the checkins already added stay in the wrapper.
      fbUserCheckinsWrapper.getFbUserCheckins().add(checkIn);
    }
    // The fetch time is set only after every element has parsed, so a failed parse leaves the
    // previous time in place.
    fbUserCheckinsWrapper.setLastFetchTime(System.currentTimeMillis());
  }

  // print the  checkins
  private void printCheckIns() {
    // Logs each collected checkin with its toString.
    ArrayList<FBCheckin> test = fbUserCheckinsWrapper.getFbUserCheckins();
    for (int i = 0; i < test.size(); i++) {
      FBCheckin place = test.get(i);
      Log.i("Place =", place.toString() + "\n");
    }
  }

  // request the user checkins
  private class CheckinRequestListener extends LptFBAyncRequestListener {
    @Override
    public void onComplete(String response) {

      try {
        JSONObject jsonResp = Util.parseJson(response);
        parseUserCheckIns(jsonResp);
        // Success is reported only after parsing, so the listener receives a filled wrapper.
        notifyListener(IFBListener.FB_STATUS_SUCCESS, "Get Users Checkin Successfully!");
      } catch (JSONException e) {
        Log.e(TAG, "JSON Error:" + e.getMessage());
        notifyListener(IFBListener.FB_JSON_PARSE_ERROR, e.getMessage());
      } catch (FacebookError e) {
        Log.e(TAG, "Facebook Error:" + e.getMessage());
        // A FacebookError is reported with code 4.
        notifyListener(4, e.getMessage());
      }
    }

    protected void notifyListener(int errorCode, String errorMsg) {
      if (FBUserCheckinsHandler.this.getFBListener() != null) {
        // The wrapper is sent as data on both success and error; after an error it may hold
        // partial or earlier results.
        FBUserCheckinsHandler.this.getFBListener().onFacebookStatus(IFBListener.FB_SERVICE_USER_CHECKINS, errorCode, errorMsg, fbUserCheckinsWrapper);
      }
    }
  }

  // permission listener
  private class PermissionListener implements Facebook.DialogListener {

    /**
     * Cancel is only logged; the listener is never told, so no fetch and no callback follow.
     * Errors are reported to the listener.
     */
    public void onCancel() {
      Log.d(TAG, "login canceled");
    }

    public void onComplete(Bundle values) {
      // The grant is recorded before fetching, so later execute calls skip the dialog.
      FBPermissionManager.updatePermissionStatus(FBPermissionManager.FB_PERM_USER_CHECKIN, true);
      // Uses the graphPath and parameters stored by the most recent execute call.
      fetchUserCheckinStream(graphPath, parameters);
    }

    public void onError(DialogError e) {
      Log.d(TAG, "dialog error: " + e);
      notifyPermissionFailure(e.getMessage());
    }

    public void onFacebookError(FacebookError e) {
      Log.d(TAG, "facebook error: " + e);
      notifyPermissionFailure(e.getMessage());
    }

    private void notifyPermissionFailure(String errorMsg) {
      if (FBUserCheckinsHandler.this.getFBListener() != null) {
        // Dialog failures use code 4 and also pass the wrapper.
        FBUserCheckinsHandler.this.getFBListener().onFacebookStatus(IFBListener.FB_SERVICE_USER_CHECKINS, 4, errorMsg, fbUserCheckinsWrapper);
      }
    }
  }

}
