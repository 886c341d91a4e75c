/*
 * Holds one deal offered at a place. readFromStream reads three modified-UTF-8 strings
 * (description, info link, icon link), then a 32-bit Priority and a boolean checkinRequired, in
 * that order. Priority has package access only.
 */
package com.syleren.data.places;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The Class R2PlaceDeal.
 */
public class R2PlaceDeal{
	
	/** The checkin required. */
	public boolean checkinRequired;
	
	/** The Deal info url. */
	public String DealInfoUrl;
	
	/** The Icon url. */
	public String IconUrl;
	
	/** The Description. */
	public String Description;
	
	/** The Priority. */
	int Priority;
	
	/**
	 * Read from stream.
	 *
	 * @param in the in
	 * @return the r2 place deal
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static R2PlaceDeal readFromStream(DataInputStream in)
			throws IOException {
		R2PlaceDeal deal = new R2PlaceDeal();
		deal.Description = in.readUTF();
		deal.DealInfoUrl = in.readUTF();
		deal.IconUrl = in.readUTF();
		deal.Priority = in.readInt();
		deal.checkinRequired = in.readBoolean();
		return deal;
	}
	
}
