package com.facebook.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Graph place, as found in a checkin's "place" object.
 */
public class FBPlace {
	String id;
	String name;
	FBLocation location;	//this could be missing
	private FBPlace(){}

	/**
	 * The id is required; a missing name is stored as "", a missing location stays null.
	 */
	public static FBPlace parseFromJson(JSONObject fbPlaceJson) throws JSONException{
		FBPlace place = new FBPlace();
		place.id = fbPlaceJson.getString("id");
		place.name = fbPlaceJson.optString("name", "");
		JSONObject fbLocationJson = fbPlaceJson.optJSONObject("location");
		if (fbLocationJson != null){
			place.location = FBLocation.parseFromJson(fbLocationJson);
		}
		return place;
	}

	public String toString(){
		StringBuilder sb= new StringBuilder();
		String indent = " ";
		sb.append(indent).append("id:").append(getId()).append("\n");
		sb.append(indent).append("name:").append(getName()).append("\n");
		sb.append(indent).append("location:").append(getLocation());
		return sb.toString();
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public FBLocation getLocation() {
		return location;
	}

	/**
	 * Coordinates of a place in degrees; latitude and longitude are required.
	 */
	public static class FBLocation {
		double latitude;
		double longitude;
		private FBLocation(){}

		public static FBLocation parseFromJson(JSONObject fbLocationJson) throws JSONException{
			FBLocation location = new FBLocation();
			location.latitude = fbLocationJson.getDouble("latitude");
			location.longitude = fbLocationJson.getDouble("longitude");
			return location;
		}

		public String toString(){
			return getLatitude() + "," + getLongitude();
		}

		public double getLatitude() {
			return latitude;
		}

		public double getLongitude() {
			return longitude;
		}
	}
}
