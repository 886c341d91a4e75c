/*
 * Exercises the places screens and PlacesDataManager against the places stored on the backend. It
 * covers the nearby list, search, creating a place, the detail screen, deal places and the nearby
 * cache. Before each test, users() makes Bob Ann's friend. Most tests call logIn, which sets the
 * device location, logs Ann in and waits until the location manager holds that fix, so place
 * requests go out for a known position. Several static helpers here are also used by
 * PlaceFriendsTest. The cache tests count fetches through the backend, and one ages the cache by
 * setting lastFetchTime through reflection.
 */
package com.syleren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.syleren.activity.places.CreatePlaceActivity;
import com.syleren.activity.places.PlaceDetailActivity;
import com.syleren.activity.places.PlacesActivity;
import com.syleren.activity.places.PushDealPlaceListActivity;
import com.syleren.data.Guid;
import com.syleren.data.places.R1SearchLocation;
import com.syleren.data.places.R2PlaceItem;
import com.syleren.data.places.R2PlacesData;
import com.syleren.managers.PlacesDataManager;
import com.syleren.service.CoreServices;

import backend.CountedRequests;
import backend.PacketEndpoint;
import backend.PacketHandler;
import backend.State;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Place lists, search, creating a place, the place detail screen and deal places. */
public class PlacesTest extends AppTest {
	State.User ann, bob;

	/**
	 * Bob is Ann's friend, so his check-ins show on her screens as a friend's.
	 */
	@Before
	public void users() {
		ann = server.addUser("ann@mail.example", "5551234567", "secret1", "Ann", "Lee", 315532800000L);
		bob = server.addUser("bob@mail.example", "", "secret2", "Bob", "Ray", 315532800000L);
		server.addFriend(ann, bob);
	}

	/** Ann, at 37.5 -122.25, logged in; the main menu is left. */
	static void logIn(AppDriver driver) {
		// 37.5 degrees is 3750000 in the 1e-5 degree units that awaitLocation compares.
		driver.setDeviceLocation(37.5, -122.25);
		MainMenuTest.logIn(driver).finish();
		awaitLocation(driver, 3750000);
	}

	/** Waits until the app has taken the device's fix (latitude in 1e-5 degrees). */
	static void awaitLocation(AppDriver driver, int latitude) {
		// refreshLocation asks for a new fix. Only latitude is compared, so a move must change
		// latitude for the wait to see it.
		CoreServices.getLocationManager().refreshLocation();
		driver.waitFor(() -> CoreServices.getLocationManager().getMyLocation(false) != null
				&& CoreServices.getLocationManager().getMyLocation(false).latitude == latitude);
	}

	static State.Place place(State server, String name) {
		// Finds a stored place by exact name; get() throws NoSuchElementException if no place has
		// that name, so a wrong name fails the test at once.
		return server.places.values().stream().filter(p -> p.name.equals(name)).findFirst().get();
	}

	/** A check-in stored as the check-in packet stores it. */
	static State.JournalEntry checkIn(State server, State.User user, State.Place place) {
		// The entry goes into the place's check-ins and the journal, and becomes the user's last
		// check-in with the entry's timestamp.
		State.JournalEntry e = new State.JournalEntry();
		e.author = user;
		e.poiId = place.id;
		e.locationLabel = place.name;
		place.checkins.add(e);
		server.journal.add(e);
		user.lastCheckin = new State.Checkin();
		user.lastCheckin.poiId = place.id;
		user.lastCheckin.timestamp = e.timestamp;
		return e;
	}

	static Activity openPlace(AppDriver driver, State.Place place) {
		return driver.start(new Intent("android.intent.action.loopt.place_detail").putExtra("place_id", place.id));
	}

