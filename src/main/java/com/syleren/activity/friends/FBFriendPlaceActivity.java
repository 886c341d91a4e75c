/*
 * Shows the places a Facebook friend has hearted. onCreate reads the friend's Facebook id from the
 * launching intent, looks up the matching friend record and starts an asynchronous query, passing
 * this activity as the listener. When onFacebookStatus reports the hearted-places result, it moves
 * to the UI thread and shows one of three things: an error panel, an empty-state panel, or the
 * fetched list, which it loads by swapping mHeartedPlaces and notifying the adapter. The adapter
 * reads mHeartedPlaces on every call, and the spinner lives in a parent activity if that parent
 * implements ILoadingNotifiable.
 */
package com.syleren.activity.friends;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.data.FBHeartedPlace;
import com.facebook.data.FBHeartedPlaceWrapper;
import com.facebook.handlers.FBFriendHeartedPlaceManager;
import com.facebook.handlers.FacebookManager;
import com.facebook.handlers.IFBListener;
import com.syleren.R;
import com.syleren.data.friend.LptFriend;
import com.syleren.framework.inf.ILoadingNotifiable;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;

import java.util.ArrayList;

public class FBFriendPlaceActivity extends ListActivity implements IFBListener {

	/**
	 * Starts empty, so the adapter reports zero rows until a result arrives; it is replaced as a
	 * whole on the UI thread rather than mutated.
	 */
	private ArrayList<FBHeartedPlace> mHeartedPlaces = new ArrayList<FBHeartedPlace>();
	private FriendPlacesListAdapter listAdaptor;
	private LayoutInflater mInflator;
	private FacebookManager mFacebookManager;
	/**
	 * Is 0 when the intent lacks "facebook_id"; the same id drives both the query and the later
	 * cache lookup in onFacebookStatus, so the two always agree.
	 */
	private long mFacebookId;
	/**
	 * May be null when no friend matches the id; the empty-state messages are only personalised
	 * when it is set.
	 */
	private LptFriend mSelectedFriend;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_place_list);
		
		// The adapter is attached before any data exists; it reads the outer mHeartedPlaces field
		// on each call, so reassigning that field and calling notifyDataSetChanged is enough to
		// refresh the list.
		this.listAdaptor = new FriendPlacesListAdapter();
		this.setListAdapter(this.listAdaptor);
		mInflator = LayoutInflater.from(this);
		
		mFacebookManager = CoreServices.getCoreService().getFacebookManager();
		Intent intent = getIntent();
		mFacebookId = intent.getLongExtra("facebook_id", 0);
		mSelectedFriend = CoreServices.getFriendDataManager().findMatchingFacebookFriend(mFacebookId);
		
		// fetch hearted place from facebook
		FBFriendHeartedPlaceManager.queryHeartedPlace(this, mFacebookManager.getFacebook(), mFacebookId, this);
		

	}


	/**
	 * Forwards only to an enclosing parent that implements ILoadingNotifiable; when the activity
	 * runs on its own this does nothing. Callers here invoke it from the UI thread.
	 */
	private void showSpinner(boolean show)
	{
		if(getParent() instanceof ILoadingNotifiable) {
			((ILoadingNotifiable)getParent()).showSpinner(show);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	///////////////////////////////////////////////////////////////////////////
	//                          Utility Methods                              //
	///////////////////////////////////////////////////////////////////////////
	protected void populateNoPlacesView()
	{
		// Without a matched friend the message view keeps whatever text the layout gives it.
		if(mSelectedFriend != null) {
			TextView textView = (TextView) findViewById(R.id.empty_list_message);
			textView.setText(getString(R.string.friend_place_no_checkins, mSelectedFriend.getDisplayName()));
		}
		
		// The no-places and failure states share this panel and differ only in the message string.
		View noPlacesView = findViewById(R.id.empty_list_layout);
		noPlacesView.setVisibility(View.VISIBLE);
		showSpinner(false);
	}
	
	protected void populateFailureView()
	{
		if(mSelectedFriend != null) {
			TextView textView = (TextView) findViewById(R.id.empty_list_message);
			textView.setText(getString(R.string.friend_place_network_error, mSelectedFriend.getDisplayName()));
		}
		
		View noPlacesView = findViewById(R.id.empty_list_layout);
		noPlacesView.setVisibility(View.VISIBLE);
		showSpinner(false);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When hosted inside a parent activity, this returns false without calling super, so no
		// key (Back included) is consumed here and the parent handles it.
		if (getParent() == null) {
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}
	
	///////////////////////////////////////////////////////////////////////////
	//                          Inner Class                                  //
	///////////////////////////////////////////////////////////////////////////
	private class FriendPlacesListAdapter extends BaseAdapter
	{
		public FriendPlacesListAdapter()
		{
			
		}
		
		@Override
		public int getCount() {
			return mHeartedPlaces.size();
		}

		@Override
		public Object getItem(int position) {
			return mHeartedPlaces.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions; they are not stable across data changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View toReturn;
			if(convertView != null)
				toReturn = convertView;
			else
				toReturn = mInflator.inflate(R.layout.item_friend_places_row, null);
			
			FBHeartedPlace mPlace = mHeartedPlaces.get(position);
			if(mPlace != null) {
				toReturn.findViewById(R.id.accessory).setVisibility(View.GONE);
				
				// set place name
				((TextView)toReturn.findViewById(R.id.friend_place_name)).setText(mPlace.getName());
				
				// hide address
				toReturn.findViewById(R.id.friend_place_address).setVisibility(View.GONE);
				
				// The distance is printed with Double.toString, unformatted, so a distance of one
				// third of a mile appears as 0.3333333333333333.
				double distanceInMiles = LptUtil.getDistanceFromMyLocationInMiles(mPlace.getCordinate());
				
				// set type icon
				ImageView categoryImage = (ImageView) toReturn.findViewById(R.id.friend_place_category_icon);
				LptUtil.populateTypeIcon(categoryImage,  mPlace.getCategory());
				
				// set distance
				TextView distanceTextView = (TextView)toReturn.findViewById(R.id.friend_place_distance);
				distanceTextView.setText(getString(R.string.places_distance_away, Double.toString(distanceInMiles)));
				
				TextView checkinCountTextView = (TextView)toReturn.findViewById(R.id.friend_place_checkin_count);
				checkinCountTextView.setText(getString(R.string.friend_place_checkin_count, Long.toString(mPlace.getCheckinCount())));
				
			}
			return toReturn;
		}
		
	}

	/**
	 * All view work is posted with runOnUiThread because this callback is not assumed to arrive on
	 * the UI thread; status types other than hearted places are ignored.
	 */
	@Override
	public void onFacebookStatus(int statusType, int statusCode, String domain, Object oData) {
		// 10: hearted place query, 0: success
		if(statusType == IFBListener.FB_SERVICE_FRIEND_HEARTED_PLACES) {
			if(statusCode != IFBListener.FB_STATUS_SUCCESS) {
				runOnUiThread(new Runnable() {
					public void run() {
						populateFailureView();
					}
				});
				return;
			}
			
			// The result is read from the manager's store keyed by the friend's id, and it is
			// captured as final so the Runnable can use it.
			final FBHeartedPlaceWrapper placeWrapper = FBFriendHeartedPlaceManager.getHeartedPlace(mFacebookId);
			
			runOnUiThread(new Runnable() {
				public void run() {
					// The field is swapped inside the UI-thread Runnable so the adapter never sees
					// it change while a layout pass is running.
					mHeartedPlaces = placeWrapper.getHeartedPlaces();
					// An empty result shows the empty-state panel instead of notifying the
					// adapter, which would report zero rows anyway.
					if(mHeartedPlaces.size() == 0){
						populateNoPlacesView();
					} else {
						listAdaptor.notifyDataSetChanged();
					}
				}
			});
			
		}
		
	}
}
