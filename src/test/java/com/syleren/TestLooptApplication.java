package com.syleren;

import backend.BackendServer;

import java.lang.reflect.Field;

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

	@Override
	public void onCreate() {
		try {
			BackendServer.start();
			BackendServer.reset();
			for (String[] entry : STATICS) {
				Class<?> type = Class.forName(entry[0]);
				for (int i = 1; i < entry.length; i++) {
					Field field = type.getDeclaredField(entry[i]);
					field.setAccessible(true);
					field.set(null, field.getType() == boolean.class ? (Object) false : null);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}
}
