/*
 * Shows a list of places opened from a notification: either the nearby places held by the
 * notification manager, or the places of one deal, fetched one at a time. For a deal, onCreate
 * queues each place id in mDealPlaceIds and asks the place data manager to load it. handleMessage
 * collects the loaded places in mPlaceTemp. Once every queued id has answered, it swaps that list
 * into mPlaceNearby on the UI thread and refreshes the adapter. The adapter always reads
 * mPlaceNearby, and each row keeps its place as its view tag so a tap can open that place's
 * details.
 */
package com.syleren.activity.notification;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syleren.R;
import com.syleren.data.Guid;
import com.syleren.data.notification.DealNotification;
import com.syleren.data.notification.INotification;
import com.syleren.data.notification.PlaceNotificationWrapper;
import com.syleren.data.places.R2PlaceItem;
import com.syleren.extension.LptImageView;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.PlacesDataManager;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;

import java.util.ArrayList;

public class LptNotificationPlaceDealListActivity extends ListActivity
		implements AdapterView.OnItemClickListener, ILptServiceListener {

	/**
	 * Backing list of the adapter; it starts empty and is replaced whole, either by the nearby
	 * notification's list or by the collected deal places.
	 */
	private ArrayList<R2PlaceItem> mPlaceNearby = new ArrayList<R2PlaceItem>();

	/**
	 * Collects deal places in the order the replies arrive, not in the order of the deal's ids.
	 */
	private ArrayList<R2PlaceItem> mPlaceTemp = new ArrayList<R2PlaceItem>();

	/**
	 * Ids still waiting for a reply; the deal's places are shown only once this list is empty.
	 */
	protected ArrayList<Guid> mDealPlaceIds = new ArrayList<Guid>();

	private ListView mainList;

	private PlacesAdapter adapter;

	private View mLoadingLayout;

	private byte type;

	/**
	 * Caps the requests for one deal: a deal with 250 place ids fetches only the first 100.
	 */
	private static final int MAX_PLACES_NEARBY = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_notification_places);
		mLoadingLayout = findViewById(R.id.loading_layout);

		// 0 = nearby places, anything else = deal places
		type = getIntent().getByteExtra("place_type", (byte) 0);

		// Must run after type is read, since the title text depends on it.
		populateGlobalTitleBar();

		// Registering before the requests below go out lets their replies reach handleMessage;
		// onDestroy removes the listener again.
		CoreServices.getPlaceDataManager().addListener(this);

		if (type == 0) {
			INotification notif = CoreServices.getNotificationManager()
					.getPlaceNearbyNotifiation();
			// A missing notification or one of another kind fails this test and leaves the list
			// empty.
			if (notif instanceof PlaceNotificationWrapper) {
				mPlaceNearby = ((PlaceNotificationWrapper) notif)
						.getPlaceList();
			}
		} else {
			long id = getIntent().getLongExtra("deal_id", -1);
			INotification notif = null;
			// An id of -1 means no deal_id extra was given, so the deal is looked up by its title
			// extra instead.
			if (id == -1) {
				String title = getIntent().getStringExtra("title");
				notif = CoreServices.getNotificationManager()
						.getDealNotification(title);
			} else {
				notif = CoreServices.getNotificationManager()
						.getDealNotification(id);
			}

			// Any other notification kind leaves the list empty and the spinner untouched.
			if (notif instanceof DealNotification) {
				DealNotification deal = (DealNotification) notif
						.getNotificationCookie();
				// The spinner shows before the requests go out. It is hidden only when the last
				// place arrives or a request fails. If the deal has no places, it is not shown.
				int min = Math.min(MAX_PLACES_NEARBY, deal.getPoiIds().length);
				showSpinner(min > 0);
				// Example: a deal with 3 ids queues three entries and sends three requests; the
				// list appears after the third place has loaded.
				for (int i = 0; i < min; ++i) {
					Guid placeId = deal.getPoiIds()[i];
					mDealPlaceIds.add(placeId);
					CoreServices.getPlaceDataManager().getPlaceById(placeId,
							false);
				}
			}
		}

		mainList = getListView();
		adapter = new PlacesAdapter(this);
		mainList.setAdapter(adapter);
		mainList.setOnItemClickListener(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stops callbacks once the screen is gone; clearing the ids means any late reply no longer
		// matches.
		CoreServices.getPlaceDataManager().removeListener(this);
		mDealPlaceIds.clear();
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

	/**
	 * Posts the change to the UI thread, so service callbacks may call this from any thread.
	 */
	public void showSpinner(final boolean show) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				findViewById(R.id.loading).setVisibility(
						show ? View.VISIBLE : View.GONE);
				if (mLoadingLayout != null)
					mLoadingLayout.setVisibility(show ? View.VISIBLE
							: View.GONE);
			}
		});
	}

	/**
	 * This helper method populates the global titlebar.
	 */
	private void populateGlobalTitleBar() {
		View titleBar = findViewById(R.id.loopt_global_bar);

		// //////////////
		// Main Menu
		// //////////////
		View menuIcon = findViewById(R.id.main_menu);
		menuIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryManager.traceEvent("Global_Main_Menu_Button",
						FlurryManager.getMapTuple("Calling_From",
								"Notification_Deals"));

				Intent mainMenu = new Intent(
						"android.intent.action.loopt.mainmenu");
				mainMenu.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Finishing first drops this screen, so leaving the main menu does not come back
				// here.
				finish();
				startActivity(mainMenu);
			}
		});

		// //////////////////
		// Main Title Bar
		// //////////////////

		// Set the screen title based on the list type.
		TextView titleText = ((TextView) titleBar
				.findViewById(R.id.screen_title));
		titleText
				.setText(type == 0 ? R.string.notification_nearby_places_title
						: R.string.notification_nearby_deals_title);

		// INVISIBLE hides the right-hand button but keeps its space in the bar.
		findViewById(R.id.right_button).setVisibility(View.INVISIBLE);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Uses the tag set in getView, so the tap opens the place bound to that row.
		Object item = view.getTag();

		if (item instanceof R2PlaceItem) {
			Intent placeDetail = new Intent(
					"android.intent.action.loopt.place_detail");
			placeDetail.putExtra("place_id",
					((R2PlaceItem) item).Id.getBytes());
			startActivity(placeDetail);
		}
	}

	class PlacesAdapter extends BaseAdapter {

		protected LayoutInflater mInflater;
		protected Context mContext;

		public PlacesAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mContext = context;
		}

		@Override
		public int getCount() {
			return mPlaceNearby.size();
		}

		@Override
		public Object getItem(int position) {
			return mPlaceNearby.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_places_row,
						parent, false);
			}

			TextView title = (TextView) convertView.findViewById(R.id.title);
			TextView subtitle = (TextView) convertView
					.findViewById(R.id.subtitle);
			TextView numberHereNow = (TextView) convertView
					.findViewById(R.id.number_here_now);
			TextView hereNowText = (TextView) convertView
					.findViewById(R.id.here_now);
			ImageView typeIcon = (ImageView) convertView
					.findViewById(R.id.type_icon);
			LptImageView personIcon = (LptImageView) convertView
					.findViewById(R.id.person_icon);

			R2PlaceItem place = mPlaceNearby.get(position);

			// Rows are recycled, so each branch below sets every view it may show; the icon starts
			// hidden.
			personIcon.setVisibility(View.GONE);

			// A null entry fails this test, leaving the recycled row's old text in place.
			if (place instanceof R2PlaceItem) {
				title.setText(place.Name);
				subtitle.setVisibility(View.VISIBLE);
				subtitle.setText(place.Street);

				LptUtil.populateTypeIcon(typeIcon, place.PrimaryCategory);

				// Order of precedence: deals, then friends here now, friends who have been, people
				// here, total check-ins. Example: no deals, no friends here now and 2 friends ever
				// shows "2" and "been here" with the person icon.
				if (place.Deals.length > 0) {
					numberHereNow.setVisibility(View.GONE);
					hereNowText.setVisibility(View.VISIBLE);
					hereNowText.setText(place.DealTitle);
					// The bundled deal icon stays when DealIcon is null or empty; otherwise the
					// remote image is requested.
					personIcon.setImageResource(R.drawable.ic_notification_deal);
					if (place.DealIcon != null && place.DealIcon.length() > 0) {
						personIcon.loadGenericImage(place.DealIcon);
					}
					personIcon.setVisibility(View.VISIBLE);
				} else if (place.Activity != null) {
					if (place.Activity.FriendsHereNow.length > 0) {
						numberHereNow.setVisibility(View.VISIBLE);
						numberHereNow.setText(String
								.valueOf(place.Activity.FriendsHereNow.length));
						hereNowText.setVisibility(View.VISIBLE);
						hereNowText.setText("here now");
						personIcon.setImageResource(R.drawable.ic_places_user);
						personIcon.setVisibility(View.VISIBLE);
					} else if (place.Activity.FriendsHereEver.length > 0) {
						numberHereNow.setVisibility(View.VISIBLE);
						numberHereNow.setText(String
								.valueOf(place.Activity.FriendsHereEver.length));
						hereNowText.setVisibility(View.VISIBLE);
						hereNowText.setText("been here");
						personIcon.setImageResource(R.drawable.ic_places_user);
						personIcon.setVisibility(View.VISIBLE);
					} else if (place.Activity.PeopleHereCount > 0) {
						numberHereNow.setVisibility(View.VISIBLE);
						numberHereNow.setText(String
								.valueOf(place.Activity.PeopleHereCount));
						hereNowText.setVisibility(View.VISIBLE);
						hereNowText.setText("here now");
						personIcon.setVisibility(View.GONE);
					} else if (place.Activity.PeopleCheckinCount > 0) {
						numberHereNow.setVisibility(View.GONE);
						hereNowText.setVisibility(View.VISIBLE);
						hereNowText
								.setText(place.Activity.PeopleCheckinCount
										+ " total");
						personIcon.setVisibility(View.GONE);
					} else {
						numberHereNow.setVisibility(View.GONE);
						hereNowText.setVisibility(View.GONE);
						personIcon.setVisibility(View.GONE);
					}
				} else {
					numberHereNow.setVisibility(View.GONE);
					hereNowText.setVisibility(View.GONE);
					personIcon.setVisibility(View.GONE);
				}
			}

			// onItemClick reads this tag to find the tapped place.
			convertView.setTag(place);

			return convertView;
		}
	}

	@Override
	public Object handleMessage(int serviceID, int messageType,
			final Object object) {
		// 75: place data service; 95: place loaded, 96: place request failed
		if (serviceID == ServiceRegistry.SERVICE_PLACE_MANAGER) {
			if (messageType == PlacesDataManager.MSG_PLACE_DETAIL_LOADED) {
				if (object instanceof R2PlaceItem) {
					R2PlaceItem place = (R2PlaceItem) object;
					// contains and remove compare by equals, and remove drops only the first
					// match, so an id listed twice in the deal needs two loaded messages. Places
					// loaded for other screens do not match and are ignored.
					if (mDealPlaceIds.contains(place.Id)) {
						mDealPlaceIds.remove(place.Id);
						mPlaceTemp.add(place);
						if (mDealPlaceIds.size() == 0) {
							this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The swap runs on the UI thread, where the adapter reads the
									// list.
									mPlaceNearby = mPlaceTemp;
									if (adapter != null)
										adapter.notifyDataSetChanged();
									showSpinner(false);
								}
							});
						}
					}
				}
			} else if (messageType == PlacesDataManager.MSG_PLACE_DETAIL_FAIL) {
				// A failure for any place hides the spinner and shows a toast; ids that have not
				// answered stay queued.
				this.runOnUiThread(new Runnable() {
					public void run() {
						showSpinner(false);
						Toast.makeText(LptNotificationPlaceDealListActivity.this, R.string.network_coverage,
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		}

		return null;
	}
}
