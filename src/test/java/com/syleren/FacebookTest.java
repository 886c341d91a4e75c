/*
 * Runs the app's Facebook flows end to end against a graph JSON file and the test server's users.
 * Most tests log in as Ann and connect Facebook from the first-run screen. They then wait for the
 * background sync to build the friend made from check-ins, open a screen by intent and act on its
 * views. Facebook.dialogAnswer decides whether the next sign-in or permission dialog is allowed or
 * denied. The graph file can be rewritten before connecting to change what the requests return.
 * Assertions read shared singletons: CoreServices' managers, FBSession, FBPermissionManager's
 * cache, toasts and the server's users, journal and deals.
 */
package com.syleren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.data.FBAyncRequestListener;
import com.facebook.data.FBCheckin;
import com.facebook.data.FBFriendsCheckinsWrapper;
import com.facebook.data.FBSession;
import com.facebook.handlers.FBPermissionManager;
import com.facebook.handlers.FacebookManager;
import com.facebook.handlers.IFBListener;
import com.facebook.handlers.FacebookPlacesController;
import com.syleren.activity.friends.FBFriendRecentActivity;
import com.syleren.activity.main.MainMenuActivity;
import com.syleren.activity.utils.ConnectToFacebookActivity;
import com.syleren.data.LptContactAction;
import com.syleren.extension.CheckableImageView;
import com.syleren.data.friend.LptFriend;
import com.syleren.helper.LptCommandCenter;
import com.syleren.service.CoreServices;

import backend.State;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Facebook jobs: connect, first-run picture, friends' check-ins, comments, invites, permissions. */
public class FacebookTest extends AppTest {
	/**
	 * Template for one check-in object. Its seven placeholders are, in order: id, author id,
	 * author name, message, place id, place name and created_time. Every place built from it gets
	 * the same coordinates.
	 */
	static final String CHECKIN = "{\"id\":\"%s\",\"from\":{\"id\":\"%s\",\"name\":\"%s\"},\"message\":\"%s\","
			+ "\"place\":{\"id\":\"%s\",\"name\":\"%s\",\"location\":{\"latitude\":37.5012,\"longitude\":-122.2471}},"
			+ "\"created_time\":\"%s\"}";
	/**
	 * Graph answers keyed by request path. Ann is the user, Bob and Cat are her friends, and only
	 * Cat has check-ins, so the sync builds only Cat. The fql part lists three check-ins, two at
	 * place 300001 and one at 300002, and the places those ids name.
	 */
	static final String GRAPH = "{\"me\":{\"id\":\"100001\",\"name\":\"Ann Lee\"},"
			+ "\"me/friends\":{\"data\":[{\"id\":\"100002\",\"name\":\"Bob Ray\"},{\"id\":\"100003\",\"name\":\"Cat Moss\"}]},"
			+ "\"100002\":{\"id\":\"100002\",\"name\":\"Bob Ray\"},\"100003\":{\"id\":\"100003\",\"name\":\"Cat Moss\"},"
			+ "\"search?type=checkin\":{\"data\":[" + String.format(CHECKIN, "200001", "100003", "Cat Moss", "Coffee", "300001", "Blue Door Cafe", "2011-03-01T12:30:00+0000") + "]},"
			+ "\"100003/checkins\":{\"data\":[" + String.format(CHECKIN, "200001", "100003", "Cat Moss", "Coffee", "300001", "Blue Door Cafe", "2011-03-01T12:30:00+0000")
			+ "," + String.format(CHECKIN, "200004", "100003", "Cat Moss", "Again", "300001", "Blue Door Cafe", "2011-02-01T08:00:00+0000") + "]},"
			+ "\"fql\":{\"checkin\":[{\"page_id\":\"300001\",\"author_uid\":\"100003\"},{\"page_id\":\"300001\",\"author_uid\":\"100003\"},"
			+ "{\"page_id\":\"300002\",\"author_uid\":\"100003\"}],"
			+ "\"place\":[{\"page_id\":\"300001\",\"name\":\"Blue Door Cafe\",\"latitude\":37.5012,\"longitude\":-122.2471},"
			+ "{\"page_id\":\"300002\",\"name\":\"Harbor Point Park\",\"latitude\":37.495,\"longitude\":-122.239}]}}";

