/*
 * A Robolectric test of the Twitter link cycle, driven from the main menu: settings, link screen,
 * sign-in web page, then unlinking, with each step checked on the screens and on the test server's
 * user.
 */
package com.syleren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.syleren.activity.main.MainMenuActivity;
import com.syleren.activity.settings.TwitterSettingActivity;
import com.syleren.activity.utils.LooptTwitterWebviewActivity;

import org.junit.Test;

/** The Twitter link status, the link-up step, the sign-in page, the main menu's row. */
public class TwitterLinkTest extends SettingsAppTest {

	@Test
	public void connectThroughTheSignInPageThenDisconnect() throws Exception {
		Activity menu = mainMenu();
		// The visible Twitter row shows that the main menu has loaded Ann's unlinked state.
		driver.waitFor(() -> menu.findViewById(R.id.twitter_auth_button).getVisibility() == View.VISIBLE);
		// Opens settings from the main menu and taps the "linkup" preference.
		Activity twitter = pref(click(menu, R.id.setting_button_invoke), "linkup");
		assertTrue(twitter instanceof TwitterSettingActivity);
		assertEquals("No Twitter account is linked.", text(twitter, R.id.av_txt_twitter_status));

		twitter.findViewById(R.id.av_btn_twitter_link).performClick();
		driver.waitFor(() -> driver.follow() instanceof LooptTwitterWebviewActivity);
		Activity page = driver.top();
		// Loading the sign-in page through the driver links Ann on the test server, and the page
		// then closes itself.
		driver.loadPage((WebView) page.findViewById(R.id.loopt_webview));
		assertTrue(ann.twitterLinked);
		assertTrue(page.isFinishing());
		driver.waitFor(() -> text(twitter, R.id.av_txt_twitter_status).equals("Your Twitter account is linked."));
		assertEquals("Disconnect", text(twitter, R.id.av_btn_twitter_link));

		twitter.findViewById(R.id.main_menu).performClick();
		assertTrue(driver.follow() instanceof MainMenuActivity);
		// Once the account is linked, the main menu hides its Twitter row.
		driver.waitFor(() -> menu.findViewById(R.id.twitter_auth_button).getVisibility() == View.GONE);

		Activity again = pref(click(menu, R.id.setting_button_invoke), "linkup");
		again.findViewById(R.id.av_btn_twitter_link).performClick();
		// Tapping the button on a linked account unlinks it, and the label returns to "Connect
		// Twitter".
		driver.waitFor(() -> text(again, R.id.av_btn_twitter_link).equals("Connect Twitter"));
		assertFalse(ann.twitterLinked);
	}
}
