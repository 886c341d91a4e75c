/*
 * Caches deal data from the server (nearby deals, deal places, place details, requester profiles,
 * cities, the user's wallet, coupon vouchers and deal categories) and reports results to
 * registered listeners by integer message codes. Public request methods either answer at once from
 * a cache judged fresh or send an async packet with this object as the callback. Freshness is
 * mostly a five-minute timestamp check, and location lookups also require the position to be
 * within 50 meters of the last reply. networkEvent dispatches on the reply's packet type, updates
 * the matching cache and timestamps, and notifies listeners. A nearby-deals reply also starts
 * batch fetches of place details and requester profiles. Payloads are often null, so listeners
 * read the data back through the getters.
 */
package com.syleren.managers;

import com.syleren.data.Guid;
import com.syleren.data.QualifiedCoordinate;
import com.syleren.data.deal.CouponCategory;
import com.syleren.data.deal.CouponItem;
import com.syleren.data.deal.DealPlace;
import com.syleren.data.deal.GeoPivot;
import com.syleren.data.deal.GeoRadiusInfo;
import com.syleren.data.deal.LptCity;
import com.syleren.data.deal.LptDeal;
import com.syleren.data.deal.LptDealCategory;
import com.syleren.data.deal.PublicProfile;
import com.syleren.data.places.R2PlaceItem;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.deals.CreateDealPacket;
import com.syleren.network.packets.deals.GetCouponVoucherPacket;
import com.syleren.network.packets.deals.GetDealCategoryPacket;
import com.syleren.network.packets.deals.GetDealCitiesPacket;
import com.syleren.network.packets.deals.GetDealDetailPacket;
import com.syleren.network.packets.deals.GetMyWalletPacket;
import com.syleren.network.packets.deals.GetNearbyDealPlacesPacket;
import com.syleren.network.packets.deals.GetNearbyDealsPacket;
import com.syleren.network.packets.deals.GetPublicProfilePacket;
import com.syleren.network.packets.deals.ReactivateDealPacket;
import com.syleren.network.packets.deals.RedeemCouponPacket;
import com.syleren.network.packets.places.R2PlacesByIdPacket;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Serves as the network callback for every packet it sends, so each request made here ends up in
 * networkEvent on whatever thread the network provider calls back on.
 */
public class LptDealDataManager implements ILptNetworkListener {

	/**
	 * Passed to listeners as `what`. Most come in success/failure pairs, but cities, place detail,
	 * requester and wallet have only a success code.
	 */
	public final static int MSG_NEARBY_DEAL_SUCCESS = 0;
	public final static int MSG_NEARBY_DEAL_FAILED = 1;
	public final static int MSG_DEAL_DETAIL_SUCCESS = 2;
	public final static int MSG_DEAL_DETAIL_FAILED = 3;
	public final static int MSG_DEAL_PLACE_SUCCESS = 4;
	public final static int MSG_DEAL_PLACE_FAILED = 5;
	public final static int MSG_DEAL_CITIES_SUCCESS = 6;
	public final static int MSG_DEAL_PLACE_DETAIL_SUCCESS = 7;
	public final static int MSG_DEAL_REQUESTER_SUCCESS = 8;
	public final static int MSG_DEAL_MY_WALLET_SUCCESS = 9;
	public final static int MSG_DEAL_CREATE_SUCCESS = 10;
	public final static int MSG_DEAL_CREATE_FAILED = 11;
	public final static int MSG_DEAL_CATEGORY_SUCCESS = 12;
	public final static int MSG_DEAL_CATEGORY_FAILED = 13;
	public final static int MSG_DEAL_REDEEM_COUPON_SUCCESS = 14;
	public final static int MSG_DEAL_REDEEM_COUPON_FAILED = 15;
	public static final int MSG_DEAL_REACTIVATE_SUCCESS = 16;
	public static final int MSG_DEAL_REACTIVATE_FAILED = 17;
	public static final int MSG_DEAL_GET_COUPON_VOUCHER_SUCCESS = 18;
	public static final int MSG_DEAL_GET_COUPON_VOUCHER_FAILED = 19;

