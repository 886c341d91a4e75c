/*
 * Drives the change-password screen through the helpers inherited from SettingsAppTest.
 * passwordScreen reaches the screen from the profile screen. submit fills the three fields,
 * presses submit and returns the error line. Each test then compares the text shown with Ann's
 * password as the server holds it, and the first test also checks which password the next login
 * accepts.
 */
package com.syleren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.syleren.activity.login.LoginActivity;
import com.syleren.activity.main.MainMenuActivity;

import org.junit.Test;

/** Changing the password: the checks on the screen, the server's answers, and the next login. */
public class ChangePasswordTest extends SettingsAppTest {

	private Activity passwordScreen() {
		mainMenu();
		Activity profile = driver.start(new Intent("android.intent.action.loopt.settings.my_profile"));
		return click(profile, R.id.me_settings_password);
	}

	/**
	 * Returns the error text as soon as the click has run. The server's answers come later, so the
	 * tests wait on this text with driver.waitFor instead of trusting the return value.
	 */
	private String submit(Activity screen, String old, String password, String confirm) {
		type(screen, R.id.old_password_edit, old);
		type(screen, R.id.new_password_edit, password);
		type(screen, R.id.confirm_password_edit, confirm);
		screen.findViewById(R.id.change_password_submit_button).performClick();
		driver.follow();
		return text(screen, R.id.change_password_error);
	}

	@Test
	public void theNewPasswordIsTheOneTheNextLoginNeeds() {
		Activity screen = passwordScreen();
		submit(screen, "secret1", "better22", "better22");
		// A successful change sends the app back to the login screen, and by then the server's
		// copy already holds the new password.
		driver.waitFor(() -> driver.follow() instanceof LoginActivity);
		assertEquals("better22", ann.password);

		Activity login = driver.top();
		type(login, R.id.email_edit, "ann@mail.example");
		type(login, R.id.password_edit, "secret1");
		login.findViewById(R.id.login_login_button).performClick();
		// The old password must now fail; the login button's label turning into the try-again text
		// marks the refusal.
		driver.waitFor(() -> text(login, R.id.login_login_button).equals(login.getString(R.string.login_login_button_try_again)));
		assertTrue(mainMenu("ann@mail.example", "better22") instanceof MainMenuActivity);
	}

	@Test
	public void eachFieldNeedsSixCharactersAndTheNewOnesMustMatch() {
		Activity screen = passwordScreen();
		// " sec1 " is six characters long, yet it is refused as too short, so the length is
		// counted without the surrounding spaces: four characters.
		assertEquals(screen.getString(R.string.change_password_old_too_short), submit(screen, " sec1 ", "better22", "better22"));
		assertEquals(screen.getString(R.string.change_password_new_too_short), submit(screen, "secret1", "bet2", "better22"));
		assertEquals(screen.getString(R.string.change_password_confirm_too_short), submit(screen, "secret1", "better22", "bet2"));
		assertEquals(screen.getString(R.string.change_password_mismatch), submit(screen, "secret1", "better22", "better23"));
		// After four refusals on the screen, the stored password is still the original one.
		assertEquals("secret1", ann.password);
	}

	@Test
	public void aWrongOldPasswordAndATooSimpleNewOneAreRefused() {
		Activity screen = passwordScreen();
		submit(screen, "secret9", "better22", "better22");
		driver.waitFor(() -> text(screen, R.id.change_password_error).equals(screen.getString(R.string.change_password_alert_invalid_password)));
		submit(screen, "secret1", "abcdefgh", "abcdefgh");
		driver.waitFor(() -> text(screen, R.id.change_password_error).equals(screen.getString(R.string.change_password_alert_invalid_complexity)));
		assertEquals("secret1", ann.password);
		assertTrue(driver.top() == screen);
	}
}
