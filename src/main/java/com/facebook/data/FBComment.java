/*
 * Represents one comment read from JSON. parseFromJson requires the id and created_time, takes the
 * author through FBFriend.parseFromJson when present, and defaults a missing message to an empty
 * string. It converts the time to epoch milliseconds with the same pattern FBCheckin uses, and
 * toString prints the fields indented by one space.
 */
package com.facebook.data;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FBComment {
	String id;
	FBFriend from;
	String message;	//this could be missing
	String createTime;
	long createTimeInMilliseconds;
	private FBComment(){}

	public static FBComment parseFromJson (JSONObject fbComment) throws JSONException {
		FBComment comment = new FBComment();
		comment.setId(fbComment.getString("id"));
		JSONObject fbFromJson = fbComment.optJSONObject("from");
		if(fbFromJson != null){
			comment.setFrom(FBFriend.parseFromJson(fbFromJson));
		}
		// Unlike FBCheckin, getMessage here returns the stored value unchanged, so the empty
		// string reaches callers.
		comment.setMessage(fbComment.optString("message", ""));
		String dateString = fbComment.getString("created_time");
		comment.setCreateTime(dateString);
		SimpleDateFormat df = getDateFormat();
		ParsePosition pp = new ParsePosition(0);
		// If created_time does not match the pattern, parse returns null and getTime throws
		// NullPointerException.
		Date date = df.parse(dateString, pp);
		comment.setCreateTimeInMills(date.getTime());
		return comment;
	}

	/**
	 * Each call builds a new formatter, so no instance is shared between callers.
	 */
	public static SimpleDateFormat getDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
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

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public long getCreateTimeInMills() {
		return createTimeInMilliseconds;
	}

	public void setCreateTimeInMills(long createTimeInMills) {
		this.createTimeInMilliseconds = createTimeInMills;
	}

	public String toString(){
		StringBuilder sb= new StringBuilder();
		String indent = " ";
		sb.append(indent).append("id:").append(getId()).append("\n");
		// No newline follows the author, so the " message:" line continues on the same line as the
		// author's last field.
		sb.append(indent).append("from:").append("\n").append(getFrom());
		sb.append(indent).append("message:").append(getMessage()).append("\n");
		sb.append(indent).append("created_time:").append(getCreateTime());
		return sb.toString();
	}
}