	/**
	 * The deal, coupon and place lists are replaced wholesale by the lists inside successful
	 * replies, so a reference obtained earlier from a getter keeps pointing at the old list.
	 */
	ArrayList<LptDeal> mMyDeals =  new ArrayList<LptDeal>();
	ArrayList<CouponItem> mMyCoupons = new ArrayList<CouponItem>();
	ArrayList<LptDeal> mNearbyDeals = new ArrayList<LptDeal>();
	ArrayList<DealPlace> mDealPlaces =  new ArrayList<DealPlace>();
	/**
	 * Flags whether the current area is supported
	 */
	boolean areaNotSupported = false;
	/**
	 * Holds R2PlaceItem details from R2PlacesByIdPacket replies; findPlaceInCache and
	 * updatePlaceInCache search it by Id.
	 */
	ArrayList<R2PlaceItem> mDealCities =  new ArrayList<R2PlaceItem>();
	ArrayList<PublicProfile> mProfiles = new ArrayList<PublicProfile>();
	/**
	 * After a successful cities reply, the first entry is always the "Around Me" city built from
	 * the current location.
	 */
	ArrayList<LptCity> mCities = new ArrayList<LptCity>();
	
	/**
	 * Times in milliseconds since the epoch; zero means never loaded, which makes every
	 * five-minute check fail and forces a request.
	 */
	long lastDealUpdateTime;
	long lastPlaceUpdateTime;
	long lastWalletUpdateTime;
	long mLooptCurrency;
	/**
	 * Reference point for the 50-meter movement check, set by both nearby-deal and deal-place
	 * replies, so either kind of reply moves it.
	 */
	QualifiedCoordinate lastCord;
	/**
	 * Payload of MSG_NEARBY_DEAL_SUCCESS, both on a fresh reply and on a cache hit; it stays null
	 * until the first successful reply.
	 */
	Boolean lastNotSupportThisAreaFlag;
	String lastWhat;
	String lastWhere;

	//Member for My Wallet
	String lastUpdateCouponId;
	/**
	 * Combined with lastUpdateCouponId in isCouponCacheValid, so a cached voucher is served only
	 * for that coupon id within five minutes.
	 */
	long lastCouponVoucherUpdateTime;

	/**
	 * The synchronized wrapper guards add, remove and contains; notifyListeners locks the list
	 * itself because iteration is not covered by the wrapper.
	 */
	List<ILptServiceListener> listeners = Collections.synchronizedList(new ArrayList<ILptServiceListener>());

	public void addListener(ILptServiceListener newListener) {
		// Null listeners and listeners already registered are ignored, so each listener gets a
		// message once.
		if (newListener != null && !listeners.contains(newListener))
				listeners.add(newListener);
	}

	public void removeListener(ILptServiceListener listener) {
		listeners.remove(listener);
	}
	
	private void notifyListeners(int what, Object obj) {
		synchronized(listeners) {
			// Iterating a copy lets a listener add or remove listeners inside handleMessage
			// without breaking the loop; the lock is still held while every listener runs.
			for (ILptServiceListener listener : new ArrayList<ILptServiceListener>(listeners)) {
				// 76 is the message group of the deal manager
				listener.handleMessage(ServiceRegistry.SERVICE_DEAL_MANAGER, what, obj);
			}
		}
	}

	/**
	 * Null packets are ignored and produce no message; the result arrives through the
	 * CreateDealPacket branch of networkEvent.
	 */
	public void createDeal(CreateDealPacket packet) {
		if (packet != null) {
			CoreServices.getNetworkProvider().executeRequestAsync(packet, this);
		}
	}
	
	/**
	 * Collects distinct POI ids with a set. For example, three deals at two places give 2 ids, and
	 * that reply replaces the whole place cache without notifying. If all deals share one place,
	 * the single-id reply is handled like getPlace and listeners get
	 * MSG_DEAL_PLACE_DETAIL_SUCCESS.
	 */
	private void fetchPlacesDetailInBatch() {
		Guid[] ids;
		HashSet<Guid> hash = new HashSet<Guid>();
		for (LptDeal deal : mNearbyDeals) {
			hash.add(deal.getPoiId());
		}
		
		if (hash.size() > 0) {
			ids = hash.toArray(new Guid[0]);
			R2PlacesByIdPacket packet = new R2PlacesByIdPacket(ids);
			CoreServices.getNetworkProvider().executeRequestAsync(packet, this);
		}
	}