	/**
	 * Server records the tests check for the Facebook link; Ann's is the one the connect flow
	 * links.
	 */
	State.User ann, bob;

	@Before
	public void users() throws Exception {
		// The graph file is written before any user, so every test starts from the full graph;
		// tests that need other answers rewrite it again before connecting.
		graph(GRAPH);
		ann = server.addUser("ann@mail.example", "5551234567", "secret1", "Ann", "Lee", 315532800000L);
		bob = server.addUser("bob@mail.example", "", "secret2", "Bob", "Ray", 315532800000L);
		// Cy has a Facebook id that is not among Ann's graph friends, while Bob is a linked
		// account with friend id 100002, so the invite screen can offer only Bob.
		server.addUser("cy@mail.example", "", "secret3", "Cy", "Ng", 315532800000L).facebookId = 100009;
		bob.facebookId = 100002;
		bob.facebookLinked = true;
	}

	/** Writes the graph file that the Facebook stand-in answers from. */
	static File graph(String json) throws Exception {
		// Each call makes a fresh temporary file, removed when the JVM exits; the system property
		// points at it, so the last call wins.
		File file = File.createTempFile("graph", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
		System.setProperty("facebook.graph", file.getPath());
		return file;
	}

	/** Logs in and connects Facebook on the first-run screen; the main menu is then on top. */
	Activity connect() {
		Activity first = MainMenuTest.logIn(driver);
		first.findViewById(R.id.get_started_connect_now).performClick();
		// The connect finishes asynchronously; the menu is returned only once it is the top
		// activity.
		driver.waitFor(() -> driver.top() instanceof MainMenuActivity);
		return driver.top();
	}

	FacebookManager facebook() {
		return CoreServices.getCoreService().getFacebookManager();
	}

	/** The backend gets the link, the Facebook picture becomes the profile picture, the session is saved. */
	@Test
	public void connectOnFirstRunLinksAccountAndTakesPicture() {
		connect();
		assertTrue(ann.facebookLinked);
		assertEquals(100001, ann.facebookId);
		assertFalse(java.util.Arrays.equals(new byte[16], ann.pictureId));
		assertNotNull(CoreServices.getSettingDataManager().getCurrentSettingState().profilePhotoBytes);
		assertEquals("100001", FBSession.restore(driver.app).getUid());
		// Fetches the link setting from the backend, with a callback that ignores the reply, then
		// waits until Facebook linking reports enabled.
		CoreServices.getSettingDataManager().getLooptLinkSetting((service, message, data) -> null, true);
		driver.waitFor(() -> CoreServices.getSettingDataManager().isFBLinkEnabled());
	}

	/** A saved session is valid again in a new FacebookManager (after a restart). */
	@Test
	public void savedSessionIsRestored() {
		connect();
		String token = facebook().getFacebook().getAccessToken();
		// A second manager is built from the saved session alone, so its token must equal the one
		// the running manager holds.
		FacebookManager restarted = new FacebookManager(driver.app);
		assertTrue(restarted.isFacebookSessionValid(driver.app));
		assertEquals(token, restarted.getFacebook().getAccessToken());
	}

	/** Settings' Facebook row disconnects (session, saved session and Facebook friends go) and connects again. */
	@Test
	public void settingsRowDisconnectsAndConnects() {
		Activity menu = connect();
		// Waiting for Cat ensures the sync has finished, so the disconnect afterwards must remove
		// a friend that really exists.
		driver.waitFor(() -> CoreServices.getFriendDataManager().findMatchingFacebookFriend(100003) != null);
		menu.findViewById(R.id.setting_button_invoke).performClick();
		PreferenceActivity settings = (PreferenceActivity) driver.follow();
		Preference row = settings.findPreference("login_facebook");
		assertEquals(settings.getString(R.string.settings_logout_fb_title), row.getTitle());

		tap(settings, "login_facebook");
		// The row's title flips between the log-out and log-in strings; it is polled because the
		// disconnect completes asynchronously.
		driver.waitFor(() -> settings.getString(R.string.settings_login_fb_title).equals(row.getTitle()));
		assertNull(FBSession.restore(driver.app));
		assertFalse(facebook().isFacebookSessionValid(driver.app));
		assertNull(CoreServices.getFriendDataManager().findMatchingFacebookFriend(100003));

		tap(settings, "login_facebook");
		driver.waitFor(() -> settings.getString(R.string.settings_logout_fb_title).equals(row.getTitle()));
		assertTrue(ann.facebookLinked);
	}

	/**
	 * Finds the preference row by key in the screen's root adapter and clicks it by position. The
	 * driver then follows whatever the click started, such as the sign-in dialog.
	 */
	private void tap(PreferenceActivity settings, String key) {
		ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (key.equals(((Preference) rows.getItem(i)).getKey())) {
				settings.getPreferenceScreen().onItemClick(null, null, i, i);
			}
		}
		driver.follow();
	}

