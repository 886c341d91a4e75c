// Stand-in for the analytics SDK: each call only writes a log line.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Unlike the real SDK, nothing is stored or sent; calls only log.
 */
public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "session start");
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "session end");
	}

	public static void onEvent(String eventId, Map<String, String> parameters) {
		Log.d(TAG, "event " + eventId + " " + parameters);
	}

	public static void onError(String errorId, String message, String errorClass) {
		Log.d(TAG, "error " + errorId + " " + message + " " + errorClass);
	}

	public static void onPageView() {
		Log.d(TAG, "page view");
	}
}
