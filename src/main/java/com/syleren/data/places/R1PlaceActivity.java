/*
 * Holds a place's check-in activity: friends present now, friends who have checked in with their
 * counts, the user's own check-ins, and optional crowd counts. readFromStream decodes it from a
 * binary stream, and getEmptyActivity gives a placeholder with empty arrays. sortFriendsBeenHere
 * orders FriendsHereEver once, with isSorted recording that the sort has run.
 */
package com.syleren.data.places;

import com.syleren.data.Guid;
import com.syleren.framework.inf.IComparator;
import com.syleren.util.QuickSort;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The Class R1PlaceActivity.
 */
public class R1PlaceActivity {
	
	/** The Friends here ever. */
	public R1UserCheckin[] FriendsHereEver;
	
	/** The Friends here now. */
	public Guid[] FriendsHereNow;
	
	/** The My checkins. */
	public Guid[] MyCheckins;
	
	/** The People checkin count. */
	public int PeopleCheckinCount;
	
	/** The People here count. */
	public int PeopleHereCount;
	
	/** The is sorted. */
	public boolean isSorted;

	/**
	 * Read from stream.
	 *
	 * @param in the in
	 * @return the r1 place activity
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static R1PlaceActivity readFromStream(DataInputStream in)
			throws IOException {
		R1PlaceActivity activity = new R1PlaceActivity();
		// Each of the three lists is prefixed by a signed 16-bit count. A negative count makes the
		// array allocation throw NegativeArraySizeException.
		short cnt = in.readShort();

		activity.FriendsHereNow = new Guid[cnt];
		for (int i = 0; i < cnt; i++) {
			activity.FriendsHereNow[i] = Guid.parseFromStream(in);
		}

		cnt = in.readShort();

		activity.FriendsHereEver = new R1UserCheckin[cnt];
		for (int i = 0; i < cnt; i++) {
			R1UserCheckin uc = R1UserCheckin.readFromStream(in);
			activity.FriendsHereEver[i] = uc;
		}

		cnt = in.readShort();

		activity.MyCheckins = new Guid[cnt];
		for (int i = 0; i < cnt; i++) {
			activity.MyCheckins[i] = Guid.parseFromStream(in);
		}
		// optional counts, each preceded by a presence flag
		byte temp = in.readByte();
		// Only a flag of exactly 1 is followed by an int. Any other flag value means the count is
		// absent, so it stays 0 and nothing more is read for it.
		if (temp == 1) {
			activity.PeopleHereCount = in.readInt();
		}
		temp = in.readByte();
		if (temp == 1) {
			activity.PeopleCheckinCount = in.readInt();
		}
		return activity;
	}

	/**
	 * Gets the empty activity.
	 *
	 * @return the empty activity
	 */
	public static R1PlaceActivity getEmptyActivity() {
		R1PlaceActivity activity = new R1PlaceActivity();
		// Empty arrays instead of null let callers loop over the lengths without null checks.
		activity.FriendsHereNow = new Guid[0];
		activity.FriendsHereEver = new R1UserCheckin[0];
		activity.MyCheckins = new Guid[0];
		activity.PeopleHereCount = 0;
		activity.PeopleCheckinCount = 0;
		return activity;
	}

	
	/**
	 * Sort friends been here.
	 */
	public void sortFriendsBeenHere() {
		// isSorted keeps the sort to a single run. If FriendsHereEver is replaced or changed,
		// isSorted must be reset before the list will sort again.
		if (isSorted == false) {
			IComparator comparator = new IComparator() {
				@Override
				public int compare(Object c1, Object c2) {
					R1UserCheckin f1 = (R1UserCheckin) c1;
					R1UserCheckin f2 = (R1UserCheckin) c2;
					// With MostRecentTime 100 for c1 and 200 for c2 this returns 1, and with the
					// two swapped it returns -1. So the entry with the later check-in compares as
					// the smaller one.
					if (f2.MostRecentTime > f1.MostRecentTime) {
						return 1;
					}
					return f1.MostRecentTime == f2.MostRecentTime ? 0 : -1;
				}
			};
			QuickSort.newQuickSort(FriendsHereEver, comparator);
			isSorted = true;
		}
	}

	/**
	 * Instantiates a new r1 place activity.
	 */
	public R1PlaceActivity() {
		this.isSorted = false;
		this.PeopleHereCount = 0;
		this.PeopleCheckinCount = 0;
	}
}
