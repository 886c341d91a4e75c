/*
 * Keeps the signed-in user's friend data in memory and fetches it from the server through
 * NetworkProvider. That data covers the friend list with its check-in and location details,
 * pending invitations, friend recommendations, one friend's friends, mutual friends, and friend
 * removal. Callers use the get... methods, which register their listener, wrap the cached list in
 * a DataProxy whose status comes from the last load time, and start an async request when the data
 * is not ready. Replies arrive in networkEvent, which dispatches on packet type to a process...
 * method that refills the cached collections and then notifies listeners. Notification first
 * updates DataProxy statuses through updateDataProxyStatus. Friend arrays are replaced rather than
 * grown in place, and the user's own entry is moved to index 0 and cached in me.
 */
package com.syleren.managers;

import android.content.Context;
import android.util.Log;

import com.facebook.data.FBFriend;
import com.syleren.data.FriendRecommendation;
import com.syleren.data.GPSCoordinate;
import com.syleren.data.Guid;
import com.syleren.data.Invitation;
import com.syleren.data.LptContact;
import com.syleren.data.QualifiedCoordinate;
import com.syleren.data.UserState;
import com.syleren.data.friend.LptCheckinInfo;
import com.syleren.data.friend.LptFriend;
import com.syleren.data.friend.LptLocationInfo;
import com.syleren.data.notification.LptNotificationManager;
import com.syleren.framework.inf.IComparator;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.log.ILogger;
import com.syleren.log.LoggerFactory;
import com.syleren.network.NetworkPacket;
import com.syleren.network.NetworkProvider;
import com.syleren.network.packets.AllFriendDetailPacket;
import com.syleren.network.packets.GetFriendRecommendation;
import com.syleren.network.packets.GetFriendsOfAFriend;
import com.syleren.network.packets.GetMutalFriends;
import com.syleren.network.packets.GetPendingInvitationPacket;
import com.syleren.network.packets.HasNewFriendRecommendation;
import com.syleren.network.packets.RemoveFriendPacket;
import com.syleren.network.packets.RespondPendingInvitationPacket;
import com.syleren.service.CoreServices;
import com.syleren.service.LptLocationService;
import com.syleren.util.LptUtil;
import com.syleren.util.QuickSort;

import java.util.ArrayList;

/**
 * Serves as the callback for every request it sends (networkEvent) and as a service listener for
 * broadcasts (handleMessage); it passes itself both to netHandler and to getFriendsInfo.
 */
public class LptFriendDataManager implements ILptNetworkListener, ILptServiceListener{

	
	////////Message Sent To UI///////////////////	
	//Friend Detail
	public static final int MSG_FRIEND_DETAILS_LOADED  = 0; 
	/**
	 * Message codes are sent as msgId to listeners' handleMessage with type SERVICE_DATA_MANAGER.
	 * updateDataProxyStatus uses MSG_FRIEND_DETAILS_LOADED and MSG_FRIEND_DETAIL_ERROR to set
	 * friendInfoProxy's status.
	 */
	public static final int MSG_FRIEND_DETAIL_ERROR    = 1; 
	 
	public static final int MSG_INVITATION_ACCEPTED = 24;
	public static final int MSG_INVITATION_REJECTED = 25;
	
	//Invitation 
	public static final int MSG_INVITATION_LOADED      = 20;
	/**
	 * Sent after every processed respond-to-invitation reply, with the network result code wrapped
	 * in an Integer as data.
	 */
	public static final int MSG_INVITATION_STATUS_UPDATE = 21;
	
	public static final int MSG_INVITATION_APPROVED  = 22;
	/**
	 * Sent when the pending-invitation fetch ends with any code other than 0 or -3; it also marks
	 * queued invitation proxies unavailable.
	 */
	public static final int MSG_INVITATION_ERROR       = 23;
	
	
	/**
	 * Each error code in this group is sent only when the network result is -1; other non-zero
	 * results, apart from -3, send nothing.
	 */
	public static final int MSG_FRIENDS_OF_ALL_FRIENDS_LOADED  			 = 30;
	public static final int MSG_ERROR_LOADING_FRIENDS_OF_ALL_FRIENDS 		 = 31;
	public static final int MSG_FRIENDS_OF_A_FRIEND_LOADED  	 			 = 32;
	public static final int MSG_ERROR_LOADING_FRIENDS_OF_A_FRIEND 	 		 = 33;
	public static final int MSG_MUTUAL_FRIENDS_LOADED     				     = 34;
	public static final int MSG_ERROR_LOADING_MUTUAL_FRIENDS 	 			 = 35;
	/**
	 * Sent with null data only when a HasNewFriendRecommendation reply succeeds and reports new
	 * recommendations.
	 */
	public static final int MSG_NEW_FRIEND_RECOMMENDATION   = 36;
	public static final int MSG_ERROR_LOADING_FRIEND_RECOMMENDATION		   = 37;
	
	
	/**
	 * Sent with SERVICE_REMOVE_FRIEND to removeFriendListener, and to friend-data listeners with
	 * the matching LptFriend (null if not found) as data.
	 */
	public static final int MSG_REMOVE_FRIEND_SUCCESS  						= 100;
	public static final int MSG_REMOVE_FRIEND_FAILED  						= 101;
	
	/**
	 * These three values come from the last successful friend-detail reply and go back out in
	 * every AllFriendDetailPacket; they stay null, 0 and 0 until the first success.
	 */
	protected byte[] friendDetailHash;
	protected long lastShareTimestamp;
	protected long latestLocationTimestamp;
	
	/**
	 * Sent with each HasNewFriendRecommendation request; null until processFriendsOfFriends stores
	 * a value.
	 */
	protected byte[] friendRecommendationCacheHash;
	
	//Friend Invitation
	private ArrayList<Invitation> pendingInvitations = new ArrayList<Invitation>();
	
	/**
	 * At most 10 invitations are requested per GetPendingInvitationPacket and 80 recommendations
	 * per GetFriendRecommendation.
	 */
	private static final short MAX_INVITATION_TO_FETCH = 10;
	private static final short MAX_FOF_TO_FETCH = 80;
	
	//Friend Of Friend
	private ArrayList<FriendRecommendation> friendOfAllFriends = new ArrayList<FriendRecommendation>();
	
	//Friend Of A Friend
	private ArrayList<LptFriend> friendOfAFriend = new ArrayList<LptFriend>();
	
	/**
	 * Each of these lists is returned by reference from its getter and a DataProxy, then cleared
	 * and refilled in place on each reply, so holders see the new content without a new reference.
	 */
	private ArrayList<Guid> mutualFriends = new ArrayList<Guid>();
	
	private static final String TAG = LptFriendDataManager.class.getSimpleName();
	/**
	 * mLooptFriends holds the list from friend-detail replies, with the user's entry at index 0
	 * after a successful load. mFacebookFriends is set from outside and only used for merging,
	 * lookups and distances.
	 */
	private LptFriend[] mLooptFriends;
	private LptFriend[] mFacebookFriends;
	
