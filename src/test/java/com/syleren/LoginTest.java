/*
 * Runs the login screen against the test server. logIn launches the app, fills in email and
 * password and taps login, and each test then checks where the app ends up, what it stored and
 * what it showed. A successful login reaches the main menu with a held connect-Facebook intent; a
 * wrong password and a suspended account both keep the login screen on top.
 */
package com.syleren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syleren.activity.main.MainMenuActivity;
import com.syleren.data.UserState;
import com.syleren.managers.LooptPreferenceManager;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;

import backend.State;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Logging in from the login screen, a wrong password and a suspended account. */
public class LoginTest extends AppTest {
	/**
	 * Action of the intent the first main menu starts; the test adds it to driver.hold and finds
	 * it in driver.held.
	 */
	static final String CONNECT_FACEBOOK = "android.intent.action.loopt.connectfacebook";

	private Activity logIn(String email, String password) {
		Activity login = driver.launch();
		((EditText) login.findViewById(R.id.email_edit)).setText(email);
		((EditText) login.findViewById(R.id.password_edit)).setText(password);
		login.findViewById(R.id.login_login_button).performClick();
		return login;
	}

	@Test
	public void loginReachesMainMenu() {
		State.User ann = server.addUser("ann@mail.example", "5551234567", "secret1", "Ann", "Lee", 315532800000L);
		// The action is held before login so the test can read it from driver.held once the menu
		// appears.
		driver.hold.add(CONNECT_FACEBOOK);
		logIn("ann@mail.example", "secret1");

		driver.waitFor(() -> driver.follow() instanceof MainMenuActivity);
		// First run: the main menu asks to connect Facebook.
		assertEquals(CONNECT_FACEBOOK, driver.held.get(0).getAction());
		UserState user = CoreServices.getUserState();
		// The app's cell session must be one the server gives to Ann, and the app's own id must
		// equal Ann's.
		assertSame(ann, server.sessionUser(user.getCellSession()));
		assertTrue(LptUtil.areByteArraysEqual(ann.id, user.getMyID()));
		assertEquals("ann@mail.example", LooptPreferenceManager.getStringValue(driver.app, "email"));
		// login_count is 1 after this first login.
		assertEquals(1, LooptPreferenceManager.getLongValue(driver.app, "login_count"));
	}

	@Test
	public void wrongPasswordShakesAndStaysOnLogin() {
		server.addUser("ann@mail.example", "", "secret1", "Ann", "Lee", 315532800000L);
		Activity login = logIn("ann@mail.example", "secret2");

		Button button = login.findViewById(R.id.login_login_button);
		// On the failed reply the button's text becomes the try-again string; the toast comes only
		// after the shake.
		driver.waitFor(() -> button.getText().toString().equals(login.getString(R.string.login_login_button_try_again)));
		// The toast comes when the shake ends.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(login.getString(R.string.login_invalid_password), ShadowToast.getTextOfLatestToast());
		// No other screen followed, and the cell session is still a blank GUID.
		assertSame(login, driver.top());
		assertTrue(LptUtil.isBlankGUID(CoreServices.getUserState().getCellSession()));
	}

	@Test
	public void suspendedAccountOffersToDialSupport() {
		State.User ann = server.addUser("ann@mail.example", "", "secret1", "Ann", "Lee", 315532800000L);
		server.setSuspended(ann, true);
		Activity login = logIn("ann@mail.example", "secret1");

		// A progress dialog shows while the request runs, so the first other dialog is the one to
		// check.
		driver.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.login_account_suspended_message),
				((TextView) dialog.findViewById(R.id.dialog_text)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the click's effects run before the next started activity is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent dial = shadowOf(driver.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + login.getString(R.string.customer_support_number), dial.getDataString());
		assertSame(login, driver.top());
	}
}