	/**
	 * Deduplicates requester ids while keeping deal order. If every nearby deal has the same
	 * requester, the reply holds one profile and listeners get MSG_DEAL_REQUESTER_SUCCESS, as they
	 * would from getRequesterProfile.
	 */
	private void fetchPublicProfilesInBatch() {
		Guid[] userIds;
		ArrayList<Guid> hash = new ArrayList<Guid>();
		for (LptDeal deal : mNearbyDeals) {
			if (!hash.contains(deal.getRequestUserId())) {
				hash.add(deal.getRequestUserId());
			}
		}

		if (hash.size() > 0) {
			userIds = hash.toArray(new Guid[0]);
			GetPublicProfilePacket packet = new GetPublicProfilePacket(userIds);
			CoreServices.getNetworkProvider().executeRequestAsync(packet, this);
		}
	}

	/**
	 * A cache hit notifies listeners synchronously, before this method returns. A miss sends a
	 * one-id request, and its reply both caches and notifies.
	 */
	public void getPlace(Guid id) {
		R2PlaceItem place = findPlaceInCache(id);
		if (place == null) {
			Guid[] ids = {id};
			R2PlacesByIdPacket packet = new R2PlacesByIdPacket(ids);
			CoreServices.getNetworkProvider().executeRequestAsync(packet, this);
		}
		else {
			notifyListeners(MSG_DEAL_PLACE_DETAIL_SUCCESS, place);
		}
	}
	
	public void getRequesterProfile(Guid userId) {
		if (userId == null || userId.isEmpty())
			return;
		// A cached profile is sent to listeners at once, and a fresh request is still sent
		// afterwards; its single-profile reply is sent to listeners too.
		for (PublicProfile pro : mProfiles) {
			if(pro.getUserId().equals(userId)) {
				notifyListeners(MSG_DEAL_REQUESTER_SUCCESS, pro);
				break;
			}
		}
		
		Guid[] ids = {userId};
		GetPublicProfilePacket packet = new GetPublicProfilePacket(ids);
		CoreServices.getNetworkProvider().executeRequestAsync(packet, this);

	}
	
	/**
	 * Null and Guid.EMPTY ids are treated as misses before scanning; otherwise this is a linear
	 * scan returning the first entry with an equal Id.
	 */
	private R2PlaceItem findPlaceInCache(Guid id) {
		if (id != null && !id.equals(Guid.EMPTY)) {
			for (R2PlaceItem placeitem : mDealCities) {
				if(placeitem.Id.equals(id))	{
					return placeitem;
				}
			}
		}
		return null;
	}
	
	/**
	 * An existing entry with the same Id is kept as is, not replaced; only an unseen place is
	 * appended.
	 */
	private void updatePlaceInCache(R2PlaceItem place) {
		boolean isUpdated = false;
		for (R2PlaceItem placeitem : mDealCities) {
			if (placeitem.Id.equals(place.Id)) {
				isUpdated = true;
				break;
			}
		}
		if (!isUpdated) {
			mDealCities.add(place);
		}
	}

	/**
	 * The cached list is sent unless forced or still empty. After any successful load it holds at
	 * least the "Around Me" entry.
	 */
	public void getCities(boolean forced) {
		if (!forced && !mCities.isEmpty()){
			notifyListeners(MSG_DEAL_CITIES_SUCCESS, mCities);
		}
		else {
			GetDealCitiesPacket packet = new GetDealCitiesPacket();
			CoreServices.getNetworkProvider().executeRequestAsync(packet, this);
		}
	}
	
	/**
	 * Within 300000 ms of the last successful wallet reply, listeners get a success with a null
	 * payload and read getMyDealsInProgress, getMyCoupons and getMyLooptCurrency. For example, an
	 * update at time t answers from cache at t+4 min and sends a request at t+6 min.
	 */
	public void getMyWallet(String chomponUserId, boolean forced) {
		if (!forced && System.currentTimeMillis() - lastWalletUpdateTime < 1000 * 60 * 5) {
			notifyListeners(MSG_DEAL_MY_WALLET_SUCCESS, null);
		}
		else {
			GetMyWalletPacket packet = new GetMyWalletPacket(chomponUserId);
			CoreServices.getNetworkProvider().executeRequestAsync(packet, this);
		}
	}

