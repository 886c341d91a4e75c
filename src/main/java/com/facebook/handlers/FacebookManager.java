/*
 * Keeps the app's Facebook session and the data fetched through it, and turns friends' checkins
 * into LptFriend records. Request methods pass a handler key, a graph path and a Bundle to an
 * FBDispatcher, and all but login first check that the session is valid. Results come back through
 * onFacebookStatus, which stores them in fields and then forwards the same event to every
 * registered IFBListener. Order matters: checkins are kept only for friends in the last friend-ID
 * list, and friend info only updates friends already built from checkins. Login also sends the
 * session to the server, whose reply arrives in networkEvent.
 */
package com.facebook.handlers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.Facebook;
import com.facebook.data.FBCheckin;
import com.facebook.data.FBDispatcher;
import com.facebook.data.FBFriend;
import com.facebook.data.FBFriendsCheckinsWrapper;
import com.facebook.data.FBPlace;
import com.facebook.data.FBSession;
import com.facebook.data.FBUserCheckinsWrapper;
import com.syleren.data.Guid;
import com.syleren.data.QualifiedCoordinate;
import com.syleren.data.friend.LptCheckinInfo;
import com.syleren.data.friend.LptFriend;
import com.syleren.data.friend.LptLocationInfo;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.managers.FlurryManager;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.FacebookSetLinkSettings3Packet;
import com.syleren.service.CoreServices;
import com.syleren.util.LooptArrayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FacebookManager implements IFBListener, ILptNetworkListener{
	private static final String TAG = FacebookManager.class.getSimpleName();
	private Context mAppContext;    
	private FBSession mFBSession;
	private Facebook mFacebook;
	private FBDispatcher fbDispatcher;
	
	//TODO: find a better way to remove this..
	private static ArrayList<FBFriend> fbFriendNeedDetails = new ArrayList<FBFriend>();
	
	/**
	 * Holds the last friends-checkins result; it is replaced whole on each FRIENDS_CHECKINS
	 * success and is read both by getFBJournals and by the checkin extraction.
	 */
	private FBFriendsCheckinsWrapper fbFriendsCheckins = new FBFriendsCheckinsWrapper();
	/**
	 * Per-user checkin results, keyed by the user id held in each wrapper. A newer result for the
	 * same id replaces the old one, and entries only go stale through the EXPIRE_TIME check.
	 */
	private HashMap <String, FBUserCheckinsWrapper> fbUserCheckinCache = new HashMap <String, FBUserCheckinsWrapper>();  
	
	/**
	 * Friends with details from the last FRIEND_INFO result; their ids also build the ids value of
	 * getFriendRequestBundle.
	 */
	private ArrayList <FBFriend> fbFriends = new ArrayList<FBFriend>();
	/**
	 * Set from the FRIEND_IDS result. A checkin's author or tagged user counts only if its id
	 * matches one here, so with an empty list no checkin is kept.
	 */
	private ArrayList <FBFriend> fullFBFriends = new ArrayList<FBFriend>(); //all available facebook friends
	/**
	 * Friends built from checkins; each rebuild assigns a new list instead of filling this one in
	 * place.
	 */
	private ArrayList <LptFriend> mFriendsFromFacebook = new ArrayList<LptFriend>();
	
	private ArrayList<IFBListener> mFBListeners = new ArrayList <IFBListener>();
	
	/**
	 * 10 * 60 * 1000 = 600000 ms, used by both cache checks.
	 */
	private long EXPIRE_TIME = (long) (10 * 60 * 1000); // add a 10 min expire time
	private long mLastFetchTime;
	
	/**
	 * Maps each friend to the single checkin chosen for them. The map is synchronized per call,
	 * and it is also locked as a whole while it is rebuilt.
	 */
	private Map<FBFriend, FBCheckin> checkinMap 
		= Collections.synchronizedMap(new HashMap<FBFriend, FBCheckin>());
	
	/** Constructor of FacebookManager
	 * 
	 * @param context Application context for creating API 
	 */
	public FacebookManager(Context context)
	{
		mAppContext = context;
		// Reuses a saved session when one can be restored. Otherwise a new Facebook instance is
		// wrapped in a session with empty credentials, so both fields are set either way.
		mFBSession = FBSession.restore(context);
		
		if(mFBSession == null)
		{
			//TODO: find a better way to initialize the Facebook instance
			mFacebook = new Facebook();
			mFBSession = new FBSession(mFacebook, "", "");
		}
		else
		{
			mFacebook = mFBSession.getFb();
		}
		
		fbDispatcher = new FBDispatcher();
		// Each key here matches a name passed to runHandler below; friends and getFriendIds both
		// use friend_ids_handler and differ only in graph path.
		fbDispatcher.addHandler("login", FBLoginHandler.class);
		fbDispatcher.addHandler("logout", FBLogoutHandler.class);
		fbDispatcher.addHandler("friends_checkins", FBFriendsCheckinsHandler.class);
		fbDispatcher.addHandler("friends", FBFriendsHandler.class);
		fbDispatcher.addHandler("user_checkin", FBUserCheckinsHandler.class);
		fbDispatcher.addHandler("friend_ids_handler", FBFriendIdsHandler.class);
		fbDispatcher.addHandler("publish_stream", FBPublishHandler.class);
		// Results of every handler come back to this object's onFacebookStatus.
		fbDispatcher.setFBListener(this);
	}
	
	/**
	 * get facebook object
	 */
	public Facebook getFacebook()
	{
		return this.mFacebook;
	}
	
	/**
	 * get facebook session
	 */
	public FBSession getFBSession()
	{
		return this.mFBSession;
	}

	public void releaseResource()
	{
		// With the fetch time at 0, the elapsed time far exceeds 600000 ms, so
		// hasCachedFriendsCheckins returns false until the next fetch.
		this.mLastFetchTime = 0;
		this.fbFriends.clear();
		this.fullFBFriends.clear();
		this.mFriendsFromFacebook.clear();
		this.fbFriendsCheckins.clearFBJournalList();
		this.checkinMap.clear();
	}
	
	/** Add Facebook event listener
	 * 
	 * @param listener which will be notified when facebook event happens
	 */
	public void addFBListener(IFBListener listener)
	{
		// Duplicates are ignored, so a listener is notified once per event however often it
		// registers.
		if(!mFBListeners.contains(listener))
		{
			this.mFBListeners.add(listener);
		}
	}
	
	/** Remove Facebook event listener
	 * 
	 * @param listener which will no longer be notified when facebook event happens
	 */
	public void removeFBListener(IFBListener listener)
	{
		this.mFBListeners.remove(listener);
	}

	public void login(Activity ownerActivity)
	{
		FlurryManager.traceEvent("Facebook_Login");
		// Login runs without a session check; the new session comes back as the param of a
		// FB_SERVICE_LOGIN success.
		fbDispatcher.runHandler(mFacebook, ownerActivity, "login", "", new Bundle());
	}
	
	// Logout of Facebook server
	public void logout(Activity ownerActivity){
		if (isFacebookSessionValid(ownerActivity)) {
			FlurryManager.traceEvent("Facebook_Logout");
			fbDispatcher.runHandler(mFacebook, ownerActivity, "logout", "", new Bundle());
		};
	}

	public void friends(Activity ownerActivity){
		if (isFacebookSessionValid(ownerActivity)) {
			Bundle para = new Bundle();
			fbDispatcher.runHandler(mFacebook, ownerActivity, "friend_ids_handler", "friends", para);
		} 
	}

	public void friendsCheckin(Activity ownerActivity){
		if (isFacebookSessionValid(ownerActivity)) {
			Bundle para = new Bundle();
			para.putString("type", "checkin");
			fbDispatcher.runHandler(mFacebook, ownerActivity, "friends_checkins", "search", para);
		}
	}
	
	public void userCheckin(Activity ownerActivity, String fbUserId){
		if (isFacebookSessionValid(ownerActivity)) {
			// For user id 123 the graph path is 123/checkins.
			String query = String.format("%s/checkins"
					, fbUserId);
			
			fbDispatcher.runHandler(mFacebook, ownerActivity, "user_checkin", query, new Bundle());
		}
	}
	
	public void publishStream(Activity ownerActivity, String graphPath, String message, String picture) {
		if (isFacebookSessionValid(ownerActivity)) {
			Bundle para = new Bundle();
			// The access token is put in the parameters explicitly. The picture is added only when
			// given, so a null picture posts the message alone.
			para.putString("access_token", mFacebook.getAccessToken());
			para.putString("message", message);
			if (picture != null) {
				para.putString("picture", picture);
			}
			fbDispatcher.runHandler(mFacebook, ownerActivity, "publish_stream", graphPath, para);
		} 		
	}	
	
	public void checkPermission(Context context){
		if (this.isFacebookSessionValid(context)){
			// The permission listener registered here is removed in onFacebookStatus as soon as
			// any FB_SERVICE_PERMISSION_QUERY event arrives, whether it succeeded or not.
			FBPermissionManager.addFBPermissionQueryListener(this);
			FBPermissionManager.checkPermission(context, mFacebook, mFBSession);
		}
	}
	
	public boolean hasCachedFriendsCheckins(){
		// The cache is fresh when the last fetch was under 600000 ms ago: for example 9 minutes
		// ago gives true and 11 minutes ago gives false.
		return (System.currentTimeMillis() - mLastFetchTime) < EXPIRE_TIME;
	}
	
	public boolean hasCachedCheckinForUser(String fbUserId) {
		// An id that was never fetched gives false; a cached id is judged by the fetch time stored
		// in its own wrapper.
		if(this.fbUserCheckinCache.containsKey(fbUserId)){
			FBUserCheckinsWrapper checkinsWrapper = this.fbUserCheckinCache.get(fbUserId);
			long lastFetchTime = checkinsWrapper.getLastFetchTime();
			return (System.currentTimeMillis() - lastFetchTime) < EXPIRE_TIME;
		}
		else {
			return false;
		}
	}	
	
	public FBUserCheckinsWrapper getUserCheckin(String fbUserId)	{
		// Returns null for an id never fetched, and otherwise returns the entry whatever its age.
		return this.fbUserCheckinCache.get(fbUserId);
	}
	
	public void getFriendIds(Activity ownerActivity) {
		if (isFacebookSessionValid(ownerActivity)) {
			fbDispatcher.runHandler(mFacebook, ownerActivity, "friend_ids_handler", "", new Bundle());
		} 
	}
	
	public synchronized boolean isFacebookSessionValid(Context context){
		// The context argument is not used. Validity comes from the current Facebook instance,
		// which updateFacebookSession replaces under the same lock.
		return this.mFacebook.isSessionValid();				
	}
	
	public synchronized void invalidFacebookSession(Context context){
		// Logs out, saves the session and then clears the cached data; if a step throws, the steps
		// after it are skipped and only the stack trace is printed.
		try {
			mFacebook.logout(context);
			this.mFBSession.save(context);
			releaseResource();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void updateFacebookSession(FBSession fbSession) {
		this.mFBSession = fbSession;
		// The Facebook instance is taken from the new session so that the two fields stay paired.
		this.mFacebook = this.mFBSession.getFb();
	}
	
	public Bundle getFriendRequestBundle() {
		Bundle pars = new Bundle();
		StringBuilder sb = new StringBuilder();
		// Joins friend ids with commas and no spaces, so ids 1, 2 and 3 give 1,2,3.
		for (int i=0; i<fbFriends.size(); i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(fbFriends.get(i).getId());
		}
		String friendsRelatedStr = sb.toString(); 
		pars.putString( "ids", friendsRelatedStr );		
		pars.putString( "fields", "id,name,picture" );
		return pars;		
	}

	@Override
	public void onFacebookStatus(int facebookService, int statusCode,
			String statusString, Object param) {
		
		Log.i(TAG, "==onFacebookStatus:==\n\t"
				+ "serviceId=" + facebookService + "\n\t"
				+ "statusCode=" + statusCode + "\n\t"
 				+ "message=" + statusString + "\n");
		
		// Stored state changes only on success, but the permission unregistration and the listener
		// loop below run for every status.
		if(statusCode == IFBListener.FB_STATUS_SUCCESS)
		{

			switch(facebookService) {
				case IFBListener.FB_SERVICE_LOGIN:
					if(param instanceof FBSession)
					{
						FBSession fbSession = (FBSession)param;
						this.updateFacebookSession(fbSession);
						// After the session is swapped in, it is also sent to the server.
						sendTokenToServer(fbSession);
					}				
					break;
				case IFBListener.FB_SERVICE_LOGOUT:
					this.invalidFacebookSession(mAppContext);
					break;

				case IFBListener.FB_SERVICE_FRIENDS_CHECKINS:
					if(param instanceof FBFriendsCheckinsWrapper)
					{
						this.fbFriendsCheckins = (FBFriendsCheckinsWrapper)param;
						// The fetch time is stamped before the rebuild, so the cache counts as
						// fresh even if extraction fails.
						mLastFetchTime = System.currentTimeMillis();
						Log.i(TAG, "Update Friends Checkin");
						
						updateFriendsFromFacebook();
					}
					break;
					
				case IFBListener.FB_SERVICE_USER_CHECKINS:
					if(param instanceof FBUserCheckinsWrapper)
					{
						FBUserCheckinsWrapper userCheckinsWrapper = (FBUserCheckinsWrapper)param; 
						this.fbUserCheckinCache.put(userCheckinsWrapper.getFbUserId(), userCheckinsWrapper);
						Log.i(TAG, "Update Checkin for FBUser=" + userCheckinsWrapper.getFbUserId());
					}
					// falls through to the friend IDs handling
				case IFBListener.FB_SERVICE_FRIEND_IDS:
					if(param instanceof ArrayList<?>)
					{
						// The list is used as given, not copied, and isDirectFacebookFriend checks
						// ids against it.
						this.fullFBFriends = (ArrayList<FBFriend>)param;
						Log.i(TAG, "Get All Facebook Friend IDs");
					}
					break;
					
				case IFBListener.FB_SERVICE_FRIEND_INFO:
					if(param instanceof ArrayList<?>)
					{
						this.fbFriends = (ArrayList<FBFriend>)param;
						Log.i(TAG, "Update Friends Info");
						
						updateFriendsInfo();
					}
					break;
			}
		}
		
		if ( facebookService == IFBListener.FB_SERVICE_PERMISSION_QUERY ){
			// Ends the one-time registration made in checkPermission.
			FBPermissionManager.removeFBPermissionListener(this);
		}
		
		//trigger callback of the registered listeners
		for(int i = 0; i < mFBListeners.size(); i++)
		{
			// Listeners run after the state above is updated, so a listener reading
			// getFriendsFromFacebook or getUserCheckin sees this event's data.
			IFBListener listener = this.mFBListeners.get(i);
			if(listener != null)
			{
				listener.onFacebookStatus(facebookService, statusCode, statusString, param);
			}	
		}
	}
	
	public LptFriend[] getFriendsFromFacebook() {
		// The array is new, but it holds the same LptFriend objects as the internal list.
		LptFriend[] rtn = new LptFriend[mFriendsFromFacebook.size()];
		for (int i = 0; i < mFriendsFromFacebook.size(); i++) {
			rtn[i] = mFriendsFromFacebook.get(i);
		}
		return rtn;
	}
	
	private void sendTokenToServer(FBSession fbSession) {
		FacebookSetLinkSettings3Packet updatePacket = new FacebookSetLinkSettings3Packet(
				fbSession, false, true);
		// Sent asynchronously with this manager as the network listener, so the outcome arrives in
		// networkEvent.
		CoreServices.getNetworkProvider().executeRequestAsync(updatePacket, this);
	}
	
	private void extractValidCheckinFromFacebook() throws Exception{					
		ArrayList<FBCheckin> checksin = fbFriendsCheckins.getFbFriendCheckin();
		for(int i=0;i<checksin.size();i++){
			FBCheckin checkin = checksin.get(i);
			FBFriend from = checkin.getFrom();
			// A friend keeps the first checkin met in list order, whether as author or as a tagged
			// user; later checkins for that friend are ignored.
			if(isDirectFacebookFriend(from)&&  
					!checkinMap.containsKey(from)){
				checkinMap.put(from, checkin);
			}
			
			FBFriend[] taggedFriend = checkin.getTags();
			if(taggedFriend != null&&taggedFriend.length>0){
				for(int j=0;j<taggedFriend.length;j++){
					FBFriend f = taggedFriend[j];
					if(isDirectFacebookFriend(f)){
						if(!checkinMap.containsKey(f)){
							checkinMap.put(f, checkin);
						}
					}
				}
			}
		}
	}

	private boolean isDirectFacebookFriend(FBFriend f) {
		if(fullFBFriends != null){
			for(int i=0;i<fullFBFriends.size();i++){
				if(f.getId().equalsIgnoreCase(fullFBFriends.get(i).getId())){
					return true;
				}
			}
			return false;
		}else{
			return false;
		}
	}
	
	private void updateFriendsFromFacebook(){ 
		// Locking the map as a whole makes the clear, the refill and the iteration one step with
		// respect to other code locking it.
		synchronized (checkinMap) {

		
		checkinMap.clear();
		try{
			extractValidCheckinFromFacebook();
		}catch(Exception ex){
			ex.printStackTrace();
			Log.e(TAG, "Failed to extract checkin from facebook --" 
					+ ex.getMessage());
		}
		
		ArrayList<LptFriend> temp = new ArrayList<LptFriend>();
		Iterator<FBFriend> it = checkinMap.keySet().iterator();
		FBFriend fkey;
		FBCheckin fcheckin;
		
		// Static list shared by all instances; a new one is filled here with the same friends that
		// end up in mFriendsFromFacebook, so a friend sync already running keeps the list it took.
		ArrayList<FBFriend> needDetails = new ArrayList<FBFriend>();
		//go through every checkin
		while(it.hasNext()){
			fkey = it.next();
			try{
				fcheckin = checkinMap.get(fkey);
				//if there is no place object, ignore the checkin
				if(fcheckin.getPlace()==null){
					continue;
				}
				LptFriend lptFriend = convertFBCheckin2LptFriend(fkey, fcheckin);
				temp.add(lptFriend);
				needDetails.add(fkey);
				
			}catch(Exception ex){
				//skip this one as some fields are not found
			}
		}
		// Swapping in a new list leaves an array or list taken earlier unchanged.
		mFriendsFromFacebook = temp;
		fbFriendNeedDetails = needDetails;
		}
	}
	
	public static ArrayList<FBFriend> getFBFriendNeedDetails() {
		return fbFriendNeedDetails;
	}

	private LptFriend convertFBCheckin2LptFriend(FBFriend key, FBCheckin checkin) 
			throws Exception{
		LptFriend f;
		FBFriend fbUser = checkin.getFrom();
		FBPlace place = checkin.getPlace();
		FBPlace.FBLocation location = place.getLocation();					
		
		//check if this is a tagged user
		boolean isTagged = false;
		// The key differs from the author when the key is a tagged friend; the message then names
		// the tagger.
		if(!fbUser.getId().equalsIgnoreCase(key.getId())){
			isTagged = true;
		}
		
		Guid friendId =  Guid.EMPTY;
		
		String fullName = key.getName();
		String firstName = fullName;
		String lastName = "";
		// Splits at the last space: "Ann Marie Lee" gives first "Ann Marie" and last "Lee".
		// A name without a space is kept whole as the first name, with an empty last name.
		int index = fullName.lastIndexOf(" ");
		if(index > 0){
			firstName = fullName.substring(0, index);//first name is a mixture of first name and middle name
			lastName = fullName.substring(index + 1);
		}
		
		f = new LptFriend();
		f.setFirstName(firstName);
		f.setLastName(lastName);
		f.setFriendId(friendId);
		// Long.valueOf throws for a non-numeric id; the caller catches this and skips only that
		// friend.
		f.setFacebookId(Long.valueOf(key.getId()));
		f.setPictureUrl(key.getPictureUrl());
		
		// Degrees are scaled by 100000 and truncated, so latitude 37.123456 becomes 3712345.
		QualifiedCoordinate cord =
			new QualifiedCoordinate((int)(location.getLatitude()*100000)
					,(int)(location.getLongitude()*100000)
					, 0);
		
		//construct the message
		String tagInfo = "";
		// A tagged friend gets "(tagged by author)". An author whose checkin has tags gets "(with
		// names)". Otherwise nothing is appended.
		if(isTagged){
			tagInfo = String.format("\n(tagged by %s)",fbUser.getName());
		}else if(checkin.getTags() != null && checkin.getTags().length > 0){
			tagInfo = String.format("\n(with %s)",checkin.getTagFriendNames());
		}
		
		LptLocationInfo locInfo = new LptLocationInfo();
		// The location and checkin records share one coordinate object, the same Guid.EMPTY id and
		// the same creation timestamp.
		locInfo.setOwnerId(friendId);
		locInfo.setLabel(place.getName());
		locInfo.setCoordinate(cord);
		locInfo.setTimestamp(checkin.getCreateTimeInMills());

		LptCheckinInfo checkinInfo = new LptCheckinInfo();
		checkinInfo.setUserId(friendId);
		checkinInfo.setText(checkin.getMessage()+tagInfo);
		checkinInfo.setLocationLabel(place.getName());
		checkinInfo.setTimestamp(checkin.getCreateTimeInMills());
		
		checkinInfo.setPictureId(Guid.EMPTY);
		checkinInfo.setPoiId(Guid.EMPTY);
		checkinInfo.setCordinate(cord);
 		
		f.setLastCheckinInfo(checkinInfo);
		f.setLastKnowLocation(locInfo);
		
		return f;
	}
	
	private void updateFriendsInfo(){
		
		// Only friends already built from checkins are updated; other entries in fbFriends are
		// skipped. Names split at the last space, as in convertFBCheckin2LptFriend.
		for(int i=0;i<fbFriends.size();i++){
			FBFriend fbFriend = fbFriends.get(i);
			LptFriend f = findMatchingFriend(fbFriend.getId());
			
			if(f != null){
				//update the first name, last name and picture id
				String firstName = fbFriend.getName();
				String lastName = "";
				int index = firstName.lastIndexOf(" ");
				if(index > 0){
					firstName = firstName.substring(0, index);//first name is a mixture of first name and middle name
					lastName = fbFriend.getName().substring(index + 1);
				}
				
				f.setFirstName(firstName);
				f.setLastName(lastName);
				f.setPictureUrl(fbFriend.getPictureUrl());
			}
		}
	}
	
	private LptFriend findMatchingFriend(String fbUserId){
		for(int i=0;i<this.mFriendsFromFacebook.size();i++){
			LptFriend f = mFriendsFromFacebook.get(i);
			// A linear search that returns null when no converted friend has this Facebook id.
			if(f.getFacebookId() == Long.valueOf(fbUserId)){
				return f;
			}
		}
		return null;
	}

	public LooptArrayList getFBJournals(){
		// Read from the last friends-checkins wrapper; releaseResource clears this list instead of
		// replacing the wrapper.
		return fbFriendsCheckins.getFbJournalList();
	}

	@Override
	public void networkEvent(int eventType, NetworkPacket packet) {
		// Only event type 0 carrying the link-settings packet is handled; every other network
		// event is ignored.
		if (eventType == 0) {
            if (packet instanceof FacebookSetLinkSettings3Packet) {
                FacebookSetLinkSettings3Packet fbPacket = (FacebookSetLinkSettings3Packet)packet;

                FlurryManager.traceEvent("Facebook_Login_Success");

                //trigger callback of the registered listeners
                for (int i = 0; i < mFBListeners.size(); i++) {
                    IFBListener listener = this.mFBListeners.get(i);
                    if (listener != null) {
                        // Listeners get a SERVER_LINKED success carrying the packet's session,
                        // separate from the earlier LOGIN event.
                        listener.onFacebookStatus(
                            IFBListener.FB_SERVICE_SERVER_LINKED,
                            IFBListener.FB_STATUS_SUCCESS,
                            "Server link confirmed",
                            fbPacket.session);
                    }
                }
            }
		}
	}
}
