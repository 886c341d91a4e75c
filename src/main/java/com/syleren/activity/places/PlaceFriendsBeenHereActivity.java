/*
 * Lists the friends who have ever checked in at one place. onCreate registers with the place data
 * manager and asks it for the place whose id arrives in the "place_id" byte-array extra. The
 * answer comes back through handleMessage, which switches to the UI thread, hides the title-bar
 * progress bar, and then either binds the place's FriendsHereEver array into the list or shows a
 * network-error toast. The adapter reads the shared friendsToDisplay array and tags each row with
 * its check-in record, so that the click listener can open that friend's profile. onDestroy
 * removes the listener again.
 */
package com.syleren.activity.places;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syleren.R;
import com.syleren.data.Guid;
import com.syleren.data.friend.LptFriend;
import com.syleren.data.places.R1UserCheckin;
import com.syleren.data.places.R2PlaceItem;
import com.syleren.extension.LptImageView;
import com.syleren.framework.inf.ILptFlurryActivity;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.ImageManager;
import com.syleren.managers.LptFriendDataManager;
import com.syleren.managers.PlacesDataManager;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;

public class PlaceFriendsBeenHereActivity extends ListActivity implements ILptServiceListener, ILptFlurryActivity {

	/**
	 * Null until the place detail arrives; getCount treats null as an empty list.
	 */
	private R1UserCheckin[] friendsToDisplay;
	private R2PlaceItem mPlaceItem;
	private PlaceFriendsHereAdapter adapter;
	private ListView mainList;
	private TextView header;

	private PlacesDataManager dataManager;
	private LptFriendDataManager friendManager;

	/** Click listener for each friend row. */
	private AdapterView.OnItemClickListener mFriendClickedListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {

			Object tag = v.getTag();
			// getView tags every bound row with its R1UserCheckin, and the click listener reads
			// the UserId from that tag.
			if (tag != null && tag instanceof R1UserCheckin) {

				R1UserCheckin user = (R1UserCheckin) tag;

				Intent intent = new Intent("android.intent.action.loopt.friend.profile_tab");

				// With CLEAR_TOP, if the profile activity is already in the task, the activities
				// above it are closed instead of another copy being stacked.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("friend_id", user.UserId.getBytes());
				startActivity(intent);
				FlurryManager.traceEvent("Friends_Show_Profile", FlurryManager.getMapTuple("Calling_From", getFlurryScreenName()));

			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_friends_here);

		header = (TextView) findViewById(R.id.list_header_title);

		setUpTitleBar();
		setLoadingVisibility(true);

		mainList = getListView();
		adapter = new PlaceFriendsHereAdapter(this);

		mainList.setAdapter(adapter);
		mainList.setOnItemClickListener(mFriendClickedListener);

		Intent intent = getIntent();
		if (intent != null) {
			byte[] placeId = intent.getByteArrayExtra("place_id");

			// Fetch the item from core
			dataManager = CoreServices.getPlaceDataManager();
			dataManager.addListener(this);
			// The reply is asynchronous and is delivered to handleMessage. Until then the progress
			// bar stays visible and the list is empty.
			dataManager.getPlaceById(new Guid(placeId), false);
		}
		// getView uses this manager to look up each checked-in user's name and photo.
		friendManager = CoreServices.getFriendDataManager();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dataManager.removeListener(this);
	}

