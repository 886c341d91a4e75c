/*
 * Drives the debug screen and the logger directly. The first test prints entries and checks that
 * the screen's list shows them only after a refresh. It then e-mails the whole log through a
 * chooser and clears both the list and the logger. The second test checks the logger's size cap on
 * a logger built without the app.
 */
package com.syleren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.syleren.activity.utils.DebugActivity;
import com.syleren.log.AndroidLogger;
import com.syleren.log.ILogger;
import com.syleren.log.LogEntry;
import com.syleren.log.LoggerFactory;

import org.junit.Test;

import java.util.List;

public class DebugLogTest extends AppTest {

	@Test
	public void debugScreenListsRefreshesClearsAndEmailsTheLog() {
		ILogger logger = LoggerFactory.getLogger();
		logger.print(ILogger.NETWORK, "test", "first line", ILogger.INFORMATION);
		DebugActivity debug = (DebugActivity) driver.start(new Intent("android.intent.action.loopt.debug"));
		ListAdapter list = debug.getListAdapter();
		// Rows show the category in brackets, then the stored message, which the logger prefixes
		// with the category name and a bar.
		assertTrue(listed(list, "[NETWORK]NETWORK | first line"));
		assertFalse(listed(list, "second line"));

		logger.print(ILogger.GPS, "test", "second line", ILogger.WARNING);
		// The second entry was printed after the screen opened, so it appears only once the
		// refresh menu item rebuilds the list.
		assertTrue(shadowOf(debug).clickMenuItem(DebugActivity.MENU_REFRESH));
		assertTrue(listed(list, "[GPS]GPS | second line"));

		debug.findViewById(R.id.right_button).performClick();
		// The right button starts a chooser; the e-mail intent itself rides in the chooser's
		// EXTRA_INTENT, and its text holds every entry printed so far.
		Intent chooser = shadowOf(driver.app).getNextStartedActivity();
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("first line"));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("second line"));

		assertTrue(shadowOf(debug).clickMenuItem(DebugActivity.MENU_CLEAR));
		assertEquals(0, list.getCount());
		// The lock keeps the app's own threads from printing while the entries are read.
		synchronized (logger) {
			assertFalse(logger.getLogs().toString().contains("first line"));
		}
	}

	@Test
	public void loggerKeepsTheLast200Entries() {
		ILogger logger = new AndroidLogger(); // the app's logger, without the app's own threads
		for (int i = 0; i < 250; i++) {
			logger.print(ILogger.SYSTEM, "test", "line " + i, ILogger.DEBUG_INFO);
		}
		logger.logException(ILogger.DATABASE, "test", new IllegalStateException("broken"), "extra");

		List<LogEntry> logs = logger.getLogs();
		assertEquals(200, logs.size());
		assertEquals("SYSTEM | line 51", logs.get(0).message);
		assertEquals("DATABASE | broken | extra", logs.get(199).message);
		assertEquals(LogEntry.TYPE_EXCEPTION, logs.get(199).type);
	}

	/** Whether a row of the debug list shows the text (the app's own threads log too). */
	private static boolean listed(ListAdapter list, String text) {
		for (int i = 0; i < list.getCount(); i++) {
			if (((TextView) list.getView(i, null, null).findViewById(R.id.log)).getText().toString().contains(text)) {
				return true;
			}
		}
		return false;
	}
}
