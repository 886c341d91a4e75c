/*
 * Drives the Facebook flow for one Activity and reports results to an ILptServiceListener using
 * the message codes below. Public methods start requests on the shared FacebookManager, and
 * onFacebookStatus chains the next step. Login leads to a permission check, a successful
 * permission query to the friends request, friend IDs to friends' checkins, and friend info to
 * handing the converted friends to the friend data manager. Every failure except a permission
 * query is reported as MESSAGE_FACEBOOK_ERROR.
 */
package com.facebook.handlers;

import android.app.Activity;

import com.syleren.data.friend.LptFriend;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.service.CoreServices;

public class FacebookPlacesController implements IFBListener {
	Activity mOwnerActivity;

	FacebookManager mFacebookManager;

	ILptServiceListener mCallback;

	/**
	 * These codes are passed to the callback's handleMessage together with SERVICE_FACEBOOK.
	 */
	public final static int MESSAGE_FACEBOOK_LOGOUT_SUCCESS 		= 1000;
	public final static int MESSAGE_FRIENDS_CHECKIN_LOADED_SUCCESS 	= 1001;
	public final static int MESSAGE_PERMISSION_CHECK_SUCCESS 		= 1002;
	public final static int MESSAGE_USER_CHECKIN_LOADED_SUCCESS 	= 1003;
	public final static int MESSAGE_PUBLISH_STREAM_SUCCESS 			= 1004;
	public final static int MESSAGE_FACEBOOK_ERROR 					= 1005;

	public FacebookPlacesController(Activity ownerActivity,
			FacebookManager facebookManager, ILptServiceListener callback) {
		mOwnerActivity = ownerActivity;
		mFacebookManager = facebookManager;
		mCallback = callback;
	}

	/**
	 * Toggles the session: a valid session logs out, and otherwise a login starts.
	 */
	public void onFBAuthoClick() {
		if (mFacebookManager.isFacebookSessionValid(mOwnerActivity)) {
			mFacebookManager.logout(mOwnerActivity);
		} else {
			mFacebookManager.login(mOwnerActivity);
		}
	}
	

	public boolean onFBSyncUp(boolean force) {
		boolean doSync = false;
		
		if (this.mFacebookManager.isFacebookSessionValid(mOwnerActivity)){
			// Returns true only when a sync starts, which needs a valid session and either force
			// or a checkins cache at least ten minutes old. The sync begins with the permission
			// check rather than a direct fetch.
			if(force || !this.mFacebookManager.hasCachedFriendsCheckins()){
				this.mFacebookManager.checkPermission(mOwnerActivity);
				doSync = true;
			}
		}
		return doSync;
	}

	public boolean onFetchFacebookCheckin(String fbUserId, boolean force) {
		boolean doSync = false;
		
		if (this.mFacebookManager.isFacebookSessionValid(mOwnerActivity)){
			if(force || !this.mFacebookManager.hasCachedCheckinForUser(fbUserId)){
				this.mFacebookManager.userCheckin(mOwnerActivity, fbUserId);
				doSync = true;
			}
		}
		
		return doSync;
	}
	
	public void onAddComment(String fbCheckinId, String message) {
		if (this.mFacebookManager.isFacebookSessionValid(mOwnerActivity)){
			// The checkin id serves as the graph path, and no picture is sent.
			this.mFacebookManager.publishStream(mOwnerActivity, fbCheckinId, message, null);
		}
		
	}
	
	@Override
	public void onFacebookStatus(int facebookService, int statusCode,
			String errorMessage, Object param) {
		if (statusCode == IFBListener.FB_STATUS_SUCCESS) {
			switch (facebookService) {
			case IFBListener.FB_SERVICE_LOGIN:
				//jump to perform permission check
				mFacebookManager.checkPermission(mOwnerActivity);
				break;
			case IFBListener.FB_SERVICE_LOGOUT:
				FacebookPlacesController.this
						.notifyCallback(FacebookPlacesController.MESSAGE_FACEBOOK_LOGOUT_SUCCESS, null);
				break;
			case IFBListener.FB_SERVICE_FRIEND_IDS:
				mFacebookManager.friendsCheckin(mOwnerActivity);
				break;
			case IFBListener.FB_SERVICE_FRIEND_INFO:
				//transform the friend data
				LptFriend[] fbFriends = mFacebookManager.getFriendsFromFacebook();
				CoreServices.getFriendDataManager().setFacebookFriends(fbFriends);
				FacebookPlacesController.this.notifyCallback(FacebookPlacesController.MESSAGE_FRIENDS_CHECKIN_LOADED_SUCCESS, null);
				break;
			case IFBListener.FB_SERVICE_USER_CHECKINS:
				this.notifyCallback(FacebookPlacesController.MESSAGE_USER_CHECKIN_LOADED_SUCCESS, null);
				break;
			case IFBListener.FB_SERVICE_PUBLISH:
				notifyCallback(FacebookPlacesController.MESSAGE_PUBLISH_STREAM_SUCCESS, null);
				break;
			case IFBListener.FB_SERVICE_PERMISSION_QUERY:
				//continue to perform data fetching
				mFacebookManager.friends(mOwnerActivity);
			default:
				break;
			}
		} else {
			// a failed permission query is not reported as an error
			if (facebookService != IFBListener.FB_SERVICE_PERMISSION_QUERY) {
				FacebookPlacesController.this.notifyCallback(
						FacebookPlacesController.MESSAGE_FACEBOOK_ERROR, null);
			}
		}
	}

	private void notifyCallback(int message, Object param) {
		// Without a callback, messages are dropped.
		if (mCallback != null) {
			mCallback.handleMessage(ServiceRegistry.SERVICE_FACEBOOK,
					message, param);
		}
	}

	
}
