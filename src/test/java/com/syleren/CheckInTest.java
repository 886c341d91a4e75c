/*
 * Exercises check-ins from end to end. Each test logs in through PlacesTest and reaches a
 * CheckInActivity, either from a place's detail screen or directly from the check-in intent, then
 * presses send. It then reads what the backend State recorded in its journal, pictures and Ann's
 * last check-in, or what the following screens show. Ann is added before each test, and many steps
 * wait with driver.waitFor because the app answers on its own threads.
 */
package com.syleren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.syleren.activity.checkin.CheckInActivity;
import com.syleren.activity.checkin.PostCheckinActivity;
import com.syleren.activity.checkin.RequireCheckinDialogActivity;
import com.syleren.activity.places.CheckInPlacesActivity;
import com.syleren.activity.places.PlaceDetailActivity;

import backend.State;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Checking in. */
public class CheckInTest extends AppTest {
	/**
	 * Ann's server record; the tests read her last check-in from it.
	 */
	State.User ann;

	@Before
	public void users() {
		ann = server.addUser("ann@mail.example", "5551234567", "secret1", "Ann", "Lee", 315532800000L);
	}

	/**
	 * Opens the place's detail and waits for its check-in button, which appears only after the
	 * detail has loaded. It returns the check-in screen once that screen shows "@" plus the place
	 * name, so callers start with the place already attached.
	 */
	private CheckInActivity checkInAt(State.Place place) {
		Activity detail = PlacesTest.openPlace(driver, place);
		driver.waitFor(() -> detail.findViewById(R.id.checkin_button) != null);
		detail.findViewById(R.id.checkin_button).performClick();
		CheckInActivity checkIn = (CheckInActivity) driver.follow();
		driver.waitFor(() -> AppDriver.texts(checkIn).contains("@" + place.name));
		return checkIn;
	}

