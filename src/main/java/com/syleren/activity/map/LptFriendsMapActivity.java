/*
 * Shows the user's friends as tappable tacks on a Google map, with a thumbnail gallery of the same
 * friends beneath it and an info bar for whichever friend has focus. Friend records come from the
 * friend data manager and become overlay items in mFriendList; the gallery adapter and the
 * FriendOverLay both read that list by index, so one index in mSelectedIndex drives the gallery,
 * the tack focus and the accuracy circle together. Service messages arrive through handleMessage
 * and rebuild the list on the UI thread. Tack thumbnails are fetched into friendMapTackCache, and
 * each image callback triggers a repopulate so the markers are rebuilt with the new picture.
 */
package com.syleren.activity.map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.syleren.R;
import com.syleren.data.GPSCoordinate;
import com.syleren.data.GenericCallbackImage;
import com.syleren.data.QualifiedCoordinate;
import com.syleren.data.UserState;
import com.syleren.data.friend.LptFriend;
import com.syleren.data.friend.LptLocationInfo;
import com.syleren.data.map.FriendOverlayItem;
import com.syleren.data.map.LptOverlayItem;
import com.syleren.extension.LptImageView;
import com.syleren.extension.LptMyLocationOverlay;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.managers.DataProxy;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.GenericImageManager;
import com.syleren.managers.ImageManager;
import com.syleren.managers.LooptPreferenceManager;
import com.syleren.managers.LptFriendDataManager;
import com.syleren.service.CoreServices;
import com.syleren.service.LptLocationService;
import com.syleren.util.DeviceInfo;
import com.syleren.util.ImageUtilities;
import com.syleren.util.LptConstants;
import com.syleren.util.LptUtil;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as a service listener in onCreate and unregisters in onDestroy, so friend and
 * location messages reach handleMessage only while the activity exists.
 */
public class LptFriendsMapActivity extends MapActivity implements ILptServiceListener {

	private MapView mMapView;

	private LayoutInflater mInflator;

	private static final String TAG = LptFriendsMapActivity.class
			.getSimpleName();

	private static final int MENU_ID_REFRESH = Menu.FIRST;

	private static final int MENU_ID_MYLOCATION = Menu.FIRST + 1;

	private static final int MENU_ID_MAP_MODE = Menu.FIRST + 2;

	private static final int MENU_ID_SHOW_MAP = Menu.FIRST + 3;

	private static final int MENU_ID_SHOW_STATELLITE = Menu.FIRST + 4;

	private static final int MENU_ID_SHOW_TRAFFIC = Menu.FIRST + 5;

	private static final int MENU_ID_DEBUG = Menu.FIRST + 6;

	private static final String KEY_BUNDLE_MAP_ZOOM_LEVEL = "zoomLevel";

	private static final String KEY_BUNDLE_FOCUS_INDEX = "focusedIdx";

	private static final int DIALOG_ALERT_NO_LOCATION_PROVIDER = 1;

	private static final int DIALOG_ALERT_MANUAL_MODE = 2;

	private static final int DIALOG_ALERT_BETTER_LOCATION_PROVIDER = 3;

	private DataProxy mFriendDataproxy;

	private UserState mUserState;

	private LptMyLocationOverlay mMyOverlay;

	/**
	 * Index into mFriendList of the focused friend; it is saved in onSaveInstanceState, and 0
	 * makes onStart center on the user's own position.
	 */
	private int mSelectedIndex = 0;

	/**
	 * Index that was focused on the previous centerOnGPSPosition call; -1 forces the next call to
	 * rebuild the info bar even when the index is unchanged.
	 */
	private int mLastIndex = -1;

	private GeoPoint mDefPoint;

	/**
	 * Starting zoom, replaced by the saved zoom when the activity is recreated from a bundle.
	 */
	private int currentZoomLevel = LptConstants.DEFAULT_MAP_ZOOM_LEVEL;

	private View mStatusView;

	private FriendOverLay mFriendOverlay;

	/**
	 * Shared by the gallery adapter, the overlay and onNewIntent, and replaced wholesale rather
	 * than edited, so readers must fetch it again after each update instead of keeping an old
	 * reference.
	 */
	List<LptOverlayItem> mFriendList = Collections
			.synchronizedList(new ArrayList<LptOverlayItem>());

	private LinearLayout mInfoViewLayout;

	private Toast mToast;

	private Gallery mGallery;

	private FriendImageAdapter mFriendAdapter;

	private View mProgressView;

	private Animation mInfoBarExpandAnimation;

	/**
	 * Map tack thumbnail size and frame margin, in pixels
	 */
	private static int TACK_IMAGE_SIZE = 22;
	/**
	 * These are static, so the values computed in the latest onCreate apply to every instance of
	 * the activity.
	 */
	private static int TACK_MARGIN = 8;

	/**
	 * Scaled, framed tack thumbnails keyed by picture URL for Facebook friends, by the hex form of
	 * the picture id for others, and by "default_profile_picture" for friends with no picture.
	 */
	private Map<String, Bitmap> friendMapTackCache = new HashMap<String, Bitmap>();

	/**
	 * Feeds the gallery strip; positions match mFriendList indexes, which is why a gallery click
	 * can pass its position straight to centerOnGPSPosition.
	 */
	class FriendImageAdapter extends BaseAdapter {
		public FriendImageAdapter(Context c) {
		}

		public int getCount() {
			return mFriendList.size();
		}

