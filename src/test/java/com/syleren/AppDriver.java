package com.syleren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.syleren.service.LptLocationService;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part for tests and the start command: sends intents to the app's activities
 * as Android would, follows every activity the app starts, and reads what a screen shows.
 */
public class AppDriver {
	public final Application app = RuntimeEnvironment.getApplication();
	public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	/** Actions that follow() does not start: their intents go to {@link #held} instead. */
	public final Set<String> hold = new HashSet<>();
	public final List<Intent> held = new ArrayList<>();
	/** The location service, which Android would create when the app binds it. */
	public final LptLocationService locationService;

	public AppDriver() {
		Intent bind = new Intent(app, LptLocationService.class);
		locationService = Robolectric.buildService(LptLocationService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), locationService.onBind(bind));
		setForeground(false);
	}

	/** Tells the app's process importance, as ActivityManager reports it. */
	public void setForeground(boolean foreground) {
		RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
		process.importance = foreground ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND : RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
	}

	/** Sends the MAIN/LAUNCHER intent and follows the activities that are started. */
	public Activity launch() {
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Starts the activity that the intent resolves to, then follows what it starts. */
	public Activity start(Intent intent) {
		Class<? extends Activity> type = resolve(intent);
		screens.add(Robolectric.buildActivity(type, intent).setup());
		return follow();
	}

	/** Runs the main looper and starts each activity the app asked for, until none is left. */
	public Activity follow() {
		for (;;) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && hold.contains(next.getAction())) {
				held.add(next);
				continue;
			}
			if (next == null || resolveOrNull(next) == null) {
				setForeground(top() != null);
				return top();
			}
			screens.add(Robolectric.buildActivity(resolve(next), next).setup());
		}
	}

	/** The newest activity that has not finished. */
	public Activity top() {
		for (int i = screens.size() - 1; i >= 0; i--) {
			Activity activity = screens.get(i).get();
			if (!activity.isFinishing()) {
				return activity;
			}
		}
		return null;
	}

	/** Idles the main looper until the condition holds, letting network threads answer. */
	public void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		follow();
	}

	/** The texts of the visible TextViews (buttons and fields included) of a screen, in order. */
	public static List<String> texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	/** The texts of the visible TextViews below a view. */
	public static List<String> texts(View root) {
		List<String> texts = new ArrayList<>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			if (text != null && text.length() > 0) {
				texts.add(text.toString());
			} else if (hint != null && hint.length() > 0) {
				texts.add("[" + hint + "]");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Activity> resolve(Intent intent) {
		String name = resolveOrNull(intent);
		if (name == null) {
			throw new AssertionError("no activity for " + intent);
		}
		try {
			return (Class<? extends Activity>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private String resolveOrNull(Intent intent) {
		if (intent.getComponent() != null) {
			return intent.getComponent().getClassName();
		}
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		return info == null ? null : info.activityInfo.name;
	}
}