	/**
	 * Load times in milliseconds. clearPendingInvitation and releaseResource reset them to 0, so
	 * the next get call passes 0 to setStatusBasedOnTimestamp.
	 */
	long basicInvitationLastLoadTime = 0;
	long friendsOffriendsLoadTime = 0;
	long lastFriendLoadTime;
	/**
	 * True while an AllFriendDetailPacket sent by loadFriendsInfo is pending, so a second one is
	 * not sent. Any reply for that packet type clears it, and so does a forced getFriendsInfo.
	 */
	boolean isLoadingFriendInfo;
	
	/**
	 * The one proxy shared by every getFriendsInfo call; its data is pointed at mLooptFriends on
	 * each call and on each detail result.
	 */
	DataProxy friendInfoProxy = new DataProxy(DataProxy.DATA_TYPE_ALL_FRIEND_DETAILS, null, null);
	
	private NetworkProvider netHandler;

	private UserState userState;
	
	/**
	 * Both lists skip duplicates because the add methods check contains first. Friend-data and
	 * invitation listeners are notified by different methods.
	 */
	ArrayList<ILptServiceListener> friendDataListeners = new ArrayList<ILptServiceListener>(); 
	ArrayList<ILptServiceListener> invitationListener = new ArrayList<ILptServiceListener>(); 
	
	/**
	 * Holds proxies created by the get... calls other than getFriendsInfo, for
	 * updateDataProxyStatus to walk. Entries leave only through removeFriendDataProxy or
	 * releaseResource.
	 */
	ArrayList<DataProxy> friendDataProxyQueue = new ArrayList<DataProxy>(); 
	
	private Context mContext;
	
	/**
	 * Only stores the collaborators; no request goes out until a get... method,
	 * refreshFriendDetail or checkForRecovery runs.
	 */
	public LptFriendDataManager(Context ccontext, NetworkProvider ccomm, UserState cuserState){
		mContext = ccontext;
		this.netHandler = ccomm;
		this.userState = cuserState;
	}

	/**
	 * Drops listeners, queued proxies and the recommendation, friend-of-a-friend and mutual lists.
	 * The friend arrays, me, pending invitations and the friend-detail hash and timestamps are
	 * kept.
	 */
	public void releaseResource(){
		friendDataListeners.clear();
		invitationListener.clear();
		friendDataProxyQueue.clear();
		friendOfAFriend.clear();
		friendOfAllFriends.clear();
		friendsOffriendsLoadTime = 0;
		mutualFriends.clear();
	}
	
	public void checkForRecovery(){
		// A forced reload runs if either the friend list or the cached self entry is missing; the
		// location service is then restarted if it is not live.
		if ((mLooptFriends == null) || (me == null)){
			LoggerFactory.getLogger().print(ILogger.FRIEND_DATA_MANAGER,TAG,"Recover Friend base info",ILogger.DEBUG_INFO);
			//LoadFriendLoop
			getFriendsInfo(this,true);
		}
		
		if (!CoreServices.getLocationManager().isLocationServiceLive()){
			//Try reploay
			CoreServices.getLocationManager().startLocationService();
		}
	}
	
