/*
 * Holds one user's check-ins together with the user id and the time they were last fetched, all
 * set and read by callers.
 */
package com.facebook.data;

import java.util.ArrayList;

public class FBUserCheckinsWrapper {
	
	String fbUserId;
	ArrayList<FBCheckin> fbUserCheckins = new ArrayList<FBCheckin>();
	/**
	 * Stays 0 until a caller sets it.
	 */
	long lastFetchTime;
	
	public String getFbUserId() {
		return fbUserId;
	}
	
	public void setFbUserId(String fbUserId) {
		this.fbUserId = fbUserId;
	}
	
	public ArrayList<FBCheckin> getFbUserCheckins() {
		return fbUserCheckins;
	}
	
	public void setFbUserCheckins(ArrayList<FBCheckin> fbUserCheckins) {
		this.fbUserCheckins = fbUserCheckins;
	}
	
	public long getLastFetchTime() {
		return lastFetchTime;
	}
	
	public void setLastFetchTime(long lastFetchTime) {
		this.lastFetchTime = lastFetchTime;
	}
	
	



}
