/*
 * Drives the My profile settings screen against the backend held in server. Each test opens the
 * screen through profile(), acts on its views, then waits on one of three things: the backend's
 * records for ann and bob, state the app keeps in CoreServices, or Robolectric's latest dialog and
 * toast. A name edit saves on its own. An email edit first raises a password prompt, which
 * confirmPassword() fills and accepts. A test that replaces a packet handler registers the earlier
 * one again in a finally block, so a failing assertion cannot leave the replacement behind for
 * later tests.
 */
package com.syleren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.syleren.activity.login.LoginActivity;
import com.syleren.activity.main.MainMenuActivity;
import com.syleren.activity.settings.LptMeSettingsActivity;
import com.syleren.activity.settings.SetProfileImageActivity;
import com.syleren.activity.friends.LptMeMainTabActivity;
import com.syleren.service.CoreServices;

import backend.CountedRequests;
import backend.PacketEndpoint;
import backend.PacketHandler;
import backend.State;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** My profile, the profile picture, log out, and the Me tab hearing of changes. */
public class MyProfileTest extends SettingsAppTest {
	static final String MY_PROFILE = "android.intent.action.loopt.settings.my_profile";

	/**
	 * The main menu is reached first, then My profile is started over it; driver.start returns the
	 * new activity.
	 */
	private Activity profile() {
		mainMenu();
		return driver.start(new Intent(MY_PROFILE));
	}

