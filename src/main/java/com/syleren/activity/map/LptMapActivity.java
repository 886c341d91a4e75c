/*
 * Shows a shared list of map items (journal entries, places and the like) as tacks on a Google
 * map, with the user's own position as a second overlay when it has valid coordinates. The list
 * lives in LptMapDataController, which must be filled before this activity is created, because
 * both overlays call populate() in their constructors and read it then. Prev/next buttons and tack
 * taps route through centerOnGPSPosition, which moves the map and swaps the info bar's content
 * once the pan animation finishes. The selected index and zoom level survive recreation through
 * the saved bundle, and onDestroy clears the controller's list.
 */
package com.syleren.activity.map;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.syleren.R;
import com.syleren.data.friend.LptFriend;
import com.syleren.data.map.JournalOverlayItem;
import com.syleren.data.map.LptOverlayItem;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.managers.FlurryManager;
import com.syleren.service.CoreServices;
import com.syleren.util.LptConstants;

import java.util.ArrayList;

public class LptMapActivity extends MapActivity implements ILptServiceListener {

	private static final int MENU_ID_MAP_MODE = Menu.FIRST + 2;

	private static final int MENU_ID_SHOW_MAP = Menu.FIRST + 3;
	private static final int MENU_ID_SHOW_STATELLITE = Menu.FIRST + 4;
	private static final int MENU_ID_SHOW_TRAFFIC = Menu.FIRST + 5;
	private static final String KEY_BUNDLE_FOCUS_INDEX = "focusedIdx";
	private static final String KEY_BUNDLE_MAP_ZOOM_LEVEL = "zoomLevel";

	/**
	 * Position in the controller's list of the focused item; it may be out of range, in which case
	 * centering finds no item and does nothing but clear the overlay focus.
	 */
	private int mSelectedIndex = 0;
	private LptOverLay mLptOverlay;
	private LptMapDataController mController;

	private LptMyOverLay mLptMyOverlay;
	/**
	 * Set only by the LptMyOverLay constructor, so it stays null when the user had no valid
	 * coordinates at creation and centerOnMySelf then does nothing.
	 */
	private ArrayList<LptOverlayItem> mMyOverlayList;
	private Drawable me_marker;
	/**
	 * Starting zoom unless a saved bundle supplies another; the live value is read back from the
	 * map view when saving.
	 */
	private int currentZoomLevel = LptConstants.DEFAULT_MAP_ZOOM_LEVEL;

	private MapView mMapView;
	private Drawable marker;
	private GeoPoint mDefPoint;
	private Animation mInfoBarExpandAnimation;

	private LinearLayout mInfoViewLayout;
	/**
	 * True only when the self overlay was added; it gates the center button.
	 */
	private boolean mIsMyselfVisible = false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		mInfoBarExpandAnimation = AnimationUtils.loadAnimation(this,
				R.anim.quickcontact_above_enter);

		setContentView(R.layout.activity_loopt_map);

		mSelectedIndex = getIntent().getIntExtra("overlayitem_id", 0);
		mController = CoreServices.getLptMapDataController();

		// A saved bundle overrides the intent's index, so rotation keeps the item the user
		// navigated to rather than the one first opened.
		if (savedInstanceState != null) {
			mSelectedIndex = savedInstanceState
					.getInt(KEY_BUNDLE_FOCUS_INDEX);
			currentZoomLevel = savedInstanceState
					.getInt(KEY_BUNDLE_MAP_ZOOM_LEVEL);
		}

		mMapView = (MapView) findViewById(R.id.mv);
		mMapView.getController().setZoom(currentZoomLevel);

		populateGlobalTitleBar();

		mInfoViewLayout = (LinearLayout) findViewById(R.id.info_layout);
		mInfoViewLayout.setAnimation(mInfoBarExpandAnimation);

