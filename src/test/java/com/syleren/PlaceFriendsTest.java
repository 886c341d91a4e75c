/*
 * Tests the screens that list Ann's friends at a place, and the manager call for a friend's most
 * visited places. Before each test, users() gives Ann three friends and picks a stored place.
 * Check-ins go straight into the backend through PlacesTest.checkIn, and PlacesTest.logIn signs
 * Ann in at a set location. openFromDetail() reaches a friends screen the way a user does, by
 * tapping a row of the place detail list. Results are read from toasts, from each friend's
 * notifications on the backend and from the manager's listener callback.
 */
package com.syleren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.syleren.activity.places.PlaceDetailActivity;
import com.syleren.activity.places.PlaceFriendsBeenHereActivity;
import com.syleren.activity.places.PlaceFriendsHereNowActivity;
import com.syleren.data.Guid;
import com.syleren.data.QualifiedCoordinate;
import com.syleren.managers.PlacesDataManager;
import com.syleren.network.packets.friends.GetFriendsFrequentlyVisitedPlacesPacket;
import com.syleren.service.CoreServices;

import backend.CountedRequests;
import backend.PacketEndpoint;
import backend.PacketHandler;
import backend.State;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Friends at a place and a friend's frequent places. */
public class PlaceFriendsTest extends AppTest {
	/**
	 * Set afresh by users() before each test.
	 */
	State.User ann, bob, carl, dan;
	State.Place tap;

	@Before
	public void users() {
		ann = server.addUser("ann@mail.example", "5551234567", "secret1", "Ann", "Lee", 315532800000L);
		bob = server.addUser("bob@mail.example", "", "secret2", "Bob", "Ray", 315532800000L);
		carl = server.addUser("carl@mail.example", "", "secret3", "Carl", "Fox", 315532800000L);
		dan = server.addUser("dan@mail.example", "", "secret4", "Dan", "Oak", 315532800000L);
		server.addFriend(ann, bob);
		server.addFriend(ann, carl);
		server.addFriend(ann, dan);
		tap = PlacesTest.place(server, "The Copper Tap");
	}

	/**
	 * Waits until the detail list has a row at that index before tapping it, then returns the list
	 * screen the tap opened. The tests pass 2 for here now and 3 for been here.
	 */
	private ListActivity openFromDetail(int row) {
		Activity detail = PlacesTest.openPlace(driver, tap);
		ListView rows = ((PlaceDetailActivity) detail).getListView();
		driver.waitFor(() -> rows.getCount() > row);
		PlacesTest.tapRow(rows, row);
		return (ListActivity) driver.follow();
	}

