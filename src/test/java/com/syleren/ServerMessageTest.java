/*
 * Robolectric tests of server system messages. The app fetches a message when a screen opens and
 * shows it in an alert dialog. The test server's message text sets an id, an expiry, an optional
 * display-once flag and the text. showFocused holds the server's lock while a screen starts, so
 * the fetch is answered only after the start has returned.
 */
package com.syleren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.syleren.data.LptServerMessage;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ServerMessageTest extends AppTest {

	/** Starts a screen; the server (locked meanwhile) answers its message fetch once it has focus. */
	private void showFocused(Intent intent) {
		// The lock is released only when launch or start has returned.
		synchronized (server) {
			if (intent == null) {
				driver.launch();
			} else {
				driver.start(intent);
			}
		}
	}

	/** The login screen shows the server's message; a display-once message is not shown again. */
	@Test
	public void storedMessageIsShownOnce() throws InterruptedException {
		// The text value holds a literal backslash-n, which the dialog must show as a real line
		// break.
		server.systemMessage = "# maintenance\nID:maint-20991\nExpirationTime:2099-01-01T00:00:00Z\nDisplayOnce:true\n"
				+ "Text:Down tonight\\nBack soon\n";
		showFocused(null);
		driver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Down tonight\nBack soon", shadowOf(dialog).getMessage().toString());
		assertEquals("Message from Syleren",
				((TextView) shadowOf(dialog).getCustomTitleView().findViewById(R.id.dialog_title_text)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Clearing the shadow means any dialog seen later must come from the second screen.
		ShadowAlertDialog.reset();

		LptServerMessage first = LptServerMessage.getLastInstance();
		showFocused(new Intent("android.intent.action.loopt.login"));
		// A new LptServerMessage instance with a message proves the second fetch was answered.
		driver.waitFor(() -> LptServerMessage.getLastInstance() != first && LptServerMessage.getLastInstance().getMessage() != null);
		// Gives the app time to show a dialog if it were going to; the null check below depends on
		// this wait.
		Thread.sleep(300);
		driver.follow();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** On the main menu: a message set after the login shows when a main menu opens. */
	@Test
	public void mainMenuShowsTheMessage() {
		server.addUser("ann@mail.example", "5551234567", "secret1", "Ann", "Lee", 315532800000L);
		// The screen from the login is finished so that the main menu opened next is a fresh one.
		MainMenuTest.logIn(driver).finish();
		server.systemMessage = "ID:m2\nExpirationTime:2099-01-01T00:00:00Z\nText:Down tonight\n";
		showFocused(new Intent("android.intent.action.loopt.mainmenu"));
		// Every dialog shown so far is searched, not only the latest.
		driver.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
				&& "Down tonight".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
	}
}
