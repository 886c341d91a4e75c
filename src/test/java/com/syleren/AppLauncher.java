package com.syleren;

import android.app.Activity;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): launches the app as its host would and prints each screen it
 * reaches with the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		BackendServer.start();
		AppDriver driver = new AppDriver();
		driver.launch();
		for (int i = 0; i < driver.screens.size(); i++) {
			Activity screen = driver.screens.get(i).get();
			System.out.println("== " + screen.getClass().getName() + (screen.isFinishing() ? " (finished)" : ""));
			for (String text : AppDriver.texts(screen)) {
				System.out.println("   " + text);
			}
		}
	}
}
