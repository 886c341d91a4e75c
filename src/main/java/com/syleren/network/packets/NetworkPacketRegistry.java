/*
 * Holds the numeric type codes that name each kind of request, grouped by feature area rather than
 * sorted by value. Packet classes pass one of these to the NetworkPacket constructor; among the
 * packets here, the invite, location update, login, notification and SMS verification requests
 * each take their code from this class.
 */
package com.syleren.network.packets;

/**
 * Every member is a static final short with a constant initializer, so the compiler copies each
 * value into the classes that use it; after changing a value, rebuild those classes as well. All
 * values must lie within -32768 to 32767.
 */
public final class NetworkPacketRegistry
{
	
	/**
	 * 0x0004 is hexadecimal for 4; the other codes are written in decimal.
	 */
	public static final short PACKET_TYPE_REQUEST		= 0x0004;
	
	public static final short PACKET_TYPE_TEST			= 500; //0x01F4;
	public static final short PACKET_TYPE_GET_LEGAL_PACKET =1000;
	
	public static final short PACKET_TYPE_CHECK_UPGRADE = 1200;
	
	//==================Registration===================================
	public static final short PACKET_TYPE_REQUEST_ANDROID_SMS_VERIFICATION 		= 1133;
	/**
	 * Registration codes sit in the 1100s; RegistrationAndroidRequestSMS sends
	 * PACKET_TYPE_REQUEST_ANDROID_SMS_VERIFICATION, which is 1133.
	 */
	public static final short PACKET_TYPE_REQUEST_ANDROID_SMS_WAP_URL			= 1137;	
	public static final short PACKET_TYPE_REGISTRATION_WITHOUT_VERIFIED_EMAIL	= 1143;
	public static final short PACKET_TYPE_SUBMIT_REGISTRATION_INFO				= 1117;
	public static final short PACKET_TYPE_SUBMIT_UNVERIFIED_REGISTRATION_INFO   = 1119;
	
	//==================Registration ended===================================
	public static final short PACKET_TYPE_LOGIN			= 1001;
	/**
	 * These codes share the 1000s with the registration group. LoginPacket uses
	 * PACKET_TYPE_R2_LOGIN, 1011, from the DPM group below, not PACKET_TYPE_LOGIN, 1001.
	 */
	public static final short PACKET_TYPE_RESET_PASSWORD_2	= 1005;
	public static final short PACKET_TYPE_RESET_PASSWORD_BDAY = 1006;
	public static final short PACKET_TYPE_LOGIN_WITH_EMAIL = 1007;
	
	//=======================User Setting =====================================//
	public static final short PACKET_TYPE_SET_BASIC_PROFILE = 8003;
	/**
	 * Most settings codes are in the 8000s, but GET_MOBILE_NO, SET_MOBILE and GET_PUBLIC_PROFILE
	 * use 11047, 11049 and 16051, so a group's numeric range says little about which codes it
	 * holds.
	 */
	public static final short PACKET_TYPE_GET_LOCATION_SHARING  = 8002;
	public static final short PACKET_TYPE_GET_TEXT_ALERTS		= 8004;
	public static final short PACKET_TYPE_CHANGE_PASSWD			= 8005;
	public static final short PACKET_TYPE_GET_MOBILE_NO			= 11047;
	public static final short PACKET_TYPE_SET_MOBILE			= 11049;
	public static final short PACKET_TYPE_GET_PUBLIC_PROFILE	= 16051;
	
	public static final short PACKET_TYPE_SET_LOCATION_SHARING  = 8007;
	public static final short PACKET_TYPE_GET_LOCATION_REFRESH  = 8006;
	public static final short PACKET_TYPE_SET_LOCATION_REFRESH  = 8013;
	
	public static final short PACKET_TYPE_SET_TEXT_ALERTS  = 8011;
	public static final short PACKET_TYPE_SET_BLOCKED_LIST = 8009;
	
	public static final short PACKET_TYPE_GET_ALERT_SETTINGS_4 = 11038;
	public static final short PACKET_TYPE_SET_ALERT_SETTINGS_4 = 11039;
	public static final short PACKET_TYPE_SET_PROFILE_PICTURE = 8021;
	
	//PING
	public static final short PACKET_TYPE_GET_FRIENDS_ALERT  = 8014;
	public static final short PACKET_TYPE_SET_FRIENDS_ALERT = 8015;
	
	//FACEBOOK
	public static final short PACKET_TYPE_FACEBOOK_FYMK = 13003;
	public static final short PACKET_TYPE_FACEBOOK_SETTINGS_3 = 13007;
	
	//TWITTER
	public static final short 	PACKET_TYPE_TWITTER_DISCONNECT = 13009;
	/**
	 * PACKET_TYPE_TWITTER_DISCONNECT is 13009, beside the other 1300x codes, while
	 * PACKET_TYPE_GET_TWITTER_URL is 8026, in the settings range.
	 */
	public static final short PACKET_TYPE_GET_TWITTER_URL			= 8026;
	
	
	
