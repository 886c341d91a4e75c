/*
 * Runs a phone-verified registration through the core network provider. Each packet is sent
 * asynchronously with this object as the callback, and networkEvent turns its result into one of
 * the MSG_ codes, which it sends to the listener under SERVICE_REGISTRATION_MANAGER. A broadcast
 * receiver reads incoming SMS bodies. When an SMS's first field equals the client secret made in
 * the constructor, the receiver stores the second field and wakes threads waiting on mSmsWaitLock.
 * The SMS-request result sets a wait time and challenge code and wakes waiters on mWaitLock, and
 * cancelling removes the receiver.
 */
package com.syleren.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.syleren.data.LptUser;
import com.syleren.data.UserState;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.log.ILogger;
import com.syleren.log.LoggerFactory;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.LoginPacket;
import com.syleren.network.packets.RegistrationAndroidRequestSMS;
import com.syleren.network.packets.RegistrationAndroidRequestWapUrlSMS;
import com.syleren.network.packets.RegistrationAndroidSubmitInfoPacket;
import com.syleren.network.packets.RegistrationSubmitUnverifiedInfoPacket;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;

public class RegistrationManager implements ILptNetworkListener {
	private static final String TAG = RegistrationManager.class.getSimpleName();
	public static final int MSG_SUBMIT_REGISTRATION_SUCCESS = 100;
	public static final int MSG_SUBMIT_UNVERIFIED_REGISTRATION_SUCCESS = 104;
	public static final int MSG_REQUEST_SMS_SUCCESS = 102;
	public static final int MSG_REQUEST_WAP_SMS_SUCCESS = 105;
	public static final int MSG_REQUEST_SMS_ERROR = 103;
	public static final int MSG_AUTO_LOGIN_SUCCESS = 106;
	public static final int MSG_AUTO_LOGIN_ERROR = 107;
	public static final int MSG_REGISTRATION_ERROR = 110;
	/**
	 * Set only by a successful SMS-request result and cleared by resetStatus.
	 */
	private volatile boolean mPendingForSMS = false;
	private volatile boolean mReceivedChallengeSms = false;
	private volatile boolean mReceiverRegistered = false;
	/**
	 * Wait limit in milliseconds: 1000 at start and after resetStatus, maxWaitSeconds times 1000
	 * after a successful SMS request, and 2000 after a failed one.
	 */
	private long mMaxSMSWaitingTime = 1000;
	public volatile boolean mIsRegistring = false;
	
	private volatile boolean mCancelled = false;
	
	private final Object mWaitLock = new Object();
	private final Object mSmsWaitLock = new Object();
		
	Context mContext;
	ILptServiceListener mRegistrationListener;
	LptUser mRegisterUser;
	String mClientSecretKey;
	String mServerChallengeCode;
	String mSMSEncryptedData;
	private byte[] mUnverifiedUserGUID;

	public RegistrationManager(Context context,
			ILptServiceListener registrationListener, LptUser user) {
		mContext = context;
		mRegistrationListener = registrationListener;
		mRegisterUser = user;
		
		// The secret is made once per instance and resetStatus does not change it, so every SMS
		// this instance accepts must start with the same key.
		mClientSecretKey = LptUtil.randomString();
	}
	
	/**
	 * Returns the flow flags, the wait limit and the unverified GUID to their starting values, but
	 * leaves the receiver registration, the secret and the challenge fields as they are.
	 */
	private void resetStatus() {
		mIsRegistring = false;
		mCancelled = false;
		mPendingForSMS = false;
		mReceivedChallengeSms = false;
		mMaxSMSWaitingTime = 1000;
		mUnverifiedUserGUID = null;
	}
	
	public void cancelRegistration() {
		// The volatile flag is set before the notify, so a thread woken from mSmsWaitLock already
		// sees the cancellation.
		mCancelled = true;
		synchronized (mSmsWaitLock) {
			mSmsWaitLock.notifyAll();
		}
		
		mIsRegistring = false;
		// Guarded by mReceiverRegistered, so cancelling when no receiver is registered does
		// nothing here.
		unRegisterSMSReceiver();
	}
	
