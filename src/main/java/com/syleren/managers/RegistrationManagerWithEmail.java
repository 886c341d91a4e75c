/*
 * Registers a user by email and logs users in, each through one asynchronous packet. networkEvent
 * maps each result to a MSG_ code, adding a resource string for registration outcomes, and sends
 * both to the listener. A successful login replaces the stored identity in UserState, persists the
 * new session, invalidates the Facebook session and schedules the next reminder. The MSG_ values
 * are the same as those in RegistrationManager.
 */
package com.syleren.managers;

import android.content.Context;

import com.syleren.R;
import com.syleren.data.LptUser;
import com.syleren.data.UserState;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.LoginPacket;
import com.syleren.network.packets.RegistrationWithoutVerifiedEmailPacket;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;
import com.syleren.util.ReminderUtil;

public class RegistrationManagerWithEmail implements ILptNetworkListener {
	public static final int MSG_SUBMIT_REGISTRATION_SUCCESS = 100;
	public static final int MSG_SUBMIT_UNVERIFIED_REGISTRATION_SUCCESS = 104;
	public static final int MSG_REQUEST_SMS_SUCCESS = 102;
	public static final int MSG_REQUEST_WAP_SMS_SUCCESS = 105;
	public static final int MSG_REQUEST_SMS_ERROR = 103;
	public static final int MSG_AUTO_LOGIN_SUCCESS = 106;
	public static final int MSG_AUTO_LOGIN_ERROR = 107;
	public static final int MSG_REGISTRATION_ERROR = 110;
	
	private Context mContext;
	private ILptServiceListener mRegistrationListener;
	private LptUser mUser;

	public RegistrationManagerWithEmail(Context context,
			ILptServiceListener registrationListener, LptUser user) {
		mContext = context;
		mRegistrationListener = registrationListener;
		mUser = user;
	}

	public void autoLogin() {
		// Always logs in with the email held in mUser, while networkEvent stores whatever login
		// the returned packet carries.
		LoginPacket lp = new LoginPacket(mUser.email, mUser.password);
    	CoreServices.getNetworkProvider().executeRequestAsync(lp, this);
	}

	public void register() {
		RegistrationWithoutVerifiedEmailPacket rp = new RegistrationWithoutVerifiedEmailPacket
			(mUser.email, mUser.password, mUser.firstName, mUser.lastName, mUser.phoneNumber, mUser.birthdate);
		CoreServices.getNetworkProvider().executeRequestAsync(rp, this);
	}
	
