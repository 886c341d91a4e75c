/*
 * Handles taps in the inherited places list by checking the tag on each row view. A place tag
 * opens its detail screen and a search location opens check-in. Integer tags 990, 991 and 992
 * expand the popular rows, start a search or open the new-place screen.
 */
package com.syleren.activity.places;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.syleren.data.places.R1SearchLocation;
import com.syleren.data.places.R2PlaceItem;
import com.syleren.managers.FlurryManager;

public class PlacesActivity extends LptBasePlaceListActivity {

	private AdapterView.OnItemClickListener mPlaceItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			// The dispatch relies only on the row view's tag, not on the position or id, so a row
			// without a tag does nothing.
			final Object item = v.getTag();
			// The type checks run first; the marker rows match only an Integer tag, because
			// Integer.equals rejects other types such as a Long 990.
			if(item != null){
				if (item instanceof R2PlaceItem) {
					Intent placeDetail = new Intent("android.intent.action.loopt.place_detail");
					placeDetail.putExtra("place_id", ((R2PlaceItem)item).Id.getBytes());
					startActivity(placeDetail);
					FlurryManager.traceEvent("Place_List_Show_Place");
				} else if (item instanceof R1SearchLocation){
					FlurryManager.traceEvent("Place_List_Checkin_At_Region");
					Intent checkinIntent = new Intent("android.intent.action.loopt.checkin");
					checkinIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					checkinIntent.putExtra("search_location", (R1SearchLocation)item);
					startActivity(checkinIntent);
				} else if(item.equals(990)){
					// "show all popular" row
					currentPlacesData.popularVisible += 3;
					// Raising popularVisible by 3 (for example, from 3 to 6) only shows up once
					// the list is rebuilt and the adapter is notified.
					placeListAdapter.setSortedLocations(createOrganizedPlacesList());
					placeListAdapter.notifyDataSetChanged();
				} else if(item.equals(991)){
					onSearchRequested();
				} else if(item.equals(992)){
					Intent newPlaceIntent = new Intent("android.intent.action.loopt.place_new");
					newPlaceIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					newPlaceIntent.putExtra("new_place_name", lastQuery);
					// The launch uses request code 100 and passes the last query as
					// new_place_name.
					startActivityForResult(newPlaceIntent, 100);
				}
			}
		}
		
	};
	

	@Override
	protected AdapterView.OnItemClickListener getItemClickListener() {
		return this.mPlaceItemClickListener;
	}
	
}
