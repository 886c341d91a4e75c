/*
 * Shows one friend's frequently visited places as a list, reached from an intent carrying the
 * friend's id. onCreate shows the parent's spinner, registers with the place data manager and
 * requests that friend's places along with the current location. Replies come back through
 * handleMessage, which drops any packet for another friend and, on the UI thread, shows the list,
 * a no-places message or a network error message, each of which hides the spinner. Tapping a row
 * opens the place detail screen for that place, and onDestroy unregisters from the manager.
 */
package com.syleren.activity.friends;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syleren.R;
import com.syleren.data.Guid;
import com.syleren.data.friend.LptFriend;
import com.syleren.data.friend.R1FriendPlace;
import com.syleren.data.friend.R1FriendPlacesContainer;
import com.syleren.framework.inf.ILoadingNotifiable;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.PlacesDataManager;
import com.syleren.network.packets.friends.GetFriendsFrequentlyVisitedPlacesPacket;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;

public class FriendPlaceActivity extends ListActivity implements
		ILptServiceListener {

	/**
	 * Built anew on each populateMainView call and stays null until the first list reply arrives.
	 */
	private FriendPlacesListAdapter listAdaptor;
	/**
	 * Read from the intent in onCreate and compared in handleMessage against the first friend id
	 * of each reply, so replies for other friends are ignored.
	 */
	private Guid mFriendLookupId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_friend_place_list);
		// Every populate method turns this off again, so the spinner stays up until a reply for
		// this friend is handled.
		showSpinner(true);
		// Registration comes before the request below so that its reply can reach handleMessage.
		CoreServices.getPlaceDataManager().addListener(this);

		Intent startingIntent = getIntent();

		// With no intent, no id is set and no request is sent, so the spinner is never hidden.
		if (startingIntent != null) {
			byte[] tempFriendLookupId = startingIntent
					.getByteArrayExtra("friend_id");
			mFriendLookupId = new Guid(tempFriendLookupId);
			CoreServices.getPlaceDataManager().getFriendsFrequentPlaces(
					mFriendLookupId,
					CoreServices.getLocationManager().getMyLocation(true));
		}
	}

	private void showSpinner(boolean show) {
		// The spinner belongs to the hosting parent activity; without one that implements
		// ILoadingNotifiable, this does nothing.
		if (getParent() instanceof ILoadingNotifiable) {
			((ILoadingNotifiable) getParent()).showSpinner(show);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the manager from calling handleMessage on a destroyed activity.
		CoreServices.getPlaceDataManager().removeListener(this);
	}

	private void populateMainView(R1FriendPlacesContainer friendPlacesContainer) {

		// visitedPlaces may be null, which the adapter's getCount treats as zero rows.
		listAdaptor = new FriendPlacesListAdapter(
				friendPlacesContainer.visitedPlaces);
		setListAdapter(listAdaptor);
		listAdaptor.notifyDataSetChanged();
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// Positions index straight into the adapter's array, the same numbering getItemId
				// returns.
				R1FriendPlace visitedPlace = (R1FriendPlace) getListAdapter()
						.getItem(position);
				Intent placeDetailIntent = new Intent(
						"android.intent.action.loopt.place_detail");
				// The place id goes out as a byte array, the same form in which onCreate receives
				// the friend id.
				placeDetailIntent.putExtra("place_id",
						visitedPlace.poiId.getBytes());
				startActivity(placeDetailIntent);

				FlurryManager.traceEvent("Friend_Places_Show_Details",
						FlurryManager.getMapTuple("Friend_Type",
								"Loopt"));

			}

		});

		showSpinner(false);

	}

	protected void populateNoPlacesView() {

		// Picks the empty message: the viewer's own text, the friend's first name, or a generic
		// name when no matching friend is found.
		if (CoreServices.getFriendDataManager()
				.isMySelf(mFriendLookupId)) {
			TextView noCheckinsLabel = (TextView) findViewById(R.id.empty_list_message);
			noCheckinsLabel.setText(R.string.friend_place_you_no_checkins);
		} else {
			LptFriend friend = CoreServices.getFriendDataManager()
					.findMatchingLooptFriend(mFriendLookupId);
			String name;

			if (friend != null) {
				name = friend.getFirstName();
			} else {
				name = getString(R.string.friend_place_generic_name);
			}

			TextView noCheckinsLabel = (TextView) findViewById(R.id.empty_list_message);
			noCheckinsLabel.setText(getString(R.string.friend_place_no_checkins,
					name));
		}

		findViewById(R.id.empty_list_layout).setVisibility(View.VISIBLE);
		showSpinner(false);

	}

	protected void populateFailureView() {

		// Reuses the empty-list message view, replacing its text with the network error.
		TextView errorLabel = (TextView) findViewById(R.id.empty_list_message);
		errorLabel.setText(R.string.friend_place_network_error);

		findViewById(R.id.empty_list_layout).setVisibility(View.VISIBLE);
		showSpinner(false);

	}

	/**
	 * When hosted by a parent, returning false for every key means this activity handles no keys
	 * itself, so events pass on to other handlers. Without a parent, the base handling applies.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (getParent() == null) {
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}

	/**
	 * Holds the array it is given and reads it directly for each row.
	 */
	private class FriendPlacesListAdapter extends BaseAdapter {
		R1FriendPlace[] mVisitedPlaces;

		public FriendPlacesListAdapter(R1FriendPlace[] visitedPlaces) {
			this.mVisitedPlaces = visitedPlaces;
		}

		public int getCount() {
			// A null array gives an empty list instead of a NullPointerException.
			return mVisitedPlaces == null ? 0 : mVisitedPlaces.length;
		}

		public Object getItem(int position) {

			return mVisitedPlaces[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is passed in, so every field below is set again on
			// each call.
			View view = convertView;
			double distanceFromMyLocationInMiles;

			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(
						FriendPlaceActivity.this);
				view = inflater.inflate(R.layout.item_friend_places_row, null);
			}

			((TextView) view.findViewById(R.id.friend_place_name))
					.setText(mVisitedPlaces[position].name);

			// An address made only of spaces trims to "" and hides the field, so "  " shows no
			// address line.
			if (mVisitedPlaces[position].address.trim().equals("")) {
				view.findViewById(R.id.friend_place_address).setVisibility(
						View.GONE);
			} else {
				((TextView) view.findViewById(R.id.friend_place_address))
						.setText(mVisitedPlaces[position].address);
				// Needed because a recycled row may still have the address hidden from an earlier
				// blank address.
				view.findViewById(R.id.friend_place_address).setVisibility(
						View.VISIBLE);

			}

			// Shown through Double.toString with no rounding, so 1.25 appears as "1.25".
			distanceFromMyLocationInMiles = LptUtil
					.getDistanceFromMyLocationInMiles(mVisitedPlaces[position].coordinates);

			ImageView placeIcon = (ImageView) view
					.findViewById(R.id.friend_place_category_icon);

			LptUtil.populateTypeIcon(placeIcon,
					mVisitedPlaces[position].category);

			((TextView) view.findViewById(R.id.friend_place_distance))
					.setText(getString(
							R.string.places_distance_away,
							Double.toString(distanceFromMyLocationInMiles)));

			((TextView) view.findViewById(R.id.friend_place_checkin_count))
					.setText(getString(
							R.string.friend_place_checkin_count,
							Long.toString(mVisitedPlaces[position].checkinCount)));

			return view;
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.syleren.framework.inf.ILptServiceListener#handleMessage(int, int,
	 * java.lang.Object)
	 */
	public Object handleMessage(int serviceID, int responseCode, Object obj) {

		// 75: location service; 98: places received, 99: no places, 100: request failed
		if (serviceID == ServiceRegistry.SERVICE_PLACE_MANAGER) {
			// All view work below is posted with runOnUiThread, so it runs on the main thread
			// whichever thread delivers the message.
			switch (responseCode) {
			case PlacesDataManager.MSG_FRIENDS_PLACES_LOADED: {
				final GetFriendsFrequentlyVisitedPlacesPacket frequentlyVisitedPacket = (GetFriendsFrequentlyVisitedPlacesPacket) obj;

				// Only the first friend id and first container of the packet are used; they are
				// taken as a pair.
				if (frequentlyVisitedPacket.friendIds[0]
						.equals(mFriendLookupId)) {

					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							populateMainView(frequentlyVisitedPacket.friendContainers[0]);
						}

					});
				}

				break;
			}
			case PlacesDataManager.MSG_FRIENDS_PLACES_EMPTY: {
				final GetFriendsFrequentlyVisitedPlacesPacket frequentlyVisitedPacket = (GetFriendsFrequentlyVisitedPlacesPacket) obj;

				if (frequentlyVisitedPacket.friendIds[0]
						.equals(mFriendLookupId)) {

					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							populateNoPlacesView();
						}
					});
				}

				break;
			}
			case PlacesDataManager.MSG_FRIENDS_PLACES_FAILED: {
				final GetFriendsFrequentlyVisitedPlacesPacket frequentlyVisitedPacket = (GetFriendsFrequentlyVisitedPlacesPacket) obj;

				if (frequentlyVisitedPacket.friendIds[0]
						.equals(mFriendLookupId)) {

					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							populateFailureView();
						}
					});
				}

				break;
			}
			}
		}

		// Returns null for every message.
		return null;
	}

}
