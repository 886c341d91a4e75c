/*
 * Models one check-in read from a JSON object. parseFromJson requires the id and created_time, and
 * takes the author, message, tags, place, application and comments when present, handing nested
 * objects to the parsers of FBFriend, FBPlace, FBApplication and FBComment. The time is kept
 * twice: as the raw string and as epoch milliseconds parsed with getDateFormat. Optional parts
 * that are absent stay null, and toString and getTagFriendNames skip null tags and other missing
 * parts. getMessage replaces an empty message with a default text.
 */
package com.facebook.data;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBCheckin {

	String id;
	FBFriend from;
	String message;	//this could be missing
	FBFriend [] tags;	//this could be missing
	FBPlace place;		//this could be missing
	FBApplication application;

	String createTime;
	/**
	 * Epoch milliseconds parsed from createTime; parseFromJson sets the two together.
	 */
	long createTimeInMills;
	/**
	 * Null when the JSON has no comments object; otherwise it holds one entry for each element of
	 * that object's data array.
	 */
	FBComment comments[];

	private FBCheckin() {}

	public static FBCheckin parseFromJson (JSONObject fbCheckinJson) throws JSONException {
		FBCheckin fbCheckin = new FBCheckin();
		fbCheckin.setId(fbCheckinJson.getString("id"));
		JSONObject fbUserJson = fbCheckinJson.optJSONObject("from");
		if (fbUserJson!=null){
			fbCheckin.setFrom(FBFriend.parseFromJson(fbUserJson));
		}
		// An absent message is stored as an empty string, and getMessage later reports that as the
		// default text.
		fbCheckin.setMessage(fbCheckinJson.optString("message", ""));

		JSONObject fbTagsJson = fbCheckinJson.optJSONObject("tags");
		if (fbTagsJson!=null){
			// Once a tags object is present, its data array is required, and getJSONArray throws
			// if it is missing.
			JSONArray tagsDataJsonArray = fbTagsJson.getJSONArray("data");
			fbCheckin.tags = new FBFriend [tagsDataJsonArray.length()];
			for (int i=0;i<tagsDataJsonArray.length();i++){
				fbCheckin.tags[i]=FBFriend.parseFromJson(tagsDataJsonArray.getJSONObject(i));
			}
		}

		JSONObject fbPlaceJson = fbCheckinJson.optJSONObject("place");
		if (fbPlaceJson!=null){
			fbCheckin.setPlace(FBPlace.parseFromJson(fbPlaceJson));
		}
		JSONObject fbAppJson = fbCheckinJson.optJSONObject("application");
		if (fbAppJson!=null){
			fbCheckin.setApplication(FBApplication.parseFromJson(fbAppJson));
		}
		// created_time is required and must match the pattern from getDateFormat, including a
		// four-digit zone offset such as +0000.
		String dateStr = fbCheckinJson.getString("created_time");
		fbCheckin.setCreateTime(dateStr);
		SimpleDateFormat df =  getDateFormat();
		// Parsing starts at the first character. This parse overload does not throw on text that
		// does not match; it returns null, and the getTime call then throws NullPointerException.
		ParsePosition pp = new ParsePosition(0);

		Date date = df.parse(dateStr, pp);
		fbCheckin.setCreateTimeInMills(date.getTime());

		JSONObject fbCommentsJson = fbCheckinJson.optJSONObject("comments");
		if (fbCommentsJson!=null){
			JSONArray commentArray = fbCommentsJson.getJSONArray("data");
			fbCheckin.comments = new FBComment [commentArray.length()];
			for (int i=0;i< commentArray.length();i++){
				// Each element is cast to JSONObject, so an element that is not an object throws
				// ClassCastException.
				FBComment comment = FBComment.parseFromJson((JSONObject) commentArray.get(i));
				fbCheckin.comments [i] = comment;
			}
		}
		return fbCheckin;
	}

	/**
	 * The pattern reads a date, a literal T, a 24-hour time and an RFC 822 zone offset such as
	 * -0700.
	 */
	public static SimpleDateFormat getDateFormat () {
		// A new formatter is built on every call because SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	}

	/**
	 * Builds a multi-line dump. The id, from and message lines are always printed, and from shows
	 * as "null" when absent. Place, tags, application and comments appear only when non-null, and
	 * each tag and comment goes on its own line indented by two spaces.
	 */
	public String toString(){
		StringBuilder sb= new StringBuilder();
		sb.append("id:").append(getId()).append("\n");
		sb.append("from:").append("\n").append(getFrom()).append("\n");
		sb.append("message:").append("\n").append(getMessage()).append("\n");

		if (getPlace()!=null){
			sb.append("place:").append("\n").append(getPlace()).append("\n");
		}
		if (getTags()!=null){
			sb.append("tags:").append("\n");
			FBFriend [] tags = getTags();
			for (int i=0;i<tags.length;i++){
				sb.append("  ").append(tags[i].toString()).append("\n");
			}
		}
		if (getApplication()!=null){
			sb.append("application:").append("\n").append(getApplication()).append("\n");
		}
		sb.append("created_time:").append(getCreateTime()).append("\n");
		if (getComments()!=null){
			sb.append("Comments:").append("\n");
			FBComment [] fbComments = getComments();
			for (int i=0;i< fbComments.length;i++){
				sb.append("  ").append(fbComments[i].toString()).append("\n");
			}
		}
		return sb.toString();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public FBFriend getFrom() {
		return from;
	}

	public void setFrom(FBFriend from) {
		this.from = from;
	}

	public FBPlace getPlace() {
		return place;
	}

	public void setPlace(FBPlace place) {
		this.place = place;
	}

	public FBApplication getApplication() {
		return application;
	}

	public void setApplication(FBApplication application) {
		this.application = application;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public long getCreateTimeInMills() {
		return createTimeInMills;
	}

	public void setCreateTimeInMills(long createTimeInMills) {
		this.createTimeInMills = createTimeInMills;
	}

	public FBFriend[] getTags() {
		return tags;
	}

	public void setTags(FBFriend[] tags) {
		this.tags = tags;
	}

	/**
	 * Returns the literal "Checked In" for a null or empty message, so callers never get an empty
	 * string here, although the field itself may be empty.
	 */
	public String getMessage() {
		if(message == null || message.length() == 0){
			return "Checked In";
		}

		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public FBComment[] getComments() {
		return comments;
	}

	public void setComments(FBComment[] comments) {
		this.comments = comments;
	}
	/**
	 * Joins the tag names with commas and no spaces, so tags named A and B give "A,B". Returns an
	 * empty string when tags is null or empty.
	 */
	public String getTagFriendNames() {
		StringBuilder sb = new StringBuilder();
		
		if(getTags() != null){
			for(int index = 0; index < getTags().length; index++){
			if(index > 0){
				sb.append(",");
			}
			sb.append(getTags()[index].getName());
			}
		}
		return sb.toString();
	}
}
