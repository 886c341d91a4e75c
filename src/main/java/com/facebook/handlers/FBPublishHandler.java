/*
 * Posts to a Graph API path. If publish_stream is not recorded as granted, it first runs the
 * authorize dialog and posts once the dialog completes. execute stores the activity, Facebook
 * object, path and parameters in inherited fields, because the dialog's completion handler reads
 * the path and parameters again later. Success, parse errors and failures are reported to the
 * handler's listener under FB_SERVICE_PUBLISH with null data.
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
import com.facebook.data.LptFBAyncRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook Publish stream handler.
 * <ul>
 * <li>Publishes to the graph path if publish_stream permission is granted
 * <li>Otherwise asks the user for publish_stream permission first and
 * publishes once it is granted
 * </ul>
 * 
 * 
 */
public class FBPublishHandler extends FBHandler {

  private static final String TAG = FBPublishHandler.class.getSimpleName();
  protected static String[] PUBLISH_PERMISSIONS = null;

  // prepare permissions for publishing stream
  static {
    PUBLISH_PERMISSIONS = new String[] { "publish_stream" };
  }

  @Override
  public void execute(Facebook fb, Activity ownerActivity, String graphPath, Bundle parameters) {
    // These fields must be set before the dialog starts; PermissionListener.onComplete posts with
    // the graphPath and parameters stored by the most recent execute call.
    this.activity = ownerActivity;
    mFacebook = fb;
    this.graphPath = graphPath;
    this.parameters = parameters;

    // Checks only the cached map in FBPermissionManager; it makes no request to Facebook.
    if (FBPermissionManager.isPermissionGranted(FBPermissionManager.FB_PERM_PUBLISH_STREAM)) {
      Log.i(TAG, "Permission granted, publish to user's wall...");
      publishStream(graphPath, parameters);
    } else {
      Log.i(TAG, "aksing permission for publish stream...");
      Activity activity = getActivity();
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // authorize runs on the UI thread, and the result arrives in PermissionListener below.
          fb.authorize(getActivity(), FBHandler.getLooptApplicationID(), PUBLISH_PERMISSIONS, new PermissionListener());
        }
      });
    }
  }

  // publishing stream
  private void publishStream(String graphPath, Bundle params) {
    // Sends a POST request, whose response is handled by PublishStreamListener.
    new AsyncFacebookRunner(mFacebook).request(graphPath, params, "POST", new PublishStreamListener());
  }
  
  // listener for the publish request
  private class PublishStreamListener extends LptFBAyncRequestListener {
    @Override
    public void onComplete(String response) {

      try {
        // Only the new post id is read from the response; optString logs an empty string if "id"
        // is absent.
        JSONObject jsonResp = Util.parseJson(response);
        Log.i(TAG, "Published New Post Id =" + jsonResp.optString("id"));
        notifyListener(IFBListener.FB_STATUS_SUCCESS, "Publish successfully!");
      } catch (JSONException e) {
        Log.e(TAG, "JSON Error:" + e.getMessage());
        notifyListener(IFBListener.FB_JSON_PARSE_ERROR, e.getMessage());
      } catch (FacebookError e) {
        Log.e(TAG, "Facebook Error:" + e.getMessage());
        // A FacebookError is reported with code 4, the same code used for dialog failures.
        notifyListener(4, e.getMessage());
      }
    }
    protected void notifyListener(int errorCode, String errorMsg) {
      // With no listener set, the outcome is only logged.
      if (FBPublishHandler.this.getFBListener() != null) {
        FBPublishHandler.this.getFBListener().onFacebookStatus(IFBListener.FB_SERVICE_PUBLISH, errorCode, errorMsg, null);
      }
    }

  }

  // permission listener
  private class PermissionListener implements Facebook.DialogListener {

    /**
     * On cancel and error no publish happens; the handler's listener is notified with code 4.
     */
    public void onCancel() {
      Log.d(TAG, "login canceled");
      notifyFailure("login canceled");
    }

    private void notifyFailure(String errorMsg) {
      if (FBPublishHandler.this.getFBListener() != null) {
        FBPublishHandler.this.getFBListener().onFacebookStatus(IFBListener.FB_SERVICE_PUBLISH, 4, errorMsg, null);
      }
    }

    public void onComplete(Bundle values) {
      // The grant is recorded before posting, so later execute calls skip the dialog.
      FBPermissionManager.updatePermissionStatus(FBPermissionManager.FB_PERM_PUBLISH_STREAM, true);
      publishStream(graphPath, parameters);
    }

    public void onError(DialogError e) {
      Log.d(TAG, "dialog error: " + e);
      notifyFailure(e.getMessage());
    }

    public void onFacebookError(FacebookError e) {
      Log.d(TAG, "facebook error: " + e);
      notifyFailure(e.getMessage());
    }
  }

}
