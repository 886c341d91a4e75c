/*
 * Checks that tapping a push sends the app through RootActivity to a new main menu, which starts
 * the screen that the push's type and web id ask for. Setup logs Ann in with Bob as her friend and
 * adds each screen action to driver.hold. Each tap counts the main menus, starts RootActivity with
 * the push extras, and waits for one more menu. It then returns the first intent held since the
 * tap began, skipping the Facebook connect one.
 */
package com.syleren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.syleren.activity.main.MainMenuActivity;
import com.syleren.activity.main.RootActivity;
import com.syleren.data.Guid;
import com.syleren.managers.LooptPreferenceManager;

import backend.State;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** A tapped push reaches the main menu, which opens the screen its type names. */
public class PushRoutingTest extends AppTest {
	private State.User ann, bob;

	@Before
	public void loggedInWithFriend() {
		// Bob is added as Ann's friend below, so a push carrying his id opens his profile, while
		// an unknown id opens nothing.
		ann = server.addUser("ann@mail.example", "", "secret1", "Ann", "Lee", 315532800000L);
		bob = server.addUser("bob@mail.example", "", "secret2", "Bob", "Ray", 315532800000L);
		server.addFriend(ann, bob);
		// Ann's session is stored before any tap, so each tap starts from a logged-in app.
		SessionTest.storeSession(driver, ann, server.newSession(ann), "secret1");
		driver.hold.addAll(Arrays.asList(LoginTest.CONNECT_FACEBOOK, "android.intent.action.loopt.fof",
				"android.intent.action.loopt.friend.profile_tab", "android.intent.action.loopt.friend.me_tab",
				"android.intent.action.loopt.notification_list", "android.intent.action.loopt.pns.places",
				"android.intent.action.loopt.place_detail", "android.intent.action.loopt.deal.detail",
				"android.intent.action.loopt.deal.tab"));
	}

	/** Taps a push as the status-bar notification delivers it; returns the screen asked for. */
	private Intent tap(int type, String webId) {
		// Both counts are taken before the start, so the wait and the scan below see only what
		// this tap produced.
		int menus = menus(), held = driver.held.size();
		driver.start(new Intent(driver.app, RootActivity.class).putExtra("pns_type", Integer.toString(type))
				.putExtra("pns_message", "news").putExtra("pns_web_id", webId)
				.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
		driver.waitFor(() -> menus() > menus);
		for (Intent started : driver.held.subList(held, driver.held.size())) {
			if (!LoginTest.CONNECT_FACEBOOK.equals(started.getAction())) {
				return started;
			}
		}
		// Null when no intent was held since the tap, or when each one held was the Facebook
		// connect one; the non-friend case expects this.
		return null;
	}

	private int menus() {
		driver.follow();
		return (int) driver.screens.stream().filter(screen -> screen.get() instanceof MainMenuActivity).count();
	}

	@Test
	public void dealPushOpensDealDetail() {
		// The web id "42;abc" splits at the semicolon into the deal id 42 and the string "abc", as
		// the asserts below check.
		Intent deal = tap(2048, "42;abc");

		assertEquals("android.intent.action.loopt.deal.detail", deal.getAction());
		assertEquals(42L, deal.getLongExtra("lpt_deal_id", 0));
		assertEquals("abc", deal.getStringExtra("lpt_deal_chompon_did"));
		assertNull(LooptPreferenceManager.getStringValue(driver.app, "pns_type"));
	}

	@Test
	public void eachTypeOpensItsScreen() {
		String bobId = new Guid(bob.id).toString();
		Intent fof = tap(1, "");
		assertEquals("android.intent.action.loopt.fof", fof.getAction());
		assertEquals(3, fof.getIntExtra("ListViewDisplayMode", 0));

		// Type 2 opens Bob's profile on tab 0. Type 4 opens the me tab for Ann's own id but Bob's
		// profile on tab 1 for his id, and type 32 does the same.
		assertProfile(tap(2, bobId), 0);
		assertEquals("android.intent.action.loopt.friend.me_tab", tap(4, new Guid(ann.id).toString()).getAction());
		assertProfile(tap(4, bobId), 1);
		assertProfile(tap(32, bobId), 1);
		assertEquals("android.intent.action.loopt.notification_list", tap(16, "").getAction());

		// Type 128 with a semicolon list opens the places list and passes the string on; with one
		// guid it opens that place's detail with the raw id bytes.
		Intent places = tap(128, "1;2");
		assertEquals("android.intent.action.loopt.pns.places", places.getAction());
		assertEquals("1;2", places.getStringExtra("pns_deal_ids"));
		byte[] placeId = State.newId();
		Intent place = tap(128, new Guid(placeId).toString());
		assertEquals("android.intent.action.loopt.place_detail", place.getAction());
		assertArrayEquals(placeId, place.getByteArrayExtra("place_id"));
		assertEquals("android.intent.action.loopt.deal.tab", tap(2048, "").getAction());
		// A push about someone who is not a friend opens nothing.
		assertNull(tap(2, new Guid(State.newId()).toString()));
	}

	private void assertProfile(Intent profile, int tab) {
		assertEquals("android.intent.action.loopt.friend.profile_tab", profile.getAction());
		assertArrayEquals(bob.id, profile.getByteArrayExtra("friend_id"));
		assertEquals(tab, profile.getIntExtra("tab_to_focus", -1));
		assertFalse(profile.getBooleanExtra("is_facebook_friend", true));
	}
}
