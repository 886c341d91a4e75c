/*
 * Checks how the app's location manager reports the device position to the test server. Each test
 * stores a session in the preferences through signIn, sets the shadow location providers and cell
 * tower, triggers refreshLocation through refresh, and then polls the server's copy of the user
 * with waitUntil while idling the main looper. A position comes either from a simulated network
 * fix or, with both providers off, from a tower looked up in server.cellTowers under an
 * mcc:mnc:lac:cid key. The listener records service-2 messages, so a failure that stores nothing
 * can still be awaited. Reads of user state take the server's lock.
 */
package com.syleren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import backend.State;

import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.log.LogEntry;
import com.syleren.log.LoggerFactory;
import com.syleren.managers.LooptPreferenceManager;
import com.syleren.managers.LptLocationManager;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

public class LocationReportingTest extends AppTest {
	private static final long HOUR = 60 * 60 * 1000L;

	private State.User user;
	/**
	 * Wrapped with Collections.synchronizedList so that adds from the listener and the contains
	 * checks in waitUntil do not race.
	 */
	private final List<Integer> locationMessages = Collections.synchronizedList(new ArrayList<Integer>());
	private final ILptServiceListener locationListener = new ILptServiceListener() {
		public Object handleMessage(int service, int message, Object data) {
			// Only messages of service 2 are kept, and every call returns null.
			if (service == 2) {
				locationMessages.add(message);
			}
			return null;
		}
	};

	@After
	public void stopListening() {
		// Detaches the listener that refresh added so it does not outlive the test.
		CoreServices.getServiceDelegator().removeListener(locationListener);
	}