	/** A sign-in the user refuses: a toast, no session, no link on the backend, the screen stays. */
	@Test
	public void refusedSignInLeavesNoSession() {
		Activity first = MainMenuTest.logIn(driver);
		// Set before the click, so the sign-in dialog that the connect opens is denied.
		Facebook.dialogAnswer = "deny";
		first.findViewById(R.id.get_started_connect_now).performClick();
		driver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(first.getString(R.string.invitation_status_message_code_4), ShadowToast.getTextOfLatestToast());
		assertTrue(driver.top() instanceof ConnectToFacebookActivity);
		assertNull(FBSession.restore(driver.app));
		assertFalse(ann.facebookLinked);
	}

	/** The main menu's sync builds the Facebook friends from their check-ins (last name without a space); a later sync leaves its list. */
	@Test
	public void syncMergesFriendsCheckins() {
		connect();
		driver.waitFor(() -> CoreServices.getFriendDataManager().findMatchingFacebookFriend(100003) != null);
		LptFriend cat = CoreServices.getFriendDataManager().findMatchingFacebookFriend(100003);
		assertEquals("Cat", cat.getFirstName());
		assertEquals("Moss", cat.getLastName());
		// Cat's first and last names come from splitting her graph name at the space, and her
		// place and coordinates come from her one check-in. Bob has no check-in and so no friend
		// entry.
		assertEquals("Blue Door Cafe", cat.getLastCheckinInfo().getLocationLabel());
		assertEquals(37.5012, cat.getLastKnowLocation().getCoordinate().getDoubleLatitude(), 1e-5);
		assertNull(CoreServices.getFriendDataManager().findMatchingFacebookFriend(100002));
		assertEquals(1, facebook().getFBJournals().size());

		// The next sync's check-ins (none) fill a new list of friends to fetch: the list this sync took stays.
		List<?> taken = FacebookManager.getFBFriendNeedDetails();
		// An empty wrapper with a success status acts as a sync that found no check-ins.
		facebook().onFacebookStatus(IFBListener.FB_SERVICE_FRIENDS_CHECKINS, IFBListener.FB_STATUS_SUCCESS, "", new FBFriendsCheckinsWrapper());
		assertEquals(0, facebook().getFriendsFromFacebook().length);
		assertEquals(1, taken.size());
	}