	/**
	 * Setup the general title bar for this screen
	 */
	private void setUpTitleBar() {
		View titleBar = findViewById(R.id.loopt_global_bar);

		View menuIcon = findViewById(R.id.main_menu);
		menuIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryManager.traceEvent("Global_Main_Menu_Button", FlurryManager.getMapTuple("Calling_From", "Place_Details_Friends_Been_Here"));
				Intent intent = new Intent("android.intent.action.loopt.mainmenu");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The current screen finishes before the main menu starts, so Back does not return
				// here.
				finish();
				startActivity(intent);
			}

		});

		TextView titleText = (TextView) titleBar.findViewById(R.id.screen_title);
		// Shown until bindFriendsToView replaces it with the place's name.
		titleText.setText("Activity");
	}

	/**
	 * Shows or hides the progress bar in the title bar.
	 * 
	 * @param isLoading
	 *            true to show the progress bar, false to hide it
	 */
	private void setLoadingVisibility(boolean isLoading) {
		View titleBar = findViewById(R.id.loopt_global_bar);
		ProgressBar loading = (ProgressBar) titleBar.findViewById(R.id.loading);
		loading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
	}

	@Override
	public Object handleMessage(int cmdGroup, int cmdID, Object object) {
		// Messages from other services or other commands are ignored, and null is returned in
		// every case.
		if (cmdGroup == ServiceRegistry.SERVICE_PLACE_MANAGER) {
			if (cmdID == PlacesDataManager.MSG_PLACE_DETAIL_LOADED) {
				// A detail message whose payload is not an R2PlaceItem is dropped, and the
				// progress bar stays visible.
				if (object instanceof R2PlaceItem) {
					mPlaceItem = (R2PlaceItem) object;
					// The view changes are posted to the UI thread with runOnUiThread, so this
					// method may be called from any thread.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							setLoadingVisibility(false);
							bindFriendsToView();
						}
					});
				}
			} else if (cmdID == PlacesDataManager.MSG_PLACE_DETAIL_FAIL) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(PlaceFriendsBeenHereActivity.this,
										getString(R.string.network_error_dialog_message), Toast.LENGTH_LONG).show();
							}
						});
						setLoadingVisibility(false);
					}

				});
			}
		}
		return null;
	}

	/**
	 * Binds the friends list to the adapter.
	 * 
	 */
	private void bindFriendsToView() {
		// The array is sorted in place before it is taken, so the list shows it in sorted order.
		mPlaceItem.Activity.sortFriendsBeenHere();
		friendsToDisplay = mPlaceItem.Activity.FriendsHereEver;
		// The count serves as both the plural quantity and the format argument. For example, 3
		// friends selects the resource's form for 3 and inserts "3".
		header.setText(getResources().getQuantityString(R.plurals.place_friends_here_ever, friendsToDisplay.length,
				friendsToDisplay.length));
		// The list then queries getCount again, which now returns the array's length.
		adapter.notifyDataSetChanged();

		View titleBar = findViewById(R.id.loopt_global_bar);
		TextView titleText = (TextView) titleBar.findViewById(R.id.screen_title);
		// Replaces the "Activity" title set in setUpTitleBar.
		titleText.setText(mPlaceItem.Name);
	}

	@Override
	public String getFlurryScreenName() {
		return "Place_Details_Friends_Been_Here";
	}

	class PlaceFriendsHereAdapter extends BaseAdapter {

		protected LayoutInflater mInflater;
		protected Context mContext;

		public PlaceFriendsHereAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mContext = context;
		}

		@Override
		public int getCount() {
			return friendsToDisplay == null ? 0 : friendsToDisplay.length;
		}

		@Override
		public Object getItem(int position) {
			return friendsToDisplay[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View viewToPopulate;
			R1UserCheckin data = friendsToDisplay[position];

			if (convertView == null) {
				// Passing parent with false gives the row the parent's layout parameters without
				// attaching it, because the ListView attaches it itself.
				viewToPopulate = mInflater.inflate(R.layout.item_friend_here_ever, parent, false);
			} else {
				viewToPopulate = convertView;
			}

			TextView name = (TextView) viewToPopulate.findViewById(R.id.friend_name);
			TextView checkinCount = (TextView) viewToPopulate.findViewById(R.id.checkin_count);
			TextView lastCheckin = (TextView) viewToPopulate.findViewById(R.id.last_checkin);
			LptImageView profileIcon = (LptImageView) viewToPopulate.findViewById(R.id.profile_photo);

			// Holds for any non-null entry; a null entry skips all the binding below.
			if (data instanceof R1UserCheckin) {
				R1UserCheckin checkin = (R1UserCheckin) data;
				checkinCount.setText(getString(R.string.friend_place_checkin_count,
						String.valueOf(checkin.CheckinCount)));
				lastCheckin.setText(LptUtil.getFormatDateTime(checkin.MostRecentTime, false, false));

				LptFriend matchingFriend = friendManager.findMatchingLooptFriend(checkin.UserId);
				// The default photo is set before the lookup so that a recycled row never shows an
				// older friend's picture. loadImage replaces it only when a friend matches.
				profileIcon.setImageBitmap(ImageManager.DEFAULT_PROFILE_ICON);
				name.setText("");
				// When no matching friend is found the name view is left empty, so a recycled row
				// never keeps an older name.
				if (matchingFriend != null) {
					profileIcon.loadImage(matchingFriend.getPictureId().getBytes(), (byte) 0);
					name.setText(matchingFriend.getDisplayName());
				}
			}

			// The click listener reads this tag to find the user to open.
			viewToPopulate.setTag(data);

			return viewToPopulate;
		}
	}
}
