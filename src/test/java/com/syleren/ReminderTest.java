/*
 * Robolectric tests of the reminder feature: a first login schedules a wake-up alarm for
 * ReminderActivity, a started reminder shows the message for the current step and schedules the
 * next, and its negative button disables the app. A separate test checks that the day windows from
 * ReminderUtil.generateReminderRanges carry over into the next month. The tests use the server and
 * driver of AppTest, and they read alarms through the Robolectric shadow of the app's
 * AlarmManager.
 */
package com.syleren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.syleren.activity.utils.ReminderActivity;
import com.syleren.data.Guid;
import com.syleren.data.UserState;
import com.syleren.managers.LooptPreferenceManager;
import com.syleren.util.ReminderUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ReminderTest extends AppTest {
	/**
	 * One day in milliseconds (86,400,000), used to move the first login back by whole days; it
	 * ignores daylight-saving shifts.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	@Test
	public void firstLoginSchedulesReminderForNextDay() {
		server.addUser("ann@mail.example", "5551234567", "secret1", "Ann", "Lee", 315532800000L);
		Activity login = driver.launch();
		((EditText) login.findViewById(R.id.email_edit)).setText("ann@mail.example");
		((EditText) login.findViewById(R.id.password_edit)).setText("secret1");
		login.findViewById(R.id.login_login_button).performClick();

		ShadowAlarmManager alarms = alarms();
		// Login finishes asynchronously, so the loop polls for up to 10 seconds; each pass runs
		// the work posted to the main looper, then sleeps briefly so background threads can
		// progress.
		long end = System.currentTimeMillis() + 10000;
		while (alarms.peekNextScheduledAlarm() == null) {
			assertTrue("no reminder scheduled", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			sleep();
		}
		// Unlike peekNextScheduledAlarm, this call takes the alarm off the shadow's list.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The login must have stored its time, and the reminder is measured from that time.
		long firstLogin = LooptPreferenceManager.getLongValue(driver.app, "first_login_time");
		assertTrue(firstLogin > 0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The first reminder falls on the calendar day after the first login.
		assertWithinWindow(alarm.triggerAtTime, firstLogin, 1);
		// The alarm's PendingIntent must start ReminderActivity.
		assertEquals(ReminderActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void reminderShowsCurrentMessageAndNoDisablesTheApp() {
		// With the first login six days back, the day +5 reminder has passed and day +9 is next,
		// so the expected message index is 1.
		long firstLogin = System.currentTimeMillis() - 6 * DAY;
		LooptPreferenceManager.setLongValue(driver.app, "first_login_time", firstLogin);
		// A stored session id and cell session let the test check that answering No clears them.
		LooptPreferenceManager.setStringValue(driver.app, "u_session_id", "0102030405060708090a0b0c0d0e0f10");
		UserState.getCurrentState(driver.app).setCellSession(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});

		driver.start(new Intent(driver.app, ReminderActivity.class));

		// reminders fall on sign-up day +1, +5, +9: the second has passed, the third is next
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(driver.app.getResources().getStringArray(R.array.reminder_messages)[1], shadowOf(dialog).getMessage().toString());
		assertWithinWindow(alarms().getNextScheduledAlarm().triggerAtTime, firstLogin, 9);

		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs the handlers the click posted, so the disable step and its follow-up dialog
		// complete before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(LooptPreferenceManager.getBooleanValue(driver.app, "loopt_is_disabled"));
		assertNull(LooptPreferenceManager.getStringValue(driver.app, "u_session_id"));
		assertArrayEquals(Guid.EMPTY.getBytes(), UserState.getCurrentState(driver.app).getCellSession());
		assertEquals(driver.app.getString(R.string.reminder_message_loopt_disabled),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// once disabled, a reminder closes at once and schedules no further one
		driver.start(new Intent(driver.app, ReminderActivity.class));
		// The newest screen the driver started is the second reminder, which must already be
		// closing.
		assertTrue(driver.screens.get(driver.screens.size() - 1).get().isFinishing());
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void reminderDaysRollIntoNextMonth() {
		// Sign-up at noon on 30 January: the steps at +1, +5 and +9 give 31 Jan, 4 Feb (30 + 5 =
		// 35, minus January's 31) and 8 Feb.
		long signUp = new GregorianCalendar(2011, Calendar.JANUARY, 30, 12, 0).getTimeInMillis();

		long[][] ranges = ReminderUtil.generateReminderRanges(driver.app, signUp);

		int[][] days = {{Calendar.JANUARY, 31}, {Calendar.FEBRUARY, 4}, {Calendar.FEBRUARY, 8}};
		assertEquals(days.length, ranges.length);
		for (int i = 0; i < days.length; i++) {
			assertEquals(new GregorianCalendar(2011, days[i][0], days[i][1], 9, 0).getTimeInMillis(), ranges[i][0]);
			// Each range runs from 9:00 to 19:00 local time on its day.
			assertEquals(new GregorianCalendar(2011, days[i][0], days[i][1], 19, 0).getTimeInMillis(), ranges[i][1]);
		}
	}

	/** Asserts that time falls on the given day after first login, between 9:00 and 19:00. */
	private static void assertWithinWindow(long time, long firstLogin, int days) {
		// The calendar day expected for the reminder: first login plus the given number of days.
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(firstLogin);
		day.add(Calendar.DAY_OF_MONTH, days);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(time);
		// Year × 1000 + day-of-year identifies the calendar day while ignoring the time; 31 Jan
		// 2011 gives 2011031. Day-of-year stays below 1000, so two different days never share a
		// key.
		assertEquals(day.get(Calendar.YEAR) * 1000 + day.get(Calendar.DAY_OF_YEAR), at.get(Calendar.YEAR) * 1000 + at.get(Calendar.DAY_OF_YEAR));
		// Covers 9:00 up to but not including 19:00.
		assertTrue(at.get(Calendar.HOUR_OF_DAY) >= 9 && at.get(Calendar.HOUR_OF_DAY) < 19);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) driver.app.getSystemService(Context.ALARM_SERVICE));
	}

	private static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			// An interrupt fails the test instead of being swallowed.
			throw new AssertionError(e);
		}
	}
}
