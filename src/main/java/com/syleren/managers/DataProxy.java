package com.syleren.managers;

import com.syleren.framework.inf.ILptServiceListener;

public class DataProxy	{
	public static final int DATA_TYPE_BASIC_FRIEND_INFO = 1;
	public static final int DATA_TYPE_FRIEND_DETAIL = 2;
	public static final int DATA_TYPE_PROFILE_PICTURE = 3;
	public static final int DATA_TYPE_JOURNAL_DATA = 4;
	public static final int DATA_TYPE_PICTURE = 5;
	public static final int DATA_TYPE_CONTACT_INFO = 6;
	public static final int DATA_TYPE_INVITATION_INFO = 7;
	public static final int DATA_TYPE_FFRIENDS_FRIENDS = 8;	
	public static final int DATA_TYPE_LOCATION_SUGGESTIONS = 9;
	public static final int DATA_TYPE_MUTUAL_FRIEND = 10;
	public static final int DATA_TYPE_FFRIENDS_OF_A_FRIEND = 11;
	public static final int DATA_TYPE_ALL_FRIEND_DETAILS = 12;
	/**
	 * Used to tell caller the data from data proxy is ready to use
	 */
	public static final int STATUS_READY = 2;
	/**
	 * This data is not available now
	 */
	public static final int STATUS_UNAVAILABLE = 3;
	/**
	 * This data is not ready now, but is loading
	 */
	public static final int STATUS_LOADING = 0;
	/**
	 * Used to tell caller there is data in cache, and new data is loading.
	 */
	public static final int STATUS_CACHE_DATA_READY = 1;
	/**
	 * Data reload threshold. If the data is older than this threshold, reload it
	 */
	public static final long DATA_RELOAD_THRESHOLD = 5*60*1000;
	
	public ILptServiceListener callback;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	/**
	 * Set the status of DataProxy, summary:
	 * 
	 * case 1:
	 * if there is no cached data, regardless of if user want to force reload, set STATUS_LOADING
	 * 
	 * case 2:
	 * if there is cached data and it is expired or the user wants to force reload,
	 * set STATUS_CACHE_DATA_READY;
	 * 
	 * case 3:
	 * if there is cached data, it is not expired and the user does not force reload,
	 * set STATUS_READY.
	 * 
	 * @param loadTime data loading time
	 * @param forceReload True if requester want to force reload the data, else false.
	 */
	public void setStatusBasedOnTimestamp(long loadTime, boolean forceReload) {
		setStatusBasedOnTimestamp(loadTime, DATA_RELOAD_THRESHOLD, forceReload);
	}
	
	/**
	 * Set the status of DataProxy. Similar to previous function setStatusBasedOnTimestamp().
	 * The only difference is that the caller sets the threshold that decides when to reload.
	 * Refer to the previous function setStatusBasedOnTimestamp() for more information
	 * 
	 * @param loadTime data loading time
	 * @param reload_threshold Reload threshold to trigger reload
	 * @param force True if requester want to force reload the data, else false.
	 */
	public void setStatusBasedOnTimestamp(long loadTime, long reload_threshold, boolean force) {
		// When data is null the status is always LOADING, whether or not force is set.
		if (data == null) {//case 1
			status = STATUS_LOADING;
		}
		else {//use cached data
			// Take loadTime 0 with the default threshold of 300000 ms (5*60*1000). The data then
			// counts as stale as soon as the clock passes 300000. Stale or forced data still keeps
			// its cache, because data is non-null here.
			if (System.currentTimeMillis() - loadTime > reload_threshold || force) 
				status = STATUS_CACHE_DATA_READY; //data is out of date or reload forced
			else
				status = STATUS_READY; //data is not out of date
		}
	}
	
	private int status;	
	
	public int dataType;
	
	public Object data;
	
	public Object key;

	/**
	 * The status starts at 0, which is STATUS_LOADING. It stays there until setStatus or
	 * setStatusBasedOnTimestamp runs, even if a non-null data object is passed in.
	 */
	public DataProxy(int type, Object dataObject, Object key)	{
		data = dataObject;
		dataType = type;
		this.key = key;
	}
	
	public Object getData() {
		return data;
	}
	
	public Object getKey() {
		return key;
	}
	
	/**
	 * @return true if cached data can be used (STATUS_CACHE_DATA_READY or STATUS_READY)
	 */
	public boolean isCachedDataAvailible() {
		// CACHE_DATA_READY makes this true and also makes isLoading true. A caller can show the
		// cached data while still waiting for the reload.
		return ((status == STATUS_CACHE_DATA_READY) || (status == STATUS_READY))? true : false;
	}
	
	public boolean isLoading() {
		// Only STATUS_READY and STATUS_UNAVAILABLE count as not loading. Nothing here ever sets
		// UNAVAILABLE; it only arrives through setStatus.
		return ((status == STATUS_LOADING) || (status == STATUS_CACHE_DATA_READY))? true : false;
	}
}
