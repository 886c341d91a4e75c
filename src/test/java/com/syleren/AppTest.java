package com.syleren;

import backend.BackendServer;
import backend.State;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Base of the app's tests: the app, started fresh, with the replacement servers' state. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected final AppDriver driver = new AppDriver();
	protected State server;

	@Before
	public void serverState() {
		server = BackendServer.state();
	}
}
