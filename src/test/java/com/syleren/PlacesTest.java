package com.syleren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.syleren.activity.places.PlaceDetailActivity;

import backend.State;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class PlacesTest extends AppTest {
	State.User ann, bob;

	@Before
	public void users() {
		ann = server.addUser("ann@mail.example", "5551234567", "secret1", "Ann", "Lee", 315532800000L);
		bob = server.addUser("bob@mail.example", "", "secret2", "Bob", "Ray", 315532800000L);
		server.addFriend(ann, bob);
	}

	static State.Place seedPlace(State server, String name) {
		return server.places.values().stream().filter(p -> p.name.equals(name)).findFirst().get();
	}

	static Activity openPlace(AppDriver driver, State.Place place) {
		return driver.start(new Intent("android.intent.action.loopt.place_detail").putExtra("place_id", place.id));
	}

	/** J17 + detail screen: the place by id, its deal, its activity; rows start their screens. */
	@Test
	public void placeDetailShowsPlaceAndStartsScreens() {
		MainMenuTest.logIn(driver).finish();
		State.Place tap = seedPlace(server, "The Copper Tap");
		Activity detail = openPlace(driver, tap);
		assertTrue(detail instanceof PlaceDetailActivity);
		driver.waitFor(() -> AppDriver.texts(detail).contains("The Copper Tap"));
		assertTrue(AppDriver.texts(detail).toString(), AppDriver.texts(detail).contains("Half-price appetizers after check-in"));
		assertTrue(AppDriver.texts(detail).contains("No check-ins here yet"));

		ListView list = ((PlaceDetailActivity) detail).getListView();
		list.performItemClick(null, 1, 1);
		IntentForResult require = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals("android.intent.action.loopt.requirecheckin", require.intent.getAction());
		assertEquals("Half-price appetizers after check-in", require.intent.getStringExtra("title"));
	}
}
