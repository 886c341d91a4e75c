package com.syleren;

import backend.BackendServer;

import com.syleren.network.NetworkProvider;
import com.syleren.service.ServiceDelegator;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The application Robolectric builds for each test in place of LooptApplication (it looks for
 * "Test" + the manifest's class name). Each test is a new process for the app: the replacement
 * servers are up before the app starts, and the app's static singletons, which would otherwise
 * outlive Robolectric's application, start empty.
 */
public class TestLooptApplication extends LooptApplication {
	private static final String[][] STATICS = {
			{"com.syleren.data.UserState", "currentState"},
			{"com.syleren.network.NetworkProvider", "providers"},
			{"com.syleren.activity.main.RootActivity", "hasStartedOnce", "isUnrolling", "instance"},
			{"com.syleren.activity.login.LoginActivity", "state", "instance"},
			{"com.syleren.managers.LptLocationManager", "manager"},
			{"com.syleren.managers.ContactManager", "instance"},
			{"com.syleren.data.LptServerMessage", "instance"},
	};

	/** Facebook caches kept in statics, new and empty for each new app. */
	private static final String[][] CACHES = {
			{"com.facebook.handlers.FBPermissionManager", "permissionMap", "listeners"},
			{"com.facebook.handlers.FBFriendHeartedPlaceManager", "mUserHeartedPlaceCache"},
			{"com.facebook.handlers.FacebookManager", "fbFriendNeedDetails"},
	};

	@Override
	public void onCreate() {
		try {
			finishRequestsOfLastApp();
			BackendServer.start();
			BackendServer.reset();
			DeviceContacts.clear();
			for (String[] entry : STATICS) {
				Class<?> type = Class.forName(entry[0]);
				for (int i = 1; i < entry.length; i++) {
					Field field = type.getDeclaredField(entry[i]);
					field.setAccessible(true);
					field.set(null, field.getType() == boolean.class ? (Object) false : null);
				}
			}
			for (String[] entry : CACHES) {
				for (int i = 1; i < entry.length; i++) {
					Field field = Class.forName(entry[0]).getDeclaredField(entry[i]);
					field.setAccessible(true);
					// A new empty one, as a new process has: a thread of the earlier app keeps its own.
					field.set(null, field.get(null).getClass().getDeclaredConstructor().newInstance());
				}
			}
			com.facebook.android.Facebook.dialogAnswer = "allow";
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// The delegator is a final static: its listeners (activities and managers of earlier
		// tests' apps) are dropped instead.
		ServiceDelegator.getServiceDelegator().removeAllListeners();
		super.onCreate();
	}

	/**
	 * The earlier test's app may still have requests in flight: they are answered against the
	 * state they were made for (not as invalid sessions by the fresh one) and no more are taken.
	 */
	private static void finishRequestsOfLastApp() throws Exception {
		Field providers = NetworkProvider.class.getDeclaredField("providers");
		Field pool = NetworkProvider.class.getDeclaredField("pool");
		providers.setAccessible(true);
		pool.setAccessible(true);
		NetworkProvider[] last = (NetworkProvider[]) providers.get(null);
		for (int i = 0; last != null && i < last.length; i++) {
			ThreadPoolExecutor executor = (ThreadPoolExecutor) pool.get(last[i]);
			executor.shutdown();
			executor.awaitTermination(10, TimeUnit.SECONDS);
		}
	}
}
