/*
 * Renews the cell session with a blocking login once a stored, non-blank session is at least 12
 * hours past its last valid timestamp. The login uses the stored email with the stored password,
 * or the phone number when no email is stored. On success the new session and timestamp become the
 * current user state.
 */
package com.syleren.managers;

import com.syleren.LooptApplication;
import com.syleren.data.UserState;
import com.syleren.log.ILogger;
import com.syleren.log.LoggerFactory;
import com.syleren.network.NetworkProvider;
import com.syleren.network.packets.LoginPacket;
import com.syleren.util.LptUtil;

import java.io.IOException;

public class SessionManager {
	private static final String TAG = SessionManager.class.getSimpleName();

	// cell session renewal period of 12 hours
	private static final long RENEW_INTERVAL = 1000 * 60 * 60 * 12;
	
	private NetworkProvider mNetworkHandler;

	public SessionManager(NetworkProvider networkHander) {
		mNetworkHandler = networkHander;
	}
	
	public void validateSession() {
        UserState userState = UserState.loadFromSharedPreferences(LooptApplication.getApplication());
		// Example: a timestamp 13 hours old gives 46,800,000 ms, which is at least the 43,200,000
		// ms interval, so renewal runs, while 11 hours does not.
		if (!LptUtil.isBlankGUID(userState.getCellSession()) &&
                ((System.currentTimeMillis() - userState.getLastValidSessionTimeStamp()) >= RENEW_INTERVAL)) {
			LoggerFactory.getLogger().print(ILogger.SYSTEM, TAG, "Renew session -- interval=" + (System.currentTimeMillis() - userState.getLastValidSessionTimeStamp()), ILogger.INFORMATION);
			// Other queued requests are held while the blocking login runs, so they do not go out
			// with the old session. The resume in the finally block runs after any failure.
			mNetworkHandler.pauseThreadPoolExecutor();
			try {
			LoginPacket lp;
			if ((userState.getEmail() != null) && (userState.getEmail().length() > 0)) {
				lp = new LoginPacket(userState.getEmail(), userState.getPassword());
			} else {
				lp = new LoginPacket(userState.getPhoneNumber(), userState.getPassword());
			}
			try {
				mNetworkHandler.executeRequest(lp);
			} catch (IOException e) {
				// An IOException is only printed and the result check below decides. A failed
				// renewal changes nothing, so the old timestamp remains and the next call tries
				// again.
				e.printStackTrace();
			}
			if (lp.responseCode == 0 && lp.loginResult == 0) {
				LoggerFactory.getLogger().print(ILogger.SYSTEM, TAG, "Auto-Login Success", ILogger.INFORMATION);
				userState.setCellSession(lp.cellSession.getBytes());
				userState.setLogined(true);
				userState.setLastValidSessionTimeStamp(System.currentTimeMillis());
				userState.setManualReminderShown(false);
				// Makes this reloaded state the current one before the session is also written to
				// its own preference entry.
				UserState.setUserState(userState);
				UserState.saveCellSessionToSharedPreference(LooptApplication.getApplication(), lp.cellSession.getBytes());
			} 
			} finally {
				mNetworkHandler.resumeThreadPoolExecutor();
			}
		}
	}
}
