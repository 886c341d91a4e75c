// Stand-in for the C2DM push client library: keeps the registration id in preferences and plays
// the push service's part of registration on this device.
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class C2DMessaging {
	static final String PREFERENCES = "com.google.android.c2dm";
	static final String KEY_REGISTRATION_ID = "dm_registration";
	static final String REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";

	/**
	 * Asks the push service for a registration id. The service answers with the REGISTRATION
	 * broadcast that carries a new id, which the app's receiver hands to its C2DMBaseReceiver.
	 */
	public static void register(Context context, String senderId) {
		Intent registration = new Intent(REGISTRATION_ACTION);
		registration.setPackage(context.getPackageName());
		registration.addCategory(context.getPackageName());
		registration.putExtra("registration_id", senderId.hashCode() + "-" + UUID.randomUUID());
		context.sendBroadcast(registration);
	}

	/** The stored registration id, or "" when the app is not registered. */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_REGISTRATION_ID, "");
	}

	public static void setRegistrationId(Context context, String registrationId) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(KEY_REGISTRATION_ID, registrationId).commit();
	}
}