	/**
	 * The monitor and the flag keep repeated calls from registering the receiver twice, and they
	 * keep unRegisterSMSReceiver from calling unregisterReceiver, which throws for a receiver that
	 * is not registered.
	 */
	public synchronized void registerSMSReceiver() {
		if (!mReceiverRegistered) {
			mContext.registerReceiver(mReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
			mReceiverRegistered = true;
		}
	}
	
	public synchronized void unRegisterSMSReceiver() {
		if (mReceiverRegistered) {
			mContext.unregisterReceiver(mReceiver);
			mReceiverRegistered = false;
		}
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("android.provider.Telephony.SMS_RECEIVED".equals(action)) {
			    Bundle bundle = intent.getExtras();
			    SmsMessage[] msgs = null;

			    // Each PDU is decoded and its body parsed on its own, so a match needs the key and
			    // code together in a single part.
			    if (bundle != null){
			        //---retrieve the SMS message received---
			    	Object[] pdus = (Object[]) bundle.get("pdus");
			        msgs = new SmsMessage[pdus.length];

			    	for (int i=0; i<msgs.length; i++){
			    		msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
			    	}
			    	
			    	for (int i=0; i<msgs.length; i++){
			            SmsMessage msg = msgs[i];
			            
			            String smsBody = msg.getMessageBody();

				        try {
				            // A null result from the parser makes keys[0] throw, and the catch
				            // below handles that the same way as a parse exception, by logging. A
				            // key that does not match is ignored without a log entry.
				            String[] keys = parseSecretKeyAndChallengeCode(smsBody);
				            
				        	// The data is stored before the flag is set and the waiters are woken,
				        	// so a woken thread reads the new value.
				        	if (mClientSecretKey.equals(keys[0])) {
				        		mSMSEncryptedData = keys[1];
				        		mReceivedChallengeSms = true;
				        		synchronized (mSmsWaitLock) {
									mSmsWaitLock.notifyAll();
								}
				        		LoggerFactory.getLogger().print(ILogger.REGISTRATION, TAG, "SMS matched", ILogger.DEBUG_INFO);
				        	}
				        } catch (Exception ex) {
				        	Log.w(TAG, "We got an SMS but couldn't parse it.");
				        }
				    }
			    }
		    }
		}
	};

	/**
	 * Returns {key, code} from the text between the first and last commas, split at the token's
	 * first comma. Example: "abc,KEY,CODE,xyz" gives the token "KEY,CODE" and so {"KEY", "CODE"}.
	 * "a,b,c,d,e" gives the token "b,c,d" and so {"b", "c,d"}. It returns null when there is no
	 * comma at all or the token has none. With a single comma the substring bounds are reversed
	 * and substring throws.
	 */
	private static String[] parseSecretKeyAndChallengeCode(String s) {
		// replace GSM escape sequences with their plain characters
        if (CoreServices.getUserState().isGSM()) {
            // Only in GSM mode, each two-byte escape pair is turned into one character before any
            // comma search, so the key can compare equal to the client secret.
            s = LptUtil.strReplace(s, new String(new byte[] {27, 60}), "[", 1);
            s = LptUtil.strReplace(s, new String(new byte[] {27, 62}), "]", 1);
            s = LptUtil.strReplace(s, new String(new byte[] {27, 20}), "^", 1);
            s = LptUtil.strReplace(s, new String(new byte[] {27, 40}), "{", 1);
            s = LptUtil.strReplace(s, new String(new byte[] {27, 41}), "}", 1);
            s = LptUtil.strReplace(s, new String(new byte[] {27, 47}), "\\", 1);
            s = LptUtil.strReplace(s, new String(new byte[] {27, 61}), "~", 1);
            s = LptUtil.strReplace(s, new String(new byte[] {27, 64}), "|", 1);
        }
    
        int firstCommaIndex = s.indexOf(',');
        if (firstCommaIndex == -1) {
            return null;
        }
        
        int secondCommaIndex = s.lastIndexOf(',');
        if (secondCommaIndex == -1) {
            return null;
        }
                
        String token = s.substring(firstCommaIndex + 1, secondCommaIndex);
        firstCommaIndex = token.indexOf(',');
        if (firstCommaIndex == -1) {
            return null;
        }
        
        String clientSecretKey = token.substring(0, firstCommaIndex);
        String challengeCode = token.substring(firstCommaIndex + 1, token.length());
        
        String[] keys = new String[] {
            clientSecretKey,
            challengeCode
        };

        return keys;
    }
	
	/**
	 * Needs mUnverifiedUserGUID from a successful unverified submission, and networkEvent calls it
	 * right after storing that GUID.
	 */
	public void requestSMSViaWapUrl() {
		RegistrationAndroidRequestWapUrlSMS smsViaWapPacket = new RegistrationAndroidRequestWapUrlSMS(mUnverifiedUserGUID);
    	CoreServices.getNetworkProvider().executeRequestAsync(smsViaWapPacket, this);
	}

