/*
 * Holds an application's id and name read from a JSON object. The constructor is private, so
 * parseFromJson is how instances are made, and toString prints both fields as lines indented by
 * one space.
 */
package com.facebook.data;

import org.json.JSONException;
import org.json.JSONObject;

public class FBApplication {
	String id;
	String name;
	private FBApplication(){}

	/**
	 * Both keys are required: getString throws JSONException when "id" or "name" is missing, so a
	 * partly filled object is never returned.
	 */
	public static FBApplication parseFromJson(JSONObject fbAppJson) throws JSONException{
		FBApplication app = new FBApplication();
		app.setId(fbAppJson.getString("id"));
		app.setName(fbAppJson.getString("name"));
		return app;
	}

	public String toString(){
		StringBuilder sb= new StringBuilder();
		String indent = " ";
		sb.append(indent).append("id:").append(getId()).append("\n");
		sb.append(indent).append("name:").append(getName());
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
}
