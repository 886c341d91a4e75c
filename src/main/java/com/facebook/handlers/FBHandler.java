/*
 * Base for the handlers that a dispatcher runs by name. It holds the Facebook client, owning
 * activity, graph path and parameters, which a subclass's execute stores before starting its
 * request. It also holds the dispatcher that supplies the listener for status callbacks. The
 * FB_*_HANDLER names are the keys used when running handlers through the dispatcher, as
 * FBFriendsCheckinsHandler does with FB_FRIENDS_HANDLER.
 */
package com.facebook.handlers;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.android.Facebook;
import com.facebook.data.FBDispatcher;
import com.syleren.network.ServerConfig;

/*
 * Base class for all basic Facebook API handlers.
 */
public abstract class FBHandler {
	// Dispatcher handler names
	public static final String FB_LOGIN_HANDLER = "login";
	public static final String FB_LOGOUT_HANDLER = "logout";
	public static final String FB_USER_CHECKIN_HANDLER = "user_checkin";
	public static final String FB_USER_PUBLISH_HANDLER = "publish_stream";
	public static final String FB_FRIEND_IDS_HANDLER = "friend_ids_handler";
	public static final String FB_FRIENDS_HANDLER = "friends";
	public static final String FB_FRIENDS_CHECKIN_HANDLER = "friends_checkins";

	protected static final String LOOPT_ID_PRODUCTION = "YOUR_FACEBOOK_APP_ID_PRODUCTION";
	protected static final String LOOPT_ID_STAGING = "YOUR_FACEBOOK_APP_ID_STAGING";
	protected static final String LOOPT_ID_DEV = "YOUR_FACEBOOK_APP_ID_DEV";

	protected FBDispatcher dispatcher;
	protected Facebook mFacebook;
	protected Activity activity;
	protected String graphPath;
	protected Bundle parameters;

	/**
	 * Any server value other than 0 or 1, e.g. 5, falls through to the dev id.
	 */
	public static String getLooptApplicationID() {
		ServerConfig serverConfig = ServerConfig.getCurrentServerConfig();
		// 0 = production, 1 = staging, anything else = dev
		return (serverConfig.getCurrentServer() == 0) ? LOOPT_ID_PRODUCTION : (serverConfig.getCurrentServer() == 1) ? LOOPT_ID_STAGING
				: LOOPT_ID_DEV;

	}

	/**
	 * Implementations store the arguments in the fields, because their listeners and permission
	 * callbacks read them later.
	 */
	abstract public void execute(Facebook fb, Activity ownerActivity, String method, Bundle params);

	public void setDispatcher(FBDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	public FBDispatcher getDispatcher() {
		return this.dispatcher;
	}

	public Activity getActivity() {
		return this.activity;
	}

	public Facebook getFacebook() {
		return this.mFacebook;
	}

	/**
	 * Requires setDispatcher to have been called; the returned listener may be null, which every
	 * caller here checks.
	 */
	public IFBListener getFBListener() {
		return dispatcher.getListener();
	}
}
