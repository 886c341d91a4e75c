/*
 * Drives the journal screens against the in-process test server. Each test seeds
 * State.JournalEntry objects on the server or posts through the UI, opens a screen by intent,
 * waits for the list rows, and then checks both the screen's texts and the server's state. In
 * every test Ann and Bob are friends, and the device location is set before any screen opens.
 * Steps whose server reply edits the lists go through beforeReply, and context-menu actions go
 * through contextItem, which builds and fires the menu by hand.
 */
package com.syleren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.syleren.activity.friends.JournalActivity;
import com.syleren.data.Guid;
import com.syleren.data.journal.JournalEntry;

import backend.State;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;

/** Journals and "lately" in pages, shout-outs, comments, deleting, entries by id. */
public class JournalTest extends AppTest {
	State.User ann, bob;

	@Before
	public void users() {
		ann = server.addUser("ann@mail.example", "5551234567", "secret1", "Ann", "Lee", 315532800000L);
		bob = server.addUser("bob@mail.example", "5559876543", "secret2", "Bob", "Ray", 315532800000L);
		server.addFriend(ann, bob);
		driver.setDeviceLocation(FriendsTest.LAT, FriendsTest.LON);
	}

	/**
	 * Seeds an entry straight into the server's journal with type 3. Age is subtracted from the
	 * timestamp the new entry starts with, so an age of 60000 makes it one minute older than an
	 * age-0 entry.
	 */
	State.JournalEntry entry(State.User owner, State.User author, String text, long age) {
		State.JournalEntry e = new State.JournalEntry();
		e.owner = owner;
		e.author = author;
		e.type = 3;
		e.text = text;
		e.timestamp -= age;
		server.journal.add(e);
		return e;
	}

	static ListView list(Activity journal) {
		return journal.findViewById(android.R.id.list);
	}

	/** Rows shown, the load-more footer left out. */
	static int rows(Activity journal) {
		return list(journal).getAdapter().getCount() - 1;
	}

	/** "Lately" shows the newest 10 of the friends' entries; load more brings the older ones. */
	@Test
	public void latelyReadsPagesAndLoadsMore() {
		// Entry i is i minutes old and written by Bob, alternating between Bob's and Ann's
		// journal, so note 0 is the newest and note 11 the oldest of twelve.
		for (int i = 0; i < 12; i++) {
			entry(i % 2 == 0 ? bob : ann, bob, "note " + i, i * 60000L);
		}
		// Eve is not Ann's friend, so her entry must stay out of the lately list even though it is
		// as new as note 0.
		State.User eve = server.addUser("eve@mail.example", "", "x", "Eve", "Out", 315532800000L);
		entry(eve, eve, "not a friend", 0);
		Activity lately = FriendsTest.open(driver, new Intent(FriendsTest.PREFIX + "lately").putExtra("journal_type", 1));
		driver.waitFor(() -> rows(lately) == 10);
		assertTrue(AppDriver.texts(lately).contains("note 0"));
		assertFalse(AppDriver.texts(lately).contains("note 11"));
		assertFalse(AppDriver.texts(lately).contains("not a friend"));

		ListView list = list(lately);
		// The footer sits right after the ten rows, at position 10; clicking it asks for the next
		// page, which brings the remaining two entries.
		View footer = list.getAdapter().getView(10, null, list);
		list.performItemClick(footer, 10, 10);
		driver.waitFor(() -> rows(lately) == 12);
	}