	//LOOPT-LINK
	public static final short PACKET_TYPE_GET_LOOPT_LINK_SETTINGS		= 8018;
	
	//=======================Friends ========================================//
	
	public static final short PACKET_TYPE_BASIC_FRIEND_INFO3 			= 2026;
	/**
	 * Friend codes are mostly in the 2000s; GET_MY_WALLET and GET_CHOMPON_USER, 15006 and 15007,
	 * fall in the deal range instead.
	 */
	public static final short PACKET_TYPE_PING_ALL_PACKET 				= 2025;
	public static final short PACKET_TYPE_REMOVE_FRIEND					= 2005;
	public static final short PACKET_TYPE_ALL_FRIEND_DETAIL				= 2042;
	public static final short PACKET_TYPE_ALL_FRIEND_DETAIL_2			= 2044;
	public static final short PACKET_TYPE_FRIENDS_FREQUENTLY_VISITED_PLACES = 2038;
	public static final short PACKET_TYPE_PONG_PACKET 					= 2023;
	public static final short PACKET_TYPE_GET_FRIENDS_OF_ALL_FRIENDS	= 2020;
	public static final short PACKET_TYPE_GET_MUTAL_FRIENDS				= 2014;
	public static final short PACKET_TYPE_HAS_NEW_FRIEND_RECOMMENDATION	= 2015;
	public static final short PACKET_TYPE_GET_FRIENDS_OF_A_FRIEND 		= 2010;
	public static final short PACKET_TYPE_GET_PROFILE_PICTURE 			= 2004;
	public static final short PACKET_TYPE_RESPOND_PENDING_INVITATION	 = 2007;
	public static final short PACKET_TYPE_GET_PENDING_INVITATION	 	= 2034;
	public static final short PACKET_TYPE_WHOSE_ON_LOOPT				= 2032;
	public static final short PACKET_TYPE_GET_MY_WALLET					= 15006;
	public static final short PACKET_TYPE_GET_CHOMPON_USER = 15007;

	
	//=======================INVITES =====================================//
	public static final short PACKET_TYPE_INVITE_BY_EMAIL 				= 2011;
	/**
	 * InviteFriendByIDPacket sends 2009, InviteFriendsByEmailPacket sends 2011 and
	 * InviteFriendsByNumberPacket sends 2027; UNVERIFIED_FRIEND_INVITE, 2013, is not used by any
	 * of them.
	 */
	public static final short PACKET_TYPE_INVITE_BY_IDS					= 2009;
	public static final short PACKET_TYPE_INVITE_BY_NUMBERS				= 2027;
	public static final short PACKET_TYPE_UNVERIFIED_FRIEND_INVITE		= 2013;
	
	
	
	
	
	//=======================Timeline =====================================//
	public static final short PACKET_TYPE_ADD_THREADED_JOURNAL_COMMENT			= 3006;
	/**
	 * Timeline codes occupy the 3000s.
	 */
	public static final short PACKET_TYPE_DELETE_THREADED_JOURNAL_COMMENT		= 3009;
	
	public static final short PACKET_TYPE_GET_LATELY			= 3022;
	public static final short PACKET_TYPE_GET_USER_JOURNAL		= 3018;
	public static final short PACKET_TYPE_ADD_JOURNAL_SHOUT_OUT	= 3003;
	public static final short PACKET_TYPE_REMOVE_JOURNAL_SHOUT_OUT	= 3005;
	public static final short PACKET_TYPE_GET_JOURNAL_BY_ID		= 3026;
	
	//=======================LOCATION =====================================//
	public static final short PACKET_TYPE_LOCATION_UPDATE				= 5021;
	/**
	 * LocationUpdatePacket sends PACKET_TYPE_LOCATION_UPDATE, 5021, and reads one status byte
	 * back.
	 */
	public static final short PACKET_TYPE_REVERSE_GEOCODING 			= 5012;
	public static final short PACKET_TYPE_GET_QJAE_CONFIG 				= 5002;
	public static final short PACKET_TYPE_GEOCODING						= 5004;
	public static final short PACKET_TYPE_SET_MANUAL_LOCATION			= 5013;
	
	
	public static final short PACKET_TYPE_GET_LOCATION_SUGGESTION = 6001;
	public static final short PACKET_TYPE_SIMPLE_SHARE 					= 6001;
	public static final short PACKET_TYPE_COMPLEX_SHARE 				= 6004;
	public static final short PACKET_TYPE_CHECK_IN_WITH_TIP_2			= 6009;
	public static final short PACKET_TYPE_SET_JOURNAL_PICTURE 			= 6003;
	public static final short PACKET_TYPE_GET_LOCATION_SUGGESTIONS_SEARCH = 6008;
	