	@Test
	public void backgroundNetworkFixIsReportedAndRefreshModeStored() {
		signIn(System.currentTimeMillis());
		synchronized (server) {
			user.locationRefresh = 2; // foreground only: automatic refresh turns off
		}
		LooptPreferenceManager.setBooleanValue(driver.app, "locationRefreshEnable", true);
		ShadowLocationManager locations = providers(true);

		refresh(false);
		// The fix is simulated only once the app has registered for network updates; before that,
		// no listener would receive it.
		waitUntil(() -> !locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(37.5);
		fix.setLongitude(-122.25);
		fix.setAccuracy(120);
		fix.setTime(System.currentTimeMillis());
		locations.simulateLocation(fix);

		// Also waits for the app to clear locationRefreshEnable, following the refresh mode 2 set
		// on the server above.
		waitUntil(() -> location() != null && !LooptPreferenceManager.getBooleanValue(driver.app, "locationRefreshEnable"));
		State.Location stored = location();
		// Stored coordinates are degrees times 100000, so 37.5 becomes 3750000 and -122.25 becomes
		// -12225000; the accuracy of 120 is kept as the uncertainty.
		assertEquals(3750000, stored.lat);
		assertEquals(-12225000, stored.lon);
		assertEquals(120, stored.uncertainty);
		assertFalse(stored.foreground);
	}

	@Test
	@Config(qualifiers = "mcc310-mnc260")
	public void withoutFixTheCellTowerGivesTheLocation() {
		signIn(System.currentTimeMillis());
		LooptPreferenceManager.setBooleanValue(driver.app, "locationRefreshEnable", true);
		providers(false);
		cell(1234, 56789);
		synchronized (server) {
			server.cellTowers.put("310:260:1234:56789", new double[] {40.75, -73.5});
		}

		refresh(false);

		waitUntil(() -> location() != null);
		assertEquals(4075000, location().lat);
		assertEquals(-7350000, location().lon);
		// With no fix, the tower's position is stored with an uncertainty of 200: 40.75 gives
		// 4075000 and -73.5 gives -7350000.
		assertEquals(200, location().uncertainty);
	}

	@Test
	public void unknownCellTowerReportsFailureThenAKnownOneIsFound() {
		signIn(System.currentTimeMillis());
		providers(false);
		// Without a qualifier the key starts 0:0, and no tower 0:0:1:2 exists yet, so the first
		// lookup finds nothing.
		cell(1, 2);

		refresh(true);

		// Message 92 on service 2 is awaited as the sign of the failed lookup, and no location is
		// stored.
		waitUntil(() -> locationMessages.contains(92));
		assertNull(location());

		// The not-found reply gave its connection back: the next lookup is answered at once.
		synchronized (server) {
			server.cellTowers.put("0:0:1:2", new double[] {48.5, 2.25});
		}
		// The second refresh uses the same cell, now known, and stores 48.5 as 4850000.
		refresh(true);
		waitUntil(() -> location() != null);
		assertEquals(4850000, location().lat);
	}

	@Test
	public void refreshWithoutSessionIsSkipped() {
		// The user exists on the server, but no session is put in the preferences, unlike signIn.
		user = server.addUser("bo@mail.example", "5550001111", "secret1", "Bo", "Ray", 315532800000L);
		ShadowLocationManager locations = providers(true);

		refresh(false);

		waitUntil(() -> logged("CELLSESSION is null"));
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
		assertNull(location());
	}

	/** A foreground refresh with a session 13 hours old, the stored password right or stale; returns the old session. */
	private String refreshWithOldSession(boolean stalePassword) {
		// Thirteen hours back puts the stored session past the 12-hour age that the renewal test
		// names.
		signIn(System.currentTimeMillis() - 13 * HOUR);
		LooptPreferenceManager.setStringValue(driver.app, "u_email", user.email);
		// With stalePassword the preferences hold a password that differs from the server's.
		LooptPreferenceManager.setStringValue(driver.app, "u_password", stalePassword ? "oldpass" : user.password);
		String oldSession = LooptPreferenceManager.getStringValue(driver.app, "u_session_id");
		providers(false);
		cell(7, 8);
		synchronized (server) {
			server.cellTowers.put("0:0:7:8", new double[] {51.5, -0.125});
		}

		refresh(true);

		// Both cases end with a stored location, so the helper returns only after the report.
		waitUntil(() -> location() != null);
		return oldSession;
	}

	@Test
	public void foregroundRefreshRenewsASessionOlderThan12Hours() {
		String oldSession = refreshWithOldSession(false);
		String newSession = LooptPreferenceManager.getStringValue(driver.app, "u_session_id");
		assertNotEquals(oldSession, newSession);
		// The new hex session is decoded back to bytes and must map to the same user on the
		// server, and its stored timestamp must fall within the last hour.
		assertEquals(user, server.sessionUser(LptUtil.hexStringToByteArray(newSession)));
		assertTrue(System.currentTimeMillis() - LooptPreferenceManager.getLongValue(driver.app, "u_last_session_timestamp") < HOUR);
		assertTrue(location().foreground);
	}

	@Test
	public void refusedRenewalKeepsTheSession() {
		String session = refreshWithOldSession(true);
		// With the stale password the preferences keep the old session, while the helper has still
		// seen a location stored.
		assertEquals(session, LooptPreferenceManager.getStringValue(driver.app, "u_session_id"));
	}

	/** A user whose session, last renewed at {@code sessionTime}, the app has stored. */
	private void signIn(long sessionTime) {
		user = server.addUser("ann@mail.example", "5551234567", "secret1", "Ann", "Lee", 315532800000L);
		byte[] session = server.newSession(user);
		// The session is kept as a hex string, the form the tests read back and decode with
		// hexStringToByteArray.
		LooptPreferenceManager.setStringValue(driver.app, "u_session_id", LptUtil.byteArrayToHexString(session));
		LooptPreferenceManager.setLongValue(driver.app, "u_last_session_timestamp", sessionTime);
	}

	private ShadowLocationManager providers(boolean networkEnabled) {
		ShadowLocationManager locations = shadowOf((LocationManager) driver.app.getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, networkEnabled);
		// GPS is always off, so a position can only come from the network provider or the cell
		// tower.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		return locations;
	}

	private void cell(int lac, int cid) {
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(lac, cid);
		shadowOf((TelephonyManager) driver.app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
	}

	/** Asks the location manager for a refresh, as the main menu does; it binds the service first. */
	private void refresh(boolean foreground) {
		// Foreground is set on the driver before the refresh, and the stored location's foreground
		// flag is then checked against it.
		driver.setForeground(foreground);
		CoreServices.getServiceDelegator().addListener(locationListener);
		LptLocationManager.initLocationManager(driver.app).refreshLocation();
	}

	private State.Location location() {
		synchronized (server) {
			return user.location;
		}
	}

	private static boolean logged(String text) {
		synchronized (LoggerFactory.getLogger()) {
			for (LogEntry entry : LoggerFactory.getLogger().getLogs()) {
				if (entry.message.contains(text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Idles the main looper (not following activities) until the condition holds. */
	private static void waitUntil(BooleanSupplier condition) {
		// The condition is checked before the deadline, so a condition already true never fails;
		// after about 10 seconds of false results the assertion fails.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			// Each pass runs pending main-looper work and then sleeps 20 ms so other threads can
			// progress.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
