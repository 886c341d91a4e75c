// Stand-in for the C2DM push client library: the service base class that hands REGISTRATION and
// RECEIVE intents to the app's callbacks and sends a new registration id to the app's server.
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.SetC2DMRegistrationIdPacket;
import com.syleren.service.CoreServices;

public abstract class C2DMBaseReceiver extends IntentService implements ILptNetworkListener {

	public C2DMBaseReceiver(String senderId) {
		super(senderId);
	}

	/** A push message arrived. */
	protected abstract void onMessage(Context context, Intent intent);

	/** Registration failed with the service's error id. */
	public abstract void onError(Context context, String errorId);

	/** Registration succeeded with a new registration id. */
	public void onRegistered(Context context, String registrationId) {
	}

	/** The server's answer to the registration id sent after a registration. */
	@Override
	public void networkEvent(int packetType, NetworkPacket packet) {
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (C2DMessaging.REGISTRATION_ACTION.equals(intent.getAction())) {
			String error = intent.getStringExtra("error");
			String registrationId = intent.getStringExtra("registration_id");
			if (error != null) {
				onError(this, error);
			} else if (registrationId != null) {
				C2DMessaging.setRegistrationId(this, registrationId);
				CoreServices.getNetworkProvider().executeRequestAsync(new SetC2DMRegistrationIdPacket(registrationId), this);
				onRegistered(this, registrationId);
			}
		} else if (C2DMessaging.RECEIVE_ACTION.equals(intent.getAction())) {
			onMessage(this, intent);
		}
	}
}
