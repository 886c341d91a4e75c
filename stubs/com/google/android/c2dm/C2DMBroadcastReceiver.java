// Stand-in for the C2DM push client library: the manifest's receiver, which hands the push
// service's REGISTRATION and RECEIVE broadcasts to the app's C2DMBaseReceiver service.
package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class C2DMBroadcastReceiver extends BroadcastReceiver {
	/** The app's service that extends C2DMBaseReceiver. */
	static final String SERVICE_CLASS = ".service.LptC2DMReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClassName(context.getPackageName(), context.getPackageName() + SERVICE_CLASS);
		context.startService(service);
	}
}
