/*
 * Groups the nearby places from one server response into a single HOT_PLACE entry, with its time
 * and message taken at the moment they are asked for.
 */
package com.syleren.data.notification;

import android.content.Context;

import com.syleren.R;
import com.syleren.data.places.R2PlaceItem;

import java.util.ArrayList;
import java.util.Date;

/**
 * A wrapper for place items.
 * 
 */
public class PlaceNotificationWrapper implements INotification {
	ArrayList<R2PlaceItem> placesNearby = new ArrayList<R2PlaceItem>();
	
	public PlaceNotificationWrapper(ArrayList<R2PlaceItem> places){
		// Keeps the given list itself, not a copy, so the initializer's list is discarded.
		placesNearby = places;
	}
	
	public int getSize(){
		return placesNearby.size();
	}
	
	public R2PlaceItem getPlace(int index){
		R2PlaceItem ret = null;
		
		// An out-of-range index returns null instead of throwing.
		if(index >= 0 && index < placesNearby.size()){
			ret = placesNearby.get(index);
		}
		
		return ret;
	}
	
	public ArrayList<R2PlaceItem> getPlaceList(){
		return placesNearby;
	}
	
	public String getNotificationMessage(Context context) {
		Date now = new Date();
		String strDate = now.toLocaleString();
		
		return strDate;
	}

	public String getNotificationTitle(Context context) {
		int size = placesNearby.size();
		// One place gives "1 hot place" and three give "3 hot places".
		return context.getString(R.string.notification_places_nearby, size + (size > 1? " hot places":" hot place"));	
	}

	public Object getNotificationCookie() {
		return this;
	}

	public byte getNotificationType() {
		return NotificationType.HOT_PLACE;
	}

	public long getNotificationTime() {
		// Being the current time, this is newer than any stored item, so the wrapper sorts to the
		// top in getNotifications.
		return System.currentTimeMillis();
	}
}