	/**
	 * On a cache hit the payload comes from getCachedCoupon, which is null if that id is not in
	 * mMyCoupons.
	 */
	public void getCouponVoucher(String chomponDealId, String chomponUserId, String chomponCouponId, boolean forced) {
		if (!forced && isCouponCacheValid(chomponCouponId)) {
			notifyListeners(MSG_DEAL_GET_COUPON_VOUCHER_SUCCESS, getCachedCoupon(chomponCouponId));
		}
		else {
			GetCouponVoucherPacket packet = new GetCouponVoucherPacket(chomponDealId, chomponUserId, chomponCouponId);
			CoreServices.getNetworkProvider().executeRequestAsync(packet, this);
		}
	}

	/**
	 * Null or blank ids are dropped silently, so no listener message follows.
	 */
	public void redeemCoupon(String CID) {
		if (CID != null && CID.trim().length() > 0) {
			RedeemCouponPacket packet = new RedeemCouponPacket(CID);
			CoreServices.getNetworkProvider().executeRequestAsync(packet, this);
		}
	}

	public void reactivateDeal(ReactivateDealPacket packet)
	{
		if (packet != null) {
			CoreServices.getNetworkProvider().executeRequestAsync(packet, this);
		}
	}
	
	public void getNearbyDeal(GeoPivot geoPivot) {
		getNearbyDeal(geoPivot, false);
	}

	/**
	 * The bounding-box centre is preferred, with the radius coordinate as fallback. The reply
	 * handler picks lastCord by the same rule, so the movement check compares like with like.
	 */
	public void getNearbyDeal(GeoPivot geoPivot, boolean forced) {
		if (geoPivot != null) {
			QualifiedCoordinate currentCord = null;
			if(geoPivot.getBoundingBoxPivot()!=null && geoPivot.getBoundingBoxPivot().getCenterCoordinate() != null){
				currentCord = geoPivot.getBoundingBoxPivot().getCenterCoordinate();
			}else{
				currentCord = geoPivot.getRadiusInfo().getCurrentCoordinate();
			}
			
			if (!forced && !isUserMoveSignificantly(currentCord) && isDealCacheValid()) {
				notifyListeners(MSG_NEARBY_DEAL_SUCCESS, lastNotSupportThisAreaFlag);
			}
			else {
				GetNearbyDealsPacket packet = new GetNearbyDealsPacket(geoPivot);
				CoreServices.getNetworkProvider().executeRequestAsync(packet, this);
			}
		}
	}

	//TODO change the location to geoPivot instead
	public void getDealPlacesWithSearch(String what, String where) {
		// Always uses a fresh location from the location manager and never forces a request.
		getDealPlacesSearch(CoreServices.getLocationManager().getMyLocation(true), what, where, false);
	}
	
	/**
	 * The cache path sends a null payload, so listeners read getDealPlaces. Note that the packet
	 * takes where before what.
	 */
	private void getDealPlacesSearch(QualifiedCoordinate cord, String what, String where, boolean forced) {
		if (!forced && !isUserMoveSignificantly(cord) && isPlaceSearchCacheValid(what, where)) {
			notifyListeners(MSG_DEAL_PLACE_SUCCESS, null);
		}
		else {
			GetNearbyDealPlacesPacket packet = new GetNearbyDealPlacesPacket(cord, where, what);
			CoreServices.getNetworkProvider().executeRequestAsync(packet, this);
		}
	}
	

	/**
	 * Lets the app tell the user that the last place search area is not supported.
	 * @return true if the area of the last nearby place search is not supported
	 */
	public boolean isAreaNotSupported() {
		return areaNotSupported;
	}

	
	public void getDealPlacesNearby(QualifiedCoordinate cord) {
		getDealPlacesNearby(cord, false);
	}

