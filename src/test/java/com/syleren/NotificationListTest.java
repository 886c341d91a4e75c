/*
 * Fills the backend with notifications of several kinds for Ann, logs her in, and checks the
 * notification list. It covers how many rows the list shows, how check-ins are grouped and which
 * screen each tapped row opens. The main menu fetches notifications only once the device location
 * is known. So each test waits for a location fix, starts the main menu and waits for the
 * notification manager's count before it opens the list. position() finds a row by any text it
 * renders and fails the test when no row matches.
 */
package com.syleren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.syleren.activity.friends.JournalWithGuidsActivity;
import com.syleren.activity.notification.LptNoificatinWebActivity;
import com.syleren.service.CoreServices;

import backend.State;

import org.junit.Test;

import java.util.List;

/** Notifications of each kind reach the list, check-ins and comments grouped; rows lead on. */
public class NotificationListTest extends AppTest {

	@Test
	public void listGroupsNotificationsAndRowsLeadOn() {
		State.User ann = server.addUser("ann@mail.example", "5551234567", "secret1", "Ann", "Lee", 315532800000L);
		State.User bob = server.addUser("bob@mail.example", "5559876543", "secret2", "Bob", "Ray", 315532800000L);
		server.addFriend(ann, bob);
		driver.setDeviceLocation(FriendsTest.LAT, FriendsTest.LON);
		// Both entries are Bob's and only the first has text, which is what the journal opened
		// from the grouped row must show.
		State.JournalEntry first = new State.JournalEntry(), second = new State.JournalEntry();
		first.author = bob;
		second.author = bob;
		first.text = "coffee time";
		server.journal.add(first);
		server.journal.add(second);
		// Ann's own entry; the comment notification below refers to it by its id.
		State.JournalEntry shout = new State.JournalEntry();
		shout.author = ann;
		shout.text = "my note";
		server.journal.add(shout);
		server.pushNotification(ann, State.Notification.ping(bob, "Where are you?", 3750000, -12225000));
		server.pushNotification(ann, State.Notification.pong(bob, 3750000, -12225000));
		server.pushNotification(ann, State.Notification.journal(shout.id, bob, new byte[16], ann.id, (byte) 1));
		State.Place hot = server.addPlace("Blue Bottle", (byte) 1, 3750100, -12225100);
		server.pushNotification(ann, State.Notification.hotPlace(hot.id));
		server.pushNotification(ann, State.Notification.serviceMessage(State.newId(), "Welcome", "http://vendor.example/welcome"));

		// The main menu returned by the login is closed at once, and the fetch that counts comes
		// from the menu started after the location wait.
		MainMenuTest.logIn(driver).finish();
		// Bob's two check-ins reach Ann with the next fetch; the rest were waiting.
		driver.waitFor(() -> CoreServices.getLocationManager().getMyLocation(true) != null);
		// The main menu fetches them each time it shows, once the device's location is known.
		driver.start(new Intent(FriendsTest.PREFIX + "mainmenu"));
		// The wait ends at 6 notifications, the same count as the list rows checked below, where
		// both of Bob's check-ins share one row.
		driver.waitFor(() -> CoreServices.getNotificationManager().getNotifications().size() == 6);
		assertEquals(1, ann.notifications.size());

		Activity list = driver.start(new Intent(FriendsTest.PREFIX + "notification_list"));
		ListView rows = list.findViewById(android.R.id.list);
		assertEquals(6, rows.getAdapter().getCount());
		// These rows only need to exist; position() throws if any is missing.
		for (String row : new String[] { "Bob pinged you", "Bob Ray shared a location with you", "1 new comment" }) {
			position(rows, row);
		}
		int checkins = position(rows, "2 new check-ins");
		// The grouped check-ins row opens the journal for those entries; finishing it and
		// following returns to the list before the next tap.
		rows.performItemClick(rows.getAdapter().getView(checkins, null, rows), checkins, checkins);
		Activity entries = driver.follow();
		assertTrue(entries instanceof JournalWithGuidsActivity);
		driver.waitFor(() -> AppDriver.texts(entries).contains("coffee time"));
		entries.finish();
		driver.follow();

		// The hot place row starts the place detail intent.
		int place = position(rows, "There are 1 hot place near you");
		rows.performItemClick(rows.getAdapter().getView(place, null, rows), place, place);
		Activity detail = driver.follow();
		assertEquals(FriendsTest.PREFIX + "place_detail", detail.getIntent().getAction());
		detail.finish();
		driver.follow();

		// The service message row opens the web screen with the message URL in its url extra.
		int welcome = position(rows, "Welcome");
		rows.performItemClick(rows.getAdapter().getView(welcome, null, rows), welcome, welcome);
		Activity page = driver.follow();
		assertTrue(page instanceof LptNoificatinWebActivity);
		assertEquals("http://vendor.example/welcome", page.getIntent().getStringExtra("url"));
	}

	/** A deal's notification opens the list of its places; a service message opens its page, which the backend serves. */
	@Test
	public void dealOpensItsPlacesAndServiceMessageItsPage() throws Exception {
		State.User ann = server.addUser("ann@mail.example", "5551234567", "secret1", "Ann", "Lee", 315532800000L);
		driver.setDeviceLocation(FriendsTest.LAT, FriendsTest.LON);
		State.Place cafe = PlacesTest.place(server, "Harbor Bean Cafe"), tap = PlacesTest.place(server, "The Copper Tap");
		server.pushNotification(ann, State.Notification.deal("Half-price drinks", List.of(cafe.id, tap.id), 77, ""));
		server.sendServiceMessage(ann, "Welcome");
		MainMenuTest.logIn(driver).finish();
		driver.waitFor(() -> CoreServices.getLocationManager().getMyLocation(true) != null);
		driver.start(new Intent(FriendsTest.PREFIX + "mainmenu"));
		// Two notifications: the deal and the service message.
		driver.waitFor(() -> CoreServices.getNotificationManager().getNotifications().size() == 2);

		Activity list = driver.start(new Intent(FriendsTest.PREFIX + "notification_list"));
		ListView rows = list.findViewById(android.R.id.list);
		int deal = position(rows, "Half-price drinks");
		rows.performItemClick(rows.getAdapter().getView(deal, null, rows), deal, deal);
		Activity places = driver.follow();
		driver.waitFor(() -> AppDriver.texts(places).containsAll(List.of("Harbor Bean Cafe", "The Copper Tap")));
		places.finish();
		driver.follow();

		int welcome = position(rows, "Welcome");
		rows.performItemClick(rows.getAdapter().getView(welcome, null, rows), welcome, welcome);
		Activity page = driver.follow();
		// The driver loads the page's web view. Its first line must report status 200 for the
		// service message URL, which carries an id query.
		assertTrue(driver.loadPage(page.findViewById(R.id.web_view)).get(0).startsWith("200 http://vendor.example/servicemessage?id="));
	}

	/**
	 * Builds each row afresh with getView, gathers all its texts, and returns the first index
	 * whose texts contain text. When no row matches it throws an AssertionError naming the text.
	 */
	private static int position(ListView rows, String text) {
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (AppDriver.texts(rows.getAdapter().getView(i, null, rows)).contains(text)) {
				return i;
			}
		}
		throw new AssertionError("no row " + text);
	}
}
