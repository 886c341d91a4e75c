/*
 * Holds the app's user and device state in one shared instance that is backed by preferences
 * through LooptPreferenceManager. getCurrentState loads the saved values on its first call, then
 * reads device details such as mcc, mnc, carrier, phone type and the default web user agent. Later
 * calls return that same object. Setters change only memory, and values reach storage when
 * saveToSharedPreferences runs, which setUserState and blankUserState both call. Session and id
 * bytes are stored as hex strings, and static helpers read or write the session key without going
 * through the shared instance.
 */
package com.syleren.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.syleren.log.ILogger;
import com.syleren.log.LoggerFactory;
import com.syleren.managers.LooptPreferenceManager;
import com.syleren.util.LptConstants;
import com.syleren.util.LptUtil;

import java.util.List;

public class UserState {

	/**
	 * Used as the log tag when enabled location providers are listed.
	 */
	private static final String TAG = UserState.class.getSimpleName();
	
	private static final String KEY_IS_FIRST_RUN_EVER = "u_first_run";
	/**
	 * Shared by the instance load and save and by the static session helpers, so all of them read
	 * and write the same hex string.
	 */
	public static final String KEY_SESSION_ID = "u_session_id";

	public static final String KEY_LAST_SESSION_TIMESTAMP = "u_last_session_timestamp";

	public static final String KEY_LAST_SERVER_MESSAGE_ID = "u_last_server_message";

	private static final String KEY_PHONE_NUMBER = "u_phone_str";
	
	private static final String KEY_EMAIL = "u_email";
	
	private static final String KEY_PASSWORD = "u_password";
	
	
	/**
	 * Written on save, but the load path takes the version from the package manager instead of
	 * reading this key.
	 */
	private static final String KEY_APP_VERSION = "u_app_version";
	
	private static final String KEY_DEVICE_KEY = "u_device";
	
	private static final String KEY_ID = "u_guid";

	/**
	 * Carrier codes
	 */
	public static final int CARRIER_ATT = 410;
	public static final int CARRIER_SPRINT = 1001;
	public static final int CARRIER_VERIZON = 1002;
	public static final int CARRIER_TMOBILE = 260;
	public static final int CARRIER_METROPCS = 1003;
	public static final int CARRIER_NEXTEL = 10;
	public static final int CARRIER_ALLTEL = 1005;
	public static final int CARRIER_UNKNOWN = 9999;
	
	/**
	 * The shared instance, which stays null until getCurrentState or setUserState assigns it.
	 */
	private static UserState currentState = null;

	private boolean isManualReminderShown = false;
	
	private boolean isFirstRunEver = true;
	
	private String phoneNumber = "";
	
	private String email = "";
	
	private byte[] IMSI = new byte[0];
	
	private String password = "";
	
	private String deviceKey = "";
	
	private String appVersion = "";
	
	/**
	 * Starts as 16 zero bytes, and the load path replaces it with Guid.EMPTY bytes or the stored
	 * hex value.
	 */
	private byte[] cellSession = new byte[16];
	
	private byte[] myID = new byte[0];
	
	private String installationID = "";
	
	private long regTimeout = 0;
	
	/**
	 * -1 is the starting value, and blankUserState restores it.
	 */
	private long firstTimeLoginTime = -1;

	private long lastValidSessionTimeStamp = -1;

	private String lastServerSystemMessageId = "";

	private Context mContext;

	/**
	 * Filled only by initDeviceInfo, so these stay zero or null until that runs.
	 */
	private int mcc;
	private int mnc;
	private int carrierCode;
	private String handsetMaker;
	private String deviceModel;
	private String userAgentStr;
	private int phoneType;
	/**
	 * Never persisted, so every freshly loaded instance starts as not logged in.
	 */
	private boolean isLogined = false;
	
	private final int platform = 6;
	
	/**
	 * Synchronized so that concurrent first calls build a single instance. The load must come
	 * before initDeviceInfo, because that method reads the configuration through mContext, which
	 * the load sets.
	 */
	public static synchronized UserState getCurrentState(Context context) {
		if (currentState == null) {
			currentState = UserState.loadFromSharedPreferences(context);
			currentState.initDeviceInfo(context);
		}

		return currentState;
	}

	/**
	 * The argument must be non-null and must carry a context, because the save writes through
	 * currentState.mContext.
	 */
	public static void setUserState(UserState us) {
		UserState.currentState = us;
		UserState.currentState.saveToSharedPreferences();
	}