	/**
	 * Dispatches on the packet's type, where a response code of 0 means success, and ignores
	 * packets of any other type.
	 */
	@Override
	public void networkEvent(int responseCode, NetworkPacket packet) {
		if (packet instanceof RegistrationAndroidSubmitInfoPacket) {
			if (responseCode == 0) {
				mRegistrationListener.handleMessage(ServiceRegistry.SERVICE_REGISTRATION_MANAGER, MSG_SUBMIT_REGISTRATION_SUCCESS, null);
			} else {
				mRegistrationListener.handleMessage(ServiceRegistry.SERVICE_REGISTRATION_MANAGER, MSG_REGISTRATION_ERROR, null);
			}
		} else if (packet instanceof RegistrationAndroidRequestSMS) {
			RegistrationAndroidRequestSMS rasp = (RegistrationAndroidRequestSMS) packet;
			if (responseCode == 0) {
				// Example: a maxWaitSeconds of 30 gives a 30000 ms wait.
				mMaxSMSWaitingTime = rasp.maxWaitSeconds * 1000;
				mServerChallengeCode = rasp.challengeCode;
				mPendingForSMS = true;
				mRegistrationListener.handleMessage(ServiceRegistry.SERVICE_REGISTRATION_MANAGER, MSG_REQUEST_SMS_SUCCESS, null);
				
			} else {
				mMaxSMSWaitingTime = 2000;
				mRegistrationListener.handleMessage(ServiceRegistry.SERVICE_REGISTRATION_MANAGER, MSG_REQUEST_SMS_ERROR, null);
			}
			// This runs on success and on failure alike, so a waiter on mWaitLock always wakes and
			// can check mPendingForSMS to tell which it was.
			synchronized (mWaitLock) {
				mWaitLock.notifyAll();
			}
		} else if (packet instanceof RegistrationSubmitUnverifiedInfoPacket) {
			if (responseCode == 0) {
				// The GUID is stored first because requestSMSViaWapUrl reads it from the field,
				// and the listener hears of success only after the WAP request is queued.
				mUnverifiedUserGUID = ((RegistrationSubmitUnverifiedInfoPacket) packet).unverifedUserGUID;
				requestSMSViaWapUrl();
				
				mRegistrationListener.handleMessage(ServiceRegistry.SERVICE_REGISTRATION_MANAGER, MSG_SUBMIT_UNVERIFIED_REGISTRATION_SUCCESS, null);
			} else {
				mRegistrationListener.handleMessage(ServiceRegistry.SERVICE_REGISTRATION_MANAGER, MSG_REGISTRATION_ERROR, null);
			}
		} else if (packet instanceof RegistrationAndroidRequestWapUrlSMS) {
			if (responseCode == 0) {
				mRegistrationListener.handleMessage(ServiceRegistry.SERVICE_REGISTRATION_MANAGER, MSG_REQUEST_WAP_SMS_SUCCESS, null);
			} else {
				mRegistrationListener.handleMessage(ServiceRegistry.SERVICE_REGISTRATION_MANAGER, MSG_REGISTRATION_ERROR, null);
			}			
		} else if (packet instanceof LoginPacket) {
			if (responseCode == 0) {
				LoginPacket lp = (LoginPacket) packet;
				// The password and timestamp are set before saveToSharedPreferences, while the
				// logged-in and first-run flags are set after that call.
				UserState userState = CoreServices.getUserState();
				userState.setPassword(lp.password);
				userState.setLastValidSessionTimeStamp(System.currentTimeMillis());
            	userState.saveToSharedPreferences();
				userState.setLogined(true);
	            userState.setFirstRunEver(true);	            
	            // A stored 0 means no first login time yet, so only the first successful login
	            // writes one.
	            if (LooptPreferenceManager.getLongValue(CoreServices.get_app(), "first_login_time") == 0) {
	            	LooptPreferenceManager.setLongValue(CoreServices.get_app(), "first_login_time", System.currentTimeMillis());
	            }
				mRegistrationListener.handleMessage(ServiceRegistry.SERVICE_REGISTRATION_MANAGER, MSG_AUTO_LOGIN_SUCCESS, null);
			} else {
				mRegistrationListener.handleMessage(ServiceRegistry.SERVICE_REGISTRATION_MANAGER, MSG_AUTO_LOGIN_ERROR, null);
			}
		}
	}

}