	//=======================Picture =====================================//
	public static final short PACKET_TYPE_GET_PICTURE 					= 4000;
	
	
	
	/**
	 * 15003 belongs to the 15000s deal range even though it is declared here, apart from the deal
	 * group.
	 */
	public static final short PACKET_TYPE_REACTIVATE_DEAL = 15003;
	
	/**
	 * Tip codes share the 14000s with the R2 place codes and the C2DM codes in the DPM group,
	 * which run from 14052 to 14067.
	 */
	public static final short PACKET_TYPE_ADD_TIP					= 14001;
	public static final short PACKET_TYPE_GET_TIPS					= 14002;
	public static final short PACKET_TYPE_REPORT_TIP				= 14005;
	
	//=======================Deals =====================================//
	public static final short PACKET_TYPE_GET_BANNER_ADS					= 10001;
	/**
	 * Ad codes are in the 10000s.
	 */
	public static final short PACKET_TYPE_REPORT_ADS_ACTION					= 10002;
	public static final short PACKET_TYPE_GET_SPONSOR_ADS					= 10003;
	public static final short PACKET_TYPE_GET_ADS_IMAGES					= 10005;
	
	/**
	 * Place, event and e-mail codes are in the 11000s, alongside GET_ALERT_SETTINGS_4 and
	 * SET_ALERT_SETTINGS_4 from the settings group, at 11038 and 11039.
	 */
	public static final short PACKET_TYPE_SEARCH_POI 	 			= 11004;
	public static final short PACKET_TYPE_GET_POI 		 			= 11006;
	public static final short PACKET_TYPE_GET_EVENT		 			= 11016;
	public static final short PACKET_TYPE_GET_POI_IMAGES 			= 11018;
	public static final short PACKET_TYPE_GET_EVENT_IMAGES 			= 11020;
	public static final short PACKET_TYPE_GET_LOCATION_SUGGESTIONS 	= 11026;
	
	public static final short PACKET_TYPE_GET_EMAIL_2				= 11032;
	public static final short PACKET_TYPE_SET_EMAIL					= 11033;
	public static final short PACKET_TYPE_GET_OPPS					= 11034;
	
	public static final short PACKET_TYPE_REP_SPONSORED_ACTIONS		= 11035;
	public static final short PACKET_TYPE_SET_LIKE_DISLIKE			= 11031;
	/**
	 * Deal codes span 15001 to 15016, interleaved with the wallet and user codes declared among
	 * the friend codes.
	 */
	public static final short PACKET_TYPE_BUY_DEAL 					= 15005;
	public static final short PACKET_TYPE_GET_COUPON_VOUCHER		= 15012;
	
	public static final short PACKET_TYPE_REDEEM_COUPON				= 15011;
	public static final short PACKET_TYPE_CREATE_DEAL 				= 15001;
	public static final short PACKET_TYPE_GET_DEAL_DETAIL 			= 15010;
	public static final short PACKET_TYPE_SHARE_A_DEAL 				= 15009;
	public static final short PACKET_TYPE_GET_DEAL_PLACES 			= 15008;
	public static final short PACKET_TYPE_SAVE_WISH_DEAL_INFO		= 15013;
	public static final short PACKET_TYPE_GET_DEAL_CATEGORY			= 15014;
	public static final short PACKET_TYPE_GET_NEARBY_DEAL 			= 15002;
	public static final short PACKET_TYPE_GET_SHARE_TEXT			= 15016;
	
	public static final short PACKET_TYPE_GET_CITIES				= 15004;
	
	//======================DPM ============================================/
	public static final short PACKET_TYPE_R2_LOGIN 							= 1011;
	/**
	 * LoginPacket sends R2_LOGIN, 1011, and LptNotificationPacket sends R2_INTL_GET_NOTIFICATION,
	 * 12012, the only code here in the 12000s.
	 */
	public static final short PACKET_TYPE_R2_REPORT_PLACE 					= 14063;
	public static final short PACKET_TYPE_R2_INTL_PLACES 					= 14052;
	public static final short PACKET_TYPE_R2_INTL_GET_NOTIFICATION 			= 12012;
	public static final short PACKET_TYPE_R2_INTL_ADD_PLACE 				= 14067;

	public static final short PACKET_TYPE_R2_INTL_PLACES_BY_ID 				= 14054;
	public static final short PACKET_TYPE_SEND_MESSAGE						= 2101;
	
	/**
	 * Setting and getting the C2DM registration id use adjacent codes, 14065 and 14066.
	 */
	public static final short PACKET_TYPE_SET_C2DM_REGISTRATION_ID			= 14065;
	public static final short PACKET_TYPE_GET_C2DM_REGISTRATION_ID			= 14066;	
	
	
	
	
	
}
