package com.syleren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.c2dm.C2DMessaging;
import com.syleren.activity.main.MainMenuActivity;
import com.syleren.activity.main.RootActivity;
import com.syleren.service.LptC2DMReceiver;

import backend.State;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PushTest extends AppTest {

	/** Sends what the push service sends to the app's manifest receiver, and runs the service it starts. */
	private void deliver(String action, String... extras) {
		Intent intent = new Intent("com.google.android.c2dm.intent." + action);
		intent.addCategory("com.syleren");
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		driver.app.sendBroadcast(intent);
		driver.follow();
	}

	/** A push becomes a status-bar notification whose tap opens the app's entry with the push. */
	@Test
	public void pushBecomesNotification() {
		// Android drops the location service's start-notification PendingIntent (RootActivity,
		// request code 0) once nothing holds it; Robolectric keeps it for the whole test.
		PendingIntent held = PendingIntent.getActivity(driver.app, 0, new Intent(driver.app, RootActivity.class), PendingIntent.FLAG_NO_CREATE);
		if (held != null) {
			held.cancel();
		}
		deliver("RECEIVE", "message", "Bob pinged you", "type", "2", "id", "42");
		NotificationManager manager = (NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
		driver.waitFor(() -> shadowOf(manager).getNotification(9876580) != null);

		Notification notification = shadowOf(manager).getNotification(9876580);
		assertEquals("Syleren", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Bob pinged you", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(RootActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("2", tap.getStringExtra("pns_type"));
		assertEquals("Bob pinged you", tap.getStringExtra("pns_message"));
		assertEquals("42", tap.getStringExtra("pns_web_id"));
		assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, tap.getFlags());
	}

	/** Accepting the push prompt registers; the id reaches the server, and a later main menu reads it back. */
	@Test
	public void acceptedPromptSendsRegistrationIdToServer() {
		State.User ann = server.addUser("ann@mail.example", "5551234567", "secret1", "Ann", "Lee", 315532800000L);
		MainMenuTest.logIn(driver).findViewById(R.id.get_started_home_button).performClick();
		ActivityController<? extends Activity> menu = driver.screens.stream()
				.filter(c -> c.get() instanceof MainMenuActivity).findFirst().get();
		// The prompt shows on a resume after the 14066 answer: the user leaves and comes back.
		driver.waitFor(() -> {
			menu.pause().resume();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && "Allow notifications from friends and deals?".equals(String.valueOf(shadowOf(dialog).getMessage()));
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		driver.waitFor(() -> !ann.pushRegistrationId.isEmpty());
		String id = C2DMessaging.getRegistrationId(driver.app);
		assertEquals(id, ann.pushRegistrationId);

		C2DMessaging.setRegistrationId(driver.app, "");
		driver.start(new Intent("android.intent.action.loopt.mainmenu"));
		driver.waitFor(() -> id.equals(C2DMessaging.getRegistrationId(driver.app)));
	}

	/** A failed registration is shown to the user. */
	@Test
	public void registrationErrorIsShown() {
		deliver("REGISTRATION", "error", "ACCOUNT_MISSING");
		driver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Messaging registration error: ACCOUNT_MISSING", ShadowToast.getTextOfLatestToast());
	}
}
