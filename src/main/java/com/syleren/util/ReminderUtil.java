/*
 * Schedules reminders for the days after a user's first login and picks the message to show. For
 * each entry in reminder_messages, generateReminderRanges builds a local daytime window, one
 * window every four days. generateRandomReminderSequence then picks one time inside each window,
 * using a Random seeded by the first login time, so every call rebuilds the same sequence.
 * scheduleNextReminderIfAny sets a wake-up alarm for the first time not yet past.
 * getCurrentReminderMessage returns the message for the latest time already reached.
 */
package com.syleren.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.syleren.R;
import com.syleren.activity.utils.ReminderActivity;
import com.syleren.managers.LooptPreferenceManager;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.TimeZone;

public class ReminderUtil {

	// just using local timezone

	public static int EARLIEST_REMINDER_HOUR = 9;
	/**
	 * A reminder falls at or after the earliest hour and before this hour, because the random
	 * offset is always below stop minus start.
	 */
	public static int LATEST_REMINDER_HOUR = 19;

	public static void scheduleNextReminderIfAny(Context ctx, long currentTimeUtc) {

		long firstLoginTimeUtc = LooptPreferenceManager.getLongValue(ctx, "first_login_time");
		// Zero means no first login time is stored, so there is no sequence to build.
		if (firstLoginTimeUtc == 0) {
			return;
		}

		boolean looptWasDisabled = LooptPreferenceManager.getBooleanValue(ctx, "loopt_is_disabled");
		if (looptWasDisabled) {
			return;
		}

		long nextReminderTime = getNextReminderTime(ctx, firstLoginTimeUtc, currentTimeUtc);
		// -1 means every reminder time in the sequence has already passed.
		if (nextReminderTime != -1L) {
			Intent intent = new Intent(ctx, ReminderActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			PendingIntent sender = PendingIntent.getActivity(ctx, 0, intent, 0);
			AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, nextReminderTime, sender);
		}
	}

	public static long getNextReminderTime(Context ctx, long firstLoginTimeUtc, long currentTimeUtc) {
		long[] reminderSequence = generateRandomReminderSequence(ctx, firstLoginTimeUtc);		
		long returnVal = -1;
		for (int i=0; i<reminderSequence.length; i++) {
			// Times rise with the index because each window lies on a later day, so the first time
			// not before now is the next one due.
			if (reminderSequence[i] >= currentTimeUtc) {
				returnVal = reminderSequence[i];
				break;
			}
		}
		return returnVal;
	}

	public static String getCurrentReminderMessage(Context context, long firstLoginTimeUtc, long currentTimeUtc) {
		long[] reminderSequence = generateRandomReminderSequence(context, firstLoginTimeUtc);

		String[] reminderMessages = context.getResources().getStringArray(R.array.reminder_messages);

		// Before the first reminder time, the first message is used. After that, the index of the
		// latest time reached picks the message; this works because the sequence has exactly one
		// entry per message.
		String msg = reminderMessages[0];
		for (int i=0; i<reminderSequence.length; i++) {
			if (currentTimeUtc >= reminderSequence[i]) {
				msg = reminderMessages[i];
			} else {
				break;
			}
		}
		return msg;
	}

	// seeded with the first login time, so the sequence is the same on every call
	public static long[] generateRandomReminderSequence(Context ctx, long firstLoginTimeUtc) {

		long[][] reminderRanges = generateReminderRanges(ctx, firstLoginTimeUtc);
		long[] reminderSequence = new long[reminderRanges.length];

		Random r = new Random(firstLoginTimeUtc);
		for (int i=0; i<reminderSequence.length; i++) {
			long start = reminderRanges[i][0];
			long stop = reminderRanges[i][1];
			// Each window spans about ten hours, roughly 36,000,000 ms, which fits in an int for
			// nextInt.
			reminderSequence[i] = (long)r.nextInt((int)(stop - start)) + start;
		}
		return reminderSequence;
	}

	public static long[][] generateReminderRanges(Context ctx, long firstLoginTimeUtc) {
		// one reminder per message, each within a daytime window
		// counted from the day's date of firstLoginTime
		GregorianCalendar calendar = new GregorianCalendar();// this will have locale's timezone
		TimeZone timezone = calendar.getTimeZone();
		Calendar cal = Calendar.getInstance(timezone);
		cal.setTime(new Date(firstLoginTimeUtc));
		int signupDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

		int totalNumberOfReminders = ctx.getResources().getStringArray(R.array.reminder_messages).length;
		long[][] reminderRanges = new long[totalNumberOfReminders][]; // one range per reminder
		for (int numReminders=0; numReminders<totalNumberOfReminders; numReminders++) {
			cal.setTime(new Date(firstLoginTimeUtc));
			// Calendar is lenient by default, so a day past the month's end rolls over. For
			// example, a signup on the 30th of a 31-day month with index 1 gives day 35, which is
			// read back as the 4th of the next month.
			cal.set(Calendar.DAY_OF_MONTH, signupDayOfMonth + 1 + (numReminders*4)); // each reminder starts in next day and every 4 days later
			long start = getTime(calendar.getTimeZone(), cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), EARLIEST_REMINDER_HOUR, 0, 0);
			long stop = getTime(calendar.getTimeZone(), cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), LATEST_REMINDER_HOUR, 0, 0);
			reminderRanges[numReminders] = new long[]{start, stop};
		}
		return reminderRanges;
	}

	public static long getTime(TimeZone tz, int year, int month, int day, int hourOfDay, int minute, int second) {
		Calendar cal = Calendar.getInstance(tz);
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		// getInstance starts from the current instant, so without clearing the milliseconds the
		// same fields would give a different result on each call.
		cal.set(Calendar.MILLISECOND, 0);
		Date date = cal.getTime();
		return date.getTime();
	}
}