	/**
	 * Empty what and where strings make this a plain nearby search. Freshness uses
	 * lastPlaceUpdateTime and the 50-meter check.
	 */
	public void getDealPlacesNearby(QualifiedCoordinate cord, boolean forced) {
			if (!forced && !isUserMoveSignificantly(cord) && isPlaceCacheValid()) {
				notifyListeners(MSG_DEAL_PLACE_SUCCESS, null);
			}
			else {
				GetNearbyDealPlacesPacket packet = new GetNearbyDealPlacesPacket(cord, "", "");
				CoreServices.getNetworkProvider().executeRequestAsync(packet, this);
			}
	}
	
	/**
	 * Only deals in mNearbyDeals count as cached; chomponDid is used only to build the request.
	 */
	public void getDealDetail(long dealId, String chomponDid, boolean forced) {
		LptDeal deal = findDealInCache(dealId);
		
		if (deal == null || forced) {
			GetDealDetailPacket packet = new GetDealDetailPacket(dealId, chomponDid);
			CoreServices.getNetworkProvider().executeRequestAsync(packet, this);	
		}
		else {
			notifyListeners(MSG_DEAL_DETAIL_SUCCESS, deal);
		}
	}
	
	/**
	 * Linear scan that returns the first deal whose id matches, or null.
	 */
	public LptDeal findDealInCache(long dealId) {
		for(LptDeal deal : mNearbyDeals) {
			if (deal.getId() == dealId){
				return deal;
			}
		}
		return null;
	}
	
	/**
	 * The byte is boxed into the same Integer key that the reply handler and getDealCategories
	 * use. A cache hit sends a null payload, so callers read the data through getDealCategories
	 * and getDealSmallIconUrls.
	 */
	public void getDealCategoryInfo(byte catId, boolean forced) {
		LptDealCategory category = mDealCategoryCache.get(new Integer(catId));
		if (!forced && category != null) {
			notifyListeners(MSG_DEAL_CATEGORY_SUCCESS, null);
		}
		else {
			GetDealCategoryPacket packet = new GetDealCategoryPacket(catId);
			CoreServices.getNetworkProvider().executeRequestAsync(packet, this);
		}
	}
	
	/**
	 * Returns the live internal list, not a copy, so callers must not modify it.
	 */
	public ArrayList<LptDeal> getAllDeals() {
		return mNearbyDeals;
	}

	public ArrayList<DealPlace> getDealPlaces() {
		return mDealPlaces;
	}

	public ArrayList<LptDeal> getMyDealsInProgress()
	{
		return mMyDeals;
	}

	public ArrayList<CouponItem> getMyCoupons()
	{
		return mMyCoupons;
	}

