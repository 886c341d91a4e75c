/*
 * Shows the login dialog with four permissions and, once it completes, loads the "me" profile to
 * build and save an FBSession. execute stores only the activity and client, then posts authorize
 * to the UI thread. AppLoginListener reports every outcome except cancel to the dispatcher's
 * listener as FB_SERVICE_LOGIN. On success it passes the saved session as data, and null
 * otherwise.
 */
package com.facebook.handlers;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.data.FBAyncRequestListener;
import com.facebook.data.FBSession;

import org.json.JSONObject;

/*
 * Handle Facebook authentication flow
 */
public class FBLoginHandler extends FBHandler {
	private static final String TAG = FBLoginHandler.class.getSimpleName();
	protected static String[] LOGIN_PERMISSIONS = new String[] { "offline_access", "user_checkins",
			"friends_checkins", "user_groups" };

	public void execute(final Facebook fb, Activity ownerActivity, String graphPath, Bundle parameters) {
		this.activity = ownerActivity;
		this.mFacebook = fb;

		activity.runOnUiThread(new Runnable() {
			public void run() {
				fb.authorize(getActivity(), getLooptApplicationID(), LOGIN_PERMISSIONS, new AppLoginListener(fb));
			}
		});
	}

	// Authentication Listener
	private class AppLoginListener implements Facebook.DialogListener {
		/**
		 * Kept so the nested request callback can check session validity on the same client.
		 */
		private Facebook fb;

		public AppLoginListener(Facebook fb) {
			this.fb = fb;
		}

		@Override
		public void onCancel() {
			Log.d(TAG, "login canceled");
		}

		public void onComplete(Bundle values) {
			// Completing the dialog alone does not count as login; the "me" request must return
			// while the session is still valid.
			new AsyncFacebookRunner(fb).request("me", new FBAyncRequestListener() {
				@Override
				public void onComplete(JSONObject obj) {
					if (AppLoginListener.this.fb.isSessionValid()) {
						// optString turns missing fields into empty strings rather than throwing.
						String uid = obj.optString("id");
						String name = obj.optString("name");
						FBSession session = new FBSession(AppLoginListener.this.fb, uid, name);
						// The session is saved before the listener hears of success, so the
						// listener can rely on it being stored.
						session.save(getActivity());

						AppLoginListener.this.notifyListener(IFBListener.FB_STATUS_SUCCESS, "Login in successfully! uid=" + uid + "\tname=" + name, session);
					} else {
						AppLoginListener.this.notifyListener(IFBListener.FB_STATUS_ERROR, "Login in failed!");
					}
				}
			});

		}

		@Override
		public void onError(DialogError e) {
			Log.d(TAG, "dialog error: " + e);
			notifyListener(IFBListener.FB_STATUS_ERROR, e.getMessage());
		}

		@Override
		public void onFacebookError(FacebookError e) {
			Log.d(TAG, "facebook error: " + e);
			notifyListener(IFBListener.FB_STATUS_ERROR, e.getMessage());
		}

		public void notifyListener(int statusCode, String message) {
			notifyListener(statusCode, message, null);
		}

		/**
		 * The listener may be null, in which case the status is dropped.
		 */
		public void notifyListener(int statusCode, String message, Object data) {
			if (getFBListener() != null) {
				getFBListener().onFacebookStatus(IFBListener.FB_SERVICE_LOGIN, statusCode, message, data);
			}

		}
	}
}
