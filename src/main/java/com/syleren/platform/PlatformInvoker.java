package com.syleren.platform;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.syleren.data.QualifiedCoordinate;

import java.util.Locale;

/**
 * Hands actions over to the platform's own apps: dialer, messaging, maps, browser and e-mail.
 * Intents are started from the Application context, so each one opens a new task.
 */
public class PlatformInvoker {
	private Application mApp;

	public PlatformInvoker(Application app) {
		mApp = app;
	}

	/** Opens the dialer for the number; -1 (an unparsable number) opens nothing. */
	public void call(long phoneNumber) {
		if (phoneNumber < 0)
			return;
		start(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
	}

	/** Opens the message composer with the body; 0 leaves the recipient empty, -1 opens nothing. */
	public void text(long phoneNumber, String body) {
		if (phoneNumber < 0)
			return;
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (phoneNumber == 0 ? "" : String.valueOf(phoneNumber))));
		intent.putExtra("sms_body", body);
		start(intent);
	}

	/** Opens directions from one coordinate to the other. */
	public void route(QualifiedCoordinate from, QualifiedCoordinate to) {
		String url = String.format(Locale.US, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f",
				from.getDoubleLatitude(), from.getDoubleLongitude(), to.getDoubleLatitude(), to.getDoubleLongitude());
		browser(url);
	}

	public void browser(String url) {
		start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** Opens an e-mail composer holding the body, with no recipient. */
	public void email(String body) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, body);
		start(Intent.createChooser(intent, null));
	}

	private void start(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mApp.startActivity(intent);
	}
}
