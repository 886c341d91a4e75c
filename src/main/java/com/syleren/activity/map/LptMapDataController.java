/*
 * Holds the single list of map items that LptMapActivity displays and builds it from journal
 * entries or places, capping each build at 50 source records and giving each item its type's
 * marker. Every build clears and replaces the list, and the journal builders return where the
 * entry to focus landed so the caller can open the map on it. A separate builder makes the user's
 * own item as a new list that is not stored here.
 */
package com.syleren.activity.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.syleren.R;
import com.syleren.data.friend.LptFriend;
import com.syleren.data.friend.LptLocationInfo;
import com.syleren.data.journal.JournalEntry;
import com.syleren.data.journal.JournalRecordSet;
import com.syleren.data.map.FriendOverlayItem;
import com.syleren.data.map.JournalOverlayItem;
import com.syleren.data.map.LptOverlayItem;
import com.syleren.data.map.PlaceOverlayItem;
import com.syleren.data.places.R2PlaceItem;
import com.syleren.service.CoreServices;

import java.util.ArrayList;

public class LptMapDataController {

	private Context mContext;
	/**
	 * Read by the activity's overlay and navigation; every generate call clears it first, so only
	 * the latest build is shown.
	 */
	private ArrayList<LptOverlayItem> mList = new ArrayList<LptOverlayItem>();
	/**
	 * Limits how many source records are scanned, not how many items result; invalid coordinates
	 * among the first 50 reduce the count.
	 */
	private static final int MAX_ITEMS_TO_DISPLAY = 50;

	Drawable placeMarker, journalMarker, adsMarker;
	
	/**
	 * Bounds are set once here so every item sharing a marker draws at the marker's intrinsic
	 * size.
	 */
	public LptMapDataController(Context c) {
		mContext = c;
		placeMarker = mContext.getResources().getDrawable(
				R.drawable.a_map_tack_place);
		journalMarker = mContext.getResources().getDrawable(
				R.drawable.a_map_tack_journal);
		adsMarker = mContext.getResources().getDrawable(
				R.drawable.a_map_tack_place_ad);
		
		placeMarker.setBounds(0, 0, placeMarker.getIntrinsicWidth(),
				placeMarker.getIntrinsicHeight());
		journalMarker.setBounds(0, 0, journalMarker.getIntrinsicWidth(),
				journalMarker.getIntrinsicHeight());
		adsMarker.setBounds(0, 0, adsMarker.getIntrinsicWidth(),
				adsMarker.getIntrinsicHeight());

	}

	public void setOverLayList(ArrayList<LptOverlayItem> list) {
		// Stores the caller's list itself, so resetMapData and later builds clear and modify that
		// same list.
		mList = list;
	}

	public ArrayList<LptOverlayItem> getOverLayList() {
		return mList;
	}

	public LptOverlayItem getItem(int index) {
		LptOverlayItem item = null;

		// Out-of-range indexes, including -1 from a failed focus search, yield null instead of
		// throwing.
		if (index >= 0 && index < mList.size()) {
			item = mList.get(index);
		}

		return item;
	}

	public int getSize() {
		return mList.size();
	}

	public void resetMapData() {
		mList.clear();
	}

	/**
	 * Returns the position in mList of toFocus, or -1 if it is not among the first 50 records or
	 * has invalid coordinates; toFocus must not be null since equals is called on it.
	 */
	public int generateJournalMapOverLayItems(JournalRecordSet set,
			JournalEntry toFocus, boolean isLately) {

		// Setup overlay
		int size = Math.min(set.size(), MAX_ITEMS_TO_DISPLAY);
		mList.clear();

		int countWithLocation = 0;
		int toFocusIndex = -1;
		for (int i = 0; i < size; i++) {
			
			JournalEntry currRecord = (JournalEntry) set.records.elementAt(i);
			if (currRecord.coordinates.isValid()) {

				// Latitude and longitude are each multiplied by 10 to form the GeoPoint values.
				GeoPoint geoPoint = new GeoPoint(
						currRecord.coordinates.latitude * 10,
						currRecord.coordinates.longitude * 10);

                JournalOverlayItem item = new JournalOverlayItem(geoPoint, "", "",
                        currRecord, isLately);
                item.setMarker(this.journalMarker);
				mList.add(item);
				
				if (toFocus.equals(currRecord)) {
					// The index counts only entries with valid coordinates, so it matches mList:
					// if record 0 is invalid and record 2 is toFocus, the result is 1.
					toFocusIndex = countWithLocation;
				}

				countWithLocation++;
			}
		}
		
		return toFocusIndex;
	}

	/**
	 * Same as the record-set version but reads from a plain list.
	 */
	public int generateJournalMapOverLayItems(ArrayList<JournalEntry> set,
			JournalEntry toFocus, boolean isLately) {

		// Setup overlay
		int size = Math.min(set.size(), MAX_ITEMS_TO_DISPLAY);
		mList.clear();

		int countWithLocation = 0;
		int toFocusIndex = -1;
		for (int i = 0; i < size; i++) {

			JournalEntry currRecord = set.get(i);
			if (currRecord.coordinates.isValid()) {

				GeoPoint geoPoint = new GeoPoint(
						currRecord.coordinates.latitude * 10,
						currRecord.coordinates.longitude * 10);

				JournalOverlayItem item = new JournalOverlayItem(geoPoint, "", "",
						currRecord, isLately);
				item.setMarker(this.journalMarker);
				mList.add(item);

				if (toFocus.equals(currRecord)) {
					toFocusIndex = countWithLocation;
				}

				countWithLocation++;
			}
		}

		return toFocusIndex;
	}

	public void generatePlaceMapOverlayItems(ArrayList<R2PlaceItem> places) {

		// A null list counts as empty, so the call just clears mList.
		int count = (places == null ? 0 : places.size());
		int size = Math.min(count, MAX_ITEMS_TO_DISPLAY);
		mList.clear();
		for (int i = 0; i < size; i++) {
			R2PlaceItem place = places.get(i);
			GeoPoint geoPoint = new GeoPoint(
					place.Coordinates.latitude * 10,
					place.Coordinates.longitude * 10);
            PlaceOverlayItem item = new PlaceOverlayItem(geoPoint, "", "", place);
            item.setMarker(this.placeMarker);
			mList.add(item);
		}
	}

	/**
	 * Returns a new list with one item for the user when their coordinates are valid, otherwise an
	 * empty list.
	 */
	public ArrayList<LptOverlayItem> generateMyMapOverlayItem() {
		
		ArrayList<LptOverlayItem> myOverLayList = new ArrayList<LptOverlayItem>();
		
		LptFriend myself = CoreServices.getFriendDataManager().getMe();

		if (LptFriend.hasValidCordination(myself)) {
			LptLocationInfo loc = myself.getLastKnowLocation();
			GeoPoint fix = new GeoPoint(
					loc.getCoordinate().latitude * 10,
					loc.getCoordinate().longitude * 10);

			// The subtitle is the last check-in text, or empty when the user has no check-in.
			FriendOverlayItem item = new FriendOverlayItem(fix, myself.getDisplayName(),
					myself.hasCheckinInfo() ? myself.getLastCheckinInfo().getText()
							: "", myself);
			myOverLayList.add(item);
		}
		
		return myOverLayList;
	}

}
