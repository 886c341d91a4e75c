/*
 * Caches one user's hearted places together with the time of the last query. hasValidCache reports
 * whether that query is less than 24 hours old, and reset empties the list and sets the time to 0,
 * which makes the cache read as stale. Two wrappers are equal when their user ids match.
 */
package com.facebook.data;

import java.util.ArrayList;

public class FBHeartedPlaceWrapper {

	long fbUserId;
	
	long lastQueryTime;
	
	ArrayList<FBHeartedPlace> heartedPlaces = new ArrayList<FBHeartedPlace>();
	
	private static final long TIME_OUT = 86400000; //24hrs , 3600000*24 ms
	
	public long getFbUserId() {
		return fbUserId;
	}
	public void setFbUserId(long fbUserId) {
		this.fbUserId = fbUserId;
	}
	public long getLastQueryTime() {
		return lastQueryTime;
	}
	public void setLastQueryTime(long lastQueryTime) {
		this.lastQueryTime = lastQueryTime;
	}
	
	public ArrayList<FBHeartedPlace> getHeartedPlaces() {
		return heartedPlaces;
	}
	public void setHeartedPlaces(ArrayList<FBHeartedPlace> heartedPlaces) {
		this.heartedPlaces = heartedPlaces;
	}
	
	public void addHeartedPlace(FBHeartedPlace place){
		heartedPlaces.add(place);
	}
	
	/**
	 * A query stored 23 hours ago gives 82800000 ms, which is below 86400000, so this returns
	 * true. With lastQueryTime 0, the difference is the whole current epoch time, so it returns
	 * false.
	 */
	public boolean hasValidCache(){
		return (System.currentTimeMillis() - lastQueryTime) < TIME_OUT;
	}
	
	public void reset(){
		lastQueryTime = 0;
		heartedPlaces.clear();
	}
	
	@Override
	public boolean equals(Object o) {
		if(o == this){
			return true;
		} else if(o instanceof FBHeartedPlaceWrapper){
			FBHeartedPlaceWrapper w = (FBHeartedPlaceWrapper)o;
			return w.getFbUserId() == this.getFbUserId();
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return (int)getFbUserId();
	}
}