	/**
	 * Resets the existing shared instance in place, so getCurrentState or setUserState must have
	 * run first. appVersion, lastServerSystemMessageId, isLogined, the device fields and mContext
	 * are kept, which lets the save that follows still reach storage.
	 */
	public static UserState blankUserState(Context context) {
		UserState.currentState.isManualReminderShown = false;
		UserState.currentState.isFirstRunEver = true;
		UserState.currentState.phoneNumber = "";
		UserState.currentState.email = "";
		UserState.currentState.IMSI = new byte[0];
		UserState.currentState.password = "";
		UserState.currentState.deviceKey = "";
		UserState.currentState.cellSession = new byte[16];
		UserState.currentState.myID = new byte[0];
		UserState.currentState.installationID = "";
		UserState.currentState.regTimeout = 0;
		UserState.currentState.firstTimeLoginTime = -1;
		UserState.currentState.lastValidSessionTimeStamp = -1;
		UserState.currentState.saveToSharedPreferences();

		return UserState.currentState;
	}

	/**
	 * Builds a new instance without assigning it to currentState. Each string key that still holds
	 * LptConstants.LOOPT_STRING_DEF_VALUE leaves the field at its default.
	 */
	public static UserState loadFromSharedPreferences(Context context) {
		String str;
		UserState us = new UserState();
		us.mContext = context;
		
		// Session default used when no session was saved.
		us.cellSession = Guid.EMPTY.getBytes();
		str = LooptPreferenceManager.getStringValue(context, KEY_SESSION_ID);
		if (str != LptConstants.LOOPT_STRING_DEF_VALUE){
			us.cellSession = LptUtil.hexStringToByteArray(str);
		}
		
		us.phoneNumber = LooptPreferenceManager.getStringValue(context,KEY_PHONE_NUMBER);
		us.email = LooptPreferenceManager.getStringValue(context,KEY_EMAIL);
		us.password = LooptPreferenceManager.getStringValue(context,KEY_PASSWORD);
		
		str = LooptPreferenceManager.getStringValue(context,KEY_ID);
		if (str != LptConstants.LOOPT_STRING_DEF_VALUE){
			us.myID= LptUtil.hexStringToByteArray(str);
		}
		
		us.isFirstRunEver = LooptPreferenceManager.getBooleanValue(context,KEY_IS_FIRST_RUN_EVER);
		
		try {
			String version;
			// If the package is not found, appVersion keeps its empty-string default.
			version = context.getPackageManager().getPackageInfo("com.syleren", 0).versionName;
			us.appVersion = version;
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		str = LooptPreferenceManager.getStringValue(context,KEY_DEVICE_KEY);
		if (str != LptConstants.LOOPT_STRING_DEF_VALUE){
			us.deviceKey = str;
		}
		
		// The long is taken as stored, with no default-value check like the one the string keys
		// get.
		us.lastValidSessionTimeStamp = LooptPreferenceManager.getLongValue(context, KEY_LAST_SESSION_TIMESTAMP);

		str = LooptPreferenceManager.getStringValue(context, KEY_LAST_SERVER_MESSAGE_ID);
		if (str != LptConstants.LOOPT_STRING_DEF_VALUE){
			us.lastServerSystemMessageId = LooptPreferenceManager.getStringValue(context,KEY_LAST_SERVER_MESSAGE_ID);
		}

		return us;
	}

	/**
	 * Reads every value from the static currentState rather than from this object. The two byte
	 * arrays are written as hex so that the load path can decode them back into the same bytes.
	 */
	public void saveToSharedPreferences() {
		String sessionId = LptUtil.byteArrayToHexString(UserState.currentState.cellSession);
		LooptPreferenceManager.setStringValue(UserState.currentState.mContext,KEY_SESSION_ID, sessionId);
		String id = LptUtil.byteArrayToHexString(UserState.currentState.myID);
		LooptPreferenceManager.setStringValue(UserState.currentState.mContext,KEY_ID, id);

		LooptPreferenceManager.setStringValue(UserState.currentState.mContext,KEY_PHONE_NUMBER, UserState.currentState.phoneNumber);

		LooptPreferenceManager.setStringValue(UserState.currentState.mContext,KEY_EMAIL, UserState.currentState.email);
		
		LooptPreferenceManager.setStringValue(UserState.currentState.mContext,KEY_PASSWORD, UserState.currentState.password);

		LooptPreferenceManager.setBooleanValue(UserState.currentState.mContext,KEY_IS_FIRST_RUN_EVER, UserState.currentState.isFirstRunEver);
		
		LooptPreferenceManager.setStringValue(UserState.currentState.mContext, KEY_APP_VERSION, UserState.currentState.appVersion);
		
		LooptPreferenceManager.setStringValue(UserState.currentState.mContext, KEY_DEVICE_KEY, UserState.currentState.deviceKey);
		
		LooptPreferenceManager.setLongValue(UserState.currentState.mContext, KEY_LAST_SESSION_TIMESTAMP, UserState.currentState.lastValidSessionTimeStamp);

		LooptPreferenceManager.setStringValue(UserState.currentState.mContext, KEY_LAST_SERVER_MESSAGE_ID, UserState.currentState.lastServerSystemMessageId);
	}
	
	/**
	 * Uses the same default and hex decoding as the instance load, without creating or touching
	 * the shared instance.
	 */
	static public byte[] loadCellSessionFromSharedPreference(Context context) {
		byte[] cellSession;
		String str;
		
		cellSession = Guid.EMPTY.getBytes();
		str = LooptPreferenceManager.getStringValue(context, KEY_SESSION_ID);
		if (str != LptConstants.LOOPT_STRING_DEF_VALUE){
			cellSession = LptUtil.hexStringToByteArray(str);
		}
		
		return cellSession;
	}
	
	/**
	 * Writes only the session key. The shared instance keeps its in-memory cellSession, so a later
	 * saveToSharedPreferences writes that older value back over this one.
	 */
	public static void saveCellSessionToSharedPreference(Context context, byte[] cellSession){
		String sessionId;
		
		sessionId = LptUtil.byteArrayToHexString(cellSession);
		LooptPreferenceManager.setStringValue(context,KEY_SESSION_ID, sessionId);
	}

	public boolean isManualReminderShown() {
		return isManualReminderShown;
	}

	public void setManualReminderShown(boolean isManualReminderShown) {
		this.isManualReminderShown = isManualReminderShown;
	}

	public void setFirstRunEver(boolean isFirstRunEver) {
		this.isFirstRunEver = isFirstRunEver;
	}

	public boolean isFirstRunEver() {
		return isFirstRunEver;
	}

	/**
	 * Returns -1 when the stored text is null or empty, or when parsing throws, because any
	 * exception is swallowed.
	 */
	public long getLongPhoneNumber() {
		long phNumber = -1;

		if (this.phoneNumber != null && !this.phoneNumber.equals("")) {
			try {
				phNumber = LptUtil.getPhoneNumberFromString(this.phoneNumber);
			}
			catch (Exception ex) {
			}
		}

		return phNumber;
	}

	/**
	 * Stores the decimal text of the number, so 5551234 becomes "5551234".
	 */
	public void setLongPhoneNumber(long phoneNumber) {
		this.phoneNumber = String.valueOf(phoneNumber);
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getEmail() {
		return email;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public byte[] getIMSI() {
		return IMSI;
	}

	public void setIMSI(byte[] iMSI) {
		IMSI = iMSI;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getDeviceKey() {
		return deviceKey;
	}

	public void setDeviceKey(String deviceKey) {
		this.deviceKey = deviceKey;
	}

	public byte[] getCellSession() {
		return cellSession;
	}

	public void setCellSession(byte[] cellSession) {
		this.cellSession = cellSession;
	}

	public byte[] getMyID() {
		return myID;
	}

	public void setMyID(byte[] myID) {
		this.myID = myID;
	}

	public String getInstallationID() {
		return installationID;
	}

	public void setInstallationID(String installationID) {
		this.installationID = installationID;
	}

	public long getRegTimeout() {
		return regTimeout;
	}

	public void setRegTimeout(long regTimeout) {
		this.regTimeout = regTimeout;
	}

	public long getFirstTimeLoginTime() {
		return firstTimeLoginTime;
	}

	public void setFirstTimeLoginTime(long firstTimeLoginTime) {
		this.firstTimeLoginTime = firstTimeLoginTime;
	}

	public long getLastValidSessionTimeStamp() {
		return lastValidSessionTimeStamp;
	}

	public void setLastValidSessionTimeStamp(long lastValidSessionTimeStamp) {
		this.lastValidSessionTimeStamp = lastValidSessionTimeStamp;
	}

	@Override
	public String toString() {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("phoneNumber=").append(phoneNumber).append("\t");
		strBuf.append("password=").append("***").append("\t");
		strBuf.append("deviceKey=").append(deviceKey).append("\t");
		strBuf.append("cellSession=").append(cellSession).append("\t");
		strBuf.append("firtTimeLoginTime=").append(firstTimeLoginTime)
				.append("\t");
		strBuf.append("lastValidSessionTime=").append(
				lastValidSessionTimeStamp).append("\t");
		return strBuf.toString();
	}

	public boolean isLogined() {
		return isLogined;
	}

	public void setLogined(boolean isLogined) {
		this.isLogined = isLogined;
	}

	public String getLastServerSystemMessageId() {
		return lastServerSystemMessageId;
	}

	public void setLastServerSystemMessageId(String lastServerSystemMessageId) {
		this.lastServerSystemMessageId = lastServerSystemMessageId;
	}
	
	/**
	 * Reads the configuration through mContext but gets the telephony service from the argument.
	 * The WebView is created only to read its default user agent and is destroyed right after.
	 */
	public void initDeviceInfo(Context context) {
		TelephonyManager mTelManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		Configuration config = mContext.getResources().getConfiguration();
		mcc = config.mcc;
		mnc = config.mnc;
		// A null operator name maps to CARRIER_UNKNOWN inside getCarrierCode.
		carrierCode =  getCarrierCode(mTelManager.getNetworkOperatorName());
		deviceModel = android.os.Build.DEVICE;
		handsetMaker = android.os.Build.MANUFACTURER;
		phoneType = mTelManager.getPhoneType();
		WebView webview = new WebView(context);  
        WebSettings webSetting = webview.getSettings();  
        userAgentStr = webSetting.getUserAgentString();  
        webview.destroy();
	}
	
	/**
	 * phoneType is 0 until initDeviceInfo runs, and that matches neither GSM nor CDMA, so both
	 * checks return false.
	 */
	public boolean isGSM(){
		return (phoneType == TelephonyManager.PHONE_TYPE_GSM) ? true : false;
	}
	
	public boolean isCDMA(){
		return (phoneType == TelephonyManager.PHONE_TYPE_CDMA) ? true : false;
	}
	
	/**
	 * Lowercases the name and strips spaces, then tests substrings in a fixed order where the
	 * first match wins. For example, any name that contains "att", even inside another word, gives
	 * CARRIER_ATT because that test runs first, and a name that matches none gives
	 * CARRIER_UNKNOWN.
	 */
	private int getCarrierCode(String currentNetwork) {
		int carrierCode = CARRIER_UNKNOWN;
		if (currentNetwork != null) {
			String currentNetworkStr = LptUtil.removeSpaces(currentNetwork
					.toLowerCase());
			if (currentNetworkStr.indexOf("at&t") >= 0
					|| currentNetworkStr.indexOf("att") >= 0) {
				carrierCode = CARRIER_ATT;
			} else if (currentNetworkStr.indexOf("verizon") >= 0) {
				carrierCode = CARRIER_VERIZON;
			} else if (currentNetworkStr.indexOf("sprint") >= 0) {
				carrierCode = CARRIER_SPRINT;
			} else if (currentNetworkStr.indexOf("t-mobile") >= 0
					|| currentNetworkStr.indexOf("tmobile") >= 0) {
				carrierCode = CARRIER_TMOBILE;
			} else if (currentNetworkStr.indexOf("metropcs") >= 0) {
				carrierCode = CARRIER_METROPCS;
			} else if (currentNetworkStr.indexOf("nextel") >= 0) {
				carrierCode = CARRIER_NEXTEL;
			} else if (currentNetworkStr.indexOf("alltel") >= 0) {
				carrierCode = CARRIER_ALLTEL;
			}
		}
		return carrierCode;
	}
	
	public int getMcc(){
		return mcc;
	}
	
	public int getMnc(){
		return mnc;
	}
	
	public int getPlatform(){
		return platform;
	}
	
	public int getCarrierCode() {
		return carrierCode;
	}	
	
	public String getUserAgent(){
		return userAgentStr;
	}
	
	public String getHandetMaker(){
		return handsetMaker;
	}	
	
	public String getDeviceModel() {
		return deviceModel;
	}
	
	/**
	 * Returns a fixed value and does not look at handsetMaker.
	 */
	public int getHandsetMakerCode() {
		return 6;
	}
	
	/**
	 * Returns a fixed value and does not look at deviceModel.
	 */
	public int getDeviceModelCode() {
		return 0;
	}
	
	/**
	 * Returns true as soon as any network reports CONNECTED. It returns false if the service or
	 * the network array is null, or if no network is connected.
	 */
	public boolean isNetworkAvailable(){
		ConnectivityManager mConnManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (mConnManager == null) return false;
		
		NetworkInfo[] info = mConnManager.getAllNetworkInfo();
		if (info == null) return false;
		
		for (int i=0; i<info.length; i++){
			if (info[i].getState() == NetworkInfo.State.CONNECTED){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * getProviders(true) lists only enabled providers, so the result is true when at least one
	 * enabled provider other than the passive one remains.
	 */
	public boolean isLocationProvidersAvailability(){
		LocationManager locManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
		List<String> locProviders = null;
		
		locProviders = locManager.getProviders(true);
		
		// Don't count in the passive provider
		locProviders.remove(LocationManager.PASSIVE_PROVIDER);
		
		// Each enabled provider is logged on the SYSTEM stream at debug level.
		for (int i=0; i<locProviders.size(); i++){
			LoggerFactory.getLogger().print(ILogger.SYSTEM, TAG, "LP[" + i + "]=" + locProviders.get(i), ILogger.DEBUG_INFO);
		}
		
		return !locProviders.isEmpty();
	}
	
	
	/**
	 * Checks only whether the GPS provider is enabled, whatever the state of the other providers.
	 */
	public boolean isGPSProviderAvailable(){
		LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			return true;
		}
		return false;
	}
	
}