	/** With no friend's check-in the sync still ends: the screens get 1001. */
	@Test
	public void syncWithoutCheckinsStillEnds() throws Exception {
		// The non-greedy pattern empties only the search answer's data array; Cat's own check-ins
		// feed stays as it was.
		graph(GRAPH.replaceFirst("\"search\\?type=checkin\":\\{\"data\":\\[.*?\\]\\},", "\"search?type=checkin\":{\"data\":[]},"));
		Activity menu = connect();
		List<Integer> messages = new ArrayList<>();
		// The controller reports to a lambda that records only the message code. It must be added
		// as a listener before the sync starts so that it hears the end.
		FacebookPlacesController controller = new FacebookPlacesController(menu, facebook(), (s, m, d) -> messages.add(m));
		facebook().addFBListener(controller);
		assertTrue(controller.onFBSyncUp(true));
		driver.waitFor(() -> messages.contains(1001));
		assertEquals(0, facebook().getFriendsFromFacebook().length);
	}

	/** A friend's check-ins, a comment on one (asking publish_stream first), shown after the refetch. */
	@Test
	public void commentOnFriendsCheckinShowsAfterRefetch() {
		connect();
		driver.waitFor(() -> CoreServices.getFriendDataManager().findMatchingFacebookFriend(100003) != null);
		// The journal screen takes the friend's Facebook id as a long extra; the list fills with
		// Cat's two check-ins from her checkins feed.
		Activity recent = driver.start(new Intent("android.intent.action.loopt.facebook.journal").putExtra("facebook_id", 100003L));
		ListView list = recent.findViewById(android.R.id.list);
		driver.waitFor(() -> list.getChildCount() == 2);
		assertTrue(AppDriver.texts(recent).contains("@Blue Door Cafe"));

		list.getChildAt(0).findViewById(R.id.facebook_comment).performClick();
		((EditText) recent.findViewById(R.id.comment_edit)).setText("Save me a seat");
		// Sending asks for publish_stream first. The row then shows the comment, prefixed with
		// Ann's graph name, once the check-ins are fetched again.
		recent.findViewById(R.id.button_send).performClick();
		driver.waitFor(() -> AppDriver.texts(list.getChildAt(0)).contains("Save me a seat"));
		assertTrue(AppDriver.texts(list.getChildAt(0)).contains("Ann Lee:"));

		// Tapping a row opens the friend-recent screen and sends an intent outside the app for the
		// page of place 300001, recorded first in driver.outside.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(driver.follow() instanceof FBFriendRecentActivity);
		assertEquals("https://touch.facebook.com/#/profile.php?id=300001", driver.outside.get(0).getDataString());
	}

