/*
 * Holds one user's check-in record for a place. readFromStream reads, in order, the user's Guid, a
 * 32-bit check-in count and a 64-bit MostRecentTime, which R1PlaceActivity sorts on.
 */
package com.syleren.data.places;

import com.syleren.data.Guid;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The Class R1UserCheckin.
 */
public class R1UserCheckin {
	
	/** The User id. */
	public Guid UserId;				    
	
	/** The Checkin count. */
	public int CheckinCount;		    
	
	/** The Most recent time. */
	public long MostRecentTime;

	/**
	 * Read from stream.
	 *
	 * @param in the in
	 * @return the r1 user checkin
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static R1UserCheckin readFromStream(DataInputStream in)
			throws IOException {
		R1UserCheckin checkin = new R1UserCheckin();
		
		checkin.UserId = Guid.parseFromStream(in);
		checkin.CheckinCount = in.readInt();
		checkin.MostRecentTime = in.readLong();
		return checkin;
	}
}
