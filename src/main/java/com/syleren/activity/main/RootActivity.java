/*
 * Sits at the root of the task and routes to the login screen or the main controller, and it
 * recovers from invalid sessions. onResume uses two static flags: it either finishes this activity
 * or routes, depending on the cell session. As the network provider's invalid-session listener, it
 * logs in again with stored credentials when possible and otherwise logs out. Logging out and
 * unrollPreviousScreen both restart this activity with CLEAR_TOP.
 */
package com.syleren.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syleren.data.Guid;
import com.syleren.data.UserState;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.managers.LooptPreferenceManager;
import com.syleren.network.InvalidSessionListener;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.LoginPacket;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;

public class RootActivity extends Activity implements InvalidSessionListener, ILptNetworkListener {

	/**
	 * Static, so both flags outlive instances. A resume after the first one, with isUnrolling
	 * false, finishes this activity.
	 */
	private static boolean hasStartedOnce = false;
	private static boolean isUnrolling   = false;
	/**
	 * Points to the most recently constructed instance.
	 */
	public static RootActivity instance = null;
	/**
	 * Blocks a second recovery in sessionIsInvalid until logoutFromLoopt or the login reply clears
	 * it.
	 */
	private boolean handling = false;

	public RootActivity() {
		super();
		instance = this;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CoreServices.getNetworkProvider().setInvalidSessionListener(this);
		// The launch intent goes through the same path as a new intent, so its push extras are
		// stored too.
		onNewIntent(getIntent());
	}
	
	 @Override
	 protected void onNewIntent(Intent intent) {
	  super.onNewIntent(intent);
	  	String pns_type = intent.getStringExtra("pns_type");
		String pns_web_id = intent.getStringExtra("pns_web_id");
		String pns_message = intent.getStringExtra("pns_message");
		// The extras are stored even when null, which overwrites earlier values. A push type
		// resets hasStartedOnce, so the next resume routes instead of finishing.
		LooptPreferenceManager.setStringValue(this, "pns_message", pns_message);
		LooptPreferenceManager.setStringValue(this, "pns_type", pns_type);
		LooptPreferenceManager.setStringValue(this, "pns_web_id", pns_web_id);
		if( pns_type != null ){
			hasStartedOnce = false;
		}
	 }
	
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// The first resume sets the flag and routes. A later resume finishes this activity, unless
		// logout or unroll set isUnrolling; in that case the flag is cleared and the resume routes
		// again.
		if (!hasStartedOnce) {
		    hasStartedOnce = true;
		} else {
		    if (!isUnrolling) {
		        hasStartedOnce = false;
		        isUnrolling = false;
		        // we are being resumed and need to leave Loopt fully
		        finish();
		        return;
		    } else {
		        isUnrolling = false;
		    }
		}

		// A non-blank cell session goes to the main controller; a blank one goes to login.
		if (!LptUtil.isBlankGUID(CoreServices.getUserState().getCellSession())) {
			CoreServices.getUserState().setLogined(true);
			Intent intent = new Intent("android.intent.action.loopt.maincontroller");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			Intent intent = new Intent("android.intent.action.loopt.login");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
        }
	}
	
	@Override
	public boolean sessionIsInvalid() {
		UserState mUser = CoreServices.getUserState();
		// Recovery runs only when there is a user, no recovery is in progress and a valid session
		// was once recorded. A non-blank password with the app in the foreground leads to a new
		// login; anything else logs out. The method returns true in every case.
		if (mUser != null &&
				!handling && mUser.getLastValidSessionTimeStamp() > 0) {
			handling = true;
			if (mUser.getPassword() != null &&
					mUser.getPassword().trim().length() > 0 && LptUtil.isLooptInForeground(this)) {
				autoLogin(mUser);
			} else {
				logoutFromLoopt();
			}
		}
		return true;
	}
	
	private void autoLogin(UserState mUser) {
		LoginPacket loginPacket;

		// The email is used when present; otherwise the phone number is used.
		if (mUser.getEmail() != null && mUser.getEmail().length() > 0) {
			loginPacket = new LoginPacket(mUser.getEmail(), mUser.getPassword());
		} else {
			loginPacket = new LoginPacket(mUser.getPhoneNumber(), mUser.getPassword());
		}
		CoreServices.getNetworkProvider().executeRequestAsync(loginPacket, this);
	}
	
	public void logoutFromLoopt() {
	    boolean isLogined = CoreServices.getUserState().isLogined();
	    // Only a logged-in user is logged out. The session is blanked, the state saved and
	    // location stopped, then this activity restarts with isUnrolling set, so onResume routes
	    // to login.
	    if (isLogined) {
		    CoreServices.getUserState().setCellSession(Guid.EMPTY.getBytes());
			CoreServices.getUserState().setLogined(false);
			CoreServices.getUserState().saveToSharedPreferences();
			CoreServices.getLocationManager().stopLocationService();
			final Intent unrollActivities = new Intent(this,RootActivity.class);
			unrollActivities.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			isUnrolling = true;
			runOnUiThread(new Runnable() {
			    public void run() {
			        startActivity(unrollActivities);
			    }
			});
		}
		handling = false;
	}

	/**
	 * Unrolls all the subactivities back to this root activity.
	 */
	public void unrollPreviousScreen() {
        final Intent unrollActivities = new Intent(this,RootActivity.class);
        unrollActivities.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        isUnrolling = true;
        runOnUiThread(new Runnable() {
            public void run() {
                startActivity(unrollActivities);
            }
        });
	}
	
	@Override
	public void networkEvent(int eventID, NetworkPacket reference) {
		if (reference instanceof LoginPacket) {
			LoginPacket packet = (LoginPacket)reference;
			// On success (eventID 0 and loginResult 0), the login is stored as email or phone by
			// its format, with the other cleared. The session and credentials are then saved and
			// SERVICE_AUTOLOGIN is broadcast. Any failure logs out.
			if (eventID == 0 && packet.loginResult == 0) {
				UserState userState = CoreServices.getUserState();
				if (LptUtil.isValidEmail(packet.login)) {
					userState.setEmail(packet.login);
					userState.setPhoneNumber("");
				} else {
					userState.setPhoneNumber(packet.login);
					userState.setEmail("");
				}
				userState.setPassword(packet.password);
				userState.setLastValidSessionTimeStamp(System.currentTimeMillis());
				userState.setCellSession(packet.cellSession.getBytes());
				userState.setMyID(packet.myID.getBytes());
				userState.saveToSharedPreferences();
				userState.setLogined(true);
				UserState.saveCellSessionToSharedPreference(CoreServices.get_app(), packet.cellSession.getBytes());
				CoreServices.getServiceDelegator().broadcast(ServiceRegistry.SERVICE_AUTOLOGIN, 0, null);
			} else {
				logoutFromLoopt();
			}
			handling = false;
		}
	}
}