	@Override
	public Object handleMessage(int type, int msgId, Object data) {
		if ((type == ServiceRegistry.SERVICE_BROADCAST) 
				&& (msgId != LptLocationService.MSG_LOCATION_UPDATE_FAILED)){
			boolean forceUpdate = false;
			// getMe falls back to mLooptFriends[0] when me is unset; with no entry at all,
			// forceUpdate stays false.
			LptFriend me = getMe();
			if ((me != null) && (!me.hasValidCoordinate())){
				//Location is updated
				forceUpdate = true;
			}
			getFriendsInfo(this,forceUpdate);
			//Peform process : 
			if (!forceUpdate){
				if (mLooptFriends != null){
					// updateFriendsDistance declares Exception, so it is wrapped; a throw stops
					// the loop, and the remaining friends keep their old distances.
					try {
						updateFriendsDistance(mLooptFriends);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				
				if (mFacebookFriends != null){
					for (int i = 0; i < mFacebookFriends.length; i++){
						setFriendDistance(mFacebookFriends[i]);
					}		
				}
			}
		}
		return null;
	}
	
	// All (Sorted by distance)
 	public synchronized LptFriend[] getAllFriends() {
 		// A new merged array is built on every call and ordered by ascending distance, so friends
 		// at UNDEFINED_DISTANCE (Integer.MAX_VALUE) come last.
 		LptFriend[] mAllFriends = mergeAllFriends();
		sortFriendsByDistance(mAllFriends);
		return mAllFriends;
	}
 	
 	public synchronized LptFriend[] getAllFriendsExceptMyself() { 		
 		// Returns null when the merged list has 0 or 1 entries. Otherwise the user's entry is
 		// moved to index 0 and everything after it is copied; for example, 4 merged friends give a
 		// 3-entry array taken from indexes 1 to 3.
 		LptFriend[] result = null; 
 		LptFriend [] allFriends = getAllFriends();
 		if (allFriends.length > 1){
 			topMySelf(allFriends); 
 			
 			result = new LptFriend[allFriends.length - 1];
 			System.arraycopy(allFriends, 1, result, 0, allFriends.length - 1);
 			
 		}			 		
 		return result;
 	}
 	
	/**
	 * Facebook entries whose facebookId matches no entry in mLooptFriends are appended after the
	 * whole mLooptFriends array. For example, 5 primary friends and 3 Facebook friends with 1
	 * match give 7 entries: the 5, then the 2 unmatched in their original order. A Facebook id of
	 * 0 never matches, so such entries are always appended.
	 */
	private synchronized LptFriend[] mergeAllFriends() {
		
		
		int  size = (mFacebookFriends == null)? 0:mFacebookFriends.length;
		
		ArrayList<LptFriend> fbFriendNotOnLoopt = new ArrayList<LptFriend>();
		//Find friend on Facebook and not on Loopt so that we can place them within the list as well
		for(int i = 0; i < size; i++){
			LptFriend f = mFacebookFriends[i];
			if (!findMatchingLooptFriend(f.getFacebookId())){
				fbFriendNotOnLoopt.add(f);
			}
		}
		
		int lptFriendSize = 0;
		if(mLooptFriends != null){
			lptFriendSize = mLooptFriends.length;
		}
		Log.i(TAG, "loopt LptFriend size="+lptFriendSize+"\tfacebook LptFriend size="+fbFriendNotOnLoopt.size());
		LptFriend[] allFriends = new LptFriend[lptFriendSize + fbFriendNotOnLoopt.size()];

		// Copy Loopt LptFriend List
		int index = 0;
		if(mLooptFriends != null) { 
			System.arraycopy(mLooptFriends, 0, allFriends, index, mLooptFriends.length);
			index += mLooptFriends.length;
		}

		// Copy Facebook LptFriend List
		for(int i = 0; i < fbFriendNotOnLoopt.size(); i++) { 
			allFriends[index + i] = fbFriendNotOnLoopt.get(i);
		}

		return allFriends;
	}
	
	//Friend nearby
	public synchronized LptFriend[] getFriendsNearby() {
		//TODO: More optimizing way to filter for friend near by
		LptFriend[] mFriendsNearBy = null;
		// The merged array is never null. An empty list skips the loop and returns an empty array,
		// while a list of exactly one entry returns null.
		LptFriend[] mAllFriends = getAllFriends();
		topMySelf(mAllFriends);
		if ((mAllFriends != null) && (mAllFriends.length != 1)){
			ArrayList<LptFriend>  nearbyFriends = new ArrayList<LptFriend>();
			// The scan starts at 1, so slot 0, where the user is moved, is never included. The
			// window is (60 * 5) * 1000 * 60 = 18,000,000 ms, which is five hours. The distance
			// bound of 70000 is in meters (70 km), the unit that distanceBetweenPointsInMeters
			// sets.
			for (int i = 1; i < mAllFriends.length; i++){
				LptFriend f = mAllFriends[i];
				if (LptFriend.hasValidCordination(f)) {
					LptLocationInfo location = f.getLastKnowLocation();
					if (((System.currentTimeMillis() - location.getTimestamp()) <= (60 * 5) * 1000 * 60) &&
						 (f.getDistance()<= ((double)70000))){
						nearbyFriends.add(f);
					}
				}
			}
			// Sorting again restores distance order, since topMySelf swapped the former first
			// entry into the user's old slot.
			mFriendsNearBy  = nearbyFriends.toArray(new LptFriend[0]);
			sortFriendsByDistance(mFriendsNearBy);
		}
		
		return mFriendsNearBy;
	}
	
	//Friend By Name
	public synchronized LptFriend[] getFriendsByName()	{
		// Uses the same merge as getAllFriends, ordered by display name compared in lower case.
		LptFriend[] allFriends = mergeAllFriends();
		sortFriendsByName(allFriends);	
		return allFriends;
	}
	
	//Loopt friends by me sorted by name
	public synchronized LptFriend[] getOnlySortedLooptFriends()	{
		// The array handed to sortFriendsByName is mLooptFriends itself, not a copy. The user's
		// entry is then cut out by two copies: with 4 friends and the user at index 2 after
		// sorting, indexes 0 to 1 and then 3 fill the 3 slots.
		LptFriend[] allFriends = getLooptFriends();

		if (allFriends != null){
			sortFriendsByName(allFriends);	

			LptFriend [] allFriendsWithoutMe = new LptFriend[allFriends.length - 1];
			// Ensure we don't include ourselves
			for (int idx = 0; idx < allFriends.length; idx++)
			{
				if (isMyself(allFriends[idx])) {
					System.arraycopy(allFriends, 0, allFriendsWithoutMe, 0, idx);
					System.arraycopy(allFriends, idx + 1, allFriendsWithoutMe, idx, allFriendsWithoutMe.length - idx);
					break;
				}
			}
			return allFriendsWithoutMe;
		}else {
			return null;
		}

	}
	
	//Friend I Directly
	private LptFriend me;
	/**
	 * Lazily takes mLooptFriends[0] as the user's entry, which holds after postProcessFriend has
	 * run; topMySelf also sets me directly.
	 */
	public LptFriend getMe(){
		if (me == null) {
			if ((mLooptFriends != null) && (mLooptFriends.length > 0))
				me = mLooptFriends[0];
		}
		return me;
	}
	
	public boolean isMyself(LptFriend f){	
		// This reads the field me, not getMe, so all three isMyself/isMySelf variants return false
		// until getMe or topMySelf has set it.
		return ((f != null) && (me != null))?(f.getFriendId().equals(me.getFriendId())):false;
	}
	
	public boolean isMySelf(Guid userId){
		// A null or empty Guid is never treated as the user.
		return ((userId != null) && (!userId.isEmpty()) && (me != null))?
				me.getFriendId().equals(userId)
				:false;
	}

	public boolean isMySelf(byte[] userIdByte){
		// Compares raw id bytes with areByteArraysEqual instead of Guid.equals.
		return ((userIdByte != null) && (me != null))?
				(LptUtil.areByteArraysEqual(userIdByte,me.getFriendId().getBytes())):false;
	}	
	

	public LptFriend[] getLooptFriends(){
		// Returns the cached array itself, so any change a caller makes to it, including sorting,
		// changes the stored list.
		return mLooptFriends;
	}

	public int getLooptFriendSize(){
		return (mLooptFriends != null)?(mLooptFriends.length):0;
	}
	
	/**
	 * Copies into an array one longer and puts f last. f is not checked against existing entries,
	 * and no distance or self-first order is applied.
	 */
	public void addNewFriend(LptFriend f){
		int size = (mLooptFriends == null)?(0):(mLooptFriends.length);
		LptFriend[] temp = new LptFriend[size + 1];
		int i = 0;
		for (; i < size; i++){
			temp[i] = mLooptFriends[i];
		}
		
		//Add New member
		temp[i] = f;
		mLooptFriends = temp;
	}
	
	public void removeFriend(LptFriend f){
		// The id lookup comes first so that the shorter array is only built when f is present;
		// every entry with the same id is left out of the copy.
		if (f != null){
			LptFriend ff = findMatchingLooptFriend(f.getFriendId().getBytes());
			if (ff != null){
				int size = mLooptFriends.length;
				LptFriend[] temp = new LptFriend[size - 1];
				
				for (int i = 0, j = 0; i < size;i++){
					if (!mLooptFriends[i].getFriendId().equals(f.getFriendId())){
						temp[j++] = mLooptFriends[i];
					}
				}
				mLooptFriends = temp;
			}
		}
	}
	
	/**
	 * The array is stored as given, and each entry's distance from the current location is set
	 * right away.
	 */
	public void setFacebookFriends(LptFriend[] fbFriends){
		this.mFacebookFriends = fbFriends;

		if ((mFacebookFriends != null)){
			for (int i = 0; i < mFacebookFriends.length; i++){
				setFriendDistance(mFacebookFriends[i]);
			}
		}
	}

	private LptFriend[] getFacebookFriends(){
		return this.mFacebookFriends;
	}
	

	public ArrayList<FriendRecommendation> getFriendsOfFriends() {
		return friendOfAllFriends;
	}
	
	public ArrayList<LptFriend> getFriendsOfAFriend() {
		return friendOfAFriend;
	}
	
	public ArrayList<Guid> getMutalFriends() {
		return mutualFriends;
	}
	
	public ArrayList<Invitation> getNewInvitations() {
		return pendingInvitations;
	}
	
	public int getNewInvitationNumbers() {
		return pendingInvitations.size();
	}
	
	public Invitation getInvitation(int index) {
		// An out-of-range index returns null instead of throwing.
		if ((index < 0) || (index >= pendingInvitations.size())){
			return null;
		}else {
			return pendingInvitations.get(index);
		}
	}
	
	public Invitation getInvitationFromGuid(Guid friendId) {
		Invitation invite = null;
		// Linear scan by friend id; returns the first match, or null.
		for (int i=0 ; i<pendingInvitations.size(); i++) {
			invite = (Invitation)pendingInvitations.get(i);
			if (invite.getFriendId().equals(friendId)) {
				return invite;
			}
		}
		return null;
	}
	
	/**
	 * Only the first invitation with this id is removed.
	 */
	public void removeInvitation(Guid friendId) {
		
		for (int i=0 ; i<pendingInvitations.size(); i++) {
			Invitation invite = (Invitation)pendingInvitations.get(i);
			if (invite.getFriendId().equals(friendId)) {
				pendingInvitations.remove(invite);
				break;
			}	
		}		
	}
	
	/**
	 * Matches by mobile number and removes only the first match.
	 */
	private void removeInvitation(long phoneNumber) {
		
		for (int i=0 ; i<pendingInvitations.size(); i++) {
			Invitation invite = (Invitation)pendingInvitations.get(i);
			if (invite.getMobilePhoneNumber() == phoneNumber) {
				pendingInvitations.remove(invite);
				break;
			}	
		}		
	}
	
	/**
	 * Each number removes at most one invitation, so a number listed twice removes up to two
	 * invitations with that number.
	 */
	public void removeInvitation(long[] phoneNumbers) {
		
		for (int i=0; i < phoneNumbers.length; i++)
		{
			removeInvitation(phoneNumbers[i]);
		}
	}

	/**
	 * Sets the state on the first invitation with this id; nothing changes if none matches.
	 */
	private void updateInvitationStatus(Guid friendId, byte newState)
	{
		for (int i=0 ; i<pendingInvitations.size(); i++) 
		{
			Invitation invite = (Invitation)pendingInvitations.get(i);
			if (invite.getFriendId().equals(friendId)) 
			{
				invite.setState(newState);
				break;
			}	
		}
	}
	public void clearPendingInvitation(){
		if (pendingInvitations != null){
			pendingInvitations.clear();
		}
		
		//Reset the time to get the latest invitation list
		basicInvitationLastLoadTime = 0;
	}
	
	
	/**
	 * Sends a detail request unless one is pending; no listener is registered and no proxy status
	 * is consulted.
	 */
	public void refreshFriendDetail(){
		loadFriendsInfo();
	}
	
	/**
	 * Points the shared proxy at the current array and lets it pick its status from
	 * lastFriendLoadTime. The listener is added before any request, so it also receives that
	 * reply. A forced call clears isLoadingFriendInfo, so loadFriendsInfo sends a new packet even
	 * while one is pending. A request is made only when the resulting status is not STATUS_READY.
	 */
	public DataProxy getFriendsInfo(ILptServiceListener callback,boolean forceReload) {
		friendInfoProxy.data = mLooptFriends;
		friendInfoProxy.setStatusBasedOnTimestamp(lastFriendLoadTime,forceReload);
		//if force reload is true, we will reset the loading status as we do not reuse the data here
		if (forceReload){
			isLoadingFriendInfo = false;
		}
		
		addFriendDataListener(callback);
		if (friendInfoProxy.getStatus() != DataProxy.STATUS_READY)	{
			loadFriendsInfo();
		} 
		return friendInfoProxy;
	}
	
	public DataProxy getPendingInvitation(ILptServiceListener callback,boolean forceReload) {
		// Each call makes a new proxy over the live invitation list and queues it for
		// updateDataProxyStatus. The listener goes into invitationListener, not the friend-data
		// list.
		DataProxy dp = new DataProxy(DataProxy.DATA_TYPE_INVITATION_INFO, pendingInvitations, null);
		
		dp.setStatusBasedOnTimestamp(basicInvitationLastLoadTime,forceReload);
		addInvitationListener(callback);
		addFriendDataProxy(dp);
		if (dp.getStatus() != DataProxy.STATUS_READY) {
			loadPendingInvitation();
		} 
		return dp;
	}

	public DataProxy getFriendsOfAllFriends(ILptServiceListener callback,boolean forceReload) {
		// Same pattern as getPendingInvitation, keyed on friendsOffriendsLoadTime, with the
		// listener in the friend-data list.
		DataProxy dp = new DataProxy(DataProxy.DATA_TYPE_FFRIENDS_FRIENDS, friendOfAllFriends, null);
		dp.setStatusBasedOnTimestamp(friendsOffriendsLoadTime,forceReload);
		addFriendDataListener(callback);
		addFriendDataProxy(dp);
		if (dp.getStatus() != DataProxy.STATUS_READY)	{
			loadFriendsOfFriends();
		} 
		return dp;
	}

	public DataProxy getFriendsOfAFriend(ILptServiceListener callback,boolean forceReload, Guid friendId) {	
		// No load time is applied to this proxy, so whether a request goes out depends only on the
		// status a new DataProxy starts with. Each reply replaces the single shared
		// friendOfAFriend list, whichever friend it was for.
		DataProxy dp = new DataProxy(DataProxy.DATA_TYPE_FFRIENDS_OF_A_FRIEND, friendOfAFriend, null);
		addFriendDataListener(callback);
		addFriendDataProxy(dp);
		
		if (dp.getStatus() != DataProxy.STATUS_READY)	{
			loadFriendsOfAFriend(friendId);
		} 
		return dp;
	}
	
	public DataProxy getMutualFriends(ILptServiceListener callback,boolean forceReload, Guid friendId)	{
		// Same flow as getFriendsOfAFriend, filling the shared mutualFriends list.
		DataProxy dp = new DataProxy(DataProxy.DATA_TYPE_MUTUAL_FRIEND, mutualFriends, null);
		addFriendDataListener(callback);
		addFriendDataProxy(dp);
		
		if (dp.getStatus() != DataProxy.STATUS_READY)
		{
			loadMutualFriends(friendId);
		} 
		return dp;
	}
	
	public void respondPendingInvitation(Guid friendId, boolean accept,ILptServiceListener callback){
		// The reply and a friend-detail packet with the stored hash and timestamps go out in one
		// pooled request. isLoadingFriendInfo is not set for this detail packet, and the listener
		// is added only after the request is handed to netHandler.
		RespondPendingInvitationPacket respondToInvitePacket = new RespondPendingInvitationPacket(friendId,accept);
		AllFriendDetailPacket friendInfoPacket = new AllFriendDetailPacket(friendDetailHash,lastShareTimestamp,latestLocationTimestamp);
		netHandler.poolRequestsAsync(new NetworkPacket[]{respondToInvitePacket,friendInfoPacket},this);
		addInvitationListener(callback);
	}

	
	
	private void loadFriendsInfo(){
		//Keep track of a running request to prevent double loading of data
		if(!isLoadingFriendInfo) {
			AllFriendDetailPacket friendInfoPacket = new AllFriendDetailPacket(friendDetailHash,lastShareTimestamp,latestLocationTimestamp);		
			netHandler.executeRequestAsync(friendInfoPacket, this); 
			// Set after the request is handed off; networkEvent clears it for any
			// AllFriendDetailPacket reply, success or error.
			isLoadingFriendInfo = true;
		}
	}
	
	private void loadFriendsOfFriends() {
		GetFriendRecommendation getFFPacket = new GetFriendRecommendation(MAX_FOF_TO_FETCH);
		netHandler.executeRequestAsync(getFFPacket, this);
	}
	
	private void loadFriendsOfAFriend(Guid friendId) {	
		GetFriendsOfAFriend getFFPacket = new GetFriendsOfAFriend(friendId);
		netHandler.executeRequestAsync(getFFPacket,this);
	}
	
	private void loadMutualFriends(Guid friendId )	{
		GetMutalFriends getMFPacket = new GetMutalFriends(friendId);
		netHandler.executeRequestAsync(getMFPacket,this);
	}
	
	private void loadPendingInvitation() {
		// The load time is stamped when the request is sent and again when a successful reply is
		// processed. A HasNewFriendRecommendation check with the cached hash and 10 is sent before
		// the invitation request when needCheckRecommendation allows it.
		basicInvitationLastLoadTime = System.currentTimeMillis();
		GetPendingInvitationPacket getInvitePacket = new GetPendingInvitationPacket(MAX_INVITATION_TO_FETCH);		
		
		//TODO : Change to another place
		if (needCheckRecommendation()){
			HasNewFriendRecommendation recomPacket = new HasNewFriendRecommendation(friendRecommendationCacheHash,(short)10);
			netHandler.executeRequestAsync(recomPacket, this);
		}
		netHandler.executeRequestAsync(getInvitePacket, this);

	}
	
	@Override
	public void networkEvent(int message, NetworkPacket packet) {
		if (message == -3){
			//Reset the flag
			if (packet instanceof AllFriendDetailPacket){
				isLoadingFriendInfo = false;
			}
			
			notifyFriendListeners(message,packet.responseMessage);
			
			notifyInvitationListeners(message, packet.responseMessage);
			return;
		}
		
		if (packet instanceof AllFriendDetailPacket) {
			//Reset the flag
			isLoadingFriendInfo = false;
			processFriendsResponse(message, (AllFriendDetailPacket)packet);
		}else if (packet instanceof HasNewFriendRecommendation){
			if (message == 0){
				HasNewFriendRecommendation recomendationPacket = ((HasNewFriendRecommendation)packet);
				// Overwritten on every successful check, so a later reply without new
				// recommendations clears an earlier true.
				hasNewRecommendation = (recomendationPacket).hasNewRecommendations;
				if (recomendationPacket.hasNewRecommendations){
					notifyFriendListeners(MSG_NEW_FRIEND_RECOMMENDATION, null);
				}
			}else if (message == -1){
				notifyFriendListeners(MSG_ERROR_LOADING_FRIEND_RECOMMENDATION, null);
			}
		
		}else if (packet instanceof GetPendingInvitationPacket){
			if (message == 0){
				GetPendingInvitationPacket getInvitePacket = (GetPendingInvitationPacket) packet;
				processPendingInvitationRequest(getInvitePacket);
			} else {
				notifyInvitationListeners(MSG_INVITATION_ERROR, null );
			}

		} else if (packet instanceof RespondPendingInvitationPacket){
			///TODO: New Errror Code
			if (message != -2){
				// Every result except -2 is processed, errors included;
				// processRespondInvitationRequest tells success from failure itself.
				RespondPendingInvitationPacket respondInvitePacket = (RespondPendingInvitationPacket) packet;
				processRespondInvitationRequest(respondInvitePacket, message);
			}
		} else if(packet instanceof GetFriendRecommendation){
			if (message == 0){
				
				GetFriendRecommendation getFFPacket = (GetFriendRecommendation) packet;
				processFriendsOfFriends(getFFPacket);
			}else if (message == -1){
				notifyFriendListeners(MSG_ERROR_LOADING_FRIENDS_OF_ALL_FRIENDS, null);				
			}
		}else if (packet instanceof GetFriendsOfAFriend){
			if (message == 0){
				GetFriendsOfAFriend getFAFPakcet = (GetFriendsOfAFriend) packet;
				processFriendsOfAFriend(getFAFPakcet);
			}else if (message == -1){
				notifyFriendListeners(MSG_ERROR_LOADING_FRIENDS_OF_A_FRIEND, null);				
			}
		}else if (packet instanceof GetMutalFriends){
			if (message == 0){
				GetMutalFriends getMFPacket = (GetMutalFriends) packet;
				processMutualFriends(getMFPacket);
			}else if (message == -1){
				notifyFriendListeners(MSG_ERROR_LOADING_MUTUAL_FRIENDS, null);				
			}
		
		}else if (packet instanceof RemoveFriendPacket){
			RemoveFriendPacket removePacket = (RemoveFriendPacket)packet;
			// The friend is looked up before removal so the same object can go out with the
			// success or failure message; it is null when the id is not in mLooptFriends.
			LptFriend f = findMatchingLooptFriend(removePacket.friendToRemove);
			if (message == 0){
				removeFriend(f);
				// removeFriendListener is whatever the most recent removeFriend(byte[], ...) call
				// stored, so overlapping removals all report to the latest listener.
				removeFriendListener.handleMessage(ServiceRegistry.SERVICE_REMOVE_FRIEND, MSG_REMOVE_FRIEND_SUCCESS, null);
				notifyFriendListeners(MSG_REMOVE_FRIEND_SUCCESS, f);
			}else {
				removeFriendListener.handleMessage(ServiceRegistry.SERVICE_REMOVE_FRIEND, MSG_REMOVE_FRIEND_FAILED, null);
				notifyFriendListeners(MSG_REMOVE_FRIEND_FAILED, f);
			}
		}
		
	}

	/**
	 * On success the new hash and timestamps are stored first. Check-ins and locations are matched
	 * to friends by id bytes, and entries with no matching friend are dropped. Pong locations,
	 * distances and self-first order are then applied before mLooptFriends is replaced and
	 * listeners get the array. On failure listeners get the old array with
	 * MSG_FRIEND_DETAIL_ERROR.
	 */
	private void processFriendsResponse(int message, AllFriendDetailPacket response)
	{
		if (message == 0){
			
			this.lastFriendLoadTime = System.currentTimeMillis();
			this.friendDetailHash = response.newHash;
			this.lastShareTimestamp = response.newShareTime;
			this.latestLocationTimestamp = response.newLocTime;
			
			LptFriend[] tempFriends = null;
			// An empty friend array keeps the current list and only applies the check-in and
			// location updates to it. If nothing was ever loaded, tempFriends stays null: the hash
			// and timestamps are still saved, but no listener is notified.
			if (response.friends.length == 0){
				tempFriends = mLooptFriends;
			}else {
				tempFriends = response.friends;
			}
			
			if (tempFriends != null){
				//Update Checkin Info
				int checkinSize = (response.checkinInfos != null)? response.checkinInfos.length:0;
				for (int i = 0; i < checkinSize; i++){
					LptCheckinInfo checkin = response.checkinInfos[i];
					LptFriend f = findMatchedLooptFriend(tempFriends,checkin.getUserId().getBytes());
					if (f != null){
						f.setLastCheckinInfo(checkin);
					}
				}
				
				//Update Location Info
				int locationSize = (response.locationInfos != null)?response.locationInfos.length:0;
				for (int i = 0; i < locationSize; i++){
					LptLocationInfo locInfo = response.locationInfos[i];
					LptFriend f = findMatchedLooptFriend(tempFriends,locInfo.getOwnerId().getBytes());
					if (f != null){
						f.setLastKnowLocation(locInfo);
					}
				}
				
				//Update Distance to other friend 
				try {
					// The catch lets the list be stored and announced even when pong or distance
					// work throws partway through.
					postProcessFriend(tempFriends);
				}catch (Exception e){
					e.printStackTrace();
				}
				
				mLooptFriends = tempFriends;
				notifyFriendListeners(LptFriendDataManager.MSG_FRIEND_DETAILS_LOADED,mLooptFriends);
			}
		}else {	
			notifyFriendListeners(LptFriendDataManager.MSG_FRIEND_DETAIL_ERROR,mLooptFriends);
		}
		

	}
	
	/**
	 * Runs only when the user's own entry, found by userState.getMyID(), is in the array;
	 * otherwise no distance changes. Each friend gets its meter distance from the current
	 * location, or UNDEFINED_DISTANCE when either side lacks a valid coordinate.
	 */
	private void updateFriendsDistance(LptFriend[] friendsToProcess) throws Exception{
		LptFriend myself = findMatchedLooptFriend(friendsToProcess, userState.getMyID()); 
		if (myself != null){
			
			QualifiedCoordinate myCurrentLocation = CoreServices.getLocationManager().getMyLocation(true);
			for (int i = 0; i < friendsToProcess.length; i++){
				LptFriend f = friendsToProcess[i];
				if (f.hasValidCoordinate() && myCurrentLocation.isValid()){
					f.setDistance(LptUtil.distanceBetweenPointsInMeters(myCurrentLocation,f.getLastKnowLocation().getCoordinate()));
				}else {
					f.setDistance(UNDEFINED_DISTANCE);
				}
			}	
		}
	}
	
	public void updateFriendLocationInfo(LptFriend f, GPSCoordinate cord, long timestamp) {
		// A location record is created when the friend has none. Its coordinate is then replaced
		// with one built from cord, with 0 as the third QualifiedCoordinate argument, and the
		// timestamp is replaced too.
		if (f != null)
		{
			if (f.getLastKnowLocation() == null)
			{
				LptLocationInfo locInfo = new com.syleren.data.friend.LptLocationInfo();
				f.setLastKnowLocation(locInfo);
			}
			
			QualifiedCoordinate newCord = new QualifiedCoordinate(cord.latitude, cord.longitude, 0);
			f.getLastKnowLocation().setCoordinate(newCord);
			f.getLastKnowLocation().setTimestamp(timestamp);
			f.getLastKnowLocation().setLabel("");
		}
	}
	
	private void postProcessFriend(LptFriend[] friendsToProcess) throws Exception{
		// The friend's current location timestamp (0 when it has none) is passed to
		// hasPongLocation. When a pong location is reported, its coordinate and time replace the
		// friend's location. Distances come after this loop so they use the updated locations, and
		// the self-first swap comes last.
		int size = (friendsToProcess == null)?0:friendsToProcess.length;
		for (int i=0; i < size; i++) {
			LptFriend f = friendsToProcess[i];
			LptLocationInfo locationInfo = f.getLastKnowLocation();
			long l = (locationInfo == null)?(0):locationInfo.getTimestamp();
			if ((f != null) && (CoreServices.getNotificationManager().hasPongLocation(f.getFriendId(), l))){
				LptNotificationManager.PongLocation poLoc = CoreServices.getNotificationManager().getPongLocation(f.getFriendId());
				if (poLoc != null)
				{
					updateFriendLocationInfo(f, poLoc.cordinate, poLoc.timestamp);
				}
			}
		}
		//Each Friends will compute the distance for themseft
		updateFriendsDistance(friendsToProcess);
		
		//Always place myself at the top of the list
		topMySelf(friendsToProcess);
	}
	
	/**
	 * Checks every entry against the user's id; a match is cached in me and swapped with index 0.
	 * For example, [A, B, C, U] becomes [U, B, C, A]. A user already at index 0 swaps with itself.
	 */
	private void topMySelf(LptFriend[] friendsToProcess){
		if (friendsToProcess != null){
			for (int i = 0; i < friendsToProcess.length; i++){
				if (LptUtil.areByteArraysEqual(friendsToProcess[i].getFriendId().getBytes(),userState.getMyID())){
					me = friendsToProcess[i];
					LptFriend tmp = friendsToProcess[0];
					friendsToProcess[0] = friendsToProcess[i];
					friendsToProcess[i] = tmp;			
				}
			}
		}
	}
	
	private void processPendingInvitationRequest(GetPendingInvitationPacket getInvitePacket){
		// A null array leaves the list untouched. A non-null array replaces the list, but an empty
		// one clears it without notifying anyone, so queued invitation proxies keep their earlier
		// status.
		basicInvitationLastLoadTime = System.currentTimeMillis();
		if (getInvitePacket.pendingInvitations != null) {
			Invitation[] newInvites = getInvitePacket.pendingInvitations;
			pendingInvitations.clear();
			int size = newInvites.length;
				
			if (size > 0){
				for (int i = 0; i < size; i++) {
					pendingInvitations.add(newInvites[i]);
				}
				notifyInvitationListeners(MSG_INVITATION_LOADED, null);			
			}
		}
	}
	
	private void processRespondInvitationRequest(RespondPendingInvitationPacket respondInvitePacket, int networkResponse){
		// Success needs both the packet's responseStatus and the network result to be 0. In that
		// case the first invitation with this id is removed and state 3 is applied to any
		// remaining one with that id; otherwise the matching invitation is marked STATE_ERROR.
		Guid inviteFriendId = respondInvitePacket.getInvitationFriendId();

		// Invitation Accepted Or Rejected Successfully
		if (respondInvitePacket.responseStatus == 0 && networkResponse == 0) {
			removeInvitation(inviteFriendId);
			updateInvitationStatus(inviteFriendId, (byte) 3); 
			
		} else {
			updateInvitationStatus(inviteFriendId, Invitation.STATE_ERROR);
		}
		
		notifyInvitationListeners(MSG_INVITATION_STATUS_UPDATE, new Integer(networkResponse));
	}
	
	private void processFriendsOfFriends(GetFriendRecommendation getFFPacket) {
		// The list is cleared and the new hash stored before the reply is checked, so a null
		// recommendation array leaves an empty list and sends no notification.
		friendsOffriendsLoadTime = System.currentTimeMillis();
		friendOfAllFriends.clear();
		
		friendRecommendationCacheHash = getFFPacket.friendRecommendationCacheHash;
			
		if (getFFPacket.friendRecommendations != null) {
			int size = (getFFPacket.friendRecommendations).length;
			
			for (int i = 0; i < size; i++) {
				 friendOfAllFriends.add(getFFPacket.friendRecommendations[i]);
			}
			notifyFriendListeners(MSG_FRIENDS_OF_ALL_FRIENDS_LOADED, null);			
		}
	}
		
	private void processFriendsOfAFriend(GetFriendsOfAFriend getFAFPacket) {	
		// Clears the shared list first; a null array leaves it empty with no notification.
		friendOfAFriend.clear();
			
		if (getFAFPacket.ffriends != null) {
			int size = (getFAFPacket.ffriends).length;
				
			for (int i = 0; i < size; i++) {
				 friendOfAFriend.add(getFAFPacket.ffriends[i]);
			}
			notifyFriendListeners(MSG_FRIENDS_OF_A_FRIEND_LOADED, null);			
		}
	}
	
	private void processMutualFriends(GetMutalFriends getMFPacket) {	
		// Same clear-then-fill rule as processFriendsOfAFriend; null data leaves the list empty
		// and unannounced.
		mutualFriends.clear();
			
		if (getMFPacket.mutalFriends != null) {
			int size = (getMFPacket.mutalFriends).length;
				
			for (int i = 0;	i < size; i++) {
				 mutualFriends.add(getMFPacket.mutalFriends[i]);
			}
			
			notifyFriendListeners(MSG_MUTUAL_FRIENDS_LOADED, null);			
		}	
	}

	
	public void addFriendDataListener(ILptServiceListener newListener) {
		// Duplicate registrations are ignored, so each listener gets a message once.
		if (!friendDataListeners.contains(newListener)){
			friendDataListeners.add(newListener);
		}
	}
	
	public void removeFriendDataListener(ILptServiceListener sl){
		friendDataListeners.remove(sl);
	}
	
	public void addInvitationListener(ILptServiceListener newListener) {
		if (!invitationListener.contains(newListener)){
			invitationListener.add(newListener);
		}
	}
	
	public void removeInvitationListener(ILptServiceListener sl){
		invitationListener.remove(sl);
	}
	
	private void notifyInvitationListeners(int message, Object data) {
		// Proxy statuses change before any listener runs, so a listener reading its DataProxy sees
		// the new status. For -3 each entry, null or not, is removed after its turn, and i steps
		// back so the next entry is not skipped.
		updateDataProxyStatus(message, data);
		
		for (int i = 0; i< invitationListener.size(); i++){
			ILptServiceListener listener = invitationListener.get(i);
			if(listener != null){
				listener.handleMessage(ServiceRegistry.SERVICE_DATA_MANAGER, message, data);
			}
			
			if (message == -3){
				removeInvitationListener(listener);
				i--;
			}
		}
	}
	
	public void addFriendDataProxy(DataProxy dp){
		if (!friendDataProxyQueue.contains(dp)){
			friendDataProxyQueue.add(dp);
		}
	}
	
	public void removeFriendDataProxy(DataProxy dp) {
		friendDataProxyQueue.remove(dp);
	}
	
	private void updateDataProxyStatus(int message, Object data){
		// For -3 every queued proxy becomes unavailable and loses its data, while friendInfoProxy
		// is left as it is. Detail results set only friendInfoProxy. Any other message walks the
		// queue: invitation proxies follow only MSG_INVITATION_LOADED and MSG_INVITATION_ERROR,
		// while recommendation, friend-of-a-friend and mutual proxies become ready on every other
		// message.
		if (message == -3){
			for (int i = 0; i < friendDataProxyQueue.size(); i++){
				DataProxy proxy = friendDataProxyQueue.get(i);
				proxy.setStatus(DataProxy.STATUS_UNAVAILABLE);
				proxy.data = null;
			}
			return;
		}
		//Update current friend Info
		if (message == MSG_FRIEND_DETAILS_LOADED){
			friendInfoProxy.data = mLooptFriends;
			friendInfoProxy.setStatus(DataProxy.STATUS_READY);			
		}else if (message == MSG_FRIEND_DETAIL_ERROR){
			friendInfoProxy.data = mLooptFriends;
			friendInfoProxy.setStatus(DataProxy.STATUS_UNAVAILABLE);
		}else {
			//Process for Friend Recommendation : Friend Of All Friends
			for (int i = 0; i < friendDataProxyQueue.size(); i++){
				DataProxy currentElem = friendDataProxyQueue.get(i);
				if (currentElem.dataType == DataProxy.DATA_TYPE_FFRIENDS_FRIENDS) {
					currentElem.setStatus(DataProxy.STATUS_READY);
				}else if (currentElem.dataType == DataProxy.DATA_TYPE_INVITATION_INFO) {
					//Process for Invitation 
					if (message == MSG_INVITATION_ERROR) {
						currentElem.setStatus(DataProxy.STATUS_UNAVAILABLE);
					}else if (message == MSG_INVITATION_LOADED){
						currentElem.setStatus(DataProxy.STATUS_READY);
					}
				}else if (currentElem.dataType == DataProxy.DATA_TYPE_FFRIENDS_FRIENDS) {
					currentElem.setStatus(DataProxy.STATUS_READY);
				}else if ((currentElem.dataType == DataProxy.DATA_TYPE_FFRIENDS_OF_A_FRIEND) ||
						 ((currentElem.dataType == DataProxy.DATA_TYPE_MUTUAL_FRIEND))) {
					currentElem.setStatus(DataProxy.STATUS_READY);
				}
			}
		}
	}
		
	private void notifyFriendListeners(int message, Object data){
		// Null entries are skipped and stay in the list; for -3 each non-null listener is removed
		// after it is called.
		updateDataProxyStatus( message, data);
		
		for (int i = 0; i < friendDataListeners.size(); i++){
			ILptServiceListener listener = friendDataListeners.get(i);
			if(listener != null){
				listener.handleMessage(ServiceRegistry.SERVICE_DATA_MANAGER, message, data);
				if (message == -3){
					removeFriendDataListener(listener);
					i--;
				}
			}
		}
	}
	
	/**
	 * Set by each removeFriend(byte[], ...) call and invoked by networkEvent for every
	 * RemoveFriendPacket reply.
	 */
	ILptServiceListener removeFriendListener;

	
	public void removeFriend(byte[] id, ILptServiceListener listener){
		// The local list changes only in networkEvent, once the reply comes back with 0.
		removeFriendListener = listener;
		RemoveFriendPacket removePacket = new RemoveFriendPacket(id);
		netHandler.executeRequestAsync(removePacket, this);
	}
	
//	With at least three friends, the friend recommendation check is skipped
//	until 24h have passed since the last check
	private static final long RECOMMENDATION_FETCH_INTERVAL = 1000 * 60 * 60 * 24;
	/**
	 * With two or fewer friends, or no list, the check always runs. When the check is skipped,
	 * hasNewRecommendation is reset to false. The interval is 86,400,000 ms, and since
	 * lastFetchRecommendationTime starts at 0, the first call runs the check.
	 */
	private boolean needCheckRecommendation(){
		boolean needed = true;
		if ((mLooptFriends != null) && 
				(mLooptFriends.length > 2)){
			if ((System.currentTimeMillis() - lastFetchRecommendationTime) < RECOMMENDATION_FETCH_INTERVAL){
				needed = false;
				hasNewRecommendation = false;
			}
		}
		return needed;
	}
	
	protected boolean hasNewRecommendation = false;
	protected volatile long lastFetchRecommendationTime = 0;
	
	
	private LptFriend findMatchedLooptFriend(LptFriend[] friends,byte[] friendId) {
		// Searches the array passed in, not mLooptFriends, so processFriendsResponse can match
		// against a reply before it becomes the cached list.
		if((friends == null) || (friendId == null)) return null;
			
		int size = friends.length;
		for (int i = 0; i < size; i++) {
			byte[] userID = friends[i].getFriendId().getBytes();
			if (LptUtil.areByteArraysEqual(userID, friendId)){
				return	friends[i];
			}
		}
		return null;
	}

	/**
	 * Returns only whether a match exists; a facebookId of 0 never matches.
	 */
	public boolean findMatchingLooptFriend(long facebookId ) {
		
		if((mLooptFriends == null) || facebookId == 0) return false;
			
		int size = mLooptFriends.length;
		for (int i = 0; i < size; i++) {
			LptFriend f = mLooptFriends[i];
			if(f != null){
				if (f.getFacebookId() == facebookId) {
					return true;
				}
			}
		}
		return false;
	}

	public LptFriend findMatchingFacebookFriend(long facebookId ) {
		
		// Returns the first Facebook entry with this id, or null for id 0 or no list.
		if((mFacebookFriends == null) || facebookId == 0) return null;
			
		int size = mFacebookFriends.length;
		for (int i = 0; i < size; i++) {
			LptFriend f = mFacebookFriends[i];
			if(f != null){
				if (f.getFacebookId() == facebookId) {
					return f;
				}
			}
		}
		return null;
	}
	
	public LptFriend findMatchingLooptFriend(Guid userId) {
		// Goes through findMatchingFriend, so when the primary list has no match a Facebook entry
		// can be returned.
		return userId == null?null:findMatchingFriend(userId.getBytes());
	}
	
	public LptFriend findMatchingLooptFriend(byte[] userId) {
		
		// Entries that are null or have no id are skipped.
		if((mLooptFriends == null) || (userId == null)) return null;
			
		LptFriend f = null;
		int size = mLooptFriends.length;
		for (int i = 0; i < size; i++) {
			if (mLooptFriends[i] != null && mLooptFriends[i].getFriendId() != null &&
					LptUtil.areByteArraysEqual(mLooptFriends[i].getFriendId().getBytes(), userId)) {
				return mLooptFriends[i];
			}
		}
		return f;
	}
	
	//Search in Loopt list, then in facebook list
	public LptFriend findMatchingFriend(byte[] userId) {
		LptFriend f = findMatchingLooptFriend(userId);
		if ((f == null) && (mFacebookFriends != null)){
			for (int i = 0; i < mFacebookFriends.length; i++) {
				if (mFacebookFriends[i] != null && mFacebookFriends[i].getFriendId() != null &&
						LptUtil.areByteArraysEqual(mFacebookFriends[i].getFriendId().getBytes(),userId)) {
					return mFacebookFriends[i];
				}
			}
		}
		return f;
	}

	/**
	 * Marks an unknown distance. Sorting by distance puts such friends last, and the 70000 m limit
	 * in getFriendsNearby excludes them.
	 */
	private static final int UNDEFINED_DISTANCE = Integer.MAX_VALUE;
	
	//Compute distance from me to this friend
	private void setFriendDistance(LptFriend f) {
		// The current location is read for each friend. Unlike updateFriendsDistance, this does
		// not need the user's own entry to be present.
		QualifiedCoordinate myCurrentLocation = CoreServices.getLocationManager().getMyLocation(true);
		if (f.hasValidCoordinate() && myCurrentLocation.isValid()){
			f.setDistance(LptUtil.distanceBetweenPointsInMeters(myCurrentLocation, f.getLastKnowLocation().getCoordinate()));
		} else {
			f.setDistance(UNDEFINED_DISTANCE);
		}
	}

	
	private void sortFriendsByDistance(LptFriend[] friends){
		IComparator cmp = new IComparator(){
			@Override
			public int compare(Object o1, Object o2) {
				LptFriend f1 = (LptFriend)o1;
				LptFriend f2 = (LptFriend)o2;
				// Orders by ascending distance: returns 1 when f1's distance is greater than or
				// equal to f2's, and -1 otherwise.
				return (f1.getDistance() >= f2.getDistance())?(1):((f1.getDistance() == f2.getDistance())?(0):(-1));
			}
		};
		QuickSort.newQuickSort(friends, cmp);
	}
	
	private void sortFriendsByName(LptFriend[] friends){
		if (friends != null)
			QuickSort.newQuickSort(friends, new IComparator() {
				@Override
				public int compare(Object o1, Object o2) {
					LptFriend f1 = (LptFriend)o1;
					LptFriend f2 = (LptFriend)o2;
					// Compares display names after lower-casing both, so ordering ignores case.
					return f1.getDisplayName().toLowerCase().compareTo(f2.getDisplayName().toLowerCase());
				}
			});
	}

	/**
	 * An email is matched against mLooptFriends ignoring case. A non-zero phone number, in decimal
	 * string form, is compared with the mobile of every merged friend, Facebook-only ones
	 * included; for example, 12345 matches only a mobile of exactly "12345".
	 */
	public boolean isContactFriend(LptContact contact) {
		if(contact.emailAddress != null && !contact.emailAddress.trim().equals("")) {
			// TODO: May want to optimize this search
			LptFriend[] loptFriends = getLooptFriends(); 
			if (loptFriends != null) {
				for(LptFriend friend : loptFriends) {
					if(friend.getEmail().equalsIgnoreCase(contact.emailAddress)) {
						return true;
					}
				}
			}
		}
		
		if(contact.phoneNumber != 0) {
			// TODO: May want to optimize this search
			LptFriend[] loptFriends = getAllFriends(); 
			for(LptFriend friend : loptFriends) {
				if(String.valueOf(contact.phoneNumber).equals(friend.getMobile())) {					
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Collects the tagged Facebook friends found in mFacebookFriends and lists their display
	 * names; matches X and Y give " (tagged: X, Y)". With no matches the initial string is
	 * returned. Ids go through Long.parseLong, so a non-numeric id throws NumberFormatException.
	 */
	public String getTaggedFBFriendList(FBFriend[] taggedFBFriends) {
		String s = "";
		if(taggedFBFriends != null && taggedFBFriends.length != 0) {
			ArrayList<LptFriend> taggedLooptFriends = new ArrayList<LptFriend>(taggedFBFriends.length);
			
			for(FBFriend taggedFriend : taggedFBFriends) {
				LptFriend f = findMatchingFacebookFriend(Long.parseLong(taggedFriend.getId()));
				if(f != null) {
					taggedLooptFriends.add(f);
				}
			}
			
			if(taggedLooptFriends.size() > 0) {
				StringBuffer sBuf = new StringBuffer();
				sBuf.append(" (tagged:");
				for(int i = 0; i < taggedLooptFriends.size(); i++) {
					sBuf.append(" " + taggedLooptFriends.get(i).getDisplayName());
					if(i < taggedLooptFriends.size() - 1) {
						sBuf.append(',');
					}
				}
				sBuf.append(')');
				s = sBuf.toString();
			}
		}
		return s;
	}		

}
