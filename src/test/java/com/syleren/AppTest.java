package com.syleren;

import backend.BackendServer;
import backend.State;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Map;

import org.junit.After;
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

	/** Lets the app's own threads finish and their answers run, so that none lands in the next test's start. */
	@After
	public void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (appThreadBusy() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean appThreadBusy() {
		Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
		threads.remove(Thread.currentThread());
		for (StackTraceElement[] frames : threads.values()) {
			for (StackTraceElement frame : frames) {
				if (frame.getClassName().startsWith("com.syleren.")) {
					return true;
				}
			}
		}
		return false;
	}
}
