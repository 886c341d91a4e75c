/*
 * Keeps a process-wide record of which Facebook permissions are granted, as a map from permission
 * name to a granted flag, and answers checks against it. The map is filled in two ways:
 * checkPermission runs an FQL query for every name in FB_PERMISSION_LIST and writes each result,
 * and the authorize dialog marks the requested names granted when it completes. Query results go
 * to every listener added through addFBPermissionQueryListener, while dialog results go only to
 * the callback passed to invokePermisionDialog. Reads and writes of the map go through
 * synchronized static methods.
 */
package com.facebook.handlers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.facebook.data.FBSession;
import com.facebook.data.LptFBAyncRequestListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager for Facebook Permission processing. <br>
 * <ul>
 * <li>Provide method to check if permission is granted or not
 * <li>Update and record latest Facebook Permission Status based on user's
 * operation
 * </ul>
 * 
 */
public class FBPermissionManager {
  private static final String TAG = FBPermissionManager.class.getSimpleName();
  /**
   * Each constant is an index into FB_PERMISSION_LIST; for example FB_PERM_PUBLISH_STREAM is 3,
   * which selects "publish_stream".
   */
  public static final int FB_PERM_USER_CHECKIN = 0;
  public static final int FB_PERM_FRIENDS_CHECKIN = 1;
  public static final int FB_PERM_OFFLINE_ACCESS = 2;
  public static final int FB_PERM_PUBLISH_STREAM = 3;
  public static final int FB_PERM_PUBLISH_CHECKIN = 4;

  /**
   * The order must match the FB_PERM_ indices above, and it also sets the column order of the FQL
   * query.
   */
  public static final String[] FB_PERMISSION_LIST = new String[] { "user_checkins", "friends_checkins", "offline_access", "publish_stream",
      "publish_checkins" };
  /**
   * Reads and writes lock on the class.
   */
  private static volatile HashMap<String, Boolean> permissionMap = new HashMap<String, Boolean>();
  /**
   * Only checkPermission results are sent to these listeners.
   */
  private static ArrayList<IFBListener> listeners = new ArrayList<IFBListener>();

  // create the permission query fql bundle
  private static Bundle getPermissionBundle(FBSession session) {
    // Joins every permission name into one column list, giving "SELECT
    // user_checkins,friends_checkins,offline_access,publish_stream,publish_checkins FROM
    // permissions WHERE uid=<uid>".
    StringBuilder permissions = new StringBuilder();
    for (int i = 0; i < FB_PERMISSION_LIST.length; i++) {
      // A separator goes before every name but the first, so the list has no leading or trailing
      // comma.
      if (i > 0) {
        permissions.append(",");
      }
      permissions.append(FB_PERMISSION_LIST[i]);
    }
    // The uid is inserted unquoted, exactly as session.getUid() returns it.
    String query = String.format("SELECT %s FROM permissions WHERE uid=%s", permissions.toString(), session.getUid());
    Bundle bundle = new Bundle();
    bundle.putString("query", query);
    return bundle;
  }

  // query the latest permission status
  public static void checkPermission(Context context, Facebook  fb, FBSession session) {
    // Returns at once; the map is updated later, in the listener's onComplete, when the REST
    // response arrives.
    new AsyncFacebookRunner(fb).requestRest("method/fql.query", getPermissionBundle(session), "GET", new LptFBAyncRequestListener() {
      @Override
      public void onComplete(String responseBody) {
        // The FQL response is a JSON array. Only the outer brackets are stripped, so "[{...}]"
        // becomes "{...}", which is parsed as a single object.
        if (responseBody.startsWith("[") && responseBody.endsWith("]")) {
          String jsonString = responseBody.substring(1, responseBody.length() - 1);
          try {
            JSONObject obj = Util.parseJson(jsonString);
            for (int i = 0; i < FB_PERMISSION_LIST.length; i++) {
              // A permission missing from the response defaults to 0, which is recorded as not
              // granted.
              int value = obj.optInt(FB_PERMISSION_LIST[i], 0);
              // Writes through updatePermissionStatus, which holds the class lock.
              updatePermissionStatus(FB_PERMISSION_LIST[i], (value != 0) ? true : false);
              Log.i(TAG,  "permission[" + FB_PERMISSION_LIST[i] + "] = " + value);
            } 
            notifyListener(IFBListener.FB_STATUS_SUCCESS, "Grant Permission Successfully.");
          } catch (JSONException e) {
            e.printStackTrace();
            notifyListener(IFBListener.FB_JSON_PARSE_ERROR, e.getMessage());
          } catch (FacebookError e) {
            e.printStackTrace();
            // A FacebookError is reported with code 4.
            notifyListener(4, e.getMessage());
          }
        } else {
          Log.e(TAG, "permisssion fql parse error!");
          // A response that is not bracketed is also reported with code 4, with an empty message,
          // and the map is left unchanged.
          notifyListener(4, "");
        }
      }
      
      // Every registered listener gets the same status under FB_SERVICE_PERMISSION_QUERY, with
      // null data.
      protected void notifyListener(int errorCode, String errorMsg) {
        for (int i = 0; i < listeners.size(); i++) {
          listeners.get(i).onFacebookStatus(IFBListener.FB_SERVICE_PERMISSION_QUERY, errorCode, errorMsg, null);
        }
      }
    });
  }

