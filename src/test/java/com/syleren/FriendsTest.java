package com.syleren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.syleren.service.CoreServices;

import backend.State;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The friends screen and its tabs, the friend list's cache, a friend's profile, ping, pong, remove, Me. */
public class FriendsTest extends AppTest {
	static final String PREFIX = "android.intent.action.loopt.";
	static final double LAT = 37.5, LON = -122.25;

	State.User ann, bob;

	@Before
	public void users() {
		ann = server.addUser("ann@mail.example", "5551234567", "secret1", "Ann", "Lee", 315532800000L);
		bob = server.addUser("bob@mail.example", "5559876543", "secret2", "Bob", "Ray", 315532800000L);
		server.addFriend(ann, bob);
		driver.setDeviceLocation(LAT, LON);
	}

	/** Logs Ann in, leaves the first-run screen and opens a screen of this area by its action. */
	static Activity open(AppDriver driver, Intent intent) {
		MainMenuTest.logIn(driver).finish();
		driver.follow();
		return driver.start(intent);
	}

	/** The screen of the tab shown. */
	static Activity tab(Activity tabs) {
		return ((ActivityGroup) tabs).getCurrentActivity();
	}

	/** Taps an options menu item of the screen, or of its tab screen. */
	static void menu(Activity screen, String title) {
		for (Activity owner = screen; owner != null; owner = owner.getParent()) {
			RoboMenu menu = new RoboMenu(owner);
			owner.onCreateOptionsMenu(menu);
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				if (title.equals(String.valueOf(item.getTitle()))) {
					owner.onOptionsItemSelected(item);
					return;
				}
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** The first text field below a view. */
	static EditText field(View root) {
		if (root instanceof EditText) {
			return (EditText) root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			EditText found = field(((ViewGroup) root).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static void located(State server, State.User u, double lat, double lon, long age) {
		server.setLocation(u, (int) (lat * 1e5), (int) (lon * 1e5), 50);
		u.location.timestamp -= age;
	}

	/** Nearby lists friends seen within 5 hours and 70 km, by name lists all of them. */
	@Test
	public void tabsShowNearbyAndAllFriends() {
		State.User carl = server.addUser("carl@mail.example", "", "x", "Carl", "Far", 315532800000L);
		State.User dora = server.addUser("dora@mail.example", "", "x", "Dora", "Old", 315532800000L);
		server.addFriend(ann, carl);
		server.addFriend(ann, dora);
		located(server, bob, 37.6, -122.3, 0);
		located(server, carl, 38.2, -122.25, 0); // about 78 km north
		located(server, dora, 37.5, -122.26, 6 * 3600 * 1000L);

		Activity friends = open(driver, new Intent(PREFIX + "friend.tab").addCategory(MainMenuTest.MAIN));
		driver.waitFor(() -> AppDriver.texts(friends).contains("Bob Ray"));
		assertFalse(AppDriver.texts(friends).contains("Carl Far"));
		assertFalse(AppDriver.texts(friends).contains("Dora Old"));

		((android.app.TabActivity) friends).getTabHost().setCurrentTab(2);
		driver.waitFor(() -> AppDriver.texts(friends).containsAll(java.util.Arrays.asList("Bob Ray", "Carl Far", "Dora Old")));
	}

	/** An unchanged list comes back empty and the cache stays; a new friend comes with a new list. */
	@Test
	public void friendListKeepsCacheAndTakesChanges() {
		MainMenuTest.logIn(driver).finish();
		driver.waitFor(() -> CoreServices.getFriendDataManager().findMatchingFriend(bob.id) != null);
		CoreServices.getFriendDataManager().refreshFriendDetail();
		driver.waitFor(() -> true);
		located(server, bob, 37.6, -122.3, 0);
		CoreServices.getFriendDataManager().refreshFriendDetail();
		driver.waitFor(() -> CoreServices.getFriendDataManager().findMatchingFriend(bob.id).hasValidCoordinate());
		assertNotNull(CoreServices.getFriendDataManager().findMatchingFriend(bob.id));

		State.User carl = server.addUser("carl@mail.example", "", "x", "Carl", "Kay", 315532800000L);
		server.addFriend(ann, carl);
		CoreServices.getFriendDataManager().refreshFriendDetail();
		driver.waitFor(() -> CoreServices.getFriendDataManager().findMatchingFriend(carl.id) != null);
		assertNotNull(CoreServices.getFriendDataManager().findMatchingFriend(bob.id));
	}

	/** A friend's profile pings the friend, who gets the ping with its text. */
	@Test
	public void profilePingsFriend() {
		Activity profile = open(driver, new Intent(PREFIX + "friend.profile_tab").putExtra("friend_id", bob.id));
		assertTrue(AppDriver.texts(profile).contains("Bob Ray"));
		menu(tab(profile), "Ping");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		field(dialog.getWindow().getDecorView()).setText("Where are you?");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.waitFor(() -> "Bob was pinged. You will be told when Bob answers.".equals(ShadowToast.getTextOfLatestToast()));
		State.Notification ping = bob.notifications.get(0);
		assertEquals(State.Notification.PING, ping.kind);
		assertEquals("Where are you?", ping.text);
	}

	/** Answering a ping shares the location with the friend who pinged. */
	@Test
	public void answeringPingSharesLocation() {
		open(driver, new Intent(PREFIX + "friend.profile_tab").putExtra("friend_id", bob.id)
				.putExtra("ping_pong", true).putExtra("ping_message", "Where are you?"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(AppDriver.texts(dialog.getWindow().getDecorView()).contains("Where are you?"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.waitFor(() -> "Your location was shared.".equals(ShadowToast.getTextOfLatestToast()));
		State.Notification pong = bob.notifications.get(0);
		assertEquals(State.Notification.PONG, pong.kind);
		assertEquals(3750000, pong.lat);
	}

	/** Removing a friend ends the friendship on both sides and closes the profile. */
	@Test
	public void removingFriendEndsFriendship() {
		Activity profile = open(driver, new Intent(PREFIX + "friend.profile_tab").putExtra("friend_id", bob.id));
		menu(tab(profile), "Remove friend");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.waitFor(profile::isFinishing);
		assertTrue(ann.friends.isEmpty());
		assertTrue(bob.friends.isEmpty());
		assertEquals(null, CoreServices.getFriendDataManager().findMatchingFriend(bob.id));
	}

	/** The Me screen shows the user and the user's journal. */
	@Test
	public void meScreenShowsOwnJournal() {
		Activity me = open(driver, new Intent(PREFIX + "friend.me_tab"));
		driver.waitFor(() -> AppDriver.texts(me).contains("Nothing in your journal yet."));
		assertTrue(AppDriver.texts(me).contains("Ann Lee"));
		assertTrue(tab(me) instanceof com.syleren.activity.friends.JournalActivity);
	}

	/** What the user says from the Me screen is in "My activity" on return. */
	@Test
	public void saySomethingShowsOnMe() {
		Activity me = open(driver, new Intent(PREFIX + "friend.me_tab"));
		driver.waitFor(() -> AppDriver.texts(me).contains("Nothing in your journal yet."));
		me.findViewById(R.id.checkin_text).performClick();
		Activity checkIn = driver.follow();
		((EditText) checkIn.findViewById(R.id.checkin_text)).setText("Hello there");
		checkIn.findViewById(R.id.button_send).performClick();
		driver.waitFor(() -> driver.top() == me && AppDriver.texts(me).contains("Hello there"));
	}

	/** A friend's profile lists the places the friend checks in at most. */
	@Test
	public void profileListsFriendsFrequentPlaces() {
		State.Place cafe = server.addPlace("Blue Bottle", (byte) 1, 3750100, -12225100);
		for (int i = 0; i < 2; i++) {
			State.JournalEntry checkin = new State.JournalEntry();
			checkin.author = bob;
			checkin.poiId = cafe.id;
			checkin.locationLabel = cafe.name;
			server.journal.add(checkin);
			cafe.checkins.add(checkin);
		}
		Activity profile = open(driver, new Intent(PREFIX + "friend.profile_tab").putExtra("friend_id", bob.id).putExtra("tab_to_focus", 0));
		driver.waitFor(() -> AppDriver.texts(profile).contains("Blue Bottle"));
		assertTrue(AppDriver.texts(profile).contains("Checked in 2 times"));
	}

	/** The photo badge of a friend's row offers the quick actions; calling hands the number to the dialer. */
	@Test
	public void quickContactCallsFriend() {
		Activity friends = open(driver, new Intent(PREFIX + "friend.tab").addCategory(MainMenuTest.MAIN).putExtra("tab_to_focus", 2));
		ListView list = tab(friends).findViewById(android.R.id.list);
		driver.waitFor(() -> list.getAdapter().getCount() == 1);
		list.getAdapter().getView(0, null, list).findViewById(R.id.profile_image).performClick();
		ViewGroup actions = shadowOf(driver.app).getLatestPopupWindow().getContentView().findViewById(R.id.quickcontact);
		// Bob has a number but no known location: profile, ping, call, SMS.
		assertEquals(5, actions.getChildCount());
		actions.getChildAt(3).performClick();
		driver.follow();
		Intent dial = driver.outside.get(driver.outside.size() - 1);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5559876543", dial.getDataString());
	}

	/** A friend who checked in but never reported a location is listed by name (to be pinged). */
	@Test
	public void friendWithCheckinOnlyIsListed() {
		State.Checkin checkin = new State.Checkin();
		checkin.locationLabel = "Blue Bottle";
		checkin.timestamp = System.currentTimeMillis();
		checkin.lat = 3750100;
		checkin.lon = -12225100;
		bob.lastCheckin = checkin;
		Activity friends = open(driver, new Intent(PREFIX + "friend.tab").addCategory(MainMenuTest.MAIN).putExtra("tab_to_focus", 2));
		ListView list = tab(friends).findViewById(android.R.id.list);
		driver.waitFor(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.ping_friend).getVisibility());
	}

	/** With sharing off the user's own record has no location; the nearest friend is still listed. */
	@Test
	public void nearbyKeepsNearestFriendWhenOwnLocationUnknown() {
		ann.locationRefresh = 1;
		located(server, bob, 37.6, -122.3, 0);
		Activity friends = open(driver, new Intent(PREFIX + "friend.tab").addCategory(MainMenuTest.MAIN));
		driver.waitFor(() -> AppDriver.texts(friends).contains("Bob Ray"));
		assertEquals(null, ann.location);
	}
}
