package com.syleren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import backend.BackendServer;
import backend.State;

import com.syleren.util.LptUtil;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The start command (see README): launches the app as its host would and prints each screen it
 * reaches with the texts it shows. The system property app.steps holds what the user does next,
 * steps separated by ';':
 * <ul>
 * <li>user EMAIL PHONE PASSWORD FIRST LAST YYYY-MM-DD [FACEBOOK_ID]: adds an account to the
 * replacement backend (linked to that Facebook id, if given)</li>
 * <li>type VIEW_ID TEXT: types into a field; click VIEW_ID: taps a view; back: presses Back</li>
 * <li>dialog BUTTON: taps a dialog's button (positive, negative or neutral)</li>
 * <li>open ACTION [KEY=VALUE ...]: starts the app's screen for an intent action; a value may be
 * typed as int:N, long:N, byte:N, bytes:HEX or list:A,B,C</li>
 * <li>location LAT LON: the device gets a location fix; alarm: the next alarm goes off</li>
 * <li>server: prints the replacement backend's accounts</li>
 * <li>push TYPE ID MESSAGE: the push service delivers a push; notification: taps the newest
 * status-bar notification</li>
 * <li>wait SECONDS: lets the app and the servers work</li>
 * <li>facebook allow|deny|cancel: how the user answers the next Facebook dialogs</li>
 * <li>row N [VIEW_ID]: taps row N (from 0) of the screen's list, or a view in that row</li>
 * </ul>
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	private final AppDriver driver = new AppDriver();
	private Dialog shownDialog;
	private Toast shownToast;

	@Test
	public void start() throws Exception {
		driver.launch();
		show();
		String steps = System.getProperty("app.steps", "");
		for (String step : steps.split(";")) {
			if (step.trim().length() > 0) {
				System.out.println("> " + step.trim());
				run(step.trim().split("\\s+"));
				driver.follow();
				show();
			}
		}
	}

	private void run(String[] step) throws Exception {
		Activity top = driver.top();
		switch (step[0]) {
		case "user":
			State.User account = BackendServer.state().addUser(step[1], step[2], step[3], step[4], step[5],
					new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(step[6]).getTime());
			if (step.length > 7) {
				account.facebookId = Long.parseLong(step[7]);
				account.facebookLinked = true;
			}
			break;
		case "type":
			((EditText) view(top, step[1])).setText(join(step, 2));
			break;
		case "click":
			view(top, step[1]).performClick();
			break;
		case "back":
			top.onBackPressed();
			break;
		case "dialog":
			((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(
					"positive".equals(step[1]) ? Dialog.BUTTON_POSITIVE : "negative".equals(step[1]) ? Dialog.BUTTON_NEGATIVE : Dialog.BUTTON_NEUTRAL).performClick();
			break;
		case "open":
			Intent intent = new Intent(step[1]);
			for (int i = 2; i < step.length; i++) {
				String[] pair = step[i].split("=", 2);
				String[] typed = pair[1].split(":", 2);
				switch (typed.length == 2 ? typed[0] : "") {
				case "int": intent.putExtra(pair[0], Integer.parseInt(typed[1])); break;
				case "long": intent.putExtra(pair[0], Long.parseLong(typed[1])); break;
				case "byte": intent.putExtra(pair[0], Byte.parseByte(typed[1])); break;
				case "bytes": intent.putExtra(pair[0], LptUtil.hexStringToByteArray(typed[1])); break;
				case "list": intent.putStringArrayListExtra(pair[0], new ArrayList<>(Arrays.asList(typed[1].split(",")))); break;
				default: intent.putExtra(pair[0], pair[1]);
				}
			}
			driver.start(intent);
			break;
		case "push":
			Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
			push.addCategory(driver.app.getPackageName());
			push.putExtra("type", step[1]).putExtra("id", step[2]).putExtra("message", join(step, 3));
			driver.app.sendBroadcast(push);
			break;
		case "notification":
			List<Notification> shown = shadowOf(notifications()).getAllNotifications();
			shown.get(shown.size() - 1).contentIntent.send();
			break;
		case "location":
			driver.setDeviceLocation(Double.parseDouble(step[1]), Double.parseDouble(step[2]));
			break;
		case "alarm":
			ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) driver.app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
			shadowOf((AlarmManager) driver.app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
			break;
		case "server":
			for (State.User user : BackendServer.state().users.values()) {
				System.out.println("   [account] " + user.email + " " + user.firstName + " " + user.lastName
						+ (user.location == null ? "" : " at " + user.location.lat / 1e5 + "," + user.location.lon / 1e5)
						+ (user.pushRegistrationId.isEmpty() ? "" : " push id " + user.pushRegistrationId)
						+ (user.facebookLinked ? " Facebook " + user.facebookId : ""));
			}
			break;
		case "wait":
			long end = System.currentTimeMillis() + (long) (Double.parseDouble(step[1]) * 1000);
			driver.waitFor(() -> System.currentTimeMillis() > end);
			break;
		case "facebook":
			com.facebook.android.Facebook.dialogAnswer = step[1];
			break;
		case "row":
			ListView list = (ListView) top.findViewById(android.R.id.list);
			View row = list.getChildAt(Integer.parseInt(step[1]) - list.getFirstVisiblePosition());
			if (step.length > 2) {
				row.findViewById(top.getResources().getIdentifier(step[2], "id", top.getPackageName())).performClick();
			} else {
				list.performItemClick(row, Integer.parseInt(step[1]), list.getItemIdAtPosition(Integer.parseInt(step[1])));
			}
			break;
		default:
			throw new IllegalArgumentException("unknown step " + step[0]);
		}
	}

	private static View view(Activity activity, String idName) {
		int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
		View view = activity.findViewById(id);
		if (view == null) {
			throw new IllegalArgumentException("no view " + idName + " on " + activity.getClass().getSimpleName());
		}
		return view;
	}

	private static String join(String[] parts, int from) {
		StringBuilder text = new StringBuilder();
		for (int i = from; i < parts.length; i++) {
			text.append(i > from ? " " : "").append(parts[i]);
		}
		return text.toString();
	}

	private NotificationManager notifications() {
		return (NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Prints the screen on top, the dialog it shows and the status-bar notifications, if any. */
	private void show() {
		for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
			System.out.println("   [notification] " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		for (Intent handedOn : driver.handedOn) {
			System.out.println("   [handed on] " + handedOn.getAction() + " " + handedOn.getDataString());
		}
		driver.handedOn.clear();
		if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != shownToast) {
			shownToast = ShadowToast.getLatestToast();
			System.out.println("   [toast] " + ShadowToast.getTextOfLatestToast());
		}
		Activity screen = driver.top();
		System.out.println("== " + (screen == null ? "(no screen)" : screen.getClass().getName()));
		if (screen != null) {
			for (String text : AppDriver.texts(screen)) {
				System.out.println("   " + text);
			}
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog != shownDialog) {
			shownDialog = dialog;
			System.out.println("   [dialog]");
			for (String text : AppDriver.texts(dialog.getWindow().getDecorView())) {
				System.out.println("   " + text);
			}
		}
	}
}
