/*
 * Robolectric tests of session handling. storeSession writes a login into the app's saved state
 * after earlier requests have finished. The app is then launched, and the test follows its screens
 * to the main menu or the login screen. awaitRequests reads the network provider's private thread
 * pool to tell when every request sent so far has been handled.
 */
package com.syleren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.syleren.activity.login.LoginActivity;
import com.syleren.activity.main.MainMenuActivity;
import com.syleren.activity.main.RootActivity;
import com.syleren.data.UserState;
import com.syleren.network.NetworkProvider;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;

import backend.State;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;

/** Launch with a stored session, recovery of an invalid session, logout. */
public class SessionTest extends AppTest {
	private State.User ann;

	@Before
	public void account() {
		ann = server.addUser("ann@mail.example", "5551234567", "secret1", "Ann", "Lee", 315532800000L);
		driver.hold.add(LoginTest.CONNECT_FACEBOOK);
	}

	/** Waits until the app's backend requests sent so far have been answered and handled. */
	static void awaitRequests(AppDriver driver) {
		try {
			// The pool is private, so it is read by reflection; a missing field fails the test.
			Field field = NetworkProvider.class.getDeclaredField("pool");
			field.setAccessible(true);
			ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(CoreServices.getNetworkProvider());
			// The completed-task count catches up with the total task count only when nothing is
			// queued or running.
			driver.waitFor(() -> pool.getCompletedTaskCount() == pool.getTaskCount());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Gives the app the state it loads from a stored login: session, id, e-mail, password. The
	 * requests the app sent at start-up without a session finish first, as their -2 replies
	 * would otherwise count against the stored one.
	 */
	static void storeSession(AppDriver driver, State.User account, byte[] session, String password) {
		awaitRequests(driver);
		UserState user = CoreServices.getUserState();
		user.setCellSession(session);
		user.setMyID(account.id);
		user.setEmail(account.email);
		user.setPassword(password);
		// Marks the session as last valid one minute ago.
		user.setLastValidSessionTimeStamp(System.currentTimeMillis() - 60000);
		// The launched app loads these values from the saved preferences.
		user.saveToSharedPreferences();
	}

	@Test
	public void storedSessionLaunchesMainMenu() {
		// A session the test server knows, so the launch goes straight to the main menu.
		storeSession(driver, ann, server.newSession(ann), "secret1");

		driver.launch();

		driver.waitFor(() -> driver.follow() instanceof MainMenuActivity);
	}

	@Test
	public void invalidSessionIsRenewedWithStoredPassword() {
		// A fresh id matches no session on the server, so the app must log in again with the
		// stored password.
		storeSession(driver, ann, State.newId(), "secret1");
		driver.setForeground(true);

		driver.launch();

		driver.waitFor(() -> driver.follow() instanceof MainMenuActivity);
		// The renewed session must belong to Ann.
		assertSame(ann, server.sessionUser(CoreServices.getUserState().getCellSession()));
	}

	@Test
	public void failedRenewalLogsOut() {
		// The wrong stored password makes the renewal fail.
		storeSession(driver, ann, State.newId(), "oldpass");
		driver.setForeground(true);

		driver.launch();

		driver.waitFor(() -> driver.follow() instanceof LoginActivity);
		assertTrue(LptUtil.isBlankGUID(UserState.loadCellSessionFromSharedPreference(driver.app)));
	}

	@Test
	public void logoutReturnsToLogin() {
		storeSession(driver, ann, server.newSession(ann), "secret1");
		driver.launch();
		driver.waitFor(() -> driver.follow() instanceof MainMenuActivity);
		// The main menu's own requests finish first, so none can land after the logout.
		awaitRequests(driver);

		RootActivity.instance.logoutFromLoopt();

		assertEquals(LoginActivity.class, driver.follow().getClass());
		assertTrue(LptUtil.isBlankGUID(UserState.loadCellSessionFromSharedPreference(driver.app)));
		assertFalse(CoreServices.getUserState().isLogined());
		// Logging out unbinds at least one service connection.
		assertFalse(shadowOf(driver.app).getUnboundServiceConnections().isEmpty());
	}
}
