/*
 * Keeps a cached copy of the server's location-sharing settings: the list of friends blocked from
 * seeing the user's location, and whether automatic location refresh is on. Requests go out
 * through the network provider with this object as the listener, and networkEvent applies each
 * successful response to the cache. Changes requested by the caller are held in temporary fields
 * and copied into the cache only when the server reports success. Each applied change is reported
 * to the registered listeners under the location-sharing service ID, after a separate
 * state-updated message.
 */
package com.syleren.managers;

import android.content.Context;

import com.syleren.data.Guid;
import com.syleren.data.friend.LptFriend;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.network.NetworkPacket;
import com.syleren.network.NetworkProvider;
import com.syleren.network.packets.GetLocationRefreshPacket;
import com.syleren.network.packets.GetLocationSharePacket;
import com.syleren.network.packets.SetBlockFriendsPacket;
import com.syleren.network.packets.SetLocationRefreshPacket;
import com.syleren.network.packets.SetLocationSharePacket;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocationSharingManager implements ILptNetworkListener
{
	public static final int LOCATION_SHARING_BLOCK_LIST_UPDATED = 1;
	public static final int LOCATION_SHARING_REFRESH_UPDATED = 2;
	public static final int LOCATION_SHARING_STATE_UPDATED = 3;
	
	public static final int LOCATION_SHARING_BLOCK_LIST_UPDATE_FAILED = -1;
	public static final int LOCATION_SHARING_REFRESH_UPDATE_FAILED = -2;


	public static final byte LOCATION_SHARING_MANAGER_READY	 =	0;
	public static final byte LOCATION_SHARING_MANAGER_LOADING	 =	1;
	public static final byte LOCATION_SHARING_MANAGER_ERROR	 =	-1;
	
	/** Location Sharing state flags */
	public static final int LOCATION_SHARING_OFF 		= 1;
	public static final int LOCATION_SHARING_ON 		= 3;

	/** list of ILptServiceListeners */
	List<ILptServiceListener> listeners = Collections.synchronizedList(new ArrayList<ILptServiceListener>());
	
	/**
	 * Hash of the blocked list last received; it is sent with each GetLocationSharePacket and
	 * compared with the response's hash, and the list is rebuilt only when the two differ.
	 */
	private byte[] blockedHash = new byte[0];
	private ArrayList<Guid> blockedFriends;
	
	private NetworkProvider netHandler;
	private Context mContext;
	
	/**
	 * Starts as loading and becomes ready after the first successful get or set response;
	 * releaseResources puts it back to loading without notifying anyone.
	 */
	private byte state = LOCATION_SHARING_MANAGER_LOADING;

	/** temporary storing of block information prior to Network success */
	private ArrayList<Guid> tempBlockList;	
	private boolean tempLocationState;
	private boolean locationEnabled;	

	public LocationSharingManager(Context context, NetworkProvider netHandler)
	{
		mContext = context;
		this.netHandler = netHandler;
		
		// The stored flag is reset to false before it is read below, so locationEnabled is false
		// until the server's refresh state arrives.
		LooptPreferenceManager.setBooleanValue(mContext, "locationRefreshEnable", false);
		
		/** list of guid's from server... */
		blockedFriends = new ArrayList<Guid>();
		
		locationEnabled = LooptPreferenceManager.getBooleanValue(context, "locationRefreshEnable");
		
		/** refresh the manager from the server */
		refreshManager();
	}
	
	public void refreshManager()
	{
		/** setup */
		GetLocationSharePacket blockPacket  = new GetLocationSharePacket(blockedHash);
		// Both requests are pooled in one call; each response reaches networkEvent on its own and
		// is handled by its packet type.
		GetLocationRefreshPacket refreshPacket = new GetLocationRefreshPacket();
		/** execute */
		this.netHandler.poolRequestsAsync(new NetworkPacket[]{blockPacket, refreshPacket}, this); 
	}
	
	
	/**
	 * Frees resources used by this class.
	 */
	public void releaseResources()
	{
		// Emptying the hash means the next refresh's hash will not match, so the blocked list is
		// rebuilt from the server's answer.
		this.blockedHash = new byte[0];
		this.blockedFriends.clear();
		locationEnabled = false;
		updateLocationRefreshState();	

		this.state = LOCATION_SHARING_MANAGER_LOADING;		
	}



	public boolean isLocationEnabled() {
		return locationEnabled;
	}
	
	
	public LptFriend[] getSortedList()
	{
		LptFriend[] friends = CoreServices.getFriendDataManager().getOnlySortedLooptFriends();
		
		if (null == friends)
			return null;
		return friends;
	}
	

	@Override
	public void networkEvent(int message, NetworkPacket packet) 
	{
		if (packet instanceof GetLocationSharePacket)
		{
			// A failed get leaves the cache and state as they are and sends listeners no message.
			if (packet.responseCode == 0)
			{
				GetLocationSharePacket sharePacket = (GetLocationSharePacket)packet;
				// When the hash matches, nothing is rebuilt and no one is notified, not even of a
				// state change.
				if (!LptUtil.areByteArraysEqual(blockedHash, sharePacket.hashOfBlockedFriendList))
				{
					blockedHash = sharePacket.hashOfBlockedFriendList;
					blockedFriends.clear();
					
					if (sharePacket.blockedFriendList != null) 
					{
						blockedFriends.ensureCapacity(sharePacket.blockedFriendList.length);
						
						for (int i = 0; i < sharePacket.blockedFriendList.length; i++)
							blockedFriends.add(new Guid(sharePacket.blockedFriendList[i]));
					}
					
					/** set state and notify */
					setState(LOCATION_SHARING_MANAGER_READY);
					notifyListeners(LOCATION_SHARING_BLOCK_LIST_UPDATED, null);
				}
			}
		}

		else if (packet instanceof GetLocationRefreshPacket) 
		{
			if (packet.responseCode == 0)
			{
				GetLocationRefreshPacket refreshPacket = (GetLocationRefreshPacket)packet;				
				// Only the ON value (3) enables refresh; any other server value turns it off.
				this.locationEnabled = refreshPacket.locationRefreshState == LOCATION_SHARING_ON;

				updateLocationRefreshState();
				
				
				setState(LOCATION_SHARING_MANAGER_READY);
				notifyListeners(LOCATION_SHARING_REFRESH_UPDATED, null);
			}
		}

		
		else if (packet instanceof SetBlockFriendsPacket)
		{
			if (packet.responseCode == 0) 
			{
				// The list passed to updateBlockList becomes the cache itself, so later changes
				// the caller makes to that list show up here.
				blockedFriends = tempBlockList;
				setState(LOCATION_SHARING_MANAGER_READY);
				notifyListeners(LOCATION_SHARING_BLOCK_LIST_UPDATED, null);				
			}
			else
				notifyListeners(LOCATION_SHARING_BLOCK_LIST_UPDATE_FAILED, null);
		}

		
		else if (packet instanceof SetLocationRefreshPacket)
		{
			if (packet.responseCode == 0)
			{
				this.locationEnabled = tempLocationState;
				
				updateLocationRefreshState();

				setState(LOCATION_SHARING_MANAGER_READY);
				notifyListeners(LOCATION_SHARING_REFRESH_UPDATED, null);
			}
			else
				notifyListeners(LOCATION_SHARING_REFRESH_UPDATE_FAILED, null);
		}
	}
	

	private void setState(byte newState)
	{
		this.state = newState;

		// Listeners get this state message first, and then the message for the specific update
		// from the calling branch.
		notifyListeners(LOCATION_SHARING_STATE_UPDATED, null);
	}
	
	
	private void updateLocationRefreshState() {

		LooptPreferenceManager.setBooleanValue(mContext, "locationRefreshEnable", locationEnabled);
		
	}
	
	
	public ArrayList<Guid> getBlockedList()
	{
		return blockedFriends;
	}
	

	public int getBlockedListSize()
	{
		return blockedFriends == null ? 0 : blockedFriends.size();
	}
	
	
	public byte getState()
	{
		return this.state;
	}
	

	public void updateBlockList(ArrayList<Guid> newBlockList)
	{
		byte[][] blockedListBytes = null;
		
		if (newBlockList.size() > 0)
		{
			blockedListBytes = new byte[newBlockList.size()][];
			
			for (int i = 0; i < newBlockList.size(); ++i)
				blockedListBytes[i] = newBlockList.get(i).getBytes();
		}
		
		byte newShareState;
		
		// Share state is 2 for an empty list, 0 when every friend but the user is blocked, and 1
		// otherwise; with 5 friends including the user, blocking 4 gives 0 and blocking 2 gives 1.
		if (newBlockList.size() == 0)
			newShareState = 2;
		else if ((CoreServices.getFriendDataManager().getLooptFriends() != null) && (newBlockList.size() == CoreServices.getFriendDataManager().getLooptFriends().length - 1))
			newShareState = 0;
		else 
			newShareState = 1;
		
		SetLocationSharePacket sharePacket = new SetLocationSharePacket(newShareState);
		SetBlockFriendsPacket blockedPacket = new SetBlockFriendsPacket(blockedListBytes);
		this.netHandler.poolRequestsAsync(new NetworkPacket[]{sharePacket, blockedPacket}, this);

		// Held until the SetBlockFriendsPacket succeeds; on failure the cached list stays
		// unchanged.
		tempBlockList = newBlockList;
	}

	public int getAllowedListSize() 
	{
		// The friend count includes the user, hence the extra minus one; with 5 friends and 1
		// blocked this gives 3, and the result never drops below 0.
		return (CoreServices.getFriendDataManager().getLooptFriends() == null) ? 0 : Math.max(0, CoreServices.getFriendDataManager().getLooptFriends().length - getBlockedListSize() - 1); //excluding me
	}

	
	public void setAutoLocation(boolean isChecked)
	{
		// Applied to locationEnabled and stored in preferences only once the server accepts the
		// SetLocationRefreshPacket.
		this.tempLocationState = isChecked;
		
		int i = isChecked ? LOCATION_SHARING_ON : LOCATION_SHARING_OFF ;
		
		SetLocationRefreshPacket refreshPacket = new SetLocationRefreshPacket((byte)i);
		this.netHandler.executeRequestAsync(refreshPacket, this);		
	}
	

	public void addListener(ILptServiceListener listener)
	{
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	
	public void removeListener(ILptServiceListener listener)
	{
		listeners.remove(listener);
	}
	

	public void removeAllListeners()
	{
		listeners.clear();
	}
	
	
	public void notifyListeners(int serviceMessage, Object data)
	{
		// Iterating a synchronizedList needs a manual lock on the list so that adds and removes
		// from other threads wait until the loop ends.
		synchronized (listeners)
		{
		    for (ILptServiceListener listener : listeners)
		    {
		    	if (listener != null)
		    		listener.handleMessage(ServiceRegistry.SERVICE_LOCATION_SHARING, serviceMessage, data);
		    }
		}
	}
}
