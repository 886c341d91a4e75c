/*
 * Sends the signed-in user's profile changes to the server and reports the outcomes to registered
 * listeners. Each update method queues its request packet and starts it asynchronously with this
 * object as the callback. networkEvent applies a successful email, name or phone change to the
 * local user records, sends a success or failure code, then removes the packet from the queue.
 * When the queue is empty after a response, listeners get ALL_CHANGES_DEQUEUED, so a screen can
 * wait until every pending change has been answered. doLogout separately tears down the app's
 * managers on the UI thread.
 */
package com.syleren.managers;

import android.app.Activity;
import android.util.Log;

import com.syleren.activity.main.RootActivity;
import com.syleren.chompon.ChomponManager;
import com.syleren.data.friend.LptFriend;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.network.NetworkPacket;
import com.syleren.network.NetworkProvider;
import com.syleren.network.packets.ChangePasswordPacket;
import com.syleren.network.packets.SetBasicProfilePacket;
import com.syleren.network.packets.SetEmailAddressPacket;
import com.syleren.network.packets.SetMobileNumberPacket;
import com.syleren.service.CoreServices;

import java.util.ArrayList;

public class LptMeSettingsManager implements ILptNetworkListener{
	/**
	 * Codes sent as msgId under SERVICE_ME_SETTING_MANAGER; each failure code is the negative of
	 * its success code, and photo changes have only a success code.
	 */
	public static final int NAME_UPDATE_SUCCESS = 1; 
	public static final int NAME_UPDATE_FAILURE = -1;
	public static final int EMAIL_UPDATE_SUCCESS = 2;
	public static final int EMAIL_UPDATE_FAILURE = -2;
	public static final int PHONE_UPDATE_SUCCESS = 5;
	public static final int PHONE_UPDATE_FAILURE = -5; 
	public static final int PHOTO_UPDATE_SUCCESS = 6;
	public static final int ALL_CHANGES_DEQUEUED = 10;
	
	private ArrayList<ILptServiceListener> listeners = new ArrayList<ILptServiceListener>();
	/**
	 * Requests still awaiting a response; only whether it is empty drives the ALL_CHANGES_DEQUEUED
	 * signal.
	 */
	private ArrayList<NetworkPacket> packetQueue = new ArrayList<NetworkPacket>();
	
	private NetworkProvider mNetHandler;
	
	public LptMeSettingsManager(NetworkProvider netHandler){
		mNetHandler = netHandler;
	}
	
	public void updateUsername(String newFirstName, String newLastName){
		SetBasicProfilePacket changeRequest = new SetBasicProfilePacket(newFirstName, newLastName);
		packetQueue.add(changeRequest);
		mNetHandler.executeRequestAsync(changeRequest, this);
	}
	
	public void updateEmailAddress(String newEmail){
		SetEmailAddressPacket changeRequest = new SetEmailAddressPacket(newEmail, false);
		packetQueue.add(changeRequest);
		mNetHandler.executeRequestAsync(changeRequest, this);
	}
	
	public void updateMobileNumber(String newMobileNumber){
		SetMobileNumberPacket changeRequest = new SetMobileNumberPacket(newMobileNumber);
		packetQueue.add(changeRequest);
		mNetHandler.executeRequestAsync(changeRequest, this);
	}
	
	public void updatePassword(String currentPW, String newPW){
		// No networkEvent branch matches this packet, so a password change produces no success or
		// failure code, only ALL_CHANGES_DEQUEUED when it is the last one answered.
		ChangePasswordPacket changeRequest = new ChangePasswordPacket(currentPW, newPW);
		packetQueue.add(changeRequest);
		mNetHandler.executeRequestAsync(changeRequest, this);
	}
	
	/**
	 * A response arriving after this still reaches deQueue, finds the queue empty and sends
	 * ALL_CHANGES_DEQUEUED to any listener registered since.
	 */
	public void releaseResources(){
		packetQueue.clear();
		listeners.clear();
	}
	
	public String getPhoneNumber(){			
		return CoreServices.getUserState().getPhoneNumber();
	}
	