	/** A shout-out on a friend's journal, a comment on it, then deleting the comment and the entry. */
	@Test
	public void shoutOutCommentAndDelete() {
		Activity profile = FriendsTest.open(driver, new Intent(FriendsTest.PREFIX + "friend.profile_tab").putExtra("friend_id", bob.id));
		// FriendsTest.tab gives the profile's tab activity, which must be the journal here or the
		// cast fails.
		JournalActivity journal = (JournalActivity) FriendsTest.tab(profile);
		driver.waitFor(() -> AppDriver.texts(journal).contains("Nothing in this journal yet."));
		FriendsTest.menu(journal, "Say something");
		((EditText) journal.findViewById(R.id.comment_edit)).setText("Hello Bob");
		beforeReply(() -> journal.findViewById(R.id.button_send).performClick());
		driver.waitFor(() -> rows(journal) == 1 && AppDriver.texts(journal).contains("Hello Bob"));
		// The shout-out is the server's only entry, so index 0 is it: it lands on Bob's journal
		// with Ann as author, and Bob gets a JOURNAL notification.
		State.JournalEntry shout = server.journal.get(0);
		assertSame(bob, shout.owner);
		assertSame(ann, shout.author);
		assertEquals(State.Notification.JOURNAL, bob.notifications.get(0).kind);

		JournalEntry shown = (JournalEntry) list(journal).getAdapter().getItem(0);
		// The comment form is opened with the adapter's own entry object, the one the screen
		// shows.
		journal.showAddCommentUI(shown);
		((EditText) journal.findViewById(R.id.comment_edit)).setText("And hi again");
		beforeReply(() -> journal.findViewById(R.id.button_send).performClick());
		driver.waitFor(() -> shout.comments.size() == 1);
		assertEquals("And hi again", shout.comments.get(0).text);

		ListView comments = journal.findViewById(R.id.comments_list);
		// The new comment is expected as the last row of the comments list, so the last position
		// is both searched and then held for the context menu.
		driver.waitFor(() -> comments.getAdapter().getCount() > 0 && AppDriver.texts(
				comments.getAdapter().getView(comments.getAdapter().getCount() - 1, null, comments)).contains("And hi again"));
		// The menu title carries only the start of the comment text and must match the app's
		// shortened form exactly.
		beforeReply(() -> contextItem(journal, comments, comments.getAdapter().getCount() - 1, "Delete comment: (And h...)"));
		driver.waitFor(() -> shout.comments.isEmpty());

		// Back is sent to the journal first; the entry is then deleted through the context menu of
		// the journal list's first row.
		journal.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		beforeReply(() -> contextItem(journal, list(journal), 0, "Delete entry"));
		driver.waitFor(() -> server.journal.isEmpty() && rows(journal) == 0);
	}

	/**
	 * Does a step whose reply changes the journal's lists (the app changes them on its network
	 * thread) and lets the screen settle first, as a device draws long before the reply comes.
	 */
	private void beforeReply(Runnable step) {
		// While this thread holds the server's monitor, any server code that synchronizes on the
		// same object waits until the step has run and driver.follow has caught up with the
		// screens.
		synchronized (server) {
			step.run();
			driver.follow();
		}
	}

	/** Holds a row of a list and taps an item of its context menu. */
	static void contextItem(Activity screen, ListView list, int position, String title) {
		View row = list.getAdapter().getView(position, null, list);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// The position is passed as both the position and the row id of the menu info.
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, position, position);
		screen.onCreateContextMenu(menu, list, info);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(String.valueOf(item.getTitle()))) {
				// The info is set on the item by reflection so that getMenuInfo returns it when
				// the activity handles the selection; only the first item whose title matches is
				// fired.
				ReflectionHelpers.callInstanceMethod(item, "setMenuInfo", ReflectionHelpers.ClassParameter.from(ContextMenu.ContextMenuInfo.class, info));
				screen.onContextItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no context menu item " + title);
	}

	/** Entries by id; a friend's shout-out on my journal is the friend's, not mine. */
	@Test
	public void entriesByIdNameTheirAuthor() {
		State.JournalEntry mine = entry(ann, ann, "my own note", 0);
		State.JournalEntry bobs = entry(ann, bob, "hi from Bob", 1000);
		// Both ids go to the screen as a Guid array extra. Ann's own entry must read You, and
		// Bob's entry on Ann's journal must carry his name.
		Guid[] ids = { new Guid(mine.id), new Guid(bobs.id) };
		Activity entries = FriendsTest.open(driver, new Intent(FriendsTest.PREFIX + "journal_with_guids").putExtra("journal_id", ids));
		driver.waitFor(() -> AppDriver.texts(entries).contains("hi from Bob"));
		assertTrue(AppDriver.texts(entries).contains("You said"));
		assertTrue(AppDriver.texts(entries).contains("Bob Ray said"));
	}
}