	/** Text and a camera photo at a place; the backend stores both; the place then counts it. */
	@Test
	public void checkInWithTextAndPhotoAtPlace() {
		PlacesTest.logIn(driver);
		State.Place tap = PlacesTest.place(server, "The Copper Tap");
		CheckInActivity checkIn = checkInAt(tap);
		((EditText) checkIn.findViewById(R.id.checkin_text)).setText("Great noodles");

		// Item 0 of the add-image dialog starts the camera. The test feeds back a 64 by 48 bitmap
		// under the "data" extra, the shape of a camera result, and the photo area must then
		// become visible.
		checkIn.findViewById(R.id.add_image).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		IntentForResult camera = shadowOf(checkIn).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		shadowOf(checkIn).receiveResult(camera.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
		assertEquals(View.VISIBLE, checkIn.findViewById(R.id.checkin_photo_layout).getVisibility());

		checkIn.findViewById(R.id.button_send).performClick();
		driver.waitFor(() -> driver.top() instanceof PostCheckinActivity);
		Activity post = driver.top();
		driver.waitFor(() -> AppDriver.texts(post).contains("This is your 1st check-in here"));
		assertTrue(AppDriver.texts(post).contains("Your first check-in!"));

		// The first journal entry holds the text, the place id and a picture id; the stored image
		// is looked up through State.key.
		State.JournalEntry entry = server.journal.get(0);
		assertEquals("Great noodles", entry.text);
		assertArrayEquals(tap.id, entry.poiId);
		assertNotNull(server.pictures.get(State.key(entry.pictureId)));
		assertArrayEquals(tap.id, ann.lastCheckin.poiId);
		assertEquals(1, ann.lastCheckin.count);

		// Backing out of the post-check-in screen returns to the place detail, which now counts
		// one check-in.
		post.onBackPressed();
		Activity detail = driver.follow();
		assertTrue(detail instanceof PlaceDetailActivity);
		driver.waitFor(() -> AppDriver.texts(detail).contains("You have checked in here 1 time"));
	}

	/** The place button opens the place list for a check-in; the place picked comes back. */
	@Test
	public void placePickedForCheckIn() {
		PlacesTest.logIn(driver);
		CheckInActivity checkIn = (CheckInActivity) driver.start(new Intent("android.intent.action.loopt.checkin"));
		// With no place yet, the place button opens CheckInPlacesActivity. Picking a row returns
		// to the same check-in screen, which then shows the picked place.
		checkIn.findViewById(R.id.add_place).performClick();
		ListActivity pick = (ListActivity) driver.follow();
		assertTrue(pick instanceof CheckInPlacesActivity);
		ListView list = pick.getListView();
		driver.waitFor(() -> PlacesTest.rows(list).contains("Harbor Bean Cafe"));
		PlacesTest.tapRow(list, PlacesTest.rows(list).indexOf("Harbor Bean Cafe"));
		assertTrue(driver.follow() instanceof CheckInActivity);
		driver.waitFor(() -> AppDriver.texts(checkIn).contains("@Harbor Bean Cafe"));
	}

	/** Without a place, a check-in needs a text or a photo; then it is stored with no place. */
	@Test
	public void checkInWithoutPlaceNeedsText() {
		PlacesTest.logIn(driver);
		CheckInActivity checkIn = checkInAt(PlacesTest.place(server, "Harbor Bean Cafe"));
		// On a check-in that already has a place, the same button removes it and hides the place
		// line.
		checkIn.findViewById(R.id.add_place).performClick();
		assertEquals(View.GONE, checkIn.findViewById(R.id.place_layout).getVisibility());
		checkIn.findViewById(R.id.button_send).performClick();
		driver.follow();
		// A check-in with no place, text or photo stores nothing.
		assertEquals(0, server.journal.size());

		((EditText) checkIn.findViewById(R.id.checkin_text)).setText("Out and about");
		checkIn.findViewById(R.id.button_send).performClick();
		driver.waitFor(() -> server.journal.size() == 1);
		assertArrayEquals(new byte[16], server.journal.get(0).poiId);
		assertEquals("Out and about", server.journal.get(0).text);
	}

	/** A check-in opened without a place also needs a text or a photo. */
	@Test
	public void checkInOpenedWithoutPlaceNeedsText() {
		PlacesTest.logIn(driver);
		CheckInActivity checkIn = (CheckInActivity) driver.start(new Intent("android.intent.action.loopt.checkin"));
		checkIn.findViewById(R.id.button_send).performClick();
		// The refusal shows only as a toast; no journal entry is stored.
		assertEquals("Oops! You need to share something first.", ShadowToast.getTextOfLatestToast());
		driver.follow();
		assertEquals(0, server.journal.size());
	}

	/** A deal that needs a check-in asks for one first; after the check-in the reward opens the deal's page. */
	@Test
	public void dealNeedingCheckInAsksFirst() {
		PlacesTest.logIn(driver);
		State.Place tap = PlacesTest.place(server, "The Copper Tap");
		Activity detail = PlacesTest.openPlace(driver, tap);
		driver.waitFor(() -> AppDriver.texts(detail).contains("Half-price appetizers after check-in"));
		// Row 1 of the place detail's list is the deal that needs a check-in.
		PlacesTest.tapRow(((PlaceDetailActivity) detail).getListView(), 1);
		Activity dialog = driver.follow();
		assertTrue(dialog instanceof RequireCheckinDialogActivity);
		assertTrue(AppDriver.texts(dialog).contains("Half-price appetizers after check-in"));
		dialog.findViewById(R.id.checkin_button).performClick();
		Activity checkIn = driver.follow();
		assertTrue(checkIn instanceof CheckInActivity);
		driver.waitFor(() -> AppDriver.texts(checkIn).contains("@The Copper Tap"));
		checkIn.findViewById(R.id.button_send).performClick();
		driver.waitFor(() -> driver.top() instanceof PostCheckinActivity);
		Activity post = driver.top();
		assertTrue(AppDriver.texts(post).contains("Half-price appetizers after check-in"));
		// Activities started earlier are cleared, so the next one read is the one the reward
		// button starts.
		shadowOf(driver.app).clearNextStartedActivities();
		post.findViewById(R.id.post_checkin_reward_button).performClick();
		Intent browser = shadowOf(driver.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The reward opens the deal's URL through a view intent, not an in-app screen.
		assertEquals(tap.deals.get(0).url, browser.getDataString());
	}
}
