/*
 * Tests the map screens with Ann and Bob as friends. Each test logs in through PlacesTest.logIn,
 * opens a map, finds its tacks with tacks, taps one, and then clicks the last child of the info
 * layout to check the screen or intent it starts. Places-map tacks come from the place list shown
 * before, and friends-map tacks from friends with a server location. The Refresh test only watches
 * the status view.
 */
package com.syleren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.syleren.activity.map.LptFriendsMapActivity;
import com.syleren.activity.map.LptMapActivity;
import com.syleren.activity.places.PlaceDetailActivity;

import backend.State;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

/** The maps: tacks from the stored places and friends, info views that open their screens. */
public class MapsTest extends AppTest {
	State.User ann, bob;

	@Before
	public void users() {
		ann = server.addUser("ann@mail.example", "5551234567", "secret1", "Ann", "Lee", 315532800000L);
		bob = server.addUser("bob@mail.example", "", "secret2", "Bob", "Ray", 315532800000L);
		server.addFriend(ann, bob);
	}

	static ItemizedOverlay<?> tacks(Activity map) {
		for (Overlay overlay : ((MapView) map.findViewById(R.id.mv)).getOverlays()) {
			// Overlays with no items are skipped, so the first overlay holding tacks is returned;
			// null means none has any yet.
			if (overlay instanceof ItemizedOverlay && ((ItemizedOverlay<?>) overlay).size() > 0) {
				return (ItemizedOverlay<?>) overlay;
			}
		}
		return null;
	}

	/** The place list's Map menu shows its places as tacks, also once rotated; a tack's info view opens the place. */
	@Test
	public void placesMapOpensPlace() {
		PlacesTest.logIn(driver);
		Activity places = driver.start(new Intent("android.intent.action.loopt.places"));
		driver.waitFor(() -> PlacesTest.rows(((android.app.ListActivity) places).getListView()).contains("The Copper Tap"));
		RoboMenu menu = new RoboMenu(places);
		// The menu is created and prepared as the system would before its first item, here the Map
		// entry, is selected.
		places.onCreateOptionsMenu(menu);
		places.onPrepareOptionsMenu(menu);
		places.onOptionsItemSelected(menu.getItem(0));
		driver.follow();
		// The newest screen is recreated to check that the tacks still come up after a rotation.
		driver.screens.get(driver.screens.size() - 1).recreate();
		Activity map = driver.top();
		assertTrue(map instanceof LptMapActivity);

		// The tack index is the place's position in PlacesTest.rows less one, so a row at index 3
		// gives tack 2.
		int copperTap = PlacesTest.rows(((android.app.ListActivity) places).getListView()).indexOf("The Copper Tap") - 1;
		tacks(map).performTap(copperTap);
		driver.follow();
		assertTrue(AppDriver.texts(map).contains("The Copper Tap"));
		ViewGroup info = map.findViewById(R.id.info_layout);
		// The info layout's last child is the view whose click opens the place.
		info.getChildAt(info.getChildCount() - 1).performClick();
		Activity detail = driver.follow();
		assertTrue(detail instanceof PlaceDetailActivity);
		driver.waitFor(() -> AppDriver.texts(detail).contains("Half-price appetizers after check-in"));
	}

	/** Friends with a location are tacks on the friends map; a tack's info view opens the friend. */
	@Test
	public void friendsMapOpensFriend() {
		// Bob's server location is what gives him a tack.
		server.setLocation(bob, 3751000, -12226000, 30);
		PlacesTest.logIn(driver);
		Activity map = driver.start(new Intent("android.intent.action.loopt.friend.map"));
		assertTrue(map instanceof LptFriendsMapActivity);
		driver.waitFor(() -> tacks(map) != null);
		tacks(map).performTap(0);
		driver.follow();
		// On failure, the message lists the map's texts.
		assertTrue(AppDriver.texts(map).toString(), AppDriver.texts(map).contains("Bob Ray"));
		ViewGroup info = map.findViewById(R.id.friend_info_layout);
		info.getChildAt(info.getChildCount() - 1).performClick();
		Intent profile = shadowOf(driver.app).getNextStartedActivity();
		assertEquals("android.intent.action.loopt.friend.profile_tab", profile.getAction());
		// The profile intent carries Bob's id as friend_id.
		assertArrayEquals(bob.id, profile.getByteArrayExtra("friend_id"));
	}

	/** The friends map's Refresh shows its status until the device's fix (network and GPS) comes. */
	@Test
	public void refreshHidesItsStatusOnTheFix() {
		PlacesTest.logIn(driver);
		Activity map = driver.start(new Intent("android.intent.action.loopt.friend.map"));
		RoboMenu menu = new RoboMenu(map);
		map.onCreateOptionsMenu(menu);
		map.onOptionsItemSelected(menu.findMenuItem(map.getString(R.string.menu_refresh)));
		// The status view shows right after Refresh, and the test then waits for it to be gone.
		assertEquals(View.VISIBLE, map.findViewById(R.id.status_view).getVisibility());
		driver.waitFor(() -> map.findViewById(R.id.status_view).getVisibility() == View.GONE);
	}
}
