package com.syleren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.syleren.service.LptLocationService;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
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
	/** Intents that no activity of the app takes: Android hands them on to other apps. */
	public final List<Intent> outside = new ArrayList<>();
	/** Who started an intent (activity or outside app) for a result, and with which request code. */
	private final Map<Object, Object[]> resultCallers = new IdentityHashMap<>();
	/** Results waiting for their activity to come back to the front: {request code, result code, data}. */
	private final Map<Activity, List<Object[]>> pendingResults = new HashMap<>();
	private Location deviceLocation, gpsLocation;
	private RunningAppProcessInfo process;
	/**
	 * The task, bottom to top: the controllers of created activities and the records of those
	 * started below another in one go, which Android creates only when they reach the top.
	 */
	private final List<Object> task = new ArrayList<>();
	/** Activities Android has stopped (another is on top) or destroyed. */
	private final Set<Activity> stopped = new HashSet<>();
	private final Set<Activity> destroyed = new HashSet<>();
	/** The location service, which Android would create when the app binds it. */
	public final LptLocationService locationService;

	public AppDriver() {
		Intent bind = new Intent(app, LptLocationService.class);
		locationService = Robolectric.buildService(LptLocationService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), locationService.onBind(bind));
		setForeground(false);
	}

	/**
	 * Gives the device a location: from now on, while the app listens for network or GPS fixes,
	 * each provider reports this place, as a device's with a GPS fix would (the network's fix
	 * first, GPS's finer one after it).
	 */
	public void setDeviceLocation(double latitude, double longitude) {
		deviceLocation = new Location(LocationManager.NETWORK_PROVIDER);
		deviceLocation.setLatitude(latitude);
		deviceLocation.setLongitude(longitude);
		deviceLocation.setAccuracy(50);
		gpsLocation = new Location(deviceLocation);
		gpsLocation.setProvider(LocationManager.GPS_PROVIDER);
		gpsLocation.setAccuracy(10);
		shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	private LocationManager locations() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Tells the app's process importance, as ActivityManager reports it. The process is listed
	 * once: replacing the list would leave it empty for a moment, while the app's threads read it.
	 */
	public void setForeground(boolean foreground) {
		if (process == null) {
			process = new RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
			shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		}
		process.importance = foreground ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND : RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
	}

	/** Sends the MAIN/LAUNCHER intent and follows the activities that are started. */
	public Activity launch() {
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Starts the activity that the intent resolves to, then follows what it starts. */
	public Activity start(Intent intent) {
		open(intent);
		return follow();
	}

	/**
	 * Runs the main looper and does what Android does with what the app asked for: starts each
	 * activity (in the order asked) and service, and closes finished activities, resuming the one
	 * below; until nothing is left.
	 */
	public Activity follow() {
		for (;;) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Location fix : deviceLocation == null ? new Location[0] : new Location[] {deviceLocation, gpsLocation}) {
				if (!shadowOf(locations()).getLocationUpdateListeners(fix.getProvider()).isEmpty()) {
					fix.setTime(System.currentTimeMillis());
					shadowOf(locations()).simulateLocation(fix);
				}
			}
			List<Intent> asked = new ArrayList<>();
			for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null;) {
				asked.add(0, next);
			}
			Activity caller = top();
			Map<Intent, Integer> requestCodes = new IdentityHashMap<>();
			for (IntentForResult next; caller != null && (next = shadowOf(caller).getNextStartedActivityForResult()) != null;) {
				requestCodes.put(next.intent, next.requestCode);
			}
			boolean started = false;
			Intent last = null;
			for (Intent next : asked) {
				last = hold.contains(next.getAction()) || resolveOrNull(next) == null ? last : next;
			}
			for (Intent next : asked) {
				Object[] asker = requestCodes.getOrDefault(next, -1) >= 0 ? new Object[] {caller, requestCodes.get(next), ((RealTabs.Screen) shadowOf(caller)).asker(next)} : null;
				if (hold.contains(next.getAction())) {
					held.add(next);
				} else if (resolveOrNull(next) != null) {
					open(next, asker, next != last);
					started = true;
				} else {
					outside.add(next);
					if (asker != null) {
						resultCallers.put(next, asker);
					}
				}
			}
			for (Intent service; (service = shadowOf(app).getNextStartedService()) != null;) {
				Robolectric.buildService(resolveService(service), service).create().startCommand(0, 1);
				started = true;
			}
			if (!started && !closeFinished(true)) {
				setForeground(top() != null);
				return top();
			}
		}
	}

	/** The newest activity that has not finished. */
	public Activity top() {
		ActivityController<? extends Activity> top = topController();
		return top == null ? null : top.get();
	}

	/** The controller of the activity on top of the task (none while a record is on top). */
	@SuppressWarnings("unchecked")
	private ActivityController<? extends Activity> topController() {
		Object top = topEntry();
		return top instanceof ActivityController ? (ActivityController<? extends Activity>) top : null;
	}

	private Object topEntry() {
		for (int i = task.size() - 1; i >= 0; i--) {
			if (!(task.get(i) instanceof ActivityController) || !((ActivityController<?>) task.get(i)).get().isFinishing()) {
				return task.get(i);
			}
		}
		return null;
	}

	/** An activity in the task that Android has not created yet: its intent, who asked for its result, new intents for it. */
	private static final class Record {
		final Intent intent;
		final Object[] asker;
		final List<Intent> newIntents = new ArrayList<>();

		Record(Intent intent, Object[] asker) {
			this.intent = intent;
			this.asker = asker;
		}
	}

	/**
	 * Puts the intent's activity on top, as Android's standard launch mode and CLEAR_TOP do; as a
	 * record only (not created) when another is started above it in the same go.
	 */
	private void open(Intent intent) {
		open(intent, null, false);
	}

	private void open(Intent intent, Object[] asker, boolean record) {
		Class<? extends Activity> type = resolve(intent);
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = task.size() - 1; i >= 0; i--) {
				Object existing = task.get(i);
				boolean created = existing instanceof ActivityController;
				if ((created ? ((ActivityController<?>) existing).get().getClass() : resolve(((Record) existing).intent)) == type
						&& !(created && ((ActivityController<?>) existing).get().isFinishing())) {
					for (int j = task.size() - 1; j > i; j--) {
						finish(j);
					}
					if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
						closeFinished(false);
						if (created) {
							((ActivityController<?>) existing).newIntent(intent);
						} else {
							((Record) existing).newIntents.add(intent);
						}
						if (created || !record) {
							closeFinished(true);
						}
						return;
					}
					finish(i);
					break;
				}
			}
		}
		task.add(new Record(intent, asker));
		if (!record) {
			create(task.size() - 1);
		}
	}

	/** Finishes the activity at that place in the task: a record leaves it, its caller gets RESULT_CANCELED. */
	private void finish(int index) {
		Object entry = task.get(index);
		if (entry instanceof ActivityController) {
			((ActivityController<?>) entry).get().finish();
		} else {
			task.remove(index);
			Object[] asker = ((Record) entry).asker;
			if (asker != null) {
				pendingResults.computeIfAbsent((Activity) asker[0], a -> new ArrayList<>()).add(new Object[] {
						asker[1], Activity.RESULT_CANCELED, null, asker[2]});
			}
		}
	}

	/** Creates the activity of the record at that place in the task and brings it to the front, stopping those below. */
	private void create(int index) {
		Record record = (Record) task.get(index);
		for (ActivityController<? extends Activity> below : screens) {
			if (!destroyed.contains(below.get()) && stopped.add(below.get())) {
				below.windowFocusChanged(false);
				below.pause();
				below.stop();
			}
		}
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(resolve(record.intent), record.intent).create().start().postCreate(null);
		for (Intent next : record.newIntents) {
			screen.newIntent(next);
		}
		screen.resume().visible().topActivityResumed(true);
		screens.add(screen);
		task.set(index, screen);
		screen.windowFocusChanged(true);
		if (record.asker != null) {
			resultCallers.put(screen.get(), record.asker);
		}
	}

	/**
	 * Destroys finished activities and, if asked, brings the newest live one back to the front;
	 * true when it did.
	 */
	private boolean closeFinished(boolean resumeTop) {
		for (ActivityController<? extends Activity> screen : screens) {
			if (screen.get().isFinishing() && destroyed.add(screen.get())) {
				if (stopped.add(screen.get())) {
					screen.pause();
					screen.stop();
				}
				screen.destroy();
				Object[] asker = resultCallers.remove(screen.get());
				if (asker != null) {
					pendingResults.computeIfAbsent((Activity) asker[0], a -> new ArrayList<>()).add(new Object[] {
							asker[1], shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent(), asker[2]});
				}
			}
		}
		if (resumeTop && shadowOf(app).peekNextStartedActivity() != null) {
			return true; // a finishing activity started another (on another thread): that one comes to the front
		}
		if (resumeTop && topEntry() instanceof Record) {
			create(task.indexOf(topEntry()));
			return true;
		}
		ActivityController<? extends Activity> top = topController();
		if (resumeTop && top != null && stopped.remove(top.get())) {
			for (Object[] result : pendingResults.getOrDefault(top.get(), new ArrayList<>())) {
				shadowOf((Activity) result[3]).callOnActivityResult((Integer) result[0], (Integer) result[1], (Intent) result[2]);
			}
			pendingResults.remove(top.get());
			top.restart();
			top.resume();
			top.windowFocusChanged(true);
			return true;
		}
		return false;
	}

	/** The other app that took {@code request} finishes with a result, which goes to the activity that asked. */
	public void answer(Intent request, int resultCode, Intent data) {
		Object[] asker = resultCallers.remove(request);
		shadowOf((Activity) asker[2]).callOnActivityResult((Integer) asker[1], resultCode, data);
		follow();
	}

	/**
	 * Plays a WebView's page load, which Robolectric does not do: fetches the page the view was
	 * asked for from the replacement backend and hands each URL it is redirected to, and the last
	 * one, to the view's client as started and finished pages; returns each status and URL.
	 */
	public List<String> loadPage(WebView web) throws IOException {
		List<String> loaded = new ArrayList<>();
		WebViewClient client = shadowOf(web).getWebViewClient();
		String url = shadowOf(web).getLastLoadedUrl();
		while (url != null) {
			client.onPageStarted(web, url, null);
			HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
			page.setInstanceFollowRedirects(false);
			int status = page.getResponseCode();
			String next = status / 100 == 3 ? new URL(new URL(url), page.getHeaderField("Location")).toString() : null;
			loaded.add(status + " " + url);
			java.io.InputStream body = status >= 400 ? page.getErrorStream() : page.getInputStream();
			if (body != null) {
				body.readAllBytes();
			}
			page.disconnect();
			if (next == null) {
				client.onPageFinished(web, url);
			}
			url = next;
			follow();
		}
		return loaded;
	}

	/** Follows the app until the condition holds, letting network threads answer (30 s at most: a loaded machine is slow). */
	public void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			follow();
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

	@SuppressWarnings("unchecked")
	private Class<? extends Service> resolveService(Intent intent) {
		try {
			return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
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
