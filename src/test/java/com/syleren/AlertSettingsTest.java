/*
 * Tests the alert settings against the test backend, with ann's record on the server showing what
 * each save delivered. Each alert is a MultipleStateButtonPreference that pref clicks and state
 * reads back. The cases cover: the Save/Discard bar appearing only after a change, saved alerts
 * surviving a new log-in, and a save leaving alone friend alerts changed elsewhere. They also
 * cover e-mail alerts being refused without an address, a two-mile friend alert saved as 2000, and
 * a save whose request throws ending in the failure dialog.
 */
package com.syleren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.syleren.activity.settings.SettingsActivity;
import com.syleren.extension.MultipleStateButtonPreference;
import com.syleren.service.CoreServices;

import backend.CountedRequests;
import backend.PacketEndpoint;
import backend.PacketHandler;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Alert settings with their Save/Discard bar, friend proximity alerts, the settings read back. */
public class AlertSettingsTest extends SettingsAppTest {
	/**
	 * Bits in a textAlerts entry: invitation bit 0, comment bit 2, ping bit 4, so COMMENT | PING
	 * is 1 << 2 | 1 << 4 = 20.
	 */
	static final int INVITE = 1, COMMENT = 1 << 2, PING = 1 << 4;

	private Activity settings() {
		Activity settings = click(mainMenu(), R.id.setting_button_invoke);
		assertTrue(settings instanceof SettingsActivity);
		return settings;
	}

	/**
	 * Casts the preference under key and returns its state index, where 0 is off.
	 */
	private static int state(Activity settings, String key) {
		return ((MultipleStateButtonPreference) ((SettingsActivity) settings).findPreference(key)).getState();
	}

	@Test
	public void twoAlertsSetToPushAreSavedAndReadBackAfterLoggingInAgain() {
		Activity settings = settings();
		View bar = settings.findViewById(R.id.bottom_bar);
		assertEquals(View.GONE, bar.getVisibility());
		pref(settings, "alert_comment");
		pref(settings, "alert_pingpong");
		assertEquals(View.VISIBLE, bar.getVisibility());

		click(settings, R.id.save);
		driver.waitFor(() -> bar.getVisibility() == View.GONE);
		// One click each moved comment and ping to state 1, so slot 2 holds 4 | 16 = 20 and slot 1
		// stays 0.
		assertEquals(COMMENT | PING, ann.textAlerts[2]);
		assertEquals(0, ann.textAlerts[1]);

		logOut();
		Activity again = click(mainMenu(), R.id.setting_button_invoke);
		// The new session loads its settings from the server, so the test waits for the value
		// instead of asserting at once.
		driver.waitFor(() -> state(again, "alert_comment") == 1);
		assertEquals(1, state(again, "alert_pingpong"));
		assertEquals(0, state(again, "alert_invitation"));
	}

	@Test
	public void saveSendsOnlyWhatChangedAndDiscardRestores() {
		Activity settings = settings();
		networkIdle();
		// Another device changes the friend alerts meanwhile: a save of text alerts leaves them.
		synchronized (server) {
			ann.friendAlerts.put(backend.State.key(bob.id), 5000);
		}
		pref(settings, "alert_invitation");
		click(settings, R.id.save);
		// The user goes on once the save is done: the app has the answer and its saving spinner is gone.
		driver.waitFor(() -> ann.textAlerts[2] == INVITE && settings.findViewById(R.id.saving_spinner).getVisibility() == View.GONE);
		// Bob still has 5000 on the server, so saving a text alert sent no friend alerts.
		assertEquals(Integer.valueOf(5000), ann.friendAlerts.get(backend.State.key(bob.id)));

		pref(settings, "alert_checkin");
		assertEquals(1, state(settings, "alert_checkin"));
		// Discard puts checkin back to its saved 0 and hides the bar again.
		click(settings, R.id.discard);
		assertEquals(0, state(settings, "alert_checkin"));
		assertEquals(View.GONE, settings.findViewById(R.id.bottom_bar).getVisibility());
	}

	@Test
	public void emailAlertsAreRefusedWithoutAnEmailAddress() {
		mainMenu().finish();
		synchronized (server) {
			// Server-side changes to ann are made while holding the server lock, as in the test
			// above.
			ann.email = "";
		}
		// The main menu loads the settings again and the friend list is reloaded: the account has no e-mail now.
		Activity menu = driver.start(new android.content.Intent("android.intent.action.loopt.mainmenu"));
		// The reload's callback ignores its result; the wait below needs both the user state and
		// the user's own friend record to carry the empty address.
		CoreServices.getFriendDataManager().getFriendsInfo((service, message, data) -> null, true);
		driver.waitFor(() -> CoreServices.getUserState().getEmail().isEmpty()
				&& "".equals(CoreServices.getFriendDataManager().getMe().getEmail()));
		Activity settings = click(menu, R.id.setting_button_invoke);
		pref(settings, "alert_comment");
		assertEquals(1, state(settings, "alert_comment"));
		pref(settings, "alert_comment"); // e-mail: refused, back to off
		assertEquals(0, state(settings, "alert_comment"));
		assertEquals(0, CoreServices.getSettingDataManager().getNewSettingState().textAlerts[2]);
	}

	@Test
	public void friendAlertWithinTwoMilesIsSaved() {
		Activity settings = settings();
		Activity alerts = pref(settings, "auto-alerts");
		android.widget.ListView list = alerts.findViewById(android.R.id.list);
		// Opens the first friend row, Bob, then picks the distance at index 2, which the row then
		// shows as within 2 miles.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		AlertDialog distances = ShadowAlertDialog.getLatestAlertDialog();
		distances.getListView().performItemClick(null, 2, 2);
		assertEquals("Alert when Bob is within 2 miles", AppDriver.texts(list.getAdapter().getView(0, null, list)).get(1));

		Activity back = click(alerts, R.id.ok);
		assertTrue(back == settings);
		click(settings, R.id.save);
		driver.waitFor(() -> !ann.friendAlerts.isEmpty());
		// Two miles is stored as 2000 for Bob.
		assertEquals(Integer.valueOf(2000), ann.friendAlerts.get(backend.State.key(bob.id)));
	}

	/** A save that the network breaks off ends with the failure dialog, not an endless spinner. */
	@Test
	public void aSaveTheNetworkBreaksOffSaysSo() {
		Activity settings = settings();
		networkIdle();
		// The returned handler is the one in place before, kept so the finally block can restore
		// it; the throwing handler registered next replaces the counting one.
		PacketHandler alerts = CountedRequests.count(11039, new AtomicInteger());
		PacketEndpoint.register(11039, (call, in, out) -> {
			throw new IllegalStateException("connection lost");
		});
		try {
			pref(settings, "alert_comment");
			click(settings, R.id.save);
			driver.waitFor(() -> settings.findViewById(R.id.saving_spinner).getVisibility() == View.GONE);
		} finally {
			// Restoring in finally means a failed wait still leaves packet 11039 answered normally
			// for later tests.
			PacketEndpoint.register(11039, alerts);
		}
		// The failure dialog appears, the bar stays visible so the change can be saved again, and
		// the server still holds 0.
		assertEquals(settings.getString(R.string.settings_alert_update_failure),
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.bottom_bar).getVisibility());
		assertEquals(0, ann.textAlerts[2]);
	}
}
