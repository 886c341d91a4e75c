/*
 * Describes a place by id, name, address, coordinate, category and check-in count. parseFromJson
 * fills it with the opt getters, so missing keys give defaults instead of exceptions. Latitude and
 * longitude are stored as a GPSCoordinate of integers scaled by 100000. Equality and hashing use
 * only the place id.
 */
package com.facebook.data;

import com.syleren.data.GPSCoordinate;

import org.json.JSONException;
import org.json.JSONObject;

public class FBHeartedPlace {

	private long placeId;
	private String name;
	private String address;
	private GPSCoordinate cordinate;
	private byte category;
	private int checkinCount;
	
	public FBHeartedPlace(){
		
	}
	
	public static FBHeartedPlace parseFromJson(JSONObject fbJsonObject) throws JSONException{
		FBHeartedPlace place = new FBHeartedPlace();
		// A missing page_id gives 0.
		place.placeId = fbJsonObject.optLong("page_id");
		// Scales by 100000 and truncates, so 51.5 becomes 5150000. A missing key makes optDouble
		// return NaN, and casting NaN to int gives 0.
		int latitude = (int)(fbJsonObject.optDouble("latitude")*100000);
		int longitude = (int)(fbJsonObject.optDouble("longitude")*100000);
		place.cordinate = new GPSCoordinate(latitude, longitude);
		// A missing checkin_count gives 0.
		place.checkinCount = fbJsonObject.optInt("checkin_count");
		// The description key fills the address field, and a missing key gives an empty string.
		place.address = fbJsonObject.optString("description");
		place.name = fbJsonObject.optString("name");
		return place;
	}
	
	public String toString(){
		StringBuilder sb= new StringBuilder();
		String indent = " ";
		sb.append(indent).append("id:").append(getPlaceId()).append("\n");
		sb.append(indent).append("name:").append(getName()).append("\n");
		// No newlines separate latitude, longitude and checkin_count, so all three land on the
		// last line.
		sb.append(indent).append("latitude:").append(getCordinate().getDoubleLatitude());
		sb.append(indent).append("longitude:").append(getCordinate().getDoubleLongitude());
		sb.append(indent).append("checkin_count:").append(getCheckinCount());
		return sb.toString();
	}

	public long getPlaceId() {
		return placeId;
	}

	public void setPlaceId(long placeId) {
		this.placeId = placeId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public GPSCoordinate getCordinate() {
		return cordinate;
	}

	public void setCordinate(GPSCoordinate cordinate) {
		this.cordinate = cordinate;
	}

	public byte getCategory() {
		return category;
	}

	public void setCategory(byte category) {
		this.category = category;
	}

	public int getCheckinCount() {
		return checkinCount;
	}

	public void setCheckinCount(int checkinCount) {
		this.checkinCount = checkinCount;
	}

	@Override
	public boolean equals(Object o) {
		if(o == this){
			return true;
		} else if(o instanceof FBHeartedPlace){
			FBHeartedPlace p = (FBHeartedPlace)o;
			return p.getPlaceId() == this.getPlaceId();
		}
		
		return false;
	}

	@Override
	public int hashCode() {
		// Casting keeps only the low 32 bits of the id. Ids that are equal always hash the same,
		// but different ids may collide.
		return (int)getPlaceId();
	}

}
