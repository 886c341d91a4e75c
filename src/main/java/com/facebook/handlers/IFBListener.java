/*
 * Defines the shared callback for Facebook results: onFacebookStatus receives a service id, a
 * status code, a message and a result object whose type depends on the service.
 */
package com.facebook.handlers;

/**
 * Facebook listener
 */
public interface IFBListener {
	public static final int FB_SERVICE_LOGIN 					= 0;
	public static final int FB_SERVICE_FRIENDS_CHECKINS 		= 1;
	public static final int FB_SERVICE_USER_CHECKINS 			= 2;
	public static final int FB_SERVICE_FRIEND_INFO 				= 3;
	public static final int FB_SERVICE_PERMISSION_QUERY 		= 4;
	public static final int FB_SERVICE_LOGOUT 					= 5;
	public static final int FB_SERVICE_PUBLISH 					= 6;
	public static final int FB_SERVICE_FRIEND_IDS 				= 7;
	public static final int FB_SERVICE_SERVER_LINKED 			= 8;	
	public static final int FB_SERVICE_INVOKE_PERMISSION 		= 9;	
	public static final int FB_SERVICE_FRIEND_HEARTED_PLACES 	= 10;

	/**
	 * Status codes; the permission codes 5 and 6 use values that none of these take, so they share
	 * one number space without clashes.
	 */
	public static final int FB_STATUS_ERROR 					= 1;
	public static final int FB_STATUS_SUCCESS 					= 0;
	public static final int FB_STATUS_USER_DENY 				= 3;
	public static final int FB_JSON_PARSE_ERROR					= 4;
	public static final int FB_MQL_CONSTRUCT_ERROR				= 7;
	public static final int FB_MQL_PARSE_ERROR					= 8;
	
	public static final int FB_PERMISSION_GRANTED				= 5;
	public static final int FB_PERMISSION_REVOKED				= 6;
	
	/**
	 * The implementations here switch on action and compare status with FB_STATUS_SUCCESS before
	 * casting data.
	 */
	void onFacebookStatus(int action, int status, String message, Object data);
}
