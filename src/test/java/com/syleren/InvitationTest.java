/*
 * Tests the invitation screens against the test backend, with Ann logged in and her device placed
 * at the location the friends tests use. Each test seeds users, friendships or pending invitations
 * in the server state, then opens a screen by its action. It types into fields or clicks list rows
 * and buttons, then waits until the server state or the screen text shows the outcome. Checks that
 * the phone makes on its own, such as refusing one's own address, are asserted at once, with no
 * wait. Results that go through the backend are awaited with waitFor.
 */
package com.syleren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;

import com.syleren.activity.invitation.FoFIndividualInviteActivity;
import com.syleren.activity.invitation.IncomingInviteDetailsActivity;

import backend.State;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Inviting by e-mail and number, people you may know, answering invitations. */
public class InvitationTest extends AppTest {
	/**
	 * Ann is the user logged in on the device; Bob and Carl are the people she invites or who
	 * invite her.
	 */
	State.User ann, bob, carl;

	@Before
	public void users() {
		ann = server.addUser("ann@mail.example", "5551234567", "secret1", "Ann", "Lee", 315532800000L);
		bob = server.addUser("bob@mail.example", "5559876543", "secret2", "Bob", "Ray", 315532800000L);
		carl = server.addUser("carl@mail.example", "5550001111", "secret3", "Carl", "Kay", 315532800000L);
		driver.setDeviceLocation(FriendsTest.LAT, FriendsTest.LON);
	}

	/**
	 * Logs Ann in, leaves the first-run screen and opens the invite screen.
	 */
	private Activity invite() {
		return FriendsTest.open(driver, new Intent(FriendsTest.PREFIX + "invite"));
	}

	/**
	 * Sets the field's text before clicking, so the button's handler reads the new value.
	 */
	private void send(Activity invite, int field, String text, int button) {
		((EditText) invite.findViewById(field)).setText(text);
		invite.findViewById(button).performClick();
	}

