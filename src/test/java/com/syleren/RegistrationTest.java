/*
 * Drives sign-up through its screens (the form, the birthday picker and the legal screen) and
 * checks what the app and the fake server end up with. The helpers fill fields, pick a birthday
 * some whole years back, press a dialog's OK, and build a prefilled LptUser, so that later tests
 * can start mid-flow at the birthday or legal screen. One test goes end to end with a camera
 * photo. The others cover a camera result without a photo together with passwords that end in a
 * space, an under-age birthday, and an e-mail address already in use.
 */
package com.syleren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.syleren.activity.login.LoginActivity;
import com.syleren.activity.main.MainMenuActivity;
import com.syleren.activity.main.RootActivity;
import com.syleren.data.LptUser;
import com.syleren.managers.LooptPreferenceManager;
import com.syleren.service.CoreServices;

import backend.State;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Signing up with a photo; an under-age birthday; an e-mail address already in use. */
public class RegistrationTest extends AppTest {

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Sets the picker to the first of the current month, yearsAgo years back, then presses done;
	 * the tests below use 30, which passes, and 13, which is refused.
	 */
	private static void pickBirthday(Activity birthday, int yearsAgo) {
		Calendar c = Calendar.getInstance();
		((DatePicker) birthday.findViewById(R.id.registry_birthday_picker))
				.updateDate(c.get(Calendar.YEAR) - yearsAgo, c.get(Calendar.MONTH), 1);
		birthday.findViewById(R.id.registry_birthday_done_button).performClick();
	}

	private static AlertDialog clickOk() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs work that the button posted, so the test sees its effect on
		// return.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/**
	 * Builds a user as the form would pass it on; birthdate is left unset for the tests that pick
	 * it.
	 */
	private static LptUser user(String email) {
		LptUser user = new LptUser();
		user.firstName = "Zoe";
		user.lastName = "Park";
		user.email = email;
		user.password = "secret1";
		user.phoneNumber = "";
		return user;
	}

	@Test
	public void signUpWithPhotoReachesMainMenu() {
		driver.hold.add(LoginTest.CONNECT_FACEBOOK);
		driver.launch().findViewById(R.id.login_register_button).performClick();
		Activity form = driver.follow();
		form.findViewById(R.id.registry_choose_picture).performClick();
		// Item 0 of the picture chooser starts the camera for a result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The photo comes back as a bitmap in the "data" extra, the shape a camera result takes.
		Bitmap shot = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		shadowOf(form).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", shot));
		type(form, R.id.registry_firstname_edit, "Zoe");
		type(form, R.id.registry_lastname_edit, "Park");
		type(form, R.id.registry_email_address_edit, "zoe@mail.example");
		type(form, R.id.registry_password_edit, "secret1");
		type(form, R.id.registry_password_confirm, "secret1");
		// The phone is typed with punctuation; the server gets digits only, 5559876543.
		type(form, R.id.registry_phone_edit, "(555) 987-6543");
		form.findViewById(R.id.registry_signup).performClick();
		pickBirthday(driver.follow(), 30);
		Activity legal = driver.follow();
		// Accept may be disabled when the screen opens, hence the wait.
		driver.waitFor(() -> legal.findViewById(R.id.button_accept).isEnabled());
		legal.findViewById(R.id.button_accept).performClick();

		driver.waitFor(() -> driver.follow() instanceof MainMenuActivity);
		State.User zoe = server.findUser("zoe@mail.example");
		assertEquals("Park", zoe.lastName);
		assertEquals("5559876543", zoe.phone);
		// The session the app holds must belong to the new user, and the uploaded picture must
		// match the photo bytes kept in settings.
		assertSame(zoe, server.sessionUser(CoreServices.getUserState().getCellSession()));
		assertNotNull(server.pictures.get(State.key(zoe.pictureId)));
		assertArrayEquals(server.pictures.get(State.key(zoe.pictureId)),
				CoreServices.getSettingDataManager().getCurrentSettingState().profilePhotoBytes);
	}

	@Test
	public void cameraWithoutPhotoAndPasswordsEndingInASpaceGoOn() {
		Activity form = driver.start(new Intent("android.intent.action.loopt.registry"));
		form.findViewById(R.id.registry_choose_picture).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
		// A camera result with no data extra must not stop the sign-up.
		shadowOf(form).receiveResult(camera, Activity.RESULT_OK, new Intent());
		type(form, R.id.registry_firstname_edit, "Zoe");
		type(form, R.id.registry_lastname_edit, "Park");
		type(form, R.id.registry_email_address_edit, "zoe@mail.example");
		type(form, R.id.registry_password_edit, "secret1 ");
		type(form, R.id.registry_password_confirm, "secret1 ");
		form.findViewById(R.id.registry_signup).performClick();

		Intent birthday = driver.follow().getIntent();
		assertEquals("android.intent.action.loopt.registry_birthday", birthday.getAction());
		// The trailing space is dropped, and no photo extra is passed on.
		assertEquals("secret1", ((LptUser) birthday.getSerializableExtra("user")).password);
		assertFalse(birthday.hasExtra("photo"));
	}

	@Test
	public void underAgeIsSentBackAndBlockedForADay() {
		Activity birthday = driver.start(new Intent("android.intent.action.loopt.registry_birthday")
				.putExtra("user", user("zoe@mail.example")));
		pickBirthday(birthday, 13);
		clickOk();
		driver.follow();

		assertTrue(birthday.isFinishing());
		// Refusal restarts RootActivity with CLEAR_TOP as the second screen and records a
		// timestamp, which later blocks registration.
		Activity root = driver.screens.get(1).get();
		assertEquals(RootActivity.class, root.getClass());
		assertTrue((root.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(LooptPreferenceManager.getLongValue(driver.app, "last_registry_timestamp") > 0);
		// Signing up again is refused.
		Activity login = driver.top();
		assertEquals(LoginActivity.class, login.getClass());
		// A second sign-up attempt shows the block dialog, stays on the login screen and creates
		// no user.
		login.findViewById(R.id.login_register_button).performClick();
		assertEquals(login.getString(R.string.login_dialog_registry_block_text),
				((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_text)).getText().toString());
		assertSame(login, driver.follow());
		assertNull(server.findUser("zoe@mail.example"));
	}

	@Test
	public void emailInUseShowsErrorAndGoesBack() {
		server.addUser("ann@mail.example", "", "secret1", "Ann", "Lee", 315532800000L);
		LptUser user = user("ann@mail.example");
		// The legal screen is opened directly, so the user carries a birthdate as the birthday
		// screen would have set it.
		user.birthdate = 315532800000L;
		Activity legal = driver.start(new Intent("android.intent.action.loopt.legal").putExtra("user", user));
		driver.waitFor(() -> legal.findViewById(R.id.button_accept).isEnabled());
		legal.findViewById(R.id.button_accept).performClick();

		driver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(legal.getString(R.string.alert_registry_error_email_in_use),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Pressing OK finishes the legal screen, and the server still holds only Ann.
		clickOk();
		assertTrue(legal.isFinishing());
		assertEquals(1, server.users.size());
	}
}