		/**
		 * Returns the position itself rather than a friend; callers only need the index.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Inflates and caches the child views in a ViewHolder once per row view; recycled rows
			// reuse the holder from the tag.
			if (convertView == null) {
				convertView = mInflator.inflate(R.layout.item_map_switch_view,
						null);
				viewHolder = new ViewHolder();
				viewHolder.imageView = (LptImageView) convertView
						.findViewById(R.id.image);
				viewHolder.nameView = (TextView) convertView
						.findViewById(R.id.name);
				//Add the friend type image icon
				viewHolder.friendTypeImage = (ImageView)convertView.findViewById(R.id.friend_type_image);
				
				viewHolder.imageView
						.setImageBitmap(ImageManager.DEFAULT_PROFILE_ICON);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			LptOverlayItem overlayItem = mFriendList.get(position);
			if (overlayItem != null && overlayItem.cookie instanceof LptFriend) {
				LptFriend friend = (LptFriend) overlayItem.cookie;
				if (friend != null) {
					// Compares raw id bytes with the signed-in user's id so the user's own entry
					// is labelled "You" instead of a first name.
					if (LptUtil.areByteArraysEqual(friend.getFriendId()
							.getBytes(), CoreServices.getUserState()
							.getMyID())) {
						viewHolder.nameView.setText("You");
					} else {
						viewHolder.nameView.setText(LptUtil
								.getFormattedFirstName(friend.getFirstName()));
					}
					// Facebook friends load from their picture URL, others from their picture id,
					// and anyone with neither falls back to the default icon so a recycled row
					// never keeps a previous friend's picture.
					if(friend.isFacebookFriend()) {
						viewHolder.imageView.loadGenericImage(friend.getPictureUrl());
					} else if (friend.getPictureId() != null) {
						viewHolder.imageView.loadImage(friend.getPictureId().getBytes(), (byte)0);	
					} else {
						viewHolder.imageView.setImageBitmap(ImageManager.DEFAULT_PROFILE_ICON);
					}

					//Set image for the friend type image
					if(friend.isFacebookFriend()) {
						viewHolder.friendTypeImage.setVisibility(View.VISIBLE);
					} else {
						viewHolder.friendTypeImage.setVisibility(View.GONE);
					}
				}
			}

			return convertView;
		}

		class ViewHolder {
			LptImageView imageView;
			TextView nameView;
			//Friend type image for facebook friends
			ImageView friendTypeImage;
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Window features must be requested before setContentView, which is why these calls come
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		mInfoBarExpandAnimation = AnimationUtils.loadAnimation(this,
				R.anim.quickcontact_above_enter);
		setContentView(R.layout.activity_friends_map);

		// Restores the focus index and zoom written by onSaveInstanceState; the zoom is applied to
		// the map a few lines below.
		if (icicle != null) {
			mSelectedIndex = icicle.getInt(KEY_BUNDLE_FOCUS_INDEX);
			currentZoomLevel = icicle.getInt(KEY_BUNDLE_MAP_ZOOM_LEVEL);
		}

		//Set the margin and image size
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mMeMapTackFrame = getResources().getDrawable(R.drawable.a_map_tack_me);
		mFriendMapTackFrame = getResources().getDrawable(R.drawable.a_map_tack_friend);
		mFBFriendMapTackFrame = getResources().getDrawable(R.drawable.a_map_tack_facebook_friend);
		// The frame margin depends on screen density: 6 px at high, 4 px at medium, 1 px at any
		// other density.
		if(metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
			TACK_MARGIN = 6;
		} else if(metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
			TACK_MARGIN = 4;
		} else {
			TACK_MARGIN = 1;
		}
		// The thumbnail fills the "me" frame minus a margin on each side, for example a 40 px wide
		// frame at high density gives 40 - 2 * 6 = 28 px; all three frame kinds share this size.
		TACK_IMAGE_SIZE = mMeMapTackFrame.getIntrinsicWidth() - (2 * TACK_MARGIN);
	
		mUserState = CoreServices.getUserState();

		mMapView = (MapView) findViewById(R.id.mv);
		mMapView.getController().setZoom(currentZoomLevel);
		populateGlobalTitleBar();

		mInfoViewLayout = (LinearLayout) findViewById(R.id.friend_info_layout);
		mInfoViewLayout.setVisibility(View.GONE);

		mStatusView = findViewById(R.id.status_view);
		mProgressView = findViewById(R.id.loading);

		mGallery = (Gallery) findViewById(R.id.gallery);
		mGallery.setCallbackDuringFling(true);

		mFriendAdapter = new FriendImageAdapter(this);
		mGallery.setAdapter(mFriendAdapter);
		mGallery.setOnItemClickListener(new FriendSwitcherHelper(this));

		LinearLayout basicMapZoom = (LinearLayout) findViewById(R.id.basic_map_zoom);
		basicMapZoom.addView(mMapView.getZoomControls(),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));

		// Default marker for the overlay's constructor; createItem later gives each item its own
		// framed marker.
		marker = getResources().getDrawable(R.drawable.a_map_tack_friend);
		marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker
				.getIntrinsicHeight());

		mInflator = LayoutInflater.from(this);

		// Asks for friend info with this activity as listener; the returned proxy is removed again
		// in onDestroy.
		mFriendDataproxy = CoreServices.getFriendDataManager().getFriendsInfo(
				this, false);

		// When cached friends already exist, the overlay, gallery and tack thumbnails are set up
		// right away instead of waiting for the first friend update message.
		if (mFriendDataproxy.isCachedDataAvailible()) {
			LptFriend[] friends = CoreServices.getFriendDataManager()
					.getAllFriendsExceptMyself();
			mFriendList = createFriendOverlayItemList(friends);
			mFriendOverlay = new FriendOverLay(marker,
					(ArrayList<LptOverlayItem>) mFriendList);
			mMapView.getOverlays().add(mFriendOverlay);
			centerOnGPSPosition(mSelectedIndex);
			mFriendAdapter.notifyDataSetChanged();
			fetchFriendMapTacks();
			mFriendOverlay.refreshMapTacks();
		}

		addMyLocationOverlay();
		CoreServices.getServiceDelegator().addListener(this);

		// Handles the launching intent the same way as a later one, so a place or friend passed at
		// launch gets focus.
		onNewIntent(getIntent());
	}

	@Override
	public void onNewIntent(Intent intent) {
		// A "place_cord" extra takes precedence; a "friend_id" extra is looked at only when no
		// coordinate was passed.
		Serializable obj = intent.getSerializableExtra("place_cord");
		if (obj instanceof GPSCoordinate) {
			GPSCoordinate placeCord = (GPSCoordinate) obj;
			// Stored coordinates are multiplied by 10 to reach the microdegree integers GeoPoint
			// expects, the same scaling used in createFriendOverlayItemList.
			GeoPoint point = new GeoPoint((int) (placeCord.latitude * 10),
					(int) (placeCord.longitude * 10));
			if (mMyOverlay != null) {
				mMapView.getController().animateTo(point);
			}
		} else {
			// Walks the overlay list to find the item whose friend id matches the extra and
			// focuses that index; a null or unmatched id focuses nothing.
			byte[] friendIdToFocus = intent.getByteArrayExtra("friend_id");
			int size = mFriendList == null ? 0 : mFriendList.size();
			for (int i = 0; i < size; i++) {
				FriendOverlayItem item = (FriendOverlayItem) mFriendList.get(i);
				if (item.getCookie() instanceof LptFriend) {
					LptFriend f = (LptFriend) item.getCookie();
					if (CoreServices.getFriendDataManager().isMySelf(
							f.getFriendId())) {
						centerMyself();
						return;
					}
					if (LptUtil.areByteArraysEqual(friendIdToFocus, f
							.getFriendId().getBytes())) {
						centerOnGPSPosition(i);
						return;
					}
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryManager.startFlurrySession(this);
		if (mSelectedIndex == 0) {
			// If first item, pick me.
			centerMyself();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryManager.stopFlurrySession(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		enableMyLocationOverlay(true);
		// Without any location provider only the dialog is shown and the method returns, so no
		// location refresh is requested.
		if (!CoreServices.getUserState().isLocationProvidersAvailability()) {
			showDialog(DIALOG_ALERT_NO_LOCATION_PROVIDER);
			return;
		} else {
			if (CoreServices.getUserState().isFirstRunEver()) {
				updateStatusViewVisibility(View.VISIBLE,
						R.string.toast_location_detecting);
			}
		}

		// The better-provider reminder shows on first run or once a day when GPS is off; showing
		// it stores the current time and skips the location refresh on this resume.
		if (needDisplayLocationReminder()
				&& !CoreServices.getUserState().isGPSProviderAvailable()) {
			showDialog(DIALOG_ALERT_BETTER_LOCATION_PROVIDER);
			LooptPreferenceManager.setLongValue(this, "lastTimePopup", System
					.currentTimeMillis());
			return;
		} else {
			CoreServices.getLocationManager().refreshLocation();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		enableMyLocationOverlay(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CoreServices.getServiceDelegator().removeListener(this);
		CoreServices.getFriendDataManager().removeFriendDataListener(this);
		CoreServices.getFriendDataManager().removeFriendDataProxy(
				mFriendDataproxy);
		mMapView.getOverlays().clear();
		friendMapTackCache.clear();
		// Runs after the overlays and tack cache are cleared, as the last step of teardown.
		releaseMapTilesFromMemoryLeak();
		mFriendOverlay = null;
		mFriendList = null;
		mGallery = null;
	}

	/**
	 * Add a listener on "my position" on the map
	 */
	private void addMyLocationOverlay() {
		if (mMapView != null) {
			mMyOverlay = new LptMyLocationOverlay(this, mMapView);
			mMapView.getOverlays().add(mMyOverlay);
			// The first fix comes in microdegrees and is divided by 10 into the app's coordinate
			// units before the location manager is synced with the map.
			mMyOverlay.runOnFirstFix(new Runnable() {
				public void run() {
					GeoPoint myPoint = mMyOverlay.getMyLocation();
					QualifiedCoordinate newFix = new QualifiedCoordinate(
							myPoint.getLatitudeE6() / 10, myPoint
									.getLongitudeE6() / 10, 0);
					CoreServices.getLocationManager()
							.syncMyLocationWithMap(newFix);
				}
			});
		}
	}

