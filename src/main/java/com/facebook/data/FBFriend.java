/*
 * Holds a user's id, name and picture URL read from JSON. The id and name are required, and the
 * picture defaults to an empty string. Equality and hashing depend only on the id, so friends with
 * the same id count as one in sets and maps.
 */
package com.facebook.data;

import org.json.JSONException;
import org.json.JSONObject;

public class FBFriend {
	String id;
	String name;
	String pictureUrl;
	private FBFriend(){}

	public static FBFriend parseFromJson(JSONObject fbUserJson) throws JSONException{
		FBFriend user = new FBFriend();
		user.setId(fbUserJson.getString("id"));
		user.setName(fbUserJson.getString("name"));
		user.setPictureUrl(fbUserJson.optString("picture", ""));
		return user;
	}

	public String toString(){
		StringBuilder sb= new StringBuilder();
		String indent = " ";
		sb.append(indent).append("id:").append(getId()).append("\n");
		sb.append(indent).append("name:").append(getName()).append("\n");
		sb.append(indent).append("picture:").append(getPictureUrl());
		return sb.toString();
	}
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}

	@Override
	public boolean equals(Object o) {
		if(o == this){
			return true;
		} else if(o instanceof FBFriend){
			FBFriend f = (FBFriend)o;
			// Ids are compared ignoring case.
			return f.getId().equalsIgnoreCase(this.getId());
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Throws NullPointerException when the id is null, which happens only for a friend built
		// without parseFromJson filling it.
		return getId().hashCode();
	}
	
}