	@Override
	public void networkEvent(int message, NetworkPacket packet) {
		if(packet instanceof SetEmailAddressPacket){
			// 0 means success; any other value is reported as failure.
			if(message == 0){
				SetEmailAddressPacket changeResponse = (SetEmailAddressPacket)packet;
				// Email and phone changes update both the friend record and the user state and
				// persist the user state so they survive a restart; the name branch changes only
				// the in-memory friend record.
				CoreServices.getFriendDataManager().getMe().setEmail(changeResponse.email);
								
				CoreServices.getUserState().setEmail(changeResponse.email);
				//save userState, also to sharedPrefs
				CoreServices.getUserState().saveToSharedPreferences();
				
				notifyListeners(EMAIL_UPDATE_SUCCESS, null);	
			}else{
				notifyListeners(EMAIL_UPDATE_FAILURE, null);
			}
		}else if (packet instanceof SetBasicProfilePacket){
			if(message == 0){
				SetBasicProfilePacket basicPacket = (SetBasicProfilePacket)packet;
				LptFriend me = CoreServices.getFriendDataManager().getMe();
				
				me.setFirstName(basicPacket.firstName);
				me.setLastName(basicPacket.lastName);
								
				notifyListeners(NAME_UPDATE_SUCCESS, null);
			}else{
				notifyListeners(NAME_UPDATE_FAILURE, null);
			}
		}else if (packet instanceof SetMobileNumberPacket){
			if(message == 0){
				SetMobileNumberPacket changeResponse = (SetMobileNumberPacket)packet;
				CoreServices.getFriendDataManager().getMe().setMobile(changeResponse.mobile);
				CoreServices.getUserState().setPhoneNumber(changeResponse.mobile);
				
				//save userState, also to sharedPrefs
				CoreServices.getUserState().saveToSharedPreferences();				
				
				notifyListeners(PHONE_UPDATE_SUCCESS, null);
			}else{
				notifyListeners(PHONE_UPDATE_FAILURE, null);
			}
		}
		
		// Runs for every packet type, matched by a branch or not, so each response leaves the
		// queue.
		deQueue(packet);
	}
	
	private void deQueue(NetworkPacket packet){
		// Removal uses equals; if the packet is not in the queue nothing is removed, yet an empty
		// queue still fires the signal.
		packetQueue.remove(packet);
		if (packetQueue.isEmpty()){
			onEmptyQueue();
		}
	}
	
	private void onEmptyQueue(){
		notifyListeners(ALL_CHANGES_DEQUEUED, null);
	}
	
	public void addListener(ILptServiceListener listener) {
		// No duplicate check, so a listener added twice receives every message twice.
		listeners.add(listener);
	}

	public void removeListener(ILptServiceListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Iterates the plain ArrayList directly, so a listener that adds or removes listeners inside
	 * handleMessage triggers a ConcurrentModificationException.
	 */
	private void notifyListeners(int serviceMessage, Object data){		
		for(ILptServiceListener listener : listeners){
			listener.handleMessage(
					ServiceRegistry.SERVICE_ME_SETTING_MANAGER, serviceMessage, data);					
		}
	}
	
	/**
	 * Sends no request; callers use this to report a photo change that has already finished.
	 */
	public void notifyPhotoChanged(){
		notifyListeners(PHOTO_UPDATE_SUCCESS, null);
	}
	
	/**
	 * Runs on the UI thread. Any Throwable stops the remaining teardown steps and is logged, so order
	 * matters: the session is invalidated first and the activity logout always happens last.
	 */
	public void doLogout(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					CoreServices.getCoreService().getFacebookManager().invalidFacebookSession(activity.getApplication());
			    	
			    	//release all resources
					CoreServices.getCoreService().releaseResource();
					CoreServices.getCoreService().getFacebookManager().releaseResource();
					CoreServices.getUserState().setPassword("");
					CoreServices.getFriendDataManager().setFacebookFriends(null);
					CoreServices.getFriendDataManager().clearPendingInvitation();
					CoreServices.getPlaceDataManager().releaseResources();
					CoreServices.getLocationSharingManager().releaseResources();
			    	CoreServices.getNotificationManager().releaseResource();
			    	ChomponManager.getInstance().resetChomponUser();
				} catch (Throwable t) {
					// A failing step skips every step after it in the try block.
					Log.e("LptMeSettingsManager", "logout teardown failed", t);
				} finally {
					// The separate try keeps a failure in the final logout from escaping the
					// Runnable and logs it under its own message.
					try {
						RootActivity.instance.logoutFromLoopt();
					} catch (Throwable t) {
						Log.e("LptMeSettingsManager", "logout failed", t);
					}
				}
			
			}
		});
	}
	
}