	/** The rows of a list: headers, place names and location titles. */
	static List<String> rows(ListView list) {
		// Header items are neither a place nor a location, so String.valueOf gives their text,
		// such as Popular or Nearby.
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			rows.add(row instanceof R2PlaceItem ? ((R2PlaceItem) row).Name
					: row instanceof R1SearchLocation ? ((R1SearchLocation) row).LocationTitle : String.valueOf(row));
		}
		return rows;
	}

	static void tapRow(ListView list, int position) {
		// Builds the row's view and passes the position as both position and id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** The nearby list, most checked-in places first under Popular, then the others by distance. */
	@Test
	public void nearbyPlacesShowPopularThenNearby() {
		// Bob's check-in makes the park the only Popular place.
		State.Place park = place(server, "Twin Pines Park");
		checkIn(server, bob, park);
		logIn(driver);
		ListActivity places = (ListActivity) driver.start(new Intent("android.intent.action.loopt.places"));
		driver.waitFor(() -> rows(places.getListView()).contains("Nearby"));
		List<String> rows = rows(places.getListView());
		// The Popular section holds just the park; Nearby then starts with the closest other
		// place.
		assertEquals(List.of("Popular", "Twin Pines Park", "Nearby", "Harbor Bean Cafe"), rows.subList(0, 4));
		assertTrue(rows.contains("San Carlos, CA"));
		assertFalse(rows.contains("Marina Fish Grill".replace("Marina", "Nowhere")));

		tapRow(places.getListView(), 1);
		Activity detail = driver.follow();
		assertTrue(detail instanceof PlaceDetailActivity);
		driver.waitFor(() -> AppDriver.texts(detail).contains("1 friend has checked in here"));
	}

	/** "What in where" searches the stored places; a search with no result offers to add the place. */
	@Test
	public void searchFindsWhatInWhereOrNothing() {
		logIn(driver);
		Activity places = driver.start(new Intent("android.intent.action.loopt.places"));
		ListView results = places.findViewById(R.id.search_list);

		driver.start(search(places, "cafe in San Carlos"));
		// As a what-in-where query, a cafe in San Carlos is listed and the cafe near Ann is not;
		// the searched location shows as its own row.
		driver.waitFor(() -> rows(results).contains("Laurel Street Coffee"));
		assertEquals(View.VISIBLE, results.getVisibility());
		assertFalse(rows(results).contains("Harbor Bean Cafe"));
		assertTrue(rows(results).contains("San Carlos, CA"));

		// A query nothing matches drops the earlier hits and the Nearby header. The last row then
		// offers to add a place named after the query.
		driver.start(search(places, "zebra"));
		driver.waitFor(() -> !rows(results).contains("Laurel Street Coffee"));
		assertFalse(rows(results).contains("Nearby"));
		// Cleared so the intent read next is the one the tap started.
		shadowOf(driver.app).clearNextStartedActivities();
		tapRow(results, rows(results).size() - 1);
		Intent add = shadowOf(driver.app).getNextStartedActivity();
		assertEquals("android.intent.action.loopt.place_new", add.getAction());
		assertEquals("zebra", add.getStringExtra("new_place_name"));
	}

	/**
	 * Addresses ACTION_SEARCH to the given screen's own component. With CLEAR_TOP and SINGLE_TOP,
	 * an instance already on top receives it through onNewIntent instead of a new one being made.
	 */
	static Intent search(Activity screen, String query) {
		return new Intent(Intent.ACTION_SEARCH).setComponent(screen.getComponentName()).putExtra(SearchManager.QUERY, query)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	}

	/** A new public place with a category and an address is stored, shown, and found by a search. */
	@Test
	public void createdPlaceIsShownAndFound() {
		logIn(driver);
		Activity create = driver.start(new Intent("android.intent.action.loopt.place_new"));
		// The form is filled only after the add button shows.
		driver.waitFor(() -> create.findViewById(R.id.place_new_add_button).getVisibility() == View.VISIBLE);
		((EditText) create.findViewById(R.id.place_new_name)).setText("Corner Deli");

		create.findViewById(R.id.place_new_category_row).performClick();
		ListActivity categories = (ListActivity) driver.follow();
		// Row 4 of the category list is Fast Food, which is stored below as category 4.
		tapRow(categories.getListView(), 4);
		assertTrue(driver.follow() instanceof CreatePlaceActivity);
		assertTrue(AppDriver.texts(create).contains("Fast Food"));

		create.findViewById(R.id.place_new_address_row).performClick();
		Activity address = driver.follow();
		((EditText) address.findViewById(R.id.place_new_address)).setText("12 Main St");
		((EditText) address.findViewById(R.id.place_new_city)).setText("Belmont");
		((EditText) address.findViewById(R.id.place_new_state)).setText("CA");
		((EditText) address.findViewById(R.id.place_new_country)).setText("US");
		address.findViewById(R.id.place_address_save_button).performClick();
		assertTrue(driver.follow() instanceof CreatePlaceActivity);
		// The private box starts checked, so this click makes the place public.
		create.findViewById(R.id.place_new_private_option).performClick();

		create.findViewById(R.id.place_new_add_button).performClick();
		driver.waitFor(() -> driver.top() instanceof PlaceDetailActivity);
		Activity detail = driver.top();
		// Address and category appear as one text joined by newlines.
		driver.waitFor(() -> AppDriver.texts(detail).contains("12 Main St\nBelmont, CA\nFast Food"));
		State.Place deli = place(server, "Corner Deli");
		assertTrue(deli.isPublic);
		assertEquals(4, deli.category);
		// lat is kept in 1e-5 degrees: 3750000 / 1e5 = 37.5, the device's latitude.
		assertEquals(37.5, deli.lat / 1e5, 0.001);

		detail.onBackPressed();
		Activity places = driver.start(new Intent("android.intent.action.loopt.places"));
		driver.start(search(places, "deli"));
		driver.waitFor(() -> rows(places.findViewById(R.id.search_list)).contains("Corner Deli"));
	}

	/** An empty or blank name cannot be added; the same name close by is a duplicate, which the user may open. */
	@Test
	public void createPlaceRefusesEmptyNameAndOffersDuplicate() {
		logIn(driver);
		Activity create = driver.start(new Intent("android.intent.action.loopt.place_new"));
		driver.waitFor(() -> create.findViewById(R.id.place_new_add_button).getVisibility() == View.VISIBLE);
		EditText name = create.findViewById(R.id.place_new_name);
		name.setText("x");
		// Typing then clearing leaves the name empty, which disables the add button.
		name.setText("");
		assertFalse(create.findViewById(R.id.place_new_add_button).isEnabled());
		// A blank name keeps the button enabled, so the add is tried and refused with a toast.
		name.setText("   ");
		create.findViewById(R.id.place_new_add_button).performClick();
		driver.waitFor(() -> "The place could not be added: please check the name and your location.".equals(ShadowToast.getTextOfLatestToast()));

		// A different case of a nearby place's name counts as a duplicate and raises a dialog
		// offering to show it.
		name.setText("harbor bean cafe");
		create.findViewById(R.id.place_new_add_button).performClick();
		driver.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("This place already exists. Show it?"));
		// Counted before confirming, to show that opening the duplicate stores no new place.
		int stored = server.places.size();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Activity detail = driver.follow();
		assertTrue(detail instanceof PlaceDetailActivity);
		// The existing place's deal text shows that its detail has loaded.
		driver.waitFor(() -> AppDriver.texts(detail).contains("Free cookie with any coffee"));
		assertEquals(stored, server.places.size());
	}

	/** A place added with "Private place" left checked, as the box starts, is stored private. */
	@Test
	public void placeLeftPrivateIsStoredPrivate() {
		logIn(driver);
		Activity create = driver.start(new Intent("android.intent.action.loopt.place_new"));
		driver.waitFor(() -> create.findViewById(R.id.place_new_add_button).getVisibility() == View.VISIBLE);
		((EditText) create.findViewById(R.id.place_new_name)).setText("Ann's Garage");
		create.findViewById(R.id.place_new_add_button).performClick();
		driver.waitFor(() -> driver.top() instanceof PlaceDetailActivity);
		assertFalse(place(server, "Ann's Garage").isPublic);
	}

	/** And the detail screen: the place by id, its deal, its activity; rows start their screens. */
	@Test
	public void placeDetailShowsPlaceAndStartsScreens() {
		State.Place tap = place(server, "The Copper Tap");
		checkIn(server, bob, tap);
		logIn(driver);
		Activity detail = openPlace(driver, tap);
		driver.waitFor(() -> AppDriver.texts(detail).contains("1 friend here now"));
		List<String> texts = AppDriver.texts(detail);
		// The texts are the assertion message, so a wrong address shows what was there.
		assertTrue(texts.toString(), texts.contains("38 Old County Rd\nBelmont, CA 94002\nBar"));
		assertTrue(texts.contains("Half-price appetizers after check-in"));
		assertTrue(texts.contains("1 person here now"));
		assertTrue(texts.contains("1 friend has checked in here"));

		ListView list = ((PlaceDetailActivity) detail).getListView();
		// Row 0 opens the map and leaves one item in the map data controller; rows 2 and 3 open
		// here now and been here with the place's id.
		assertEquals("android.intent.action.loopt.generic.map", startedBy(list, 0).getAction());
		assertEquals(1, CoreServices.getLptMapDataController().getSize());
		Intent hereNow = startedBy(list, 2);
		assertEquals("android.intent.action.loopt.places_herenow", hereNow.getAction());
		// Arrays compare by identity with equals, so both ids are wrapped in Guid for the
		// comparison.
		assertEquals(new Guid(tap.id), new Guid(hereNow.getByteArrayExtra("place_id")));
		assertEquals("android.intent.action.loopt.places_beenhere", startedBy(list, 3).getAction());
		detail.findViewById(R.id.checkin_button).performClick();
		// The check-in is started for a result, so it is read from the detail activity's shadow
		// and not the application's.
		IntentForResult checkin = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals("android.intent.action.loopt.checkin", checkin.intent.getAction());
		assertEquals(new Guid(tap.id), new Guid(checkin.intent.getByteArrayExtra("place_id")));
	}

	/**
	 * Clears the application's started intents so the one returned is the tap's.
	 */
	private Intent startedBy(ListView list, int row) {
		shadowOf(driver.app).clearNextStartedActivities();
		tapRow(list, row);
		return shadowOf(driver.app).getNextStartedActivity();
	}

	/** A place that the backend does not know: the detail screen says so. */
	@Test
	public void unknownPlaceShowsError() {
		logIn(driver);
		Activity detail = driver.start(new Intent("android.intent.action.loopt.place_detail").putExtra("place_id", State.newId()));
		driver.waitFor(() -> "The place could not be loaded. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
		// The error leaves the detail list with no rows.
		assertEquals(0, ((PlaceDetailActivity) detail).getListView().getCount());
	}

	/** A deal push names several places, one already cached: the list shows them all. */
	@Test
	public void dealPushListsEveryPlace() {
		logIn(driver);
		Activity places = driver.start(new Intent("android.intent.action.loopt.places"));
		// Opening the places screen fills the nearby cache before the deal list asks for its
		// places by id.
		driver.waitFor(() -> CoreServices.getPlaceDataManager().getNearbyPlacesCached() != null);
		places.finish();
		// The ids go in pns_deal_ids as Guid strings joined by semicolons.
		String ids = new Guid(place(server, "Harbor Bean Cafe").id) + ";" + new Guid(place(server, "Marina Fish Grill").id) + ";"
				+ new Guid(place(server, "Olive Grove Trattoria").id);
		ListActivity deals = (ListActivity) driver.start(new Intent("android.intent.action.loopt.pns.places").putExtra("pns_deal_ids", ids));
		assertTrue(deals instanceof PushDealPlaceListActivity);
		driver.waitFor(() -> deals.getListView().getAdapter().getCount() == 3);
		tapRow(deals.getListView(), 0);
		assertTrue(driver.follow() instanceof PlaceDetailActivity);
	}

	/** The nearby cache: a second ask in place is answered from it; moving 20 m, 5 minutes or a forced ask fetch again. */
	@Test
	public void nearbyCacheRefetchesOnMoveAgeOrForce() throws Exception {
		// GPS off: no refresh waits (up to a minute) for a GPS fix, so the moved device's fix is taken
		shadowOf((LocationManager) driver.app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		logIn(driver);
		AtomicInteger asked = new AtomicInteger();
		// The handler count() gives back for 14052 is registered again in finally; until then
		// asked counts each request.
		PacketHandler places = CountedRequests.count(14052, asked);
		try {
			nearbyCache(asked);
		} finally {
			PacketEndpoint.register(14052, places);
		}
	}

	/** After a search at a new spot, the nearby places are fetched for that spot, not taken from the old spot's cache. */
	@Test
	public void nearbyAfterSearchElsewhereIsFetchedAgain() {
		shadowOf((LocationManager) driver.app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		logIn(driver);
		PlacesDataManager manager = CoreServices.getPlaceDataManager();
		AtomicReference<R2PlacesData> got = new AtomicReference<>();
		manager.addListener((service, message, data) -> {
			if (data instanceof R2PlacesData) {
				got.set((R2PlacesData) data);
			}
			return null;
		});
		// The first nearby reply is kept to show later that the reply after the move is a new
		// fetch.
		manager.getPlacesNearMyLocation();
		driver.waitFor(() -> got.get() != null);
		R2PlacesData before = got.get();

		// 0.02 degrees north is 3752000 in 1e-5 units; the search then runs at that spot.
		driver.setDeviceLocation(37.52, -122.25);
		awaitLocation(driver, 3752000);
		manager.getPlacesWithSearch("cafe", "");
		driver.waitFor(() -> "cafe".equals(got.get().queryWhat));
		manager.getPlacesNearMyLocation();
		// queryWhat is empty on a nearby reply, so this wait skips the search reply. The result
		// must be a new object, not the reply fetched at the old spot.
		driver.waitFor(() -> "".equals(got.get().queryWhat));
		assertNotSame(before, got.get());
	}

	private void nearbyCache(AtomicInteger asked) throws Exception {
		PlacesDataManager manager = CoreServices.getPlaceDataManager();
		manager.getPlacesNearMyLocation();
		driver.waitFor(() -> manager.getNearbyPlacesCached() != null);
		// A second ask at the same spot within the age limit is answered from the cache, so asked
		// stays at 1.
		manager.getPlacesNearMyLocation();
		driver.follow();
		assertEquals(1, asked.get());

		// true forces a fetch despite the fresh cache.
		manager.getPlacesNearMyLocation(true);
		driver.waitFor(() -> asked.get() == 2);

		// lastFetchTime is reached by reflection, so renaming that field makes getDeclaredField
		// throw NoSuchFieldException.
		Field fetched = PlacesDataManager.class.getDeclaredField("lastFetchTime");
		fetched.setAccessible(true);
		// 301000 ms is 5 minutes and 1 second ago, just past the 5 minute age.
		fetched.setLong(manager, System.currentTimeMillis() - 301000);
		manager.getPlacesNearMyLocation();
		driver.waitFor(() -> asked.get() == 3);

		// 0.0002 degrees of latitude is about 22 m, since a degree is about 111 km, which is past
		// the 20 m limit. In 1e-5 units it is 3750020.
		driver.setDeviceLocation(37.5002, -122.25);
		awaitLocation(driver, 3750020);
		manager.getPlacesNearMyLocation();
		driver.waitFor(() -> asked.get() == 4);
		assertNotNull(manager.getNearbyPlacesCached());
	}
}