		LinearLayout zoomLayout = (LinearLayout) findViewById(R.id.basic_map_zoom);
		zoomLayout.addView(mMapView.getZoomControls(),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));

		marker = getResources().getDrawable(R.drawable.a_map_tack_friend);
		// Bounds are set to the intrinsic size so the overlay can draw the marker at its natural
		// size.
		marker.setBounds(0, 0, marker.getIntrinsicWidth(),
				marker.getIntrinsicHeight());

		me_marker = getResources().getDrawable(R.drawable.a_map_tack_small_me);
		me_marker.setBounds(0, 0, me_marker.getIntrinsicWidth(),
				me_marker.getIntrinsicHeight());

		// populate() in the overlay constructor reads the controller's size and items now, so the
		// controller must already hold its list at this point.
		mLptOverlay = new LptOverLay(marker);
		mMapView.getOverlays().add(mLptOverlay);

		LptFriend me = CoreServices.getFriendDataManager().getMe();
		if (LptFriend.hasValidCordination(me)) {
			mIsMyselfVisible = true;
			mLptMyOverlay = new LptMyOverLay(me_marker);
			mMapView.getOverlays().add(mLptMyOverlay);
		}

		// An out-of-range index makes getItem return null, so the map keeps its position and only
		// the overlay focus is cleared.
		centerOnGPSPosition(mSelectedIndex);
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryManager.startFlurrySession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryManager.stopFlurrySession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The controller is shared, so clearing here empties the list for whoever opens the map
		// next; they must refill it first. A map that is only recreated (rotation) keeps it.
		if (isFinishing())
			mController.resetMapData();
	}

	private void populateGlobalTitleBar() {
		// Map exit event to main menu
		View mainMenu = findViewById(R.id.loopt_global_bar).findViewById(
				R.id.main_menu);
		mainMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent("android.intent.action.loopt.mainmenu");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		ViewGroup panLayout = (ViewGroup) findViewById(R.id.pan_layout);
		// With an empty list no click listeners are attached, so the prev, next and center buttons
		// all do nothing.
		if (mController.getSize() == 0) {
			panLayout.setEnabled(false);
		} else {
			for (int i = 0; i < panLayout.getChildCount(); i++) {
				panLayout.getChildAt(i).setOnClickListener(
						mNavigationClickListener);
			}
		}
	}

	private View.OnClickListener mNavigationClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v == findViewById(R.id.prev)) {
				// Example with 5 items: previous from index 0 gives (0 - 1 + 5) % 5 = 4, next from
				// 4 gives (4 + 1) % 5 = 0; the size check avoids a modulo by zero.
				if (mController.getSize() != 0) {
					// wrap around to the last item when stepping back from the first
					int prevIndex = (mSelectedIndex - 1 + mController.getSize())
							% mController.getSize();
					logPrevClick(prevIndex);
					centerOnGPSPosition(prevIndex);
				}
			} else if (v == findViewById(R.id.next)) {
				if (mController.getSize() != 0) {
					int nextIndex = (mSelectedIndex + 1) % mController.getSize();
					logNextClick(nextIndex);
					centerOnGPSPosition(nextIndex);
				}

			} else if (v == findViewById(R.id.center)) {
				if (mIsMyselfVisible) {
					centerOnMySelf();
				}
			}

		}
	};

	/**
	 * Only journal items are traced; places, other items or a null item log nothing.
	 */
	private void logPrevClick(int index) {
		LptOverlayItem item = mController.getItem(index);
		if (item instanceof JournalOverlayItem) {
			JournalOverlayItem jItem = (JournalOverlayItem) item;
			if (jItem.isLately) {
				FlurryManager.traceEvent("Lately_Previous_Button");
			} else {
				FlurryManager
						.traceEvent("Journal_Map_Previous_Entry_Button");
			}
		}
	}

	private void logNextClick(int index) {
		LptOverlayItem item = mController.getItem(index);
		if (item instanceof JournalOverlayItem) {
			JournalOverlayItem jItem = (JournalOverlayItem) item;
			if (jItem.isLately) {
				FlurryManager.traceEvent("Lately_Next_Button");
			} else {
				FlurryManager
						.traceEvent("Journal_Map_Next_Entry_Button");
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(KEY_BUNDLE_FOCUS_INDEX, mSelectedIndex);
		// The zoom is taken from the map view, not from currentZoomLevel, so zooming done by the
		// user is what gets restored.
		outState.putInt(KEY_BUNDLE_MAP_ZOOM_LEVEL, mMapView.getZoomLevel());

	}

	/**
	 * Pans to the item at index and records it as selected; the info bar is refilled only after
	 * the animation completes, through the runnable passed to animateTo.
	 */
	private void centerOnGPSPosition(int index) {

		final LptOverlayItem item = mController.getItem(index);
		if (item != null) {

			Runnable mapRefocusedListener = new Runnable() {
				public void run() {
					// Old content is removed first so the bar always holds exactly one item's info
					// view.
					mInfoViewLayout.removeAllViews();
					mInfoViewLayout.addView(item.getInfoView(LptMapActivity.this));
					mInfoViewLayout.startAnimation(mInfoBarExpandAnimation);

				}
			};

			if (mSelectedIndex != index) {
				mSelectedIndex = index;
			}
			mDefPoint = item.getPoint();
			mMapView.getController().animateTo(mDefPoint, mapRefocusedListener);
		}

		// Runs even when item is null, which clears the tack focus.
		if (mLptOverlay != null) {
			mLptOverlay.setFocus(item);
		}

	}

	/**
	 * Same flow as centerOnGPSPosition but for the first entry of the self list, which
	 * generateMyMapOverlayItem fills with at most one item; mSelectedIndex is left untouched, so
	 * prev/next continue from the last list item.
	 */
	private void centerOnMySelf() {
		if (mMyOverlayList != null) {
			if (mMyOverlayList.size() >= 0) {
				final LptOverlayItem item = mMyOverlayList.get(0);
				if (item != null) {
					Runnable mapRefocusedListener = new Runnable() {
						public void run() {
							mInfoViewLayout.removeAllViews();
							mInfoViewLayout.addView(item.getInfoView(LptMapActivity.this));
							mInfoViewLayout.startAnimation(mInfoBarExpandAnimation);
						}
					};
					mDefPoint = item.getPoint();
					mMapView.getController().animateTo(mDefPoint,
							mapRefocusedListener);
				}
				if (mLptMyOverlay != null) {
					mLptMyOverlay.setFocus(item);
				}
			}
		}

	}

	/**
	 * Self overlay backed by mMyOverlayList; the list must be assigned before populate(), since
	 * populate calls size() and createItem().
	 */
	protected class LptMyOverLay extends ItemizedOverlay<OverlayItem> {

		OverlayItem focus;
		Drawable focusIcon;

		public LptMyOverLay(Drawable defaultMarker) {
			super(defaultMarker);
			mMyOverlayList = mController.generateMyMapOverlayItem();
			populate();

		}

		protected OverlayItem createItem(int i) {
			return mMyOverlayList.get(i);
		}

		public int size() {
			return mMyOverlayList.size();
		}

		@Override
		protected boolean onTap(int index) {
			// Any tap on this overlay recenters on the user, whatever the index.
			centerOnMySelf();
			return super.onTap(index);
		}

		@Override
		public void draw(android.graphics.Canvas canvas, MapView mapView,
				boolean shadow) {
			// MapView draws each overlay once with shadow true and once with false; forcing false
			// means no shadow is ever drawn.
			super.draw(canvas, mapView, false);
		}
	}

	/**
	 * Tack overlay that reads straight from the controller; its item set is fixed by the
	 * populate() call in the constructor.
	 */
	protected class LptOverLay extends ItemizedOverlay<OverlayItem> {

		OverlayItem focus;
		Drawable focusIcon;

		public LptOverLay(Drawable defaultMarker) {
			super(defaultMarker);
			populate();
		}

		protected OverlayItem createItem(int i) {
			return mController.getItem(i);

		}

		public int size() {
			return mController.getSize();
		}

		@Override
		protected boolean onTap(int index) {
			// A tap both logs the tack and moves focus, updating mSelectedIndex so prev/next
			// continue from the tapped item.
			logTack(index);
			centerOnGPSPosition(index);
			return super.onTap(index);
		}

		@Override
		public void draw(android.graphics.Canvas canvas, MapView mapView,
				boolean shadow) {
			super.draw(canvas, mapView, false);
		}
	}

	private void logTack(int index) {
		LptOverlayItem item = mController.getItem(index);
		if (item instanceof JournalOverlayItem) {
			JournalOverlayItem jItem = (JournalOverlayItem) item;
			if (jItem.isLately) {
				FlurryManager.traceEvent("Lately_Map_Tack");
			} else {
				FlurryManager.traceEvent("Journal_Map_Tack");
			}
		}
	}

	@Override
	public Object handleMessage(int serviceID, int messageID, Object data) {
		// Service messages are ignored here.
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		populateMenu(menu);
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean isHandled = false;
		switch (item.getItemId()) {

		case MENU_ID_SHOW_MAP: {
			// Unlike the satellite entry this sets street view directly instead of toggling.
			mMapView.setSatellite(false);
			isHandled = true;
		}
			break;
		case MENU_ID_SHOW_STATELLITE: {
			toggleSatellite();
			isHandled = true;

		}
			break;
		case MENU_ID_SHOW_TRAFFIC: {
			toggleTraffic();
			isHandled = true;

		}
			break;
		default: {
			isHandled = super.onOptionsItemSelected(item);
		}
			break;
		}

		return isHandled;

	}

	private void populateMenu(Menu menu) {
		// Enables the alphabetic shortcuts m, s and t set below.
		menu.setQwertyMode(true);

		/*
		 * Add a group of items to "Map Mode" sub-menu.
		 */
		SubMenu subMenu = (SubMenu) menu.addSubMenu(0, MENU_ID_MAP_MODE, 0x30000,
				R.string.menu_map_mode);

		// Icon displayed to the left of the submenu title
		subMenu.setIcon(android.R.drawable.ic_menu_mapmode);

		MenuItem item;
		item = subMenu.add(0, MENU_ID_SHOW_MAP, 0, R.string.menu_show_map);
		item.setAlphabeticShortcut('m');
		item.setIcon(android.R.drawable.ic_menu_compass);
		item.setCheckable(true);
		item.setChecked(false);

		item = subMenu.add(0, MENU_ID_SHOW_STATELLITE, 0,
				R.string.menu_show_satellite);
		item.setAlphabeticShortcut('s');
		item.setIcon(android.R.drawable.ic_menu_mylocation);
		item.setCheckable(true);
		item.setChecked(false);

		item = subMenu.add(0, MENU_ID_SHOW_TRAFFIC, 0, R.string.menu_show_traffic);
		item.setAlphabeticShortcut('t');
		item.setIcon(android.R.drawable.ic_menu_directions);
		item.setCheckable(true);
		item.setChecked(false);

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem item;
		boolean currentSatellite = mMapView.isSatellite();
		boolean currentTraffic = mMapView.isTraffic();

		boolean result = true;
		item = menu.findItem(MENU_ID_SHOW_MAP);
		// The active mode is checked and disabled, so in satellite mode Map is enabled and
		// Satellite is not; the satellite toggle from the menu therefore only ever switches
		// satellite on.
		item.setChecked(!currentSatellite).setEnabled(currentSatellite);
		item = menu.findItem(MENU_ID_SHOW_STATELLITE);
		item.setChecked(currentSatellite).setEnabled(!currentSatellite);
		item = menu.findItem(MENU_ID_SHOW_TRAFFIC);
		// Traffic stays enabled in both states and just mirrors the current setting.
		item.setChecked(currentTraffic);

		return result;
	}

	public void toggleSatellite() {
		if (mMapView.isSatellite() == true) {
			mMapView.setSatellite(false);
		} else {
			mMapView.setSatellite(true);
		}
	}

	public void toggleTraffic() {
		if (mMapView.isTraffic() == true) {
			mMapView.setTraffic(false);
		} else {
			mMapView.setTraffic(true);
		}
	}

}
