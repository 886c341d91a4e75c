/*
 * Holds a place that can carry a deal: its id, name, address, coordinate, thumbnail, a dealable
 * flag, a category byte and an optional LptDeal, all filled by readFromStream. Equality and
 * hashing use only the place id, and toString joins the text fields.
 */
package com.syleren.data.deal;

import com.syleren.data.GPSCoordinate;
import com.syleren.data.Guid;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;

//For deal module, we use a different definition for Place
public class DealPlace implements Serializable {
	private static final long serialVersionUID = 1L;
	private Guid poiId;
	private String poiName;
	private String street;
	private String city;
	private String state;
	private String zip;
	private GPSCoordinate location;
	private String thumbnailUrl;
	private Boolean dealable;
	private byte categoryId;
	private LptDeal deal; // Current place's deal, maybe null

	/**
	 * Fields are read in a fixed order with no tags; the Guid and GPSCoordinate parsers consume
	 * their own bytes before the strings go on.
	 */
	public static DealPlace readFromStream(DataInputStream in)
			throws IOException {
		DealPlace place = new DealPlace();
		place.poiId = Guid.parseFromStream(in);
		place.poiName = in.readUTF();
		place.street = in.readUTF();
		place.city = in.readUTF();
		place.state = in.readUTF();
		place.zip = in.readUTF();
		place.location = GPSCoordinate.readGPSCoordinateFromStream(in);
		place.thumbnailUrl = in.readUTF();
		// readBoolean never gives null, so dealable is set on every place read from a stream even
		// though the field is a Boolean.
		place.dealable = in.readBoolean();
		place.categoryId = in.readByte();
		// The presence marker is a whole byte: only the value 1 reads a following deal, and any
		// other value, such as 0 or 2, leaves deal null and reads nothing more.
		boolean hasDeal = in.readByte() == 1;
		if (hasDeal)
			place.deal = LptDeal.readFromStream(in);

		return place;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}

		if (o instanceof DealPlace) {
			DealPlace p = (DealPlace) o;
			return p.getPoiId().equals(poiId);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return poiId.hashCode();
	}

	/**
	 * Leaves out location, id, dealable flag, category and deal, and ends with a comma after the
	 * thumbnail URL.
	 */
	@Override
	public String toString() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(poiName).append(",");
		strBuilder.append(street).append(",");
		strBuilder.append(city).append(",");
		strBuilder.append(state).append(",");
		strBuilder.append(zip).append(",");
		strBuilder.append(thumbnailUrl).append(",");
		return strBuilder.toString();
	}

	public String getPoiName() {
		return poiName;
	}

	public Guid getPoiId() {
		return poiId;
	}

	public String getStreet() {
		return street;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public LptDeal getDeal() {
		return deal;
	}

	public GPSCoordinate getLocation() {
		return location;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getZip() {
		return zip;
	}

	public Boolean isDealable() {
		return dealable;
	}

	public byte getCategoryId() {
		return categoryId;
	}

}