	/** The friends here now; one is pinged from the row, then all; one Ann blocked fails. */
	@Test
	public void friendsHereNowArePinged() {
		PlacesTest.checkIn(server, bob, tap);
		PlacesTest.checkIn(server, carl, tap);
		PlacesTest.checkIn(server, dan, tap);
		// With Dan on Ann's blocked list, pinging all of the three friends here reaches only two.
		ann.blockedFriends.add(dan.id);
		PlacesTest.logIn(driver);
		ListActivity hereNow = openFromDetail(2);
		assertTrue(hereNow instanceof PlaceFriendsHereNowActivity);
		driver.waitFor(() -> AppDriver.texts(hereNow).contains("3 friends here now"));
		assertTrue(AppDriver.texts(hereNow).contains("Bob Ray"));

		// Row 0 is Bob's; its own ping button asks for confirmation before sending.
		View bobRow = hereNow.getListView().getAdapter().getView(0, null, hereNow.getListView());
		bobRow.findViewById(R.id.ping_friend).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		driver.waitFor(() -> "Bob was pinged. You will be told when Bob answers.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, bob.notifications.size());

		hereNow.findViewById(R.id.place_friends_here_now_ping_all_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Bob and Carl are pinged and Dan is not, so Bob's count rises to 2 and Dan has none.
		driver.waitFor(() -> "Only 2 friends could be pinged".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, bob.notifications.size());
		assertEquals(1, carl.notifications.size());
		assertEquals(0, dan.notifications.size());
		assertEquals(State.Notification.PING, carl.notifications.get(0).kind);
		// Carl's ping carries Ann's first name as the sender.
		assertEquals("Ann", carl.notifications.get(0).firstName);
	}

	/** A friend here now whom the app does not know yet gets an empty row; ping all pings the others. */
	@Test
	public void pingAllSkipsUnknownFriend() {
		PlacesTest.logIn(driver);
		// Bob must be known to the app before the handler for 2044 is replaced and Eve is added.
		driver.waitFor(() -> CoreServices.getFriendDataManager().findMatchingLooptFriend(bob.id) != null);
		PacketHandler friends = CountedRequests.count(2044, new AtomicInteger());
		PacketEndpoint.register(2044, (call, in, out) -> {
			throw new PacketHandler.Failure(-1, "busy");
		});
		try {
			// Eve becomes Ann's friend only after the login, so she is the friend the app does not
			// know. Ping all must still reach Bob and Carl and leave her out.
			State.User eve = server.addUser("eve@mail.example", "", "secret5", "Eve", "Ash", 315532800000L);
			server.addFriend(ann, eve);
			PlacesTest.checkIn(server, bob, tap);
			PlacesTest.checkIn(server, carl, tap);
			PlacesTest.checkIn(server, eve, tap);
			ListActivity hereNow = openFromDetail(2);
			driver.waitFor(() -> AppDriver.texts(hereNow).contains("3 friends here now"));
			hereNow.findViewById(R.id.place_friends_here_now_ping_all_button).performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			driver.waitFor(() -> bob.notifications.size() == 1 && carl.notifications.size() == 1);
			assertEquals(0, eve.notifications.size());
		} finally {
			PacketEndpoint.register(2044, friends);
		}
	}

	/** The friends who have been here, with their counts; a row opens the friend's profile. */
	@Test
	public void friendsBeenHereOpenProfiles() {
		// Bob's two check-ins here and Carl's one elsewhere give a single friend with a count of
		// 2.
		PlacesTest.checkIn(server, bob, tap);
		PlacesTest.checkIn(server, bob, tap);
		PlacesTest.checkIn(server, carl, PlacesTest.place(server, "Harbor Bean Cafe"));
		PlacesTest.logIn(driver);
		ListActivity beenHere = openFromDetail(3);
		assertTrue(beenHere instanceof PlaceFriendsBeenHereActivity);
		driver.waitFor(() -> AppDriver.texts(beenHere).contains("1 friend has been here"));
		assertTrue(AppDriver.texts(beenHere).contains("Bob Ray"));
		assertTrue(AppDriver.texts(beenHere).contains("Checked in 2 times"));

		PlacesTest.tapRow(beenHere.getListView(), 0);
		// The profile intent is read from the application's shadow; it carries Bob's raw id as
		// friend_id.
		Intent profile = shadowOf(driver.app).getNextStartedActivity();
		assertEquals("android.intent.action.loopt.friend.profile_tab", profile.getAction());
		assertArrayEquals(bob.id, profile.getByteArrayExtra("friend_id"));
	}

	/** When the place cannot be had, both friends screens say so. */
	@Test
	public void friendsScreensShowFailure() {
		PlacesTest.logIn(driver);
		// Each screen gets a fresh id from State.newId() instead of a stored place's id and must
		// report the failure in a toast. The toast is reset first so each pass waits for its own.
		for (String action : new String[] { "places_herenow", "places_beenhere" }) {
			ShadowToast.reset();
			driver.start(new Intent("android.intent.action.loopt." + action).putExtra("place_id", State.newId()));
			driver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The network could not be reached"));
		}
	}

	/** A friend's most visited places, most visited first; someone who is not a friend has none. */
	@Test
	public void friendsFrequentPlaces() {
		State.Place cafe = PlacesTest.place(server, "Harbor Bean Cafe");
		PlacesTest.checkIn(server, bob, tap);
		PlacesTest.checkIn(server, bob, cafe);
		PlacesTest.checkIn(server, bob, cafe);
		State.User eve = server.addUser("eve@mail.example", "", "secret5", "Eve", "Ash", 315532800000L);
		PlacesTest.checkIn(server, eve, cafe);
		PlacesTest.logIn(driver);

		// Keeps the message and data of the manager's latest callback.
		AtomicReference<Object[]> reply = new AtomicReference<>();
		PlacesDataManager manager = CoreServices.getPlaceDataManager();
		manager.addListener((service, message, data) -> {
			reply.set(new Object[] { message, data });
			return null;
		});
		// Bob has two check-ins at the cafe and one at the tap, so the cafe leads with a count of
		// 2 and the tap follows.
		manager.getFriendsFrequentPlaces(new Guid(bob.id), new QualifiedCoordinate(3750000, -12225000, 50));
		driver.waitFor(() -> reply.get() != null);
		assertEquals(PlacesDataManager.MSG_FRIENDS_PLACES_LOADED, reply.get()[0]);
		GetFriendsFrequentlyVisitedPlacesPacket places = (GetFriendsFrequentlyVisitedPlacesPacket) reply.get()[1];
		assertEquals("Harbor Bean Cafe", places.friendContainers[0].visitedPlaces[0].name);
		assertEquals(2, places.friendContainers[0].visitedPlaces[0].checkinCount);
		assertEquals("The Copper Tap", places.friendContainers[0].visitedPlaces[1].name);

		// Cleared so the next wait ends only on the reply about Eve.
		reply.set(null);
		manager.getFriendsFrequentPlaces(new Guid(eve.id), new QualifiedCoordinate(3750000, -12225000, 50));
		driver.waitFor(() -> reply.get() != null);
		assertEquals(PlacesDataManager.MSG_FRIENDS_PLACES_EMPTY, reply.get()[0]);
	}
}
