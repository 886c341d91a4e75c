/*
 * Lets the user pick where to check in, using the shared place list. Tapping a place or a search
 * region returns it to the caller as an OK result and closes the screen. Other row tags show more
 * popular places, open search, or start creating a new place with check-in. The result of that
 * creation is passed back to the caller by onActivityResult.
 */
package com.syleren.activity.places;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.syleren.data.places.R1SearchLocation;
import com.syleren.data.places.R2PlaceItem;
import com.syleren.managers.FlurryManager;

public class CheckInPlacesActivity extends LptBasePlaceListActivity {

	/**
	 * Handles taps on the place list: picks a place or region for check-in,
	 * or runs one of the list's special actions.
	 */

	private AdapterView.OnItemClickListener mPlaceItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(android.widget.AdapterView<?> adapterView,
				View view, int position, long id) {
			// A row's tag is either a data object or an Integer code; a null tag ignores the tap.
			Object itemTag = view.getTag();

			if (itemTag != null) {
				if (itemTag instanceof R2PlaceItem) {
					Intent data = new Intent("android.intent.action.loopt.checkin");
					data.putExtra("place_id",
							((R2PlaceItem) itemTag).Id.getBytes());
					setResult(Activity.RESULT_OK, data);

					FlurryManager.traceEvent("Place_List_Show_Place");
					finish();
				} else if (itemTag instanceof R1SearchLocation) {
					FlurryManager.traceEvent("Place_List_Checkin_At_Region");
					Intent data = new Intent("android.intent.action.loopt.checkin");
					data.putExtra("search_location",
							(R1SearchLocation) itemTag);
					setResult(Activity.RESULT_OK, data);
					finish();
				} else if (itemTag.equals(990)) {
					// show more popular places
					currentPlacesData.popularVisible += 3;

					// Rebuilding the sorted list picks up the three extra popular places, for
					// example going from 3 shown to 6.
					placeListAdapter.setSortedLocations(createOrganizedPlacesList());
					placeListAdapter.notifyDataSetChanged();
				} else if (itemTag.equals(991)) {
					onSearchRequested();
				} else if (itemTag.equals(992)) {
					// create a new place and check in there
					Intent newPlaceIntent = new Intent("android.intent.action.loopt.place_new");
					newPlaceIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// The base class's lastQuery becomes the new place's name, and do_checkin asks
					// for a check-in there.
					newPlaceIntent.putExtra("new_place_name", lastQuery);
					newPlaceIntent.putExtra("do_checkin", true);

					// The created place comes back through onActivityResult.
					startActivityForResult(newPlaceIntent, LptBasePlaceListActivity.REQUEST_CODE_CREATE_PLACE);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate and marks this list as not the main place list.
		mIsMainPlaceList = false;
	}

	/**
	 * Gives the base list this check-in listener in place of its own tap handling.
	 */
	protected AdapterView.OnItemClickListener getItemClickListener() {
		return mPlaceItemClickListener;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a newly created place is forwarded; the creator's intent becomes this screen's OK
		// result.
		if (requestCode == LptBasePlaceListActivity.REQUEST_CODE_CREATE_PLACE && resultCode == LptBasePlaceListActivity.RESULT_CODE_NEW_PLACE_CREATED) {
			setResult(Activity.RESULT_OK, data);
			finish();
		}
		// The base handling runs for every result, after any forward.
		super.onActivityResult(requestCode, resultCode, data);
	}

}