  // invoke FB permission dialog
  public static void invokePermisionDialog(final  Activity ownerActivity, final  Facebook fb, final IFBListener callback, final String app_id, final int[] perms) {
    // With a null activity nothing happens, and the callback is never called.
    if (ownerActivity != null) {
      // If every requested index is already recorded as granted, the dialog is skipped and
      // FB_PERMISSION_GRANTED is reported at once. An empty perms array also takes this path.
      if (arePermissionsGranted(perms)) {
        Log.i(TAG, "Permissions are granted!");
        if (callback != null) {
          callback.onFacebookStatus(IFBListener.FB_SERVICE_INVOKE_PERMISSION, IFBListener.FB_PERMISSION_GRANTED, "", null);
        }
      } else {
        // Maps the indices to permission names; an index outside FB_PERMISSION_LIST throws
        // ArrayIndexOutOfBoundsException here.
        final String[] permissions = new String[perms.length];
        for (int i = 0; i < perms.length; i++) {
          permissions[i] = FB_PERMISSION_LIST[perms[i]];
        }
        // authorize is posted to the activity's UI thread.
        ownerActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            fb.authorize(ownerActivity, app_id, permissions, new PermissionListener(permissions, callback));
          }
        });
      }
    }
  }

  // user perm listener
  private static class PermissionListener implements Facebook.DialogListener {
    /**
     * The names that onComplete marks as granted.
     */
    String[] permissions;
    IFBListener callback;

    public PermissionListener(String[] permissions, IFBListener callback) {
      this.permissions = permissions;
      this.callback = callback;
    }

    public void onCancel() {
      Log.d(TAG, "login canceled");
      // Cancel, dialog errors and Facebook errors are all reported with code 6.
      notifyListener(6, "Canceled");
    }

    public void onComplete(Bundle values) {
      // The permissions are recorded before the callback is notified, so a check made inside the
      // callback sees them as granted.
      for (int i = 0; i < permissions.length; i++) {
        FBPermissionManager.updatePermissionStatus(permissions[i], true);
      }
      notifyListener(IFBListener.FB_PERMISSION_GRANTED, "Grant Permission Successfully.");
    }

    public void onError(DialogError e) {
      Log.d(TAG, "dialog error: " + e);
      notifyListener(6, e.getMessage());
    }

    public void onFacebookError(FacebookError e) {
      Log.d(TAG, "facebook error: " + e);
      notifyListener(6, e.getMessage());
    }

    protected void notifyListener(int errorCode, String errorMsg) {
      // With a null callback the outcome is dropped, although onComplete still updates the map.
      if (callback != null) {
        callback.onFacebookStatus(IFBListener.FB_SERVICE_INVOKE_PERMISSION, errorCode, errorMsg, null);
      }
    }
  }
  // updating the permission
  public static synchronized void updatePermissionStatus(int perm, boolean granted) {
    // An index outside FB_PERMISSION_LIST is ignored without error.
    if (perm >= 0 && perm < FB_PERMISSION_LIST.length) {
      permissionMap.put(FB_PERMISSION_LIST[perm], granted);
    }
  }
  // updating the permission
  public static synchronized void updatePermissionStatus(String perm, boolean granted) {
    // The name is stored as given. isPermissionGranted only looks up names in FB_PERMISSION_LIST,
    // so any other name is never read back.
    permissionMap.put(perm, granted);
  }

  public static synchronized boolean isPermissionGranted(int permTag) {
    boolean granted = false;
    if (permTag >= 0 && permTag < FB_PERMISSION_LIST.length) {
      String permName = FB_PERMISSION_LIST[permTag];
      // A permission that was never recorded, or an index out of range, counts as not granted.
      granted = permissionMap.containsKey(permName) ? permissionMap.get(FB_PERMISSION_LIST[permTag]) : false;
    }
    return granted;
  }

  public static boolean arePermissionsGranted(int[] permTags) {
    // Starts true and ANDs in each result, so an empty array yields true. The &= does not stop at
    // the first false; it checks every element.
    boolean granted = true;
    for (int i = 0; i < permTags.length; i++) {
      granted &= isPermissionGranted(permTags[i]);
    }
    return granted;
  }

  public static void addFBPermissionQueryListener(IFBListener listener) {
    // contains compares with equals, so adding the same listener twice keeps a single entry.
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public static void removeFBPermissionListener(IFBListener listener) {
    // Removes the first equal entry; a listener that is not registered leaves the list unchanged.
    listeners.remove(listener);
  }
}