	@Override
	public void networkEvent(int responseCode, NetworkPacket packet) {
		if (packet instanceof RegistrationWithoutVerifiedEmailPacket) {
			RegistrationWithoutVerifiedEmailPacket rp = (RegistrationWithoutVerifiedEmailPacket)packet;
			// Mobile-number problems still report a submitted registration, with the alert text as
			// payload, and these three cases need a transport code of 0. Email and age problems
			// are tested as bit flags without checking the transport code, in the order email in
			// use, email invalid, too young. The first set flag picks the message, and anything
			// else gets the general error.
			if ((responseCode == 0) && 
					(rp.registrationResponseCode == RegistrationWithoutVerifiedEmailPacket.SUCCESS)) {
				mRegistrationListener.handleMessage(ServiceRegistry.SERVICE_REGISTRATION_MANAGER, MSG_SUBMIT_REGISTRATION_SUCCESS, null);
			} else if ((responseCode == 0) && 
					(rp.registrationResponseCode == RegistrationWithoutVerifiedEmailPacket.MOBILE_ALREADY_IN_USE)) {
				mRegistrationListener.handleMessage(ServiceRegistry.SERVICE_REGISTRATION_MANAGER, MSG_SUBMIT_REGISTRATION_SUCCESS, mContext.getString(R.string.alert_registry_error_mobile_in_use));
			} else if ((responseCode == 0) && 
					(rp.registrationResponseCode == RegistrationWithoutVerifiedEmailPacket.MOBILE_INVALID)) {
				mRegistrationListener.handleMessage(ServiceRegistry.SERVICE_REGISTRATION_MANAGER, MSG_SUBMIT_REGISTRATION_SUCCESS, mContext.getString(R.string.alert_registry_error_mobile_invalid));
			} else if ((rp.registrationResponseCode & RegistrationWithoutVerifiedEmailPacket.EMAIL_ALREADY_IN_USE) != 0) {
				mRegistrationListener.handleMessage(ServiceRegistry.SERVICE_REGISTRATION_MANAGER, MSG_REGISTRATION_ERROR, mContext.getString(R.string.alert_registry_error_email_in_use));
			} else if ((rp.registrationResponseCode & RegistrationWithoutVerifiedEmailPacket.EMAIL_INVALID) != 0) {
				mRegistrationListener.handleMessage(ServiceRegistry.SERVICE_REGISTRATION_MANAGER, MSG_REGISTRATION_ERROR, mContext.getString(R.string.alert_registry_error_email_invalid));
			} else if ((rp.registrationResponseCode & RegistrationWithoutVerifiedEmailPacket.TOO_YOUNG) != 0) {
				mRegistrationListener.handleMessage(ServiceRegistry.SERVICE_REGISTRATION_MANAGER, MSG_REGISTRATION_ERROR, mContext.getString(R.string.alert_registry_error_age));
			} else {
				mRegistrationListener.handleMessage(ServiceRegistry.SERVICE_REGISTRATION_MANAGER, MSG_REGISTRATION_ERROR, mContext.getString(R.string.alert_registry_error_general));
			}
		}
		if (packet instanceof LoginPacket) {
			LoginPacket lp = (LoginPacket) packet;
			// Success needs both the transport code and the packet's own loginResult to be 0.
			if ((responseCode == 0) && (lp.loginResult == 0)) {
				UserState userState = CoreServices.getUserState();
				// A login matching neither the stored email nor the stored phone number is handled
				// as a different account. The old notifications are cleared from the database and
				// from memory, and a failure there is printed without stopping the login.
				if (!lp.login.equals(userState.getEmail()) && !lp.login.equals(String.valueOf(userState.getPhoneNumber()))) {
					try {
						CoreServices.getNotificationManager().clearDataFromDatabase();
						CoreServices.getNotificationManager().getNotifications().clear();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Only one identifier is kept. A valid email clears the stored phone number, and
				// anything else is stored as the phone number and clears the email.
				if (LptUtil.isValidEmail(lp.login)) {
					userState.setEmail(lp.login);
					userState.setPhoneNumber("");
				} else {
					userState.setPhoneNumber(lp.login);
					userState.setEmail("");
				}
				userState.setPassword(lp.password);
				userState.setLastValidSessionTimeStamp(System.currentTimeMillis());
				userState.setCellSession(lp.cellSession.getBytes());
				userState.setMyID(lp.myID.getBytes());
            	userState.saveToSharedPreferences();
				userState.setLogined(true);
	            userState.setFirstRunEver(true);
				CoreServices.getCoreService().getFacebookManager()
						.invalidFacebookSession(mContext);
	            // Written only while no first login time is stored, that is, while the value is 0.
	            if (LooptPreferenceManager.getLongValue(CoreServices.get_app(), "first_login_time") == 0) {
	            	LooptPreferenceManager.setLongValue(CoreServices.get_app(), "first_login_time", System.currentTimeMillis());
	            }
	            // The session bytes are also saved under their own preference entry, apart from
	            // saveToSharedPreferences above.
	            UserState.saveCellSessionToSharedPreference(CoreServices.get_app(), lp.cellSession.getBytes());
	            // The next reminder is scheduled from the current time once the new login state is
	            // in place.
	            ReminderUtil.scheduleNextReminderIfAny(mContext, System.currentTimeMillis());
				mRegistrationListener.handleMessage(ServiceRegistry.SERVICE_REGISTRATION_MANAGER, MSG_AUTO_LOGIN_SUCCESS, null);
			} else {
				mRegistrationListener.handleMessage(ServiceRegistry.SERVICE_REGISTRATION_MANAGER, MSG_AUTO_LOGIN_ERROR, null);
			}
		}
		
	}
}
