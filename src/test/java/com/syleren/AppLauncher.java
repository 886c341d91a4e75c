package com.syleren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.syleren.data.LptContactAction;

import org.robolectric.util.ReflectionHelpers;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.app.SearchManager;
import android.widget.Toast;

import com.android.internal.view.menu.MenuBuilder;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import android.widget.DatePicker;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.text.Spanned;
import android.text.style.ClickableSpan;

import backend.BackendServer;
import backend.State;

import com.syleren.managers.ImageManager;
import com.syleren.util.LptUtil;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The start command (see README): launches the app as its host would and prints each screen it
 * reaches with the texts it shows. The system property app.steps holds what the user does next,
 * steps separated by ';' (a ';' inside a step is written '\;'):
 * <ul>
 * <li>user EMAIL PHONE PASSWORD FIRST LAST YYYY-MM-DD [FACEBOOK_ID]: adds an account to the
 * replacement backend (linked to that Facebook id, if given)</li>
 * <li>type VIEW_ID TEXT: types into a field; click VIEW_ID: taps a view (a disabled one does
 * nothing, and the step says so); back: presses Back</li>
 * <li>date VIEW_ID YYYY-MM-DD: sets a date picker to that day</li>
 * <li>dialog BUTTON: taps a dialog's button (positive, negative or neutral)</li>
 * <li>open ACTION [KEY=VALUE ...]: starts the app's screen for an intent action; a value may be
 * typed as int:N, long:N, byte:N, bytes:HEX or list:A,B,C</li>
 * <li>location LAT LON: the device gets a location fix; alarm: the next alarm goes off</li>
 * <li>server: prints the replacement backend's accounts, each with its id as push ID and
 * friend_id=bytes: take it</li>
 * <li>push TYPE ID MESSAGE: the push service delivers a push (ID - for an empty id); notification: taps the newest
 * status-bar notification</li>
 * <li>notify EMAIL service TITLE | hotplace PLACE_ID[;PLACE_ID] | deal PLACE_ID[;PLACE_ID] DEAL_ID
 * TITLE: the backend's operator queues a service message (with its page), hot places or a deal
 * for the account; sysmessage TEXT: the operator sets the system message (a new one, for a day)</li>
 * <li>wait SECONDS: lets the app and the servers work</li>
 * <li>settings: prints the replacement backend's settings of each account</li>
 * <li>pref KEY_OR_TITLE: taps a preference row; row N [VIEW_ID]: taps row N of the list (or a view in it);
 * choose N: taps item N of the dialog's list</li>
 * <li>gallery FILE [ORIENTATION]: the gallery app returns the picture; camera FILE: the camera returns it</li>
 * <li>link VIEW_ID: taps the link in a text; page VIEW_ID: the web view loads its page from the replacement backend</li>
 * <li>country ISO: the country of the mobile network the device is on (e.g. us)</li>
 * <li>contact NAME [phone=NUMBER ...] [email=ADDRESS ...]: puts a contact in the phone book</li>
 * <li>tab N: shows tab N of the tab screen on top</li>
 * <li>longpress N: holds row N of the screen's list, which shows its context menu; item TITLE:
 * taps an item of that menu</li>
 * <li>menu [TITLE]: shows the options menu and taps the item with that title</li>
 * <li>quick N ACTION: taps the photo badge of row N and an action of its quick-contact
 * popup (profile, ping, call, map, route, sms)</li>
 * <li>dialogtext TEXT: types into the field of the dialog shown</li>
 * <li>facebook allow|deny|cancel: how the user answers the next Facebook dialogs</li>
 * </ul>
 * Intents for other apps (dialer, messages, maps) are printed as the host would hand them on, and
 * a picture the app shows (downloaded or chosen) as [image WIDTHxHEIGHT].
 * The device's screen is a tall one, so that long lists show whole.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AppLauncher {
	private final AppDriver driver = new AppDriver();
	private Dialog shownDialog;
	private int printedOutside;
	private Toast shownToast;

	@Test
	public void start() throws Exception {
		driver.launch();
		show();
		String steps = System.getProperty("app.steps", "");
		// A ';' that is followed by a space or ends the line ends a step; one inside a step (a
		// list of ids), or written as '\;', stays.
		for (String step : steps.split("(?<!\\\\);(?!\\S)")) {
			step = step.replace("\\;", ";");
			if (step.trim().length() > 0) {
				System.out.println("> " + step.trim());
				run(step.trim().split("\\s+"));
				driver.follow();
				show();
			}
		}
	}

	private void run(String[] step) throws Exception {
		Activity top = driver.top();
		switch (step[0]) {
		case "user":
			State.User account = BackendServer.state().addUser(step[1], step[2], step[3], step[4], step[5],
					new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(step[6]).getTime());
			if (step.length > 7) {
				account.facebookId = Long.parseLong(step[7]);
				account.facebookLinked = true;
			}
			break;
		case "facebook":
			com.facebook.android.Facebook.dialogAnswer = step[1];
			break;
		case "type":
			((EditText) view(top, step[1])).setText(join(step, 2));
			break;
		case "click":
			View clicked = view(top, step[1]);
			if (clicked.isEnabled()) {
				clicked.performClick();
			} else {
				System.out.println("   (" + step[1] + " is disabled)"); // a tap on a disabled view does nothing
			}
			break;
		case "date":
			String[] date = step[2].split("-");
			((DatePicker) view(top, step[1])).updateDate(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
			break;
		case "back":
			// Keys go to the window in focus: on a tab screen, the screen of the tab shown, and
			// what it leaves to its tab screen.
			for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
				for (Activity a = inner(top); a != null && !a.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK)); a = a.getParent()) {
				}
			}
			break;
		case "dialog":
			((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(
					"positive".equals(step[1]) ? Dialog.BUTTON_POSITIVE : "negative".equals(step[1]) ? Dialog.BUTTON_NEGATIVE : Dialog.BUTTON_NEUTRAL).performClick();
			break;
		case "open":
			Intent intent = new Intent(step[1]);
			for (int i = 2; i < step.length; i++) {
				String[] pair = step[i].split("=", 2);
				String[] typed = pair[1].split(":", 2);
				switch (typed.length == 2 ? typed[0] : "") {
				case "int": intent.putExtra(pair[0], Integer.parseInt(typed[1])); break;
				case "long": intent.putExtra(pair[0], Long.parseLong(typed[1])); break;
				case "byte": intent.putExtra(pair[0], Byte.parseByte(typed[1])); break;
				case "bytes": intent.putExtra(pair[0], LptUtil.hexStringToByteArray(typed[1])); break;
				case "list": intent.putStringArrayListExtra(pair[0], new ArrayList<>(Arrays.asList(typed[1].split(",")))); break;
				default: intent.putExtra(pair[0], pair[1]);
				}
			}
			driver.start(intent);
			break;
		case "push":
			Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
			push.addCategory(driver.app.getPackageName());
			push.putExtra("type", step[1]).putExtra("id", "-".equals(step[2]) ? "" : step[2]).putExtra("message", join(step, 3));
			driver.app.sendBroadcast(push);
			break;
		case "notify":
			State.User to = BackendServer.state().findUser(step[1]);
			List<byte[]> placeIds = new ArrayList<>();
			for (String placeId : "service".equals(step[2]) ? new String[0] : step[3].split(";")) {
				placeIds.add(com.syleren.data.Guid.parseFromServerString(placeId).getBytes());
			}
			switch (step[2]) {
			case "service": BackendServer.state().sendServiceMessage(to, join(step, 3)); break;
			case "hotplace": placeIds.forEach(placeId -> BackendServer.state().pushNotification(to, State.Notification.hotPlace(placeId))); break;
			default: BackendServer.state().pushNotification(to, State.Notification.deal(join(step, 5), placeIds, Long.parseLong(step[4]), ""));
			}
			break;
		case "sysmessage":
			SimpleDateFormat expiry = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			synchronized (BackendServer.state()) {
				BackendServer.state().systemMessage = "ID:" + System.currentTimeMillis() + "\nExpirationTime:"
						+ expiry.format(System.currentTimeMillis() + 24 * 3600 * 1000L) + "\nDisplayOnce:false\nText:" + join(step, 1) + "\n";
			}
			break;
		case "notification":
			List<Notification> shown = shadowOf(notifications()).getAllNotifications();
			if (shown.isEmpty()) {
				System.out.println("   (no notification is shown)");
			} else {
				shown.get(shown.size() - 1).contentIntent.send();
			}
			break;
		case "location":
			driver.setDeviceLocation(Double.parseDouble(step[1]), Double.parseDouble(step[2]));
			break;
		case "alarm":
			ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) driver.app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
			shadowOf((AlarmManager) driver.app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
			break;
		case "server":
			for (State.User user : BackendServer.state().users.values()) {
				System.out.println("   [account] " + user.email + " " + user.firstName + " " + user.lastName
						+ " id " + new com.syleren.data.Guid(user.id) + " (friend_id=bytes:" + State.key(user.id) + ")"
						+ (user.location == null ? "" : " at " + user.location.lat / 1e5 + "," + user.location.lon / 1e5)
						+ (user.pushRegistrationId.isEmpty() ? "" : " push id " + user.pushRegistrationId)
						+ (user.facebookLinked ? " Facebook " + user.facebookId : ""));
			}
			break;
		case "wait":
			long end = System.currentTimeMillis() + (long) (Double.parseDouble(step[1]) * 1000);
			driver.waitFor(() -> System.currentTimeMillis() > end);
			break;
		case "settings":
			for (State.User user : BackendServer.state().users.values()) {
				byte[] picture = BackendServer.state().pictures.get(State.key(user.pictureId));
				System.out.println("   [settings] " + user.email + " alerts e-mail " + Integer.toBinaryString(user.textAlerts[1])
						+ " push " + Integer.toBinaryString(user.textAlerts[2]) + ", friend alerts " + user.friendAlerts.size()
						+ ", twitter " + (user.twitterLinked ? "linked" : "not linked") + ", sharing " + (user.locationRefresh == 3 ? "on" : "off")
						+ ", blocked " + user.blockedFriends.size() + ", picture " + (picture == null ? "none" : picture.length + " bytes"));
			}
			break;
		case "pref":
			PreferenceScreen screen = ((PreferenceActivity) top).getPreferenceScreen();
			ListAdapter rows = screen.getRootAdapter();
			for (int i = 0; i < rows.getCount(); i++) {
				Preference row = (Preference) rows.getItem(i);
				if (step[1].equals(row.getKey()) || join(step, 1).equals(String.valueOf(row.getTitle()))) {
					screen.onItemClick(null, null, i, i);
					break;
				}
			}
			break;
		case "row":
			ListView list = visibleList(top.getWindow().getDecorView());
			int position = Integer.parseInt(step[1]);
			View row = list.getChildAt(position - list.getFirstVisiblePosition());
			row = row != null ? row : list.getAdapter().getView(position, null, list);
			if (step.length > 2) {
				view(row, step[2], top).performClick();
			} else {
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
			}
			break;
		case "search":
			Intent search = new Intent(Intent.ACTION_SEARCH).setComponent(top.getComponentName())
					.putExtra(SearchManager.QUERY, join(step, 1)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			driver.start(search);
			break;
		case "choose":
			((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, Integer.parseInt(step[1]), 0);
			break;
		case "gallery":
			Uri picked = Gallery.add(step[1], step.length > 2 ? Integer.parseInt(step[2]) : 0);
			driver.answer(lastOutside(Intent.ACTION_PICK), Activity.RESULT_OK, new Intent().setData(picked));
			break;
		case "camera":
			Intent photo = new Intent().putExtra("data", BitmapFactory.decodeFile(step[1]));
			driver.answer(lastOutside(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, photo);
			break;
		case "link":
			TextView linked = (TextView) view(top, step[1]);
			((Spanned) linked.getText()).getSpans(0, linked.length(), ClickableSpan.class)[0].onClick(linked);
			break;
		case "page":
			for (String page : driver.loadPage((WebView) view(top, step[1]))) {
				System.out.println("   [page] " + page);
			}
			break;
		case "places":
			for (State.Place place : BackendServer.state().places.values()) {
				System.out.println("   [place] " + new com.syleren.data.Guid(place.id) + " " + place.name + ", " + place.city
						+ (place.deals.isEmpty() ? "" : " (deal)") + ", " + place.checkins.size() + " check-ins");
			}
			break;
		case "info":
			ViewGroup info = (ViewGroup) view(top, top.findViewById(R.id.info_layout) != null ? "info_layout" : "friend_info_layout");
			info.getChildAt(info.getChildCount() - 1).performClick();
			break;
		case "tack":
			for (Overlay overlay : ((MapView) view(top, step[1])).getOverlays()) {
				if (overlay instanceof ItemizedOverlay && ((ItemizedOverlay<?>) overlay).size() > Integer.parseInt(step[2])) {
					((ItemizedOverlay<?>) overlay).performTap(Integer.parseInt(step[2]));
					break;
				}
			}
			break;
		// Friends, journal and invitations: the phone book, the network country, tabs, context
		// menus, quick-contact actions and a dialog's field.
		case "contact":
			List<String> name = new ArrayList<>(), phones = new ArrayList<>(), emails = new ArrayList<>();
			for (int i = 1; i < step.length; i++) {
				(step[i].startsWith("phone=") ? phones : step[i].startsWith("email=") ? emails : name).add(step[i].replaceFirst("^(phone|email)=", ""));
			}
			DeviceContacts.add(new DeviceContacts.Contact(String.join(" ", name), phones, emails));
			break;
		case "country":
			shadowOf((TelephonyManager) driver.app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(step[1]);
			break;
		case "tab":
			((TabActivity) top).getTabHost().setCurrentTab(Integer.parseInt(step[1]));
			break;
		case "longpress":
		case "quick":
			ListView held = visibleList(top.getWindow().getDecorView());
			int heldAt = Integer.parseInt(step[1]);
			View heldRow = held.getAdapter().getView(heldAt, null, held);
			if (step[0].equals("longpress")) {
				contextMenu = new ContextMenuBuilder(held.getContext());
				contextMenuInfo = new AdapterView.AdapterContextMenuInfo(heldRow, heldAt, held.getItemIdAtPosition(heldAt));
				((Activity) held.getContext()).onCreateContextMenu(contextMenu, held, contextMenuInfo);
				printMenu(contextMenu);
			} else {
				heldRow.findViewById(R.id.profile_image).performClick();
				ViewGroup actions = shadowOf(driver.app).getLatestPopupWindow().getContentView().findViewById(R.id.quickcontact);
				byte type = (byte) Arrays.asList("profile", "ping", "call", "map", "route", "sms").indexOf(step[2]);
				for (int i = 0; i < actions.getChildCount(); i++) {
					if (actions.getChildAt(i).getTag() instanceof LptContactAction && ((LptContactAction) actions.getChildAt(i).getTag()).getmType() == type) {
						actions.getChildAt(i).performClick();
					}
				}
			}
			break;
		case "item":
			MenuItem item = contextMenu.findItem(menuItem(contextMenu, join(step, 1)));
			ReflectionHelpers.callInstanceMethod(item, "setMenuInfo", ReflectionHelpers.ClassParameter.from(ContextMenu.ContextMenuInfo.class, contextMenuInfo));
			((Activity) contextMenu.getContext()).onContextItemSelected(item);
			break;
		case "menu":
			// The menu of the innermost screen shown; a tab's screen hands on to its tab screen
			// what it does not have itself, as Android's activities do.
			for (Activity owner = inner(top); owner != null; owner = owner.getParent()) {
				MenuBuilder options = new MenuBuilder(owner);
				owner.onCreateOptionsMenu(options);
				owner.onPrepareOptionsMenu(options);
				printMenu(options);
				int id = step.length > 1 ? menuItem(options, join(step, 1)) : -1;
				if (id != -1) {
					owner.onOptionsItemSelected(options.findItem(id));
					break;
				}
			}
			break;
		case "dialogtext":
			first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(join(step, 1));
			break;
		default:
			throw new IllegalArgumentException("unknown step " + step[0]);
		}
	}

	private ContextMenuBuilder contextMenu;
	private ContextMenu.ContextMenuInfo contextMenuInfo;

	/** The screen shown: on a tab screen, the screen of the tab shown. */
	private static Activity inner(Activity screen) {
		while (screen instanceof ActivityGroup && ((ActivityGroup) screen).getCurrentActivity() != null) {
			screen = ((ActivityGroup) screen).getCurrentActivity();
		}
		return screen;
	}

	/** The first shown view of that class below a view, depth first. */
	private static <T extends View> T first(View root, Class<T> type) {
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = first(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void printMenu(Menu menu) {
		StringBuilder items = new StringBuilder("   [menu]");
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				items.append(i > 0 ? " | " : " ").append(menu.getItem(i).getTitle());
			}
		}
		System.out.println(items);
	}

	/** The id of the shown item with that title, or -1. */
	private static int menuItem(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible() && title.equalsIgnoreCase(String.valueOf(menu.getItem(i).getTitle()))) {
				return menu.getItem(i).getItemId();
			}
			int inSubMenu = menu.getItem(i).hasSubMenu() ? menuItem(menu.getItem(i).getSubMenu(), title) : -1;
			if (inSubMenu != -1) {
				return inSubMenu;
			}
		}
		return -1;
	}

	/** The view in the dialog shown, else on the screen (or the screen of the tab shown). */
	private static View view(Activity activity, String idName) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
		while (activity.findViewById(id) == null && activity instanceof ActivityGroup && ((ActivityGroup) activity).getCurrentActivity() != null) {
			activity = ((ActivityGroup) activity).getCurrentActivity();
		}
		boolean inDialog = dialog != null && dialog.isShowing() && dialog.findViewById(id) != null;
		return view(inDialog ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView(), idName, activity);
	}

	private static View view(View root, String idName, Activity activity) {
		int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
		View view = root.findViewById(id);
		if (view == null) {
			throw new IllegalArgumentException("no view " + idName + " on " + activity.getClass().getSimpleName());
		}
		return view;
	}

	/** The newest intent handed on to another app with this action. */
	private Intent lastOutside(String action) {
		for (int i = driver.outside.size() - 1; i >= 0; i--) {
			if (action.equals(driver.outside.get(i).getAction())) {
				return driver.outside.get(i);
			}
		}
		throw new IllegalArgumentException("no other app was asked for " + action);
	}

	private static String join(String[] parts, int from) {
		StringBuilder text = new StringBuilder();
		for (int i = from; i < parts.length; i++) {
			text.append(i > from ? " " : "").append(parts[i]);
		}
		return text.toString();
	}

	private NotificationManager notifications() {
		return (NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Prints the screen on top, the dialog it shows and the status-bar notifications, if any. */
	private void show() {
		for (Intent handedOn : driver.outside.subList(printedOutside, driver.outside.size())) {
			System.out.println("   [to another app] " + handedOn.getAction() + (handedOn.getData() == null ? "" : " " + handedOn.getData())
					+ (handedOn.getType() == null ? "" : " " + handedOn.getType()));
		}
		printedOutside = driver.outside.size();
		Toast toast = ShadowToast.getLatestToast();
		if (toast != null && toast != shownToast) {
			shownToast = toast;
			System.out.println("   [toast] " + ShadowToast.getTextOfLatestToast());
		}
		for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
			System.out.println("   [notification] " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		Activity screen = driver.top();
		System.out.println("== " + (screen == null ? "(no screen)" : screen.getClass().getName()));
		if (screen != null) {
			printTextsAndImages(screen.getWindow().getDecorView());
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog != shownDialog) {
			shownDialog = dialog;
			System.out.println("   [dialog]");
			for (String text : AppDriver.texts(dialog.getWindow().getDecorView())) {
				System.out.println("   " + text);
			}
		}
	}

	/**
	 * Prints the texts of the shown views below a view, in order, and the size of each image view
	 * that shows a picture: a bitmap the app made at run time (a downloaded or chosen picture, set
	 * by ImageView.setImageBitmap); not a drawable or bitmap from the resources (layout art,
	 * icons), nor the image manager's placeholders made from them.
	 */
	private static void printTextsAndImages(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTextsAndImages(((ViewGroup) view).getChildAt(i));
			}
		} else if (view instanceof ImageView) {
			// The drawable as the view holds it (getDrawable() would change the view's state).
			Drawable shown = ReflectionHelpers.getField(view, "mDrawable");
			Bitmap picture = shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
			if (picture != null && shadowOf(shown).getCreatedFromResId() <= 0 && shadowOf(picture).getCreatedFromResId() <= 0
					&& picture != ImageManager.DEFAULT_PROFILE_ICON && picture != ImageManager.DEFAULT_PLACE_ICON && picture != ImageManager.DEFAULT_EVENT_ICON) {
				System.out.println("   [image " + picture.getWidth() + "x" + picture.getHeight() + "]");
			}
		} else {
			for (String text : AppDriver.texts(view)) {
				System.out.println("   " + text);
			}
		}
	}

	/** The last shown list of a screen (a search list over the main list). */
	private static ListView visibleList(View root) {
		ListView found = null;
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root instanceof ListView) {
			found = (ListView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				ListView inner = visibleList(((ViewGroup) root).getChildAt(i));
				found = inner != null ? inner : found;
			}
		}
		return found;
	}
}
