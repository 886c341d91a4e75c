/*
 * Fetches places from the server and caches them so that repeated requests near the same spot are
 * answered locally. Nearby and search results have separate caches, each with the coordinate and
 * time of its fetch. A request reuses a cache only if the position moved less than 20 meters, the
 * cache is no older than LptConstants.CACHE_EXPIRY_TIME and, for search, the what and where terms
 * match. Otherwise a packet goes out through the network provider with this object as callback,
 * and networkEvent caches the reply and broadcasts it. Cached or fresh results, single-place
 * lookups and a friend's frequently visited places all reach listeners through notifyListeners
 * under SERVICE_PLACE_MANAGER.
 */
package com.syleren.managers;

import com.syleren.data.Guid;
import com.syleren.data.QualifiedCoordinate;
import com.syleren.data.places.R2PlaceItem;
import com.syleren.data.places.R2PlacesData;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.friends.GetFriendsFrequentlyVisitedPlacesPacket;
import com.syleren.network.packets.places.R2PlacesByIdPacket;
import com.syleren.network.packets.places.R2PlacesPacket;
import com.syleren.service.CoreServices;
import com.syleren.util.LptConstants;
import com.syleren.util.LptUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlacesDataManager implements ILptNetworkListener {
	/**
	 * Place the user just created, checked last by getPlaceById so it can be found before any
	 * server list includes it.
	 */
	private R2PlaceItem mLastCreatedPlace;
	
	private R2PlacesData placeCachedData;
	private R2PlacesData searchCachedData;
	
	/**
	 * Synchronized list, but iteration still has to hold its lock, which notifyListeners does.
	 */
	List<ILptServiceListener> listeners = Collections.synchronizedList(new ArrayList<ILptServiceListener>());
	/**
	 * Origin of the last non-search fetch. Search results keep their own origin in
	 * lastSearchLocation, so each distance check compares against its own cache.
	 */
	private QualifiedCoordinate lastLocation = new QualifiedCoordinate(0,0,0);
	private QualifiedCoordinate lastSearchLocation = new QualifiedCoordinate(0,0,0);
	private long lastFetchTime = 0;
	private long lastSearchFetchTime = 0;
	
	/**
	 * Last non-empty friend-places reply, reused only for the same friend near the same
	 * coordinate.
	 */
	private GetFriendsFrequentlyVisitedPlacesPacket mLastFriendsPlacesData = null;
	private QualifiedCoordinate mLastFriendPlacesLoc = new QualifiedCoordinate(0,0,0);
	
    public static final int MSG_PLACES_UPDATED = 93;
    public static final int MSG_PLACES_FAILED = 94;
    public static final int MSG_PLACE_DETAIL_LOADED = 95;
    public static final int MSG_PLACE_DETAIL_FAIL = 96;
   
    public static final int MSG_FRIENDS_PLACES_LOADED = 98;
    public static final int MSG_FRIENDS_PLACES_EMPTY = 99;
    public static final int MSG_FRIENDS_PLACES_FAILED = 100;
	
	public void getPlacesNearMyLocation(){
		// getMyLocation(true) falls back to a default position, so this never passes a null
		// location.
		getPlaces(CoreServices.getLocationManager().getMyLocation(true), false);
	}
	
	public void getPlacesNearMyLocation(boolean forceRefresh){
		getPlaces(CoreServices.getLocationManager().getMyLocation(true), forceRefresh);
	}
	
	public void getPlacesWithSearch(String what, String where){
		getPlacesSearch(CoreServices.getLocationManager().getMyLocation(true), what, where, false);
	}
	 
	public void releaseResources(){
		lastFetchTime = 0;
		lastSearchFetchTime = 0;
		
		mLastFriendsPlacesData = null;
		
		searchCachedData = null;
		placeCachedData = null;
		
		releaseCachedCreatedPlace();
	}
	
	public void releaseCachedCreatedPlace(){
		mLastCreatedPlace = null;
	}
	
	public void setNewCreatedPlace(R2PlaceItem newPlace){
		mLastCreatedPlace = newPlace;
	}	
	
	public R2PlaceItem getNewlyCreatedPlace(){
		return mLastCreatedPlace;
	}	
	
	private void getPlaces(QualifiedCoordinate newLocation, boolean forceRefresh){
		double distanceMoved = LptUtil.distanceBetweenPointsInMeters(newLocation, lastLocation);
		// Written as !(distanceMoved < 20.0) so a NaN distance also forces a fetch; caches start
		// null, so cacheValid fails and the first call always fetches. Example: 25 m moved means
		// fetch, 10 m with a fresh cache means replay.
		if(forceRefresh || !(distanceMoved < 20.0) || !cacheValid(false)){
			R2PlacesPacket places = new R2PlacesPacket(newLocation, "", "");
			CoreServices.getNetworkProvider().executeRequestAsync(places, this);
		}else{
			notifyListeners(MSG_PLACES_UPDATED, placeCachedData);
		}
	}
	
	private void getPlacesSearch(QualifiedCoordinate newLocation, String what, String where, boolean forceRefresh){
		double distanceMoved = LptUtil.distanceBetweenPointsInMeters(newLocation, lastSearchLocation);
		// cacheValid(true) is false when searchCachedData is null, and short-circuiting means the
		// query comparisons only run once the cache exists.
		if(forceRefresh || !(distanceMoved < 20.0) || !cacheValid(true)
				|| !what.equals(searchCachedData.queryWhat) || !where.equals(searchCachedData.queryWhere)){
			R2PlacesPacket places = new R2PlacesPacket(newLocation, what, where);
			CoreServices.getNetworkProvider().executeRequestAsync(places, this);
		}else{
			notifyListeners(MSG_PLACES_UPDATED, searchCachedData);
		}
	}
	
	private boolean cacheValid(boolean wasSearch){
		if(wasSearch){
			if(searchCachedData == null)
				return false;
			
			long timeDif = System.currentTimeMillis() - lastSearchFetchTime;
			// A cache exactly CACHE_EXPIRY_TIME old still counts as valid.
			return timeDif<=LptConstants.CACHE_EXPIRY_TIME;
		}else{
			if(placeCachedData == null)
				return false;
			
			long timeDif = System.currentTimeMillis() - lastFetchTime;
			return timeDif<=LptConstants.CACHE_EXPIRY_TIME;
		}
	}
	
	@Override
	public void networkEvent(int message, NetworkPacket packet) {
		if(packet instanceof R2PlacesPacket){
			if(message==0){
				R2PlacesPacket placesPacket = (R2PlacesPacket)packet;
				R2PlacesData others = new R2PlacesData(placesPacket.what, placesPacket.where, placesPacket.Popular, placesPacket.Nearby, 
						placesPacket.SuggestedLocations, placesPacket.Private);
				// Listeners are notified before the cache is updated, so getNearbyPlacesCached
				// called inside the callback still returns the previous nearby results.
				notifyListeners(MSG_PLACES_UPDATED, others);
				
				//cache results
				// An empty what marks a non-search fetch, which goes to the nearby cache. Anything
				// else goes to the search cache.
				if(others.queryWhat.equals("")){
					lastLocation = placesPacket.coordinate;
					placeCachedData = others;
					lastFetchTime = System.currentTimeMillis();
				}else{
					lastSearchLocation = placesPacket.coordinate;
					searchCachedData = others;
					lastSearchFetchTime = System.currentTimeMillis();
				}
			}else if(message==-1 || message==-3){
				notifyListeners(MSG_PLACES_FAILED, packet);
			}
		}else if(packet instanceof R2PlacesByIdPacket){
			if(message==0){
				R2PlacesByIdPacket places = (R2PlacesByIdPacket)packet;
				// Only the first item is reported, since requests here ask for a single id.
				if(places.items != null && places.items.length > 0){
					notifyListeners(MSG_PLACE_DETAIL_LOADED, places.items[0]);
				}else{
					notifyListeners(MSG_PLACE_DETAIL_FAIL, null);
				}
			}else if(message==-1 || message==-3){
				notifyListeners(MSG_PLACE_DETAIL_FAIL, null);
			}
		}else if(packet instanceof GetFriendsFrequentlyVisitedPlacesPacket){
			GetFriendsFrequentlyVisitedPlacesPacket places = (GetFriendsFrequentlyVisitedPlacesPacket)packet;
			
			if(message==0){
				// An empty reply is not cached, so the next call for that friend sends another
				// request.
				if(places.friendContainers.length==0){
					notifyListeners(MSG_FRIENDS_PLACES_EMPTY, places);
				}else{
					mLastFriendsPlacesData = places;
					notifyListeners(MSG_FRIENDS_PLACES_LOADED, places);
				}
			}else{
				notifyListeners(MSG_FRIENDS_PLACES_FAILED, places);
			}
		}
	}
	
	/**
	 * Checks the nearby cache, then the search cache, then the newly created place, each only if
	 * still valid; the suggested-locations list is not searched.
	 */
	public void getPlaceById(Guid id, boolean forceRefresh){
		R2PlaceItem toReturn = null;
		
		// search cache before pulling it from server
		if(cacheValid(false)){
			
			for(int i=0; i<placeCachedData.Popular.length; i++){
				if(placeCachedData.Popular[i].Id.equals(id)){
					toReturn = placeCachedData.Popular[i];
					break;
				}
			}
			
			// Each break leaves only its own loop, so an id present in both Popular and Nearby
			// resolves to the Nearby item, and Private wins over both.
			for(int i=0; i<placeCachedData.Nearby.length; i++){
				if(placeCachedData.Nearby[i].Id.equals(id)){
					toReturn = placeCachedData.Nearby[i];
					break;
				}
			}
			
			for(int i=0; i<placeCachedData.Private.length; i++){
				if(placeCachedData.Private[i].Id.equals(id)){
					toReturn = placeCachedData.Private[i];
					break;
				}
			}
		}
		
		// search cache before pulling it from server
		if(toReturn == null && cacheValid(true)){
			
			for(int i=0; i<searchCachedData.Popular.length; i++){
				if(searchCachedData.Popular[i].Id.equals(id)){
					toReturn = searchCachedData.Popular[i];
					break;
				}
			}
			
			for(int i=0; i<searchCachedData.Nearby.length; i++){
				if(searchCachedData.Nearby[i].Id.equals(id)){
					toReturn = searchCachedData.Nearby[i];
					break;
				}
			}
			
			for(int i=0; i<searchCachedData.Private.length; i++){
				if(searchCachedData.Private[i].Id.equals(id)){
					toReturn = searchCachedData.Private[i];
					break;
				}
			}
		}
		
		// search cache before pulling it from server
		if(toReturn == null){
			if(mLastCreatedPlace != null && mLastCreatedPlace.Id.equals(id)){
				toReturn = mLastCreatedPlace;
			}
		}
		
		// A cached hit is reported at once; with forceRefresh the server is asked as well, so
		// listeners can receive MSG_PLACE_DETAIL_LOADED twice for one call.
		if(toReturn != null){
			notifyListeners(MSG_PLACE_DETAIL_LOADED, toReturn);
		}
		
		if(forceRefresh || toReturn == null){		
			R2PlacesByIdPacket places = new R2PlacesByIdPacket(new Guid[]{id});
			CoreServices.getNetworkProvider().executeRequestAsync(places, this);
		}
	}

	
	public void getFriendsFrequentPlaces(Guid friendID, QualifiedCoordinate myCoordinates){
		double distanceMoved = LptUtil.distanceBetweenPointsInMeters(myCoordinates, mLastFriendPlacesLoc);
		// Reuse needs the last query within 20 m, a stored reply and the same first friend id;
		// comparing only index 0 is enough because requests here always carry one friend.
		if(distanceMoved<20.0 && mLastFriendsPlacesData != null && 
				mLastFriendsPlacesData.friendIds.length > 0 &&
				mLastFriendsPlacesData.friendIds[0].equals(friendID)){
			notifyListeners(MSG_FRIENDS_PLACES_LOADED, mLastFriendsPlacesData);	
		}else{
			// Cleared and re-anchored before the request goes out, so a failed or empty reply
			// leaves no stale data for this coordinate.
			mLastFriendsPlacesData = null;
			mLastFriendPlacesLoc = myCoordinates;
			
			GetFriendsFrequentlyVisitedPlacesPacket packet = new GetFriendsFrequentlyVisitedPlacesPacket(
					new Guid[]{friendID}, myCoordinates);
			CoreServices.getNetworkProvider().executeRequestAsync(packet, this);
		}
	}
	
	public void addListener(ILptServiceListener listener){
		// The contains check and add are two separate locked calls, so two threads adding the same
		// listener at once can both add it.
		if(!listeners.contains(listener))
			listeners.add(listener);
	}
	
	public void removeListener(ILptServiceListener listener){
		listeners.remove(listener);
	}
	
	public void removeAllListeners(){
		listeners.clear();
	}
	
	public void notifyListeners(int serviceMessage, Object data){
		synchronized(listeners){
			for(ILptServiceListener listener : listeners){
				// Null entries are skipped rather than failing the whole broadcast.
				if(listener != null){
					listener.handleMessage(ServiceRegistry.SERVICE_PLACE_MANAGER, serviceMessage, data);
				}
			}
		}
	}
	
	public R2PlacesData getNearbyPlacesCached() {
		return placeCachedData;
	}
}
