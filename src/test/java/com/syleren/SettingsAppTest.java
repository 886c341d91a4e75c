package com.syleren;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.syleren.activity.main.MainMenuActivity;

import backend.State;

import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;

/** Base of the settings tests: Ann (friend of Bob) logs in and reaches the main menu. */
public abstract class SettingsAppTest extends AppTest {
	State.User ann, bob;

	@Before
	public void users() {
		ann = server.addUser("ann@mail.example", "5551234567", "secret1", "Ann", "Lee", 315532800000L);
		bob = server.addUser("bob@mail.example", "5559876543", "secret2", "Bob", "Ray", 315532800000L);
		server.addFriend(ann, bob);
	}

	/** Logs in from the login screen and skips the first connect-Facebook screen. */
	Activity mainMenu(String login, String password) {
		Activity screen = driver.top() == null ? driver.launch() : driver.top();
		type(screen, R.id.email_edit, login);
		type(screen, R.id.password_edit, password);
		screen.findViewById(R.id.login_login_button).performClick();
		driver.waitFor(() -> driver.follow() instanceof MainMenuActivity
				|| driver.top() != null && driver.top().findViewById(R.id.get_started_home_button) != null);
		if (!(driver.top() instanceof MainMenuActivity)) {
			driver.top().findViewById(R.id.get_started_home_button).performClick();
		}
		return driver.follow();
	}

	Activity mainMenu() {
		return mainMenu("ann@mail.example", "secret1");
	}

	/** Logs out from My profile, which leaves the login screen on top. */
	Activity logOut() {
		Activity profile = driver.start(new Intent("android.intent.action.loopt.settings.my_profile"));
		profile.findViewById(R.id.me_settings_log_out).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return driver.follow();
	}

	/** Waits until the app has no request to the backend in flight. */
	void networkIdle() {
		driver.waitFor(() -> {
			try {
				java.lang.reflect.Field providers = com.syleren.network.NetworkProvider.class.getDeclaredField("providers");
				java.lang.reflect.Field pool = com.syleren.network.NetworkProvider.class.getDeclaredField("pool");
				providers.setAccessible(true);
				pool.setAccessible(true);
				for (Object provider : (Object[]) providers.get(null)) {
					java.util.concurrent.ThreadPoolExecutor executor = (java.util.concurrent.ThreadPoolExecutor) pool.get(provider);
					if (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()) {
						return false;
					}
				}
				return true;
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
	}

	/** Taps a view and follows what the app starts. */
	Activity click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		return driver.follow();
	}

	/** Taps the preference row with this key, as the list does. */
	Activity pref(Activity settings, String key) {
		PreferenceScreen screen = ((PreferenceActivity) settings).getPreferenceScreen();
		ListAdapter rows = screen.getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (key.equals(((Preference) rows.getItem(i)).getKey())) {
				screen.onItemClick(null, null, i, i);
				return driver.follow();
			}
		}
		throw new AssertionError("no preference " + key);
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