	/** One's own or a malformed e-mail is refused on the phone; another user gets the invitation. */
	@Test
	public void invitesByEmail() {
		Activity invite = invite();
		send(invite, R.id.invitation_email, "ann@mail.example", R.id.button_send_email_invitation);
		// The toast is checked without waiting, so this refusal is decided on the device before
		// any request is sent.
		assertEquals("You cannot invite yourself.", ShadowToast.getTextOfLatestToast());
		send(invite, R.id.invitation_email, "bob@mail", R.id.button_send_email_invitation);
		assertEquals("The e-mail address is not valid.", ShadowToast.getTextOfLatestToast());
		// Neither refused address reached the server.
		assertTrue(bob.invitedBy.isEmpty());

		send(invite, R.id.invitation_email, "bob@mail.example", R.id.button_send_email_invitation);
		// The confirmation dialog appears only after the backend answers, so the test waits until
		// it is showing with the sent message.
		driver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& AppDriver.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("Your invitation was sent."));
		// The server records an invitation as the inviter's key in the invitee's invitedBy list
		// and also sends Bob a friendship notification.
		assertEquals(State.key(ann.id), bob.invitedBy.get(0));
		assertEquals(State.Notification.FRIENDSHIP, bob.notifications.get(0).kind);
	}

	/** On a US network the number row shows; one's own number is refused, an invitation to a number without an account is kept. */
	@Test
	public void invitesByNumber() {
		// Without a US network country, the number row stays hidden and this test has nothing to
		// click.
		shadowOf((TelephonyManager) driver.app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
		Activity invite = invite();
		// The number as settings read it (or as My profile saved it): formatted.
		com.syleren.service.CoreServices.getUserState().setPhoneNumber("(555) 123-4567");
		// Typed as 555-123-4567 against a stored (555) 123-4567: the refusal shows that the two
		// forms are matched despite their different punctuation.
		send(invite, R.id.invitation_phone_number, "555-123-4567", R.id.button_send_phone_invitation);
		assertEquals("You cannot invite yourself.", ShadowToast.getTextOfLatestToast());
		send(invite, R.id.invitation_phone_number, "555-222-3333", R.id.button_send_phone_invitation);
		// Nobody on the server has this number, so the invitation is kept under its digits alone,
		// 5552223333.
		driver.waitFor(() -> server.contactInvites.containsKey("5552223333"));
	}

	/** Accepting makes both friends and shows the new friend; rejecting only drops the invitation. */
	@Test
	public void acceptsAndRejectsInvitations() {
		bob.invitedBy.add(State.key(carl.id));
		carl.friends.add(State.key(bob.id));
		// Ann has two pending invitations, from Bob and from Carl, so the list is expected to hold
		// two rows.
		ann.invitedBy.add(State.key(bob.id));
		ann.invitedBy.add(State.key(carl.id));
		Activity invitations = FriendsTest.open(driver, new Intent(FriendsTest.PREFIX + "fof").putExtra("ListViewDisplayMode", 3));
		ListView list = invitations.findViewById(R.id.fof_gridview);
		driver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Activity details = driver.follow();
		assertTrue(details instanceof IncomingInviteDetailsActivity);
		details.findViewById(R.id.invite_friend).performClick();
		// Accepting closes the details screen and takes the row out of the list, leaving Carl's
		// row.
		driver.waitFor(() -> details.isFinishing() && list.getAdapter().getCount() == 1);
		assertTrue(ann.friends.contains(State.key(bob.id)) && bob.friends.contains(State.key(ann.id)));
		assertEquals(State.Notification.FRIENDSHIP, bob.notifications.get(0).kind);
		assertEquals(1, bob.notifications.get(0).subType);

		// Row 0 now holds the one invitation still pending, Carl's.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Activity second = driver.follow();
		second.findViewById(R.id.reject_friend).performClick();
		driver.waitFor(() -> second.isFinishing() && ann.invitedBy.isEmpty());
		// Rejecting empties Ann's pending list without adding Carl as a friend.
		assertFalse(ann.friends.contains(State.key(carl.id)));
	}

	/** A friend's friend is suggested with the friends in common and can be invited. */
	@Test
	public void suggestsAndInvitesFriendsOfFriends() {
		server.addFriend(ann, bob);
		// Carl is Bob's friend but not Ann's, which makes him the only friend's friend she can be
		// offered.
		server.addFriend(bob, carl);
		Activity people = FriendsTest.open(driver, new Intent(FriendsTest.PREFIX + "fof").putExtra("ListViewDisplayMode", 1));
		ListView list = people.findViewById(R.id.fof_gridview);
		driver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertTrue(AppDriver.texts(list.getAdapter().getView(0, null, list)).contains("Carl Kay"));

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Activity invite = driver.follow();
		assertTrue(invite instanceof FoFIndividualInviteActivity);
		// The invite screen loads the friends Ann and Carl have in common; Bob is the only one.
		driver.waitFor(() -> AppDriver.texts(invite).contains("Bob Ray"));
		invite.findViewById(R.id.invite_friend).performClick();
		driver.waitFor(() -> carl.invitedBy.contains(State.key(ann.id)));
	}

	/** The phone book's contacts on the app are found; contacts chosen are invited by e-mail or number. */
	@Test
	public void invitesFromPhoneContacts() {
		shadowOf((TelephonyManager) driver.app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
		DeviceContacts.add(new DeviceContacts.Contact("Bob Ray", java.util.Collections.emptyList(), java.util.Arrays.asList("bob@mail.example")));
		DeviceContacts.add(new DeviceContacts.Contact("Zed Moe", java.util.Arrays.asList("555-222-3333"), java.util.Collections.emptyList()));
		invite().findViewById(R.id.button_check_contact).performClick();
		Activity contacts = driver.follow();
		ListView list = contacts.findViewById(R.id.contact_list);
		// Two contacts fill five rows; after Bob's lookup, four. The other rows are headers.
		driver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
		list.getAdapter().getView(1, null, list).findViewById(R.id.button_query_loopt_friend).performClick();
		// Bob is on the app: he moves under its header, above the other contacts' header.
		driver.waitFor(() -> list.getAdapter().getCount() == 4
				&& AppDriver.texts(list.getAdapter().getView(1, null, list)).contains("Bob Ray"));

		// Choosing Bob's row and Zed's row means one invitation goes by e-mail and one by number
		// once the dialog is confirmed.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
		contacts.findViewById(R.id.invite_send_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.waitFor(() -> bob.invitedBy.contains(State.key(ann.id)) && server.contactInvites.containsKey("5552223333"));
	}

	/** Rebuilt (as on rotation), the contacts screen still offers to send the chosen invitation. */
	@Test
	public void chosenContactsStaySendableWhenTheScreenIsRebuilt() {
		DeviceContacts.add(new DeviceContacts.Contact("Zed Moe", java.util.Collections.emptyList(), java.util.Arrays.asList("zed@mail.example")));
		invite().findViewById(R.id.button_check_contact).performClick();
		Activity contacts = driver.follow();
		ListView list = contacts.findViewById(R.id.contact_list);
		driver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
		// Finds the driver's reference to the contacts screen and rebuilds it as the system does
		// on a configuration change, after one contact was chosen.
		driver.screens.stream().filter(s -> s.get() == contacts).findFirst().get().recreate();
		Activity rebuilt = driver.top();
		// The chosen contact must survive the rebuild: the new screen's send button is enabled and
		// counts one invitation.
		assertTrue(rebuilt != contacts && rebuilt.findViewById(R.id.invite_send_button).isEnabled());
		assertEquals("Send 1 Invitation", ((android.widget.Button) rebuilt.findViewById(R.id.invite_send_button)).getText().toString());
	}

	/** When the friends in common fail to load, the screen stops saying it loads them. */
	@Test
	public void failedMutualFriendsEndLoading() {
		server.addFriend(ann, bob);
		server.addFriend(bob, carl);
		Activity people = FriendsTest.open(driver, new Intent(FriendsTest.PREFIX + "fof").putExtra("ListViewDisplayMode", 1));
		ListView list = people.findViewById(R.id.fof_gridview);
		driver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// With Carl's record removed, the request for his friends in common can only fail.
		server.users.remove(State.key(carl.id));
		Activity invite;
		// The backend answers (with a failure: Carl is gone) only once the screen shows.
		synchronized (server) {
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			invite = driver.follow();
			assertTrue(AppDriver.texts(invite).contains("Loading common friends..."));
		}
		// After the lock is released, the failed answer arrives and the label moves from loading
		// to its final text.
		driver.waitFor(() -> AppDriver.texts(invite).contains("Friends in common..."));
	}
}