	private void centerMyself() {
		if (mMyOverlay != null) {
			// Centering waits for the overlay's first fix, so with no fix yet the animation
			// happens later, and with no overlay nothing happens.
			mMyOverlay.runOnFirstFix(new Runnable() {
				public void run() {
					if (mMyOverlay != null) {
						try {
							mMapView.getController().animateTo(
									mMyOverlay.getMyLocation());
						} catch (Exception e) {
							// Failures while animating are ignored
						}
					}
				}
			});
		}
	}

	@SuppressWarnings("unchecked")
	private void releaseMapTilesFromMemoryLeak() {
		// Only runs on platform versions up to Froyo; any reflection failure is caught and printed
		// so teardown continues.
		if (!DeviceInfo.isVersionHigherThanFroyo()) {
			try {
				// Clear the Maps library's static tile object cache through
				// reflection so the cached map tiles can be freed.
				Class mapTileClass = Class.forName("com.google.googlenav.map.Tile");
				Field fTileCache = mapTileClass.getDeclaredField("tileObjectCache");
				fTileCache.setAccessible(true);
				// The field is static, so it is read with a null instance; every slot of the array
				// is then cleared.
				Object[] tileObjectCache = (Object[]) fTileCache.get(null);
				for(int i = 0; i < tileObjectCache.length; i++) {
					tileObjectCache[i] = null;
				}	
			} catch(Throwable t) {
				t.printStackTrace();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ALERT_NO_LOCATION_PROVIDER:
			// Each id builds a non-cancelable dialog with yes and no buttons; the Activity calls
			// this once per id and then reuses the dialog for later showDialog calls.
			dialog = new AlertDialog.Builder(this).setMessage(
					R.string.alert_no_location_provider).setCancelable(false)
					.setPositiveButton(R.string.alert_dialog_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									startActivity(new Intent(
											android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
								}
							}).setNegativeButton(R.string.alert_dialog_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).create();
			break;
		case DIALOG_ALERT_MANUAL_MODE:
			dialog = new AlertDialog.Builder(this).setMessage(
					R.string.alert_location_manual_mode).setCustomTitle(
					LptUtil.getCustomDialogTitle(this,
							R.string.alert_location_manual_mode_title))
					.setCancelable(false).setPositiveButton(
							R.string.alert_dialog_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									Intent intent = new Intent(
											"android.intent.action.loopt.setting");
									intent
											.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								}
							}).setNegativeButton(R.string.alert_dialog_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									// Declining records that the manual-mode reminder has been
									// shown.
									CoreServices.getUserState()
											.setManualReminderShown(true);
								}
							}).create();
			break;
		case DIALOG_ALERT_BETTER_LOCATION_PROVIDER:
			dialog = new AlertDialog.Builder(this).setMessage(
					R.string.alert_gps_location_provider).setCancelable(false)
					.setPositiveButton(R.string.alert_dialog_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									startActivity(new Intent(
											android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
								}
							}).setNegativeButton(R.string.alert_dialog_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).create();
			break;
		}
		return dialog;
	}

	private void populateGlobalTitleBar() {
		View globalBar = (View) findViewById(R.id.loopt_global_bar);

		TextView title = (TextView) findViewById(R.id.screen_title);
		title.setText("Map");
		View mainMenu = (View) globalBar.findViewById(R.id.main_menu);
		mainMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FlurryManager.traceEvent("Global_Main_Menu_Button",
						FlurryManager.getMapTuple(
								"Calling_From",
								"Friends_Map"));
				Intent intent = new Intent("android.intent.action.loopt.mainmenu");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		ImageButton command = (ImageButton) globalBar
				.findViewById(R.id.right_button);
		command.setImageResource(R.drawable.a_map_title_button_friendslist);
		command.setVisibility(View.VISIBLE);
		command.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FlurryManager.traceEvent("Map_Friends_Tab_Button");
				Intent intent = new Intent("android.intent.action.loopt.friend.tab");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_BUNDLE_FOCUS_INDEX, mSelectedIndex);
		// Saves the map's current zoom rather than currentZoomLevel, so user zoom changes survive
		// recreation.
		outState.putInt(KEY_BUNDLE_MAP_ZOOM_LEVEL, mMapView.getZoomLevel());
	}

	private boolean needDisplayLocationReminder() {
		long lastPopupTime = LooptPreferenceManager.getLongValue(this,
				"lastTimePopup");
		// 24 * 60 * 60 * 1000 = 86,400,000 ms, so a popup stored at time T is due again at T +
		// 86,400,001 ms or later.
		return CoreServices.getUserState().isFirstRunEver()
				|| ((System.currentTimeMillis() - lastPopupTime) > (24 * 60 * 60 * 1000));
	}

	private void enableMyLocationOverlay(boolean flag) {
		if (mMyOverlay != null) {
			if (flag) {
				mMyOverlay.enableMyLocation();
			} else {
				mMyOverlay.disableMyLocation();
			}
		}
	}

	private void updateStatusViewVisibility(final int viewVisibility,
			final int toastMsgId) {
		runOnUiThread(new Runnable() {
			public void run() {
				mStatusView.setVisibility(viewVisibility);
				mProgressView.setVisibility(viewVisibility);
				// Any id of 0 or below, such as the -1 used by callers, only toggles the views; a
				// single Toast is reused so repeated messages replace each other instead of
				// queueing.
				if (toastMsgId > 0) {
					if (mToast == null) {
						mToast = Toast.makeText(LptFriendsMapActivity.this,
								toastMsgId, Toast.LENGTH_SHORT);
					} else {
						mToast.setText(toastMsgId);
					}
					mToast.show();
				}
			}
		});
	}

	private void refresh() {
		// Shows the progress views before asking for a new location; the location messages in
		// handleMessage hide them again.
		updateStatusViewVisibility(View.VISIBLE, -1);
		CoreServices.getServiceDelegator().addListener(this);
		CoreServices.getLocationManager().refreshLocation();
		return;
	}

	private void centerOnGPSPosition(int index) {
		// Out-of-range indexes, including any index into an empty or cleared list, are ignored.
		if (index < 0 || mFriendList == null || index >= mFriendList.size()) {
			return;
		}
		final LptOverlayItem item = mFriendList.get(index);

		Runnable mapRefocusedListener = new Runnable() {
			public void run() {
				mInfoViewLayout.removeAllViews();

				mInfoViewLayout.setVisibility(View.VISIBLE);
				mInfoViewLayout.addView(item
						.getInfoView(LptFriendsMapActivity.this));
				mInfoViewLayout.startAnimation(mInfoBarExpandAnimation);
			}
		};
		// Selecting the same friend twice in a row only re-animates the map; the info bar is
		// rebuilt only when focus moves or mLastIndex was reset.
		if (mSelectedIndex == index && mLastIndex == mSelectedIndex) {
			mDefPoint = item.getPoint();
			mMapView.getController().animateTo(mDefPoint);
		} else {
			mSelectedIndex = index;
			mDefPoint = item.getPoint();
			mMapView.getController().animateTo(mDefPoint, mapRefocusedListener);
		}
		// Recorded after either branch so the next call can tell whether focus is unchanged.
		mLastIndex = mSelectedIndex;
		if (mFriendOverlay != null)
			mFriendOverlay.setFocus(item);
	}

	/**
	 * UI work here is posted with runOnUiThread, so it runs on the main thread whichever thread
	 * delivers the message.
	 */
	public Object handleMessage(int serviceID, int messageID, Object data) {
		if (serviceID == ServiceRegistry.SERVICE_DATA_MANAGER) {
			// Friend data updates
			if (messageID == -3) {
				final String errorMessage = (String) data;
				runOnUiThread(new Runnable() {
					public void run() {
						Toast
								.makeText(LptFriendsMapActivity.this,
										errorMessage, Toast.LENGTH_SHORT)
								.show();
					}
				});
			} else if (messageID == LptFriendDataManager.MSG_FRIEND_DETAILS_LOADED) {
				LptFriend[] friends = CoreServices.getFriendDataManager()
						.getAllFriendsExceptMyself();
				// A friend update rebuilds the list and refocuses the current index, which also
				// refreshes the info bar.
				updateFriendsMap(friends, true);
			}
		} else if (serviceID == ServiceRegistry.SERVICE_BROADCAST) {
			// Location updates
			if (messageID == LptLocationService.MSG_LOCATION_UPDATE_SUCCESS || messageID == LptLocationService.MSG_LOCATION_UPDATE_SUCCESS_NETWORK) {
				updateStatusViewVisibility(View.GONE, -1);
				// A new fix clears first-run mode and asks for fresh friend details, which later
				// arrive as a friend update.
				CoreServices.getUserState().setFirstRunEver(false);
				CoreServices.getFriendDataManager().refreshFriendDetail();
			} else if (messageID == LptLocationService.MSG_LOCATION_UPDATE_FAILED) {
				updateStatusViewVisibility(View.GONE,
						R.string.toast_location_failed);
			} else if (messageID == LptLocationService.MSG_LOCATION_NO_NEED_TO_UPDATE) {
				updateStatusViewVisibility(View.GONE, -1);
			}
		}
		return null;
	}

	private void updateFriendsMap(final LptFriend[] friends, boolean refresh) {
		// A null or empty result leaves the current list and overlay untouched rather than
		// clearing the map.
		if (friends == null || friends.length == 0) {
			return;
		}
		// Overlay items are built on the calling thread, and only the swap into mFriendList and
		// the view updates run on the UI thread.
		final ArrayList<LptOverlayItem> newFriendList = createFriendOverlayItemList(friends);

		runOnUiThread(new Runnable() {
			public void run() {
				mFriendList = newFriendList;
				// Update the gallery when we have data.
				mFriendAdapter.notifyDataSetChanged();

				if (mFriendOverlay != null) {
					mFriendList = newFriendList;
					mFriendOverlay.populateFriends(newFriendList);
					mMapView.postInvalidateDelayed(1000);
				} else {
					mFriendList = createFriendOverlayItemList(friends);
					mFriendOverlay = new FriendOverLay(marker,
							(ArrayList<LptOverlayItem>) mFriendList);
					mMapView.getOverlays().clear();
					mMapView.getOverlays().add(mFriendOverlay);
					// The same my-location overlay goes back on top, so its listener, enabled by
					// onResume, keeps running and no second one is made.
					if (mMyOverlay != null) {
						mMapView.getOverlays().add(mMyOverlay);
					}
				}
				fetchFriendMapTacks();
				mFriendOverlay.refreshMapTacks();
				// Resetting mLastIndex makes centerOnGPSPosition treat the same index as a new
				// focus, so the info bar is rebuilt from the new data.
				if (refresh) {
					mLastIndex = -1;
					centerOnGPSPosition(mSelectedIndex);
				}
			}
		});
	}

	private ArrayList<LptOverlayItem> createFriendOverlayItemList(
			LptFriend[] friends) {
		ArrayList<LptOverlayItem> newFriendList = new ArrayList<LptOverlayItem>();
		int size = friends == null ? 0 : friends.length;
		for (int i = 0; i < size; i++) {
			LptFriend f = friends[i];
			// Friends without a valid coordinate are skipped, so list indexes need not match
			// indexes in the friends array.
			if (f.hasValidCoordinate()) {
				LptLocationInfo loc = f.getLastKnowLocation();
				GeoPoint fix = new GeoPoint(
						(int) (loc.getCoordinate().latitude * 10),
						(int) (loc.getCoordinate().longitude * 10));
				FriendOverlayItem friendItem = new FriendOverlayItem(fix, f
						.getDisplayName(), f.hasCheckinInfo() ? f
						.getLastCheckinInfo().getText() : "", f);
				newFriendList.add(friendItem);
			}
		}
		return newFriendList;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		populateMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Map mode choices change only the MapView's satellite and traffic flags; debug opens
		// another activity by action name.
		case MENU_ID_REFRESH:
			refresh();
			return true;
		case MENU_ID_MYLOCATION:
			centerMyself();
			return true;
		case MENU_ID_SHOW_MAP:
			mMapView.setSatellite(false);
			return true;

		case MENU_ID_SHOW_STATELLITE:
			toggleSatellite();
			return true;
		case MENU_ID_SHOW_TRAFFIC:
			toggleTraffic();
			return true;

		case MENU_ID_DEBUG:
			Intent intent = new Intent("android.intent.action.loopt.debug");
			startActivity(intent);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void populateMenu(Menu menu) {
		// Each entry sets a letter shortcut used with a hardware keyboard.
		menu.setQwertyMode(true);

		MenuItem menuItem = menu.add(Menu.NONE, MENU_ID_MYLOCATION,
				Menu.CATEGORY_SECONDARY, R.string.menu_mylocation);
		menuItem.setAlphabeticShortcut('l');
		menuItem.setIcon(android.R.drawable.ic_menu_mylocation);

		menuItem = menu.add(Menu.NONE, MENU_ID_REFRESH,
				Menu.CATEGORY_SECONDARY, R.string.menu_refresh);
		menuItem.setAlphabeticShortcut('r');
		menuItem.setIcon(R.drawable.ic_all_menu_refresh);

		SubMenu subMenu = menu.addSubMenu(Menu.NONE, MENU_ID_MAP_MODE,
				Menu.CATEGORY_SECONDARY, R.string.menu_map_mode);
		subMenu.setIcon(android.R.drawable.ic_menu_mapmode);

		menuItem = subMenu.add(Menu.NONE, MENU_ID_SHOW_MAP, 0,
				R.string.menu_show_map);
		menuItem.setAlphabeticShortcut('m');
		menuItem.setIcon(android.R.drawable.ic_menu_compass);
		menuItem.setCheckable(true);
		menuItem.setChecked(false);

		menuItem = subMenu.add(Menu.NONE, MENU_ID_SHOW_STATELLITE, 0,
				R.string.menu_show_satellite);
		menuItem.setAlphabeticShortcut('s');
		menuItem.setIcon(android.R.drawable.ic_menu_mylocation);
		menuItem.setCheckable(true);
		menuItem.setChecked(false);

		menuItem = subMenu.add(Menu.NONE, MENU_ID_SHOW_TRAFFIC, 0,
				R.string.menu_show_traffic);
		menuItem.setAlphabeticShortcut('t');
		menuItem.setIcon(android.R.drawable.ic_menu_directions);
		menuItem.setCheckable(true);
		menuItem.setChecked(false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu pMenu) {
		super.onPrepareOptionsMenu(pMenu);

		boolean isSatellite = mMapView.isSatellite();
		boolean isTraffic = mMapView.isTraffic();

		pMenu.findItem(MENU_ID_REFRESH).setEnabled(true);

		// Only the mode not currently shown is enabled, and the check marks follow the MapView's
		// current flags each time the menu opens.
		pMenu.findItem(MENU_ID_SHOW_MAP).setChecked(!isSatellite)
				.setEnabled(isSatellite);

		pMenu.findItem(MENU_ID_SHOW_STATELLITE).setChecked(isSatellite)
				.setEnabled(!isSatellite);

		pMenu.findItem(MENU_ID_SHOW_TRAFFIC).setChecked(isTraffic);

		return true;
	}

	public void toggleSatellite() {
		if (mMapView.isSatellite()) {
			mMapView.setSatellite(false);
		} else {
			mMapView.setSatellite(true);
		}
	}

	public void toggleTraffic() {
		if (mMapView.isTraffic()) {
			mMapView.setTraffic(false);
		} else {
			mMapView.setTraffic(true);
		}
	}

	private void fetchFriendMapTacks() {	
		// Dropping earlier callbacks first keeps the list to the requests made in this pass.
		clearMapTackCallback();
		LptFriend[] friends = CoreServices.getFriendDataManager()
			.getAllFriendsExceptMyself();
		int size = friends == null ? 0 : friends.length;
		for (int i = 0; i < size; i++) {
			LptFriend f = friends[i];
			if (f.hasValidCoordinate()) {
				if(f.isFacebookFriend()) {
					//If the facebook friend has profile picture
					if(f.getPictureUrl() != null && f.getPictureUrl().length() > 0) {
						String key = f.getPictureUrl();
						MapTackImageCallback callback = new MapTackImageCallback();
						addMapTackCallback(callback);
						DataProxy dp = GenericImageManager.getGenericImageManager().getGenericImage(key, callback);
						// A non-zero status with Bitmap data means the image is already available,
						// so it is scaled and cached now instead of waiting for the callback.
						if(dp.getStatus() != DataProxy.STATUS_LOADING) {
							if(dp.getData() instanceof Bitmap) {
								Bitmap bitmap = (Bitmap)dp.getData();
								friendMapTackCache.put(key, ImageUtilities.scaleAndFrame(bitmap, TACK_IMAGE_SIZE, TACK_IMAGE_SIZE));
							}
						}
					}
				} else if (f.getPictureId() == null) {
					// All friends without a picture share one default thumbnail, created only
					// once.
					if(!friendMapTackCache.containsKey("default_profile_picture")) {
						Bitmap bitmap = CoreServices.getImageManager().DEFAULT_PROFILE_ICON;
						friendMapTackCache.put("default_profile_picture", ImageUtilities.scaleAndFrame(bitmap, TACK_IMAGE_SIZE, TACK_IMAGE_SIZE));
					}
				} else {
					// The hex form of the picture id is the key, which matches the key built from
					// pictureId in MapTackImageCallback.
					String key = LptUtil.byteArrayToHexString(f.getPictureId().getBytes());
					MapTackImageCallback callback = new MapTackImageCallback();
					addMapTackCallback(callback);
					DataProxy dp = CoreServices.getImageManager().getImage(f.getPictureId().getBytes(), (byte)0, callback);
					if(dp.getStatus() != DataProxy.STATUS_LOADING) {
						if(dp.getData() instanceof Bitmap) {
							Bitmap bitmap = ((Bitmap)dp.getData());
							friendMapTackCache.put(key, ImageUtilities.scaleAndFrame(bitmap, TACK_IMAGE_SIZE, TACK_IMAGE_SIZE));
						}
					} 
				}
			}
		}
	}

	/**
	 * Looks up the same keys that fetchFriendMapTacks and MapTackImageCallback store under,
	 * falling back to the shared default.
	 */
	public Bitmap getFriendMapTack(LptFriend f) {
		if(f.isFacebookFriend()) {
			if(f.getPictureUrl() != null && f.getPictureUrl().length() > 0) {
				String key = f.getPictureUrl();
				if(friendMapTackCache.containsKey(key)) {
					return friendMapTackCache.get(key);
				}
			}
		} else if (f.getPictureId() != null) {	
			String key = LptUtil.byteArrayToHexString(f.getPictureId().getBytes());
			if(friendMapTackCache.containsKey(key)) {
				return friendMapTackCache.get(key);
			}	
		}
		// Returns null when the default thumbnail was never cached, for example when every friend
		// had a picture.
		return friendMapTackCache.get("default_profile_picture");
	}


	private Drawable marker;
	private Drawable mMeMapTackFrame;
	private Drawable mFriendMapTackFrame;
	private Drawable mFBFriendMapTackFrame;
	/**
	 * Draws one tack per item in mItemList plus an accuracy circle around the focused friend;
	 * after any list change populate must run so size and createItem are called again.
	 */
	protected class FriendOverLay extends ItemizedOverlay<OverlayItem> {
		private Paint mCirclePaint;
		private Paint mFramePaint;
		private ArrayList<LptOverlayItem> mItemList;
		private LptOverlayItem focus;
		private float[] result;
		private Point center;
		private Point left;

		public FriendOverLay(Drawable marker, ArrayList<LptOverlayItem> itemList) {
			// Anchors the default marker at its bottom center so the tip sits on the friend's
			// point.
			super(ItemizedOverlay.boundCenterBottom(marker));
			mCirclePaint = new Paint();
			// Low alpha fill and a slightly stronger stroke, so the circle tints the map without
			// hiding it.
			mCirclePaint.setARGB(0x1E, 0x00, 0x66, 0xFF);
			mCirclePaint.setAntiAlias(true);
			mCirclePaint.setStyle(Paint.Style.FILL);

			mFramePaint = new Paint();
			mFramePaint.setAntiAlias(true);
			mFramePaint.setStyle(Paint.Style.STROKE);
			mFramePaint.setARGB(0x50, 0x00, 0x66, 0xFF);
			mFramePaint.setStrokeWidth(2.0f);
			center = new Point();
			left = new Point();
			result = new float[1];
			mItemList = itemList;
			populateFriends(itemList);
		}

		/**
		 * Replaces the list and repopulates in one synchronized step, so refreshMapTacks cannot
		 * repopulate against a half-swapped list.
		 */
		public synchronized void populateFriends(ArrayList<LptOverlayItem> itemList) {
			mItemList = itemList;
			super.populate();
		}

		public synchronized void refreshMapTacks() {
			super.populate();
		}

		@Override public void draw(android.graphics.Canvas canvas, MapView mapView, boolean shadow) {
			// Passes false for the shadow flag, so the markers are drawn without a shadow.
			super.draw(canvas, mapView, false);
			// Focus follows mSelectedIndex; when that index is past the end, the previous focus is
			// kept.
			if (mItemList != null && mItemList.size() > 0 && mSelectedIndex < mItemList.size()) {
				focus = mItemList.get(mSelectedIndex);
			}
			if (focus != null && focus.cookie instanceof LptFriend) {
				LptFriend friend = (LptFriend) focus.cookie;
				Projection projection = mapView.getProjection();
				QualifiedCoordinate lptFix = friend.getLastKnowLocation().getCoordinate();
				double latitude = lptFix.getDoubleLatitude();
				double longitude = lptFix.getDoubleLongitude();
				float accuracy = lptFix.uncertainty;
				// Measures the meters spanned by one degree of longitude at this latitude, so the
				// accuracy in meters can be turned into degrees.
				Location.distanceBetween(latitude, longitude, latitude, longitude + 1, result);
				float longitudeLineDistance = result[0];
				// For example near the equator one degree is about 111,000 m, so an accuracy of
				// 555 m shifts the point west by 555 / 111,000 = 0.005 degrees.
				GeoPoint leftGeo = new GeoPoint((int)(latitude * 1E6), (int)((longitude - accuracy / longitudeLineDistance) * 1E6)); 
				projection.toPixels(leftGeo, left);
				projection.toPixels(focus.getPoint(), center);
				// The pixel distance between the shifted point and the friend's point gives the
				// circle's radius at the current zoom.
				int radius = center.x - left.x;
				canvas.drawCircle(center.x, center.y, radius, mCirclePaint);
				canvas.drawCircle(center.x, center.y, radius, mFramePaint);
			}
		}

		/**
		 * The overlay index matches the gallery index, so a tap focuses the same friend in both.
		 */
		@Override protected boolean onTap(int i) {
			FlurryManager.traceEvent("Map_Friend_Tack");
			centerOnGPSPosition(i);
			return true;
		}

		@Override
		public int size() {
			// Called by populate to learn how many items to create.
			return mItemList.size();
		}

		@Override
		public LptOverlayItem createItem(int i) {
			LptOverlayItem item = mItemList.get(i);
			if (item.cookie instanceof LptFriend) {
				LptFriend f = (LptFriend) item.cookie;
				if (f != null) {
					// Starts from the friend frame and switches to the Facebook frame or the "me"
					// frame; if building the thumbnail throws, the marker stays the plain frame.
					Drawable marker = mFriendMapTackFrame;
					try {
						if(f.isFacebookFriend()) {
							marker = mFBFriendMapTackFrame;
						} else if (LptUtil.areByteArraysEqual(f.getFriendId()
								.getBytes(), mUserState.getMyID())) {
							marker = mMeMapTackFrame;
						}
						marker = ImageUtilities.getThumbnailMapTack(marker,
								getFriendMapTack(f), TACK_MARGIN);
					} catch (Exception e) {
						// Fall back to the plain tack frame
					}
					// Bounds put the bottom middle at the origin, for example a 40 by 50 px marker
					// gets (-20, -50, 20, 0).
					marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker
							.getIntrinsicHeight(), marker.getIntrinsicWidth()/2, 0); //We use the bottom-middle as the pointer
					item.setMarker(marker);
				}
			}

			return item;
		}
	}

	/**
	 * Forwards gallery clicks to centerOnGPSPosition using the clicked position as the list index.
	 */
	class FriendSwitcherHelper extends ContextWrapper implements
			AdapterView.OnItemClickListener {
		public FriendSwitcherHelper(Context base) {
			super(base);
		}

		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			FlurryManager.traceEvent("Map_Friend_Thumbnail");
			centerOnGPSPosition(position);
		}
	}

	/**
	 * The list holds each pending image callback until that callback handles its image message and
	 * removes itself.
	 */
	private void addMapTackCallback(ILptServiceListener listener) {
		if(!callbackList.contains(listener)) {
			callbackList.add(listener);
		}
	}
    
    private void removeMapTackCallback(ILptServiceListener listener) {
    	callbackList.remove(listener);
    }
    
    private void clearMapTackCallback() {
    	callbackList.clear();
    }
    
    private ArrayList<ILptServiceListener> callbackList = new ArrayList<ILptServiceListener>();

	class MapTackImageCallback implements ILptServiceListener {
		public Object handleMessage(int serviceID, int messageID, Object data) {
			// Only this service and message pair carries an image; anything else is ignored and
			// the callback stays registered.
			if(serviceID == ServiceRegistry.SERVICE_IMAGE_MANAGER && messageID == ImageManager.MSG_IMAGE_LOADED) {
				if(data instanceof ImageManager.LooptCallbackImage) {
					try {
						ImageManager.LooptCallbackImage callbackImage = (ImageManager.LooptCallbackImage)data;
						// The hex form of the returned picture id gives the same key
						// fetchFriendMapTacks used, so getFriendMapTack can find the result.
						String key = LptUtil.byteArrayToHexString(callbackImage.pictureId);
						if(!friendMapTackCache.containsKey(key)) {
							if(callbackImage.imageByte != null) {
								Bitmap bitmap = BitmapFactory.decodeByteArray(callbackImage.imageByte, 0, callbackImage.imageByte.length);
								if(bitmap != null) {
									friendMapTackCache.put(key, ImageUtilities.scaleAndFrame(bitmap, TACK_IMAGE_SIZE, TACK_IMAGE_SIZE));
									// Repopulating makes createItem rebuild the markers so the new
									// thumbnail appears.
									mFriendOverlay.refreshMapTacks();
								}	
							}
						}
					} catch (Exception e) {
						
					} finally {
						// The callback unregisters in finally, so it is removed after one image
						// message whether or not decoding succeeded.
						removeMapTackCallback(this);
					}
				} else if(data instanceof GenericCallbackImage) {
					try {
						GenericCallbackImage callbackImage = (GenericCallbackImage)data;
						// Facebook pictures are keyed by their URL, matching the key used when the
						// request was made.
						String key = callbackImage.fileUrl;
						if(!friendMapTackCache.containsKey(key)) {
							if(callbackImage.image != null) {
								friendMapTackCache.put(key, ImageUtilities.scaleAndFrame(callbackImage.image, TACK_IMAGE_SIZE, TACK_IMAGE_SIZE));
								mFriendOverlay.refreshMapTacks();
							}
						}
					} catch (Exception e) {
						
					} finally {
						removeMapTackCallback(this);
					}
				}
			}
			return null;
		}
	}
}
