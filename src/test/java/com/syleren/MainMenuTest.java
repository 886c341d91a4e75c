/*
 * Tests the main menu against the test server with Ann and Bob as friends. logIn goes through the
 * login screen up to the connect-Facebook screen that a first main menu opens, and the tests then
 * reopen the menu by intent. They check that the controller screen finishes, Bob is preloaded, and
 * the connect screen leads back to the menu. They also check that the sharing and notification
 * panel matches the server and that each button starts the expected action and category, through
 * assertStarts.
 */
package com.syleren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syleren.activity.main.MainControllerActivity;
import com.syleren.activity.main.MainMenuActivity;
import com.syleren.activity.utils.ConnectToFacebookActivity;
import com.syleren.service.CoreServices;

import backend.State;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class MainMenuTest extends AppTest {
	/**
	 * Category that several menu buttons put on the intents they start.
	 */
	static final String MAIN = "android.intent.category.loopt.main";

	State.User ann, bob;

	@Before
	public void users() {
		ann = server.addUser("ann@mail.example", "5551234567", "secret1", "Ann", "Lee", 315532800000L);
		bob = server.addUser("bob@mail.example", "", "secret2", "Bob", "Ray", 315532800000L);
		server.addFriend(ann, bob);
	}

	/** Logs Ann in through the login screen; the first main menu opens the connect-Facebook screen. */
	static Activity logIn(AppDriver driver) {
		Activity login = driver.launch();
		((EditText) login.findViewById(R.id.email_edit)).setText("ann@mail.example");
		((EditText) login.findViewById(R.id.password_edit)).setText("secret1");
		login.findViewById(R.id.login_login_button).performClick();
		// follow is polled until the connect-Facebook screen is on top.
		driver.waitFor(() -> driver.follow() instanceof ConnectToFacebookActivity);
		return driver.top();
	}

	/** Login, friends pre-loaded, main menu, connect-Facebook once, Skip back to the menu. */
	@Test
	public void firstMainMenuOffersFacebookOnceAndSkipReturns() {
		Activity connect = logIn(driver);
		// The controller screen that led here is among the driver's screens and is finishing.
		assertTrue(driver.screens.stream().anyMatch(s -> s.get() instanceof MainControllerActivity && s.get().isFinishing()));
		assertNotNull(CoreServices.getFriendDataManager().findMatchingFriend(bob.id));
		assertTrue(AppDriver.texts(connect).contains("Get started"));

		connect.findViewById(R.id.get_started_home_button).performClick();
		// Tapping get_started_home_button leaves the connect screen with the main menu on top.
		assertTrue(driver.follow() instanceof MainMenuActivity);

		// Starting the menu again shows the menu itself, so the connect screen is offered only
		// once.
		driver.start(new Intent("android.intent.action.loopt.mainmenu"));
		assertTrue(driver.top() instanceof MainMenuActivity);
	}

	/** The panel shows sharing and notifications; each button starts its screen. */
	@Test
	public void mainMenuShowsStateAndStartsScreens() {
		// The connect screen from the first login is finished before the menu is started by
		// intent.
		logIn(driver).finish();
		// One pushed ping gives a notification count of 1.
		server.pushNotification(ann, State.Notification.ping(bob, "hi", 3738463, -12208130));
		Activity menu = driver.start(new Intent("android.intent.action.loopt.mainmenu"));
		driver.waitFor(() -> "1".equals(text(menu, R.id.number_notification))
				&& "1".equals(text(menu, R.id.location_sharing_message_count)));
		assertEquals("Sharing on", text(menu, R.id.location_sharing_panel_state));
		// A count of 1 is followed by the singular word friend.
		assertEquals("friend", text(menu, R.id.location_sharing_message_end));

		assertStarts(menu, R.id.home_btn_map, "loopt.friend.map", MAIN);
		assertStarts(menu, R.id.home_btn_friend, "loopt.friend.tab", MAIN);
		assertStarts(menu, R.id.home_btn_me, "loopt.friend.me_tab", null);
		assertStarts(menu, R.id.home_btn_places, "loopt.places", MAIN);
		assertStarts(menu, R.id.home_btn_deal, "loopt.deal.tab", null);
		assertStarts(menu, R.id.setting_button_invoke, "loopt.setting", MAIN);
		assertStarts(menu, R.id.notification_layout, "loopt.notification_list", null);
		assertStarts(menu, R.id.location_sharing_layout, "loopt.locationshare", null);
		// The help button also passes help_option 1.
		assertEquals(1, assertStarts(menu, R.id.main_help_button, "loopt.help", null).getIntExtra("help_option", 0));

		menu.findViewById(R.id.twitter_auth_button).performClick();
		IntentForResult twitter = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals("android.intent.action.loopt.linkupactivity", twitter.intent.getAction());
		// Twitter is started for a result with request code 1 and linkup type 2.
		assertEquals((byte) 2, twitter.intent.getByteExtra("loopt_linkup_type", (byte) 0));
		assertEquals(1, twitter.requestCode);
	}

	/** Sharing off on the server: the panel says so and shows no count. */
	@Test
	public void panelShowsSharingOff() {
		logIn(driver).finish();
		// Refresh mode 1 is sharing off on the server.
		ann.locationRefresh = 1;
		Activity menu = driver.start(new Intent("android.intent.action.loopt.mainmenu"));
		driver.waitFor(() -> "Sharing off".equals(text(menu, R.id.location_sharing_panel_state)));
		assertEquals("Your location is hidden from all friends", text(menu, R.id.location_sharing_message_start));
		assertEquals(View.GONE, menu.findViewById(R.id.location_sharing_message_count).getVisibility());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private Intent assertStarts(Activity menu, int button, String action, String category) {
		menu.findViewById(button).performClick();
		Intent started = shadowOf(driver.app).getNextStartedActivity();
		assertEquals("android.intent.action." + action, started.getAction());
		// getCategories gives null when an intent has none, so a null category means no category
		// may be set; otherwise the intent must have exactly that one.
		assertEquals(category == null ? null : Collections.singleton(category), started.getCategories());
		// The intent is returned so callers can check its extras.
		return started;
	}
}