	/** A refused publishing, then check-ins permission ends in the connection error, not a wait. */
	@Test
	public void refusedPermissionsAreReported() {
		connect();
		driver.waitFor(() -> CoreServices.getFriendDataManager().findMatchingFacebookFriend(100003) != null);
		Activity recent = driver.start(new Intent("android.intent.action.loopt.facebook.journal").putExtra("facebook_id", 100003L));
		ListView list = recent.findViewById(android.R.id.list);
		driver.waitFor(() -> list.getChildCount() == 2);
		String error = recent.getString(R.string.facebook_connection_error);

		// Denying the publishing permission must end in the connection error toast instead of
		// leaving the comment waiting.
		Facebook.dialogAnswer = "deny";
		list.getChildAt(0).findViewById(R.id.facebook_comment).performClick();
		((EditText) recent.findViewById(R.id.comment_edit)).setText("Save me a seat");
		recent.findViewById(R.id.button_send).performClick();
		driver.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));

		// The toast is reset so the next wait cannot match the first error. Marking the check-in
		// permission as refused makes the refresh fail as well.
		ShadowToast.reset();
		FBPermissionManager.updatePermissionStatus(FBPermissionManager.FB_PERM_USER_CHECKIN, false);
		FriendsTest.menu(recent, recent.getString(R.string.menu_refresh));
		driver.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** A check-in without a place: its row can be tapped (no place page to open). */
	@Test
	public void checkinWithoutPlaceCanBeTapped() throws Exception {
		// Appends a third check-in, with no message and no place, after the last one in Cat's
		// check-ins feed.
		graph(GRAPH.replace("2011-02-01T08:00:00+0000\"}]}", "2011-02-01T08:00:00+0000\"},"
				+ "{\"id\":\"200005\",\"from\":{\"id\":\"100003\",\"name\":\"Cat Moss\"},\"created_time\":\"2011-01-01T08:00:00+0000\"}]}"));
		connect();
		driver.waitFor(() -> CoreServices.getFriendDataManager().findMatchingFacebookFriend(100003) != null);
		Activity recent = driver.start(new Intent("android.intent.action.loopt.facebook.journal").putExtra("facebook_id", 100003L));
		ListView list = recent.findViewById(android.R.id.list);
		driver.waitFor(() -> list.getChildCount() == 3);
		// Counting outside intents before the tap shows that the placeless row opens nothing
		// outside the app.
		int opened = driver.outside.size();
		list.performItemClick(list.getChildAt(2), 2, 2);
		driver.follow();
		assertEquals(opened, driver.outside.size());
	}

	/** created_time from 12:00 to 12:59 is read as that hour, not twelve hours early. */
	@Test
	public void noonCheckinTimeIsRead() throws Exception {
		FBCheckin checkin = FBCheckin.parseFromJson(new JSONObject(String.format(CHECKIN, "1", "2", "A B", "", "3", "P", "2011-03-01T12:30:00+0000")));
		// The expected value is the created_time in UTC milliseconds; a reading that took the 12
		// hour as 0 would give a value 43200000 ms smaller.
		assertEquals(1298982600000L, checkin.getCreateTimeInMills());
	}

	/** The backend offers the accounts among the Facebook friends; the invite goes out. */
	@Test
	public void inviteListsFacebookFriendsOnTheApp() {
		connect();
		Activity invite = driver.start(new Intent("android.intent.action.loopt.facebookinvite"));
		ListView list = invite.findViewById(android.R.id.list);
		// Only Bob is both a backend account and one of Ann's graph friends with a linked id; Cat
		// has no account and Cy is no friend.
		driver.waitFor(() -> list.getChildCount() == 1);
		assertTrue(AppDriver.texts(list.getChildAt(0)).contains("Bob Ray"));
		list.getChildAt(0).findViewById(R.id.add_friend_checkbox).performClick();
		invite.findViewById(R.id.invite_send_button).performClick();
		driver.waitFor(() -> invite.isFinishing());
		// The toast is the plural string for one invite.
		assertEquals(invite.getResources().getQuantityString(R.plurals.invitation_facebook_count, 1, 1), ShadowToast.getTextOfLatestToast());
	}

	/** A failed sync (the friend list cannot be read): the main menu says so and disconnects Facebook. */
	@Test
	public void failedSyncDisconnectsFromMainMenu() throws Exception {
		// Renaming the key leaves the friend list request without an answer, which the sync treats
		// as a failure.
		graph(GRAPH.replace("\"me/friends\"", "\"me/others\""));
		Activity menu = connect();
		// The failure invalidates the session; the toast and the missing saved session are checked
		// after that.
		driver.waitFor(() -> !facebook().isFacebookSessionValid(driver.app));
		assertEquals(menu.getString(R.string.facebook_connection_error), ShadowToast.getTextOfLatestToast());
		assertNull(FBSession.restore(driver.app));
	}
	/** A wall post to a Facebook friend (from the friend's actions), confirmed by a toast. */
	@Test
	public void facebookPingPostsToFriendsWall() {
		Activity menu = connect();
		driver.waitFor(() -> CoreServices.getFriendDataManager().findMatchingFacebookFriend(100003) != null);
		// The command center acts on the selected friend; the Facebook ping action opens a dialog
		// whose text goes to that friend's wall.
		LptCommandCenter commands = new LptCommandCenter(menu);
		commands.setSelectedFriend(CoreServices.getFriendDataManager().findMatchingFacebookFriend(100003));
		commands.handleContactAction(new LptContactAction(menu, LptContactAction.TYPE_FACEBOOK_PING));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.facebook_message)).setText("Lunch?");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(menu.getString(R.string.facebook_ping_success), ShadowToast.getTextOfLatestToast());
	}

	/** The sync caches the granted permissions; publishing ones are asked, refused, then granted. */
	@Test
	public void publishPermissionsAreAskedAndCached() {
		Activity menu = connect();
		// Once the friends' check-in permission shows as granted, the sync has cached the granted
		// set. Offline access is granted with it; publish_stream is not.
		driver.waitFor(() -> FBPermissionManager.isPermissionGranted(FBPermissionManager.FB_PERM_FRIENDS_CHECKIN));
		assertTrue(FBPermissionManager.isPermissionGranted(FBPermissionManager.FB_PERM_OFFLINE_ACCESS));
		assertFalse(FBPermissionManager.isPermissionGranted(FBPermissionManager.FB_PERM_PUBLISH_STREAM));

		List<Integer> answers = new ArrayList<>();
		// Each answer is stored as service times ten plus status, so 96 is service 9 with status
		// 6, and 95 is the same service with status 5.
		IFBListener callback = (service, status, message, data) -> answers.add(service * 10 + status);
		int[] publish = {FBPermissionManager.FB_PERM_PUBLISH_CHECKIN, FBPermissionManager.FB_PERM_PUBLISH_STREAM};
		Facebook.dialogAnswer = "deny";
		FBPermissionManager.invokePermisionDialog(menu, facebook().getFacebook(), callback, "app", publish);
		// Following the dialog lets the denied answer come back through the callback.
		driver.follow();
		assertEquals(List.of(96), answers);
		assertFalse(FBPermissionManager.isPermissionGranted(FBPermissionManager.FB_PERM_PUBLISH_STREAM));

		Facebook.dialogAnswer = "allow";
		FBPermissionManager.invokePermisionDialog(menu, facebook().getFacebook(), callback, "app", publish);
		driver.follow();
		assertTrue(FBPermissionManager.isPermissionGranted(FBPermissionManager.FB_PERM_PUBLISH_STREAM));
		// With both permissions cached, the third call answers 95 with no dialog, since no follow
		// comes before the check.
		FBPermissionManager.invokePermisionDialog(menu, facebook().getFacebook(), callback, "app", publish);
		assertEquals(List.of(96, 95, 95), answers);
	}
	/** A friend's places with two or more of the friend's check-ins (FQL check-ins read before places). */
	@Test
	public void heartedPlacesAreThoseCheckedInTwice() {
		connect();
		driver.waitFor(() -> CoreServices.getFriendDataManager().findMatchingFacebookFriend(100003) != null);
		Activity places = driver.start(new Intent("android.intent.action.loopt.facebook.friend.place").putExtra("facebook_id", 100003L));
		ListView list = places.findViewById(android.R.id.list);
		// Only place 300001 has two fql check-ins, so it alone is listed, with its count shown as
		// 2; place 300002 has one.
		driver.waitFor(() -> list.getChildCount() == 1);
		List<String> row = AppDriver.texts(list.getChildAt(0));
		assertEquals("Blue Door Cafe", row.get(0));
		assertTrue(row.contains(places.getString(R.string.friend_place_checkin_count, "2")));
	}
	/** From check-in: the Facebook toggle signs in, asks the publishing permissions and turns on; refused, it stays off. */
	@Test
	public void checkinToggleSignsInAndAsksPermissions() {
		// Leaves the first-run screen without connecting, so check-in starts with no Facebook
		// session.
		MainMenuTest.logIn(driver).findViewById(R.id.get_started_home_button).performClick();
		Activity checkin = driver.start(new Intent("android.intent.action.loopt.checkin"));
		CheckableImageView toggle = checkin.findViewById(R.id.facebook_toggle);
		Facebook.dialogAnswer = "deny";
		toggle.performClick();
		driver.follow();
		// A denied sign-in shows the login-failed toast and leaves the toggle unchecked.
		assertEquals(checkin.getString(R.string.facebook_login_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(toggle.isChecked());

		Facebook.dialogAnswer = "allow";
		toggle.performClick();
		// Once allowed, the toggle signs in, gets publish_checkin and marks the link setting
		// checked; the backend records the link later.
		driver.waitFor(toggle::isChecked);
		assertTrue(FBPermissionManager.isPermissionGranted(FBPermissionManager.FB_PERM_PUBLISH_CHECKIN));
		assertTrue(CoreServices.getSettingDataManager().isFBLinkChecked());
		driver.waitFor(() -> ann.facebookLinked);
	}
	/** A check-in and a deal share marked for Facebook reach the user's Facebook check-ins (read back by the app) and feed. */
	@Test
	public void checkinAndDealShareMarkedForFacebookArePosted() {
		driver.setDeviceLocation(37.5, -122.25);
		Activity menu = connect();
		Activity detail = PlacesTest.openPlace(driver, PlacesTest.place(server, "The Copper Tap"));
		driver.waitFor(() -> detail.findViewById(R.id.checkin_button) != null);
		detail.findViewById(R.id.checkin_button).performClick();
		Activity checkin = driver.follow();
		((EditText) checkin.findViewById(R.id.checkin_text)).setText("Great noodles");
		CheckableImageView toggle = checkin.findViewById(R.id.facebook_toggle);
		toggle.performClick();
		driver.waitFor(toggle::isChecked);
		checkin.findViewById(R.id.button_send).performClick();
		driver.waitFor(() -> driver.top() instanceof com.syleren.activity.checkin.PostCheckinActivity);
		// The server's journal stores the Facebook check-in id of the post, which must match the
		// id read back from Ann's own check-ins.
		assertTrue(server.journal.get(0).facebookCheckinId != 0);
		List<Integer> messages = new ArrayList<>();
		FacebookPlacesController controller = new FacebookPlacesController(menu, facebook(), (s, m, d) -> messages.add(m));
		facebook().addFBListener(controller);
		// Fetching Ann's own check-ins reports 1003 when done; the first entry is the one just
		// posted.
		controller.onFetchFacebookCheckin("100001", true);
		driver.waitFor(() -> messages.contains(1003));
		FBCheckin posted = facebook().getUserCheckin("100001").getFbUserCheckins().get(0);
		assertEquals("Great noodles", posted.getMessage());
		assertEquals("The Copper Tap", posted.getPlace().getName());
		assertEquals(server.journal.get(0).facebookCheckinId, Long.parseLong(posted.getId()));

		menu.findViewById(R.id.home_btn_deal).performClick();
		android.app.TabActivity hub = (android.app.TabActivity) driver.follow();
		ListView deals = hub.getLocalActivityManager().getCurrentActivity().findViewById(android.R.id.list);
		driver.waitFor(() -> deals.getCount() > 0);
		// The first deal row is clicked with a view the adapter builds, not a laid-out child of
		// the list.
		deals.performItemClick(deals.getAdapter().getView(0, null, deals), 0, 0);
		Activity deal = driver.follow();
		// The share button is tapped only after the make-deal button has text.
		driver.waitFor(() -> ((android.widget.TextView) deal.findViewById(R.id.makedealButton)).getText().length() > 0);
		deal.findViewById(R.id.share_facebook).performClick();
		Activity share = driver.follow();
		((EditText) share.findViewById(R.id.av_edt_deal_share_input)).setText("Join me");
		share.findViewById(R.id.av_btn_share_a_deal).performClick();
		driver.waitFor(() -> !server.deals.shares.isEmpty());
		List<JSONObject> feed = new ArrayList<>();
		// Reads Ann's feed through the app's Facebook session; the listener keeps only the first
		// post in the data array.
		new AsyncFacebookRunner(facebook().getFacebook()).request("100001/feed", new FBAyncRequestListener() {
			@Override
			public void onComplete(JSONObject answer) {
				feed.add(answer.optJSONArray("data").optJSONObject(0));
			}
		});
		driver.waitFor(() -> !feed.isEmpty());
		assertEquals("Join me", feed.get(0).optString("message"));
	}
}
