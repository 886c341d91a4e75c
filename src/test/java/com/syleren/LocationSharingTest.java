/*
 * Tests the location-sharing screens against the test server with Ann signed in. sharing opens the
 * screen from the main menu once one friend is counted, and each test changes sharing there.
 * annAsBobSeesHer then logs Bob in to check whether his friend data carries Ann's location. The
 * server's locationRefresh, locationShare and blockedFriends fields are also checked directly.
 */
package com.syleren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.syleren.activity.settings.LptLocationFriendsActivity;
import com.syleren.activity.settings.LptLocationShareActivity;
import com.syleren.data.Guid;
import com.syleren.data.friend.LptFriend;
import com.syleren.service.CoreServices;

import backend.CountedRequests;
import backend.PacketEndpoint;
import backend.PacketHandler;
import backend.State;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** Location sharing on and off, the allow list, and what friends then see of the user. */
public class LocationSharingTest extends SettingsAppTest {

	private Activity sharing() {
		Activity menu = mainMenu();
		// A count of 1 on the menu means the single friend is loaded before the screen opens.
		driver.waitFor(() -> "1".equals(text(menu, R.id.location_sharing_message_count)));
		Activity share = click(menu, R.id.location_sharing_layout);
		assertTrue(share instanceof LptLocationShareActivity);
		driver.waitFor(() -> text(share, R.id.location_share_message).equals("Sharing with 1 friend"));
		return share;
	}

	private static void pressBack(Activity screen) {
		// Both a down and an up event are sent, so the screen receives a full back press.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Logs the app out and Bob in: whether his app gets Ann's location. */
	private LptFriend annAsBobSeesHer() {
		synchronized (server) {
			// Ann gets a server-side location first, so a null seen by Bob comes from her sharing
			// settings and not from her having no location.
			server.setLocation(ann, 3738463, -12208130, 50);
		}
		logOut();
		mainMenu("bob@mail.example", "secret2");
		// Bob's own list (himself first), not the one the app still holds from Ann's session
		driver.waitFor(() -> CoreServices.getFriendDataManager().getLooptFriends()[0].getFriendId().equals(new Guid(bob.id)));
		return CoreServices.getFriendDataManager().findMatchingFriend(ann.id);
	}

	@Test
	public void sharingOffHidesTheUserFromFriends() {
		Activity share = sharing();
		share.findViewById(R.id.location_sharing_toggle_layout).performClick();
		// Turning sharing off shows on the server as locationRefresh 1.
		driver.waitFor(() -> ann.locationRefresh == 1);
		assertTrue(!((CheckBox) share.findViewById(R.id.location_sharing_checkbox)).isChecked());
		assertEquals(share.getString(R.string.location_share_off_message), text(share, R.id.location_share_message));
		assertNull(annAsBobSeesHer().getLastKnowLocation());
	}

	/** When the server refuses to turn sharing off, the screen still shows it on and can be tapped again. */
	@Test
	public void aRefusedChangeLeavesSharingShownAsItIs() {
		Activity share = sharing();
		android.view.View row = share.findViewById(R.id.location_sharing_toggle_layout);
		// The handler returned for request 8013 is kept so the finally block can register it again
		// after the refusing stub.
		PacketHandler refresh = CountedRequests.count(8013, new AtomicInteger());
		PacketEndpoint.register(8013, (call, in, out) -> {
			// Every 8013 request now fails with code -1.
			throw new PacketHandler.Failure(-1, "Refused");
		});
		try {
			row.performClick();
			// After the failed reply the row is enabled again and the checkbox stays checked.
			driver.waitFor(() -> row.isEnabled() && ((CheckBox) share.findViewById(R.id.location_sharing_checkbox)).isChecked());
		} finally {
			PacketEndpoint.register(8013, refresh);
		}
		assertEquals("Sharing with 1 friend", text(share, R.id.location_share_message));
		// The server still holds refresh mode 3, the value it has while sharing is on in these
		// tests.
		assertEquals(3, ann.locationRefresh);
	}

	@Test
	public void aBlockedFriendNoLongerGetsTheLocation() {
		Activity share = sharing();
		Activity friends = click(share, R.id.location_share_friend_button);
		assertTrue(friends instanceof LptLocationFriendsActivity);
		ListView list = friends.findViewById(android.R.id.list);
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("Bob Ray", ((android.widget.TextView) row.findViewById(R.id.location_share_friend_name)).getText().toString());
		// Tapping Bob's row changes his entry; the test then presses back and waits for the server
		// to list him as blocked.
		row.findViewById(R.id.location_share_friend_row_layout).performClick();
		pressBack(friends);
		driver.waitFor(() -> ann.blockedFriends.size() == 1);
		// Ids are compared through State.key.
		assertEquals(State.key(bob.id), State.key(ann.blockedFriends.get(0)));
		assertEquals(0, ann.locationShare); // every friend is blocked
		driver.waitFor(() -> text(share, R.id.location_share_message).equals("Sharing with 0 friends"));
		assertNull(annAsBobSeesHer().getLastKnowLocation());
	}

	@Test
	public void aFriendWhoIsNotBlockedGetsTheLocation() {
		sharing();
		assertNotNull(annAsBobSeesHer().getLastKnowLocation());
	}
}