	/**
	 * Matches by CouponItem.equals. When the coupon is absent or the list is empty, it returns
	 * false and the coupon is not added.
	 */
	public boolean updateCachedCoupon(CouponItem couponItem)
	{
		if (couponItem != null && !mMyCoupons.isEmpty()) {
			int index = mMyCoupons.indexOf(couponItem);
			if (index != -1) {
				mMyCoupons.set(index, couponItem);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the first coupon whose chompon id equals the given one, or null.
	 */
	public CouponItem getCachedCoupon(String chompCID)
	{
		if (chompCID != null && !mMyCoupons.isEmpty()) {
			for (CouponItem coupon : mMyCoupons) {
				if (coupon.getChomponCID().equals(chompCID)) {
					return coupon;
				}
			}
		}
		return null;
	}

	public long getMyLooptCurrency()
	{
		return mLooptCurrency;
	}
	
	/**
	 * Uses LptDeal.equals to find the entry; a match is replaced in place and anything else is
	 * appended.
	 */
	public synchronized void updateOrInsertDealInCache(LptDeal theDeal) {
		if (theDeal != null) {
			int index = mNearbyDeals.indexOf(theDeal);
			if (index != -1) {
				mNearbyDeals.set(index, theDeal);
			}
			else {
				mNearbyDeals.add(theDeal);
			}
		}
	}
	
	private final static double SIGNIFICANT_DISTANE = 50;
	/**
	 * With no lastCord yet, the distance stays 0 and the result is false, leaving the decision to
	 * the timestamp check. Otherwise a move of 49 m counts as not significant and 51 m triggers a
	 * refetch.
	 */
	private boolean isUserMoveSignificantly(QualifiedCoordinate newCord) {
		double distanceMoved = 0;
		if (lastCord != null) {
			distanceMoved = LptUtil.distanceBetweenPointsInMeters(lastCord, newCord);		
		}
		return distanceMoved > SIGNIFICANT_DISTANE;
	}

	private boolean isDealCacheValid() {
		// 1000 * 60 * 5 = 300000 ms, the five-minute window shared by every cache check here.
		return System.currentTimeMillis() - lastDealUpdateTime < 1000 * 60 * 5;
	}
	
	private boolean isPlaceCacheValid() {
		return System.currentTimeMillis() - lastPlaceUpdateTime < 1000 * 60 * 5;
	}
	
	private boolean isPlaceSearchCacheValid(String what, String where) {
		// Search freshness is timed by lastDealUpdateTime, not lastPlaceUpdateTime.
		boolean ret = System.currentTimeMillis() - lastDealUpdateTime < 1000 * 60 * 5;
		// Once ret is false, the && short-circuits, so the equals calls below never run on a null
		// what or where.
		ret = ret && what != null && where != null;
		ret = ret && what.equals(lastWhat);
		ret = ret && where.equals(lastWhere);
		return ret;
	}

	private boolean isCouponCacheValid(String CID) {
		// The null test before equals relies on the same short-circuit as the place search check.
		boolean ret = System.currentTimeMillis() - lastCouponVoucherUpdateTime < 1000 * 60 * 5;
		ret = ret && CID != null;
		ret = ret && CID.equals(lastUpdateCouponId);
		return ret;
	}

	/**
	 * Elapsed milliseconds since the last nearby-deals reply; before any reply this is the full
	 * time since the epoch.
	 */
	public long getCacheTimerOffSetSinceLastUpdate() {
		return System.currentTimeMillis() - lastDealUpdateTime;
	}
	
	/**
	 * Clears the data lists and listeners and resets only the deal and place timestamps; mCities,
	 * the category cache, lastCord and the wallet and voucher timestamps are left as they are.
	 * Replies still in flight will refill caches but reach no listener.
	 */
	public void releaseResource() {
		mNearbyDeals.clear();
		mDealPlaces.clear();
		mDealCities.clear();
		mProfiles.clear();
		mMyDeals.clear();
		mMyCoupons.clear();
		listeners.clear();
		lastDealUpdateTime = 0;
		lastPlaceUpdateTime = 0;
	}
	
	@Override
	public void networkEvent(int msgId, NetworkPacket packet) {
		// msgId 0 means the request succeeded
		if (packet instanceof GetNearbyDealsPacket) {
			GetNearbyDealsPacket responsePacket = (GetNearbyDealsPacket)packet;
			if (msgId == 0) {
				mNearbyDeals = responsePacket.nearbyDeals;
				lastNotSupportThisAreaFlag = new Boolean(responsePacket.NotSupportedInTheArea);
				// Listeners are notified before lastCord and lastDealUpdateTime change, so a
				// listener calling getNearbyDeal during handleMessage still sees the previous
				// cache state.
				notifyListeners(MSG_NEARBY_DEAL_SUCCESS, lastNotSupportThisAreaFlag);
				
				if(responsePacket.getGeoPivot().getBoundingBoxPivot()!= null && 
						responsePacket.getGeoPivot().getBoundingBoxPivot().getCenterCoordinate() != null){					
					lastCord = responsePacket.getGeoPivot().getBoundingBoxPivot().getCenterCoordinate();
				}else{
					lastCord = responsePacket.getGeoPivot().getRadiusInfo().getCurrentCoordinate();
				}
				
				lastDealUpdateTime = System.currentTimeMillis();
				// Both batch fetches read the mNearbyDeals list just assigned above.
				fetchPlacesDetailInBatch();
				fetchPublicProfilesInBatch();
			}
			else {
				notifyListeners(MSG_NEARBY_DEAL_FAILED, null);
			}
		}
		else if (packet instanceof GetDealDetailPacket) {
			GetDealDetailPacket responsePacket = (GetDealDetailPacket)packet;
			if (msgId == 0) {
				notifyListeners(MSG_DEAL_DETAIL_SUCCESS, responsePacket.theDeal);
				// Listeners get the deal before it is merged into the cache.
				updateOrInsertDealInCache(responsePacket.theDeal);
			}
			else {
				notifyListeners(MSG_DEAL_DETAIL_FAILED, null);
			}
		}
		else if(packet instanceof GetNearbyDealPlacesPacket) {
			GetNearbyDealPlacesPacket responsePacket = (GetNearbyDealPlacesPacket) packet;
			if (msgId == 0) {
				// This also moves the reference point used for the nearby-deals movement check.
				lastCord = responsePacket.location;
				mDealPlaces = responsePacket.placesNearby;

				lastPlaceUpdateTime = System.currentTimeMillis();

				areaNotSupported = responsePacket.notSupportedInTheArea;

				notifyListeners(MSG_DEAL_PLACE_SUCCESS, null);
			}
			else {
				notifyListeners(MSG_DEAL_PLACE_FAILED, null);
			}
		}
		else if (packet instanceof GetDealCitiesPacket) {
			GetDealCitiesPacket responsePacket = (GetDealCitiesPacket)packet;
			if (msgId == 0) {
				// On failure this branch is skipped, so the previous city list, possibly empty, is
				// what listeners receive.
				mCities.clear();
				//Add Around Me(Current location) city manually
				mCities.add(0, new LptCity(new GeoPivot(null, new GeoRadiusInfo(CoreServices.getLocationManager().getMyLocation(true),0)), "Around Me"));
				mCities.addAll(responsePacket.cities);
			}
			//Should notify listener whatever happens, as for now we manually added my location as city
			notifyListeners(MSG_DEAL_CITIES_SUCCESS, mCities);
		}
		else if (packet instanceof R2PlacesByIdPacket) {
			R2PlacesByIdPacket responsePacket = (R2PlacesByIdPacket)packet;
			if (msgId == 0 && responsePacket.items != null) {
				// More than one item replaces the cache silently, one item merges and notifies,
				// and zero items or a failure change nothing and send no message.
				if(responsePacket.items.length > 1) {
					//Reset the cache when batch fetching
					mDealCities.clear();
					for(R2PlaceItem p : responsePacket.items) {
						mDealCities.add(p);
					}
				}
				else if (responsePacket.items.length == 1) {
					R2PlaceItem theItem = responsePacket.items[0];
					updatePlaceInCache(theItem);
					notifyListeners(MSG_DEAL_PLACE_DETAIL_SUCCESS, theItem);
				}
			}
		}
		else if(packet instanceof GetMyWalletPacket) {
			GetMyWalletPacket responsePacket = (GetMyWalletPacket) packet;
			if (msgId == 0) {
				//Always reset the list regardless if list contains values
				mMyDeals = responsePacket.mDeals;
				mMyCoupons = responsePacket.mCoupons;
				mLooptCurrency = responsePacket.currency;

				lastWalletUpdateTime = System.currentTimeMillis();
			}
			//always notify listener, even failed.
			notifyListeners(MSG_DEAL_MY_WALLET_SUCCESS, null);
		}
		else if (packet instanceof CreateDealPacket) {
			CreateDealPacket responsePacket = (CreateDealPacket)packet;
			// emailUsed is read from a successful reply only, so it is tested on code 0.
			if (msgId == 0 && !responsePacket.emailUsed) {
				notifyListeners(MSG_DEAL_CREATE_SUCCESS, null);
			}
			else {
				// Failure payloads differ by type: Boolean true when the email was used, the
				// server's message String when it is non-empty, otherwise Boolean false.
				if(responsePacket.emailUsed == true){
					notifyListeners(MSG_DEAL_CREATE_FAILED, new Boolean(true));
				} else if(responsePacket.responseMessage.length() != 0){
					notifyListeners(MSG_DEAL_CREATE_FAILED, responsePacket.responseMessage);
				} else{
					notifyListeners(MSG_DEAL_CREATE_FAILED, new Boolean(false));
				}
			}
		}
		else if (packet instanceof GetDealCategoryPacket) {
			GetDealCategoryPacket responsePacket = (GetDealCategoryPacket)packet;
			if (msgId == 0) {
				Integer key = new Integer(responsePacket.placeCategory);

				//Needed to flush out the cache
				mDealCategoryCache.remove(key);

				mDealCategoryCache.put(key, responsePacket.dealCategoryInfo);
				notifyListeners(MSG_DEAL_CATEGORY_SUCCESS, null);
			}
			else {
				notifyListeners(MSG_DEAL_CATEGORY_FAILED, null);
			}
		}
		else if (packet instanceof GetPublicProfilePacket) {
			GetPublicProfilePacket responsePacket = (GetPublicProfilePacket)packet;
			if (msgId == 0) {
				// Deduplication relies on PublicProfile.equals; a failed reply sends no message.
				if (responsePacket.profiles != null) {
					for(PublicProfile pro : responsePacket.profiles) {
						if (!mProfiles.contains(pro)){
							mProfiles.add(pro);
						}
					}
					// A batch reply is only cached; a single requester's profile goes to listeners.
					if (responsePacket.profiles.size() == 1) {
						notifyListeners(MSG_DEAL_REQUESTER_SUCCESS, responsePacket.profiles.get(0));
					}
				}
			}
		}else if (packet instanceof RedeemCouponPacket) {
			if (msgId == 0) {
				RedeemCouponPacket responsePacket  = (RedeemCouponPacket)packet;
				// A successful exchange can still report failure when the server says the coupon
				// was not redeemed.
				if (responsePacket.isRedeemed()) {
					notifyListeners(MSG_DEAL_REDEEM_COUPON_SUCCESS, null);
				}
				else {
					notifyListeners(MSG_DEAL_REDEEM_COUPON_FAILED, null);
				}
			}
			else {
				notifyListeners(MSG_DEAL_REDEEM_COUPON_FAILED, null);
			}
		}
		else if (packet instanceof ReactivateDealPacket)
		{
			ReactivateDealPacket responsePacket = (ReactivateDealPacket)packet;
			if (msgId == 0 && !responsePacket.emailUsed) {
				
				//Only notify the UI, the cached deals are not updated here
				notifyListeners(MSG_DEAL_REACTIVATE_SUCCESS, null);
			}
			else {
				// The payload is Boolean true when the email was used and Boolean false for any
				// other failure.
				if (responsePacket.emailUsed == true) {
					notifyListeners(MSG_DEAL_REACTIVATE_FAILED, new Boolean(true));
				} else {
					notifyListeners(MSG_DEAL_REACTIVATE_FAILED, new Boolean(false));
				}
				
			}
		}
		else if (packet instanceof GetCouponVoucherPacket) {
			GetCouponVoucherPacket responsePacket = (GetCouponVoucherPacket)packet;
			if (msgId == 0) {
				// Only a coupon already in mMyCoupons is replaced, yet listeners get the reply's
				// coupon either way.
				updateCachedCoupon(responsePacket.coupon);
				lastCouponVoucherUpdateTime = System.currentTimeMillis();
				notifyListeners(MSG_DEAL_GET_COUPON_VOUCHER_SUCCESS, responsePacket.coupon);
			}
			else {
				notifyListeners(MSG_DEAL_GET_COUPON_VOUCHER_FAILED, null);
			}
		}

	}
	
	/**
	 * Keyed by the boxed category byte. Entries never expire and are replaced only by a forced or
	 * first-time category request.
	 */
	protected HashMap<Integer, LptDealCategory> mDealCategoryCache = new HashMap<Integer, LptDealCategory>();
	
	/**
	 * Returns null until that category has been loaded through getDealCategoryInfo.
	 */
	public CouponCategory[] getDealCategories(byte placeCatId) {
		Integer key = new Integer(placeCatId);
		if(mDealCategoryCache.get(key) == null)
			return null;
		return mDealCategoryCache.get(key).couponCategories;
	}
	
	/**
	 * Uses the same cache and key as getDealCategories, and also returns null for an unloaded
	 * category.
	 */
	public String[] getDealSmallIconUrls(byte placeCatId) {
		Integer key = new Integer(placeCatId);
		if(mDealCategoryCache.get(key) == null)
			return null;
		return mDealCategoryCache.get(key).categorySmallIconURL;
	}
}