	/**
	 * Fills the newest alert dialog, which is the prompt raised by the save click, and presses its
	 * positive button. It then calls driver.follow() before the caller checks what the press did.
	 */
	private void confirmPassword(String password) {
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) prompt.findViewById(R.id.me_settings_dialog_password_confirm)).setText(password);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.follow();
	}

	@Test
	public void namesAreSavedAtOnceAndEmailAfterThePassword() {
		Activity profile = profile();
		View bar = profile.findViewById(R.id.bottom_bar);
		type(profile, R.id.me_settings_last_name, "Smith");
		// Any edit shows the bottom bar; it only goes back to GONE once the save has been carried
		// out.
		assertEquals(View.VISIBLE, bar.getVisibility());
		profile.findViewById(R.id.save).performClick();
		// The backend record is awaited first, so the app's copy is checked only after the save
		// has reached the server.
		driver.waitFor(() -> "Smith".equals(ann.lastName));
		driver.waitFor(() -> bar.getVisibility() == View.GONE);
		assertEquals("Smith", CoreServices.getFriendDataManager().getMe().getLastName());

		// An email change is held until the password is confirmed. With a wrong one the prompt
		// stays, its label turns to the invalid text, and the backend keeps the old address.
		type(profile, R.id.me_settings_email, "ann@work.example");
		profile.findViewById(R.id.save).performClick();
		confirmPassword("wrong1");
		assertEquals(profile.getString(R.string.setting_password_prompt_invalid),
				text(ShadowAlertDialog.getLatestAlertDialog(), R.id.me_settings_dialog_password_label));
		assertEquals("ann@mail.example", ann.email);
		confirmPassword("secret1");
		driver.waitFor(() -> "ann@work.example".equals(ann.email));
		driver.waitFor(() -> bar.getVisibility() == View.GONE);
		assertEquals("ann@work.example", CoreServices.getUserState().getEmail());
	}

	@Test
	public void anEmailThatAnotherAccountUsesIsRefused() {
		Activity profile = profile();
		type(profile, R.id.me_settings_email, "bob@mail.example");
		profile.findViewById(R.id.save).performClick();
		confirmPassword("secret1");
		// Bob already uses this address, so the save ends in the failure toast and neither
		// account's email changes.
		driver.waitFor(() -> profile.getString(R.string.settings_me_email_update_failure).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("ann@mail.example", ann.email);
		assertEquals("bob@mail.example", bob.email);
	}

	@Test
	public void pictureFromTheGalleryBecomesTheProfilePicture() throws Exception {
		// A real PNG from the app's resources is copied into a temp file, so both the gallery
		// entry and the camera bitmap decode.
		File png = File.createTempFile("photo", ".png");
		Files.write(png.toPath(), Files.readAllBytes(new File("src/main/res/drawable/ic_placeholder_friend.png").toPath()));
		Activity profile = profile();
		Activity chooser = click(profile, R.id.me_settings_choose_picture);
		assertTrue(chooser instanceof SetProfileImageActivity);
		chooser.findViewById(R.id.choose_picture).performClick();
		driver.follow();
		// The newest intent in driver.outside is the one the click just sent.
		Intent pick = driver.outside.get(driver.outside.size() - 1);
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		// Answering with the gallery URI of the file makes the chooser upload it and return to My
		// profile. The backend keys the stored bytes by State.key of the picture id, and the app's
		// copy of Ann must hold the same id.
		driver.answer(pick, Activity.RESULT_OK, new Intent().setData(Gallery.add(png.getPath(), 0)));
		driver.waitFor(() -> driver.follow() == profile);
		byte[] stored = server.pictures.get(State.key(ann.pictureId));
		assertNotNull(stored);
		assertArrayEquals(ann.pictureId, CoreServices.getFriendDataManager().getMe().getPictureId().getBytes());

		// The camera route: its answer carries a Bitmap in the data extra, and the wait ends once
		// the backend holds a second picture.
		Activity again = click(profile, R.id.me_settings_choose_picture);
		again.findViewById(R.id.take_picture).performClick();
		driver.follow();
		Intent capture = driver.outside.get(driver.outside.size() - 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		driver.answer(capture, Activity.RESULT_OK, new Intent().putExtra("data",
				android.graphics.BitmapFactory.decodeFile(png.getPath())));
		driver.waitFor(() -> driver.follow() == profile && server.pictures.size() == 2);
	}

	/** A camera that returns no photo, or a photo the server refuses, leaves the chooser usable. */
	@Test
	public void aPhotoThatCannotBeHadLeavesTheChooserUsable() {
		Activity chooser = click(profile(), R.id.me_settings_choose_picture);
		chooser.findViewById(R.id.take_picture).performClick();
		driver.follow();
		// A camera answer with no data extra gives the photo error toast and leaves the chooser on
		// top.
		driver.answer(driver.outside.get(driver.outside.size() - 1), Activity.RESULT_OK, new Intent());
		assertEquals(chooser.getString(R.string.registry_photo_error), ShadowToast.getTextOfLatestToast());
		assertTrue(driver.top() == chooser);

		// count() gives back a handler for 8021, which the finally block registers again. Until
		// then every 8021 request throws a Failure.
		PacketHandler pictures = CountedRequests.count(8021, new AtomicInteger());
		PacketEndpoint.register(8021, (call, in, out) -> {
			throw new PacketHandler.Failure(-1, "Refused");
		});
		try {
			ShadowToast.reset();
			chooser.findViewById(R.id.take_picture).performClick();
			driver.follow();
			driver.answer(driver.outside.get(driver.outside.size() - 1), Activity.RESULT_OK, new Intent().putExtra("data",
					android.graphics.BitmapFactory.decodeFile("src/main/res/drawable/ic_placeholder_friend.png")));
			driver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		} finally {
			PacketEndpoint.register(8021, pictures);
		}
		// After the refusal the loading view is hidden again and no other screen has opened.
		assertEquals(View.GONE, chooser.findViewById(R.id.loading).getVisibility());
		assertTrue(driver.top() == chooser);
	}

	@Test
	public void logOutReturnsToTheLoginScreen() {
		profile();
		Activity login = logOut();
		assertTrue(login instanceof LoginActivity);
		assertEquals("", CoreServices.getUserState().getPassword());
	}

	/** After a log-out the next account's login brings up a new main menu, which loads that account's settings. */
	@Test
	public void theNextAccountSeesItsOwnProfile() {
		profile();
		logOut();
		Activity menu = mainMenu("bob@mail.example", "secret2");
		// Every MainMenuActivity from Ann's session must be destroyed; only Bob's new menu may
		// still be live.
		assertTrue(driver.screens.stream().filter(s -> s.get() instanceof MainMenuActivity).allMatch(s -> s.get() == menu || s.get().isDestroyed()));
		// A non-empty phone number in the user state shows that Bob's settings have arrived, so My
		// profile is opened only after that.
		driver.waitFor(() -> !"".equals(CoreServices.getUserState().getPhoneNumber()));
		Activity profile = driver.start(new Intent(MY_PROFILE));
		assertEquals("(555) 987-6543", SettingsAppTest.text(profile, R.id.me_settings_phone_number));
		assertEquals("Bob", SettingsAppTest.text(profile, R.id.me_settings_first_name));
	}

	/** The Me tab registers once; leaving My profile must not drop it. */
	@Test
	public void theMeTabStillHearsOfNameChangesAfterASecondVisit() {
		Activity me = click(mainMenu(), R.id.home_btn_me);
		assertTrue(me instanceof LptMeMainTabActivity);
		// Settings are opened, left with back and opened again, so the listener the Me tab
		// registered once must outlive the first visit.
		Activity first = click(me, R.id.right_button);
		assertTrue(first instanceof LptMeSettingsActivity);
		first.onBackPressed();
		assertTrue(driver.follow() == me);
		Activity second = click(me, R.id.right_button);
		type(second, R.id.me_settings_first_name, "Anne");
		second.findViewById(R.id.save).performClick();
		driver.waitFor(() -> "Anne".equals(ann.firstName));
		second.onBackPressed();
		driver.follow();
		// The Me tab shows first and last name, so it reads Anne Lee only if it was told of the
		// save.
		driver.waitFor(() -> text(me, R.id.name).equals("Anne Lee"));
	}

	/**
	 * Reads a TextView inside a dialog; SettingsAppTest.text does the same for an activity.
	 */
	private static String text(AlertDialog dialog, int id) {
		return ((android.widget.TextView) dialog.findViewById(id)).getText().toString();
	}
}
