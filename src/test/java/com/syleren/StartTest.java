/*
 * Checks that a launch with no stored session opens the login screen.
 */
package com.syleren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.syleren.activity.login.LoginActivity;
import com.syleren.service.CoreServices;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void launchWithoutSessionShowsLogin() {
		assertTrue(driver.app instanceof LooptApplication);
		// The core service must exist before any screen is launched.
		assertTrue(CoreServices.getCoreService() != null);

		Activity screen = driver.launch();

		assertEquals(LoginActivity.class, screen.getClass());
		assertTrue(AppDriver.texts(screen).contains("Log in"));
	}
}
