/*
 * Runs the actions a screen offers for one selected friend: call, text, map, route, ping, profile
 * and Facebook ping. It uses the owner activity to host dialogs and toasts and to start
 * activities. Most actions then record a Flurry event, tagged with the screen name when the owner
 * implements ILptFlurryActivity. Ping sends a PingsPacket asynchronously and gets its result in
 * networkEvent. Facebook ping registers this object with FacebookManager, and onFacebookStatus
 * reports the result and unregisters it. Every action reads the selected friend, so it must be set
 * by the id constructor or setSelectedFriend first.
 */
package com.syleren.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.handlers.FacebookManager;
import com.facebook.handlers.IFBListener;
import com.syleren.R;
import com.syleren.data.Guid;
import com.syleren.data.LptContactAction;
import com.syleren.data.friend.LptFriend;
import com.syleren.data.friend.LptLocationInfo;
import com.syleren.framework.inf.ILptFlurryActivity;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.managers.FlurryManager;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.friends.PingsPacket;
import com.syleren.service.CoreServices;
import com.syleren.util.LptConstants;
import com.syleren.util.LptUtil;

import java.util.HashMap;
import java.util.Locale;

/**
 * Command center to encapsulate various common Actions 
 */
public class LptCommandCenter implements ILptNetworkListener, IFBListener {
	/**
	 * Serves as the context for string resources, dialogs, toasts and startActivity, and as the
	 * source of the Flurry screen name.
	 */
	private Activity mOwnerActivity;
	private LptFriend mSelectedFriend;
	/**
	 * Rebuilt on each ping network event; only networkEvent uses it.
	 */
	private StringBuilder mPingStatusBuilder;
	
	public LptCommandCenter(Activity ownerActivity, byte[] selFriendIdBytes) {
		mOwnerActivity = ownerActivity;
		
		// Resolves the friend from its id bytes through the friend data manager.
		mSelectedFriend = 
			CoreServices.getFriendDataManager().findMatchingFriend(
					selFriendIdBytes);		
	}
	
	/**
	 * Leaves the selected friend unset, so setSelectedFriend must run before any action.
	 */
	public LptCommandCenter(Activity ownerActivity) {
		mOwnerActivity = ownerActivity;
	}
	
	public void setSelectedFriend(LptFriend selFriend) {
		mSelectedFriend = selFriend;
	}
	
	/**
	 * Type codes map as 0 profile, 1 ping, 2 call, 3 map, 4 route, 5 text, 6 Facebook ping; a null
	 * action or any other code does nothing.
	 */
	public void handleContactAction(LptContactAction action) {
		if (action!= null) {
			switch (action.getmType()) {
			case 2:
				this.call();
				break;
			case 5:
				this.text();
				break;
			case 6:
				this.facebookPing();
				break;
			case 3:
				this.map();
				break;
			case 1:
				this.ping();
				break;
			case 0:
				this.profile();
				break;
			case 4:
				this.route();
				break;
			}
		}
	}
	
	public void call() {
		CoreServices
        .getPlatformInvoker()
        .call(LptUtil.getPhoneNumberFromString(
        		mSelectedFriend.getMobile()));
		
		//flurry Action_Call
		HashMap<String,String> paramByNameMap = 
			new HashMap<String,String>(1);
		
		// Calling_From is added only for owners that implement ILptFlurryActivity; otherwise the
		// event is sent with an empty map.
		if (mOwnerActivity instanceof ILptFlurryActivity) {
			paramByNameMap.put("Calling_From", 
					((ILptFlurryActivity)mOwnerActivity).getFlurryScreenName());
        }
								
		FlurryManager.traceEvent("Action_Call", 
								paramByNameMap); 
	}

	public void text() {
		CoreServices
      	  .getPlatformInvoker()
      	  .text(LptUtil.getPhoneNumberFromString(
      			  mSelectedFriend.getMobile()),"");
		
		//flurry Action_Text
		HashMap<String,String> paramByNameMap = 
			new HashMap<String,String>(1);
		
		if (mOwnerActivity instanceof ILptFlurryActivity) {
			paramByNameMap.put("Calling_From", 
					((ILptFlurryActivity)mOwnerActivity).getFlurryScreenName());
        }
								
		FlurryManager.traceEvent("Action_Text", 
								paramByNameMap); 
	}
	

	public void map() {
		// Without a valid coordinate the friend cannot be mapped, so a toast naming the friend
		// replaces the map screen.
		if (mSelectedFriend.hasValidCoordinate()){ 
			Intent intent = new Intent("android.intent.action.loopt.friend.map");
			// CLEAR_TOP reuses an existing map activity in the task and finishes the activities
			// above it, rather than stacking another copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("friend_id", this.mSelectedFriend.getFriendId().getBytes());
			mOwnerActivity.startActivity(intent);
			
			//flurry Action_Map
			HashMap<String,String> paramByNameMap = 
				new HashMap<String,String>(1);
			
			if (mOwnerActivity instanceof ILptFlurryActivity) {
				paramByNameMap.put("Calling_From", 
						((ILptFlurryActivity)mOwnerActivity).getFlurryScreenName());
	        }
									
			FlurryManager.traceEvent("Action_Map", 
									paramByNameMap); 
		}
		else {
			String toastMessage = "Loopt can't locate your friend " + mSelectedFriend.getDisplayName();
			showToast(mOwnerActivity,
					toastMessage);
		}
	}
	
	public void route() {
		LptFriend me = 
			CoreServices.getFriendDataManager().getMe();
		
		// Routing needs valid last known locations for both the user and the friend; if either is
		// missing, the same toast names only the friend.
		if (LptFriend.hasValidCordination(me) &&
				LptFriend.hasValidCordination(mSelectedFriend)){
			CoreServices
	        .getPlatformInvoker()
	        .route(me.getLastKnowLocation().getCoordinate(), 
	        		mSelectedFriend.getLastKnowLocation().getCoordinate());
			
			//flurry Action_Route
			HashMap<String,String> paramByNameMap = 
				new HashMap<String,String>(1);
			
			if (mOwnerActivity instanceof ILptFlurryActivity) {
				paramByNameMap.put("Calling_From", 
						((ILptFlurryActivity)mOwnerActivity).getFlurryScreenName());
	        }
									
			FlurryManager.traceEvent("Action_Route", 
									paramByNameMap); 
		}
		else {
			String toastMessage = "Loopt can't locate your friend " + mSelectedFriend.getDisplayName();
			showToast(mOwnerActivity,
					toastMessage);
		}
	}
	
	/**
	 * Builds a dialog with a custom title, a body naming the friend, and a two-line text field
	 * capped at PING_MESSAGE_MAX_LENGTH characters.
	 */
	public void ping() {
		// Prepare Ping dialog
    	AlertDialog.Builder dialogBuilder = 
    		new AlertDialog.Builder(mOwnerActivity);
		LayoutInflater factory = 
			LayoutInflater.from(mOwnerActivity);
	    final View pingTitle = 
	    		factory.inflate(R.layout.dialog_title, null);
	    
	    String pingBody = 
	    	mOwnerActivity.getString(R.string.ping_dialog_body, 
	    			mSelectedFriend.getFirstName());
	    ((TextView) pingTitle.findViewById(R.id.dialog_title_text)).
	    	setText(mOwnerActivity.
	    		getString(
	    			R.string.ping_dialog_title, 
	    				mSelectedFriend.getDisplayName()));
	    final EditText pingMessage = 
	    		new EditText(mOwnerActivity);
	    InputFilter [] filters = 
	    	{new InputFilter.LengthFilter(LptConstants.PING_MESSAGE_MAX_LENGTH)};
	    pingMessage.setFilters(filters);
	    pingMessage.setHint(mOwnerActivity.getString(R.string.ping_dialog_edit_hint));
	    pingMessage.setMinLines(2);
	    pingMessage.setMaxLines(2);
	    
	    dialogBuilder.setCustomTitle(pingTitle);
	    dialogBuilder.setMessage(pingBody);
	    dialogBuilder.setView(pingMessage);
	    dialogBuilder.setPositiveButton(R.string.button_ok_label, 
	    	new  DialogInterface.OnClickListener() { 
	    		// Own location is fetched at send time, and the packet targets just this friend;
	    		// the outcome returns through networkEvent because this object is passed as the
	    		// listener.
	    		public void onClick(DialogInterface dialog, int whichButton) {						    	
	    			// don't quite feel right to get location here
	    			PingsPacket pingPacket = 
	    				new PingsPacket(
	    					new Guid [] {
	    						mSelectedFriend.getFriendId()
	    				},
	    				CoreServices.getLocationManager().getMyLocation(true),
	    				pingMessage.getText().toString());
	    			CoreServices.
	    				getNetworkProvider().
	    					executeRequestAsync(pingPacket,
	    							LptCommandCenter.this);
	    			//flurry Ping_Sent
	    			HashMap<String,String> paramByNameMap = 
	    				new HashMap<String,String>(1);
	    			
	    			if (mOwnerActivity instanceof ILptFlurryActivity) {
	    				paramByNameMap.put("Calling_From", 
								((ILptFlurryActivity)mOwnerActivity).getFlurryScreenName());
	    	        }
										
	        		FlurryManager.traceEvent("Ping_Sent", 
	        								paramByNameMap); 
	    		} // onClick
	    	}); // setPositiveButton
	    // A null listener makes Cancel simply close the dialog without sending anything.
	    dialogBuilder.setNegativeButton(R.string.button_cancel_label, 
	    	(DialogInterface.OnClickListener) null);
	    dialogBuilder.create().show();
	}

	
	public void profile() {
		Intent intent = 
			new Intent("android.intent.action.loopt.friend.profile_tab");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Facebook friends are passed by Facebook id and others by friend id bytes;
		// is_facebook_friend tells the profile screen which extra to read.
		if (mSelectedFriend.isFacebookFriend()) {
			intent.putExtra("is_facebook_friend", true);
			intent.putExtra("facebook_id", 
					this.mSelectedFriend.getFacebookId());
		}
		else {
			intent.putExtra("is_facebook_friend", false);
			intent.putExtra("friend_id", 
					this.mSelectedFriend.getFriendId().getBytes());
		}
		
		mOwnerActivity.startActivity(intent);
	}

	public void facebookPing() {
		final String dialogMessage = mOwnerActivity
				.getResources().getString(
						R.string.facebook_ping_confirm_message);

		final View contentView = LayoutInflater.from(mOwnerActivity).inflate(
				R.layout.dialog_facebook_ping_content_view, null);

		// Set dialogMessage
		final TextView tv = (TextView) contentView
				.findViewById(R.id.dialog_message);
		tv.setText(dialogMessage);

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mOwnerActivity)
		.setView(contentView).setNegativeButton(R.string.alert_dialog_cancel,
				new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton(R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener() {
					// The optional text is read when OK is pressed; an empty value is replaced by
					// a default message in doFacebookPing.
					public void onClick(DialogInterface dialog, int whichButton) {

						final EditText optionalField = (EditText) contentView
								.findViewById(R.id.facebook_message);
						String optionMessage = optionalField.getText()
								.toString();

						doFacebookPing(optionMessage);
						dialog.dismiss();
					}
				});
		alertDialog.create().show();
	}
	
	private void doFacebookPing(String message) {
		FacebookManager mFacebookManager = CoreServices.getCoreService().getFacebookManager();
		// The listener is registered before the session check and is removed in onFacebookStatus
		// after any status callback.
		mFacebookManager.addFBListener(this);
		if (mFacebookManager.isFacebookSessionValid(mOwnerActivity)) {
			if (message == null || message.length() == 0) {
				message = mOwnerActivity.getResources().getString(
						R.string.facebook_ping_message,  mSelectedFriend.getDisplayName());
			}
			// Posts to the friend's feed path, e.g. id 12345 gives "12345/feed".
			String target = String.format("%d/feed", mSelectedFriend.getFacebookId());
			LptFriend me = CoreServices.getFriendDataManager().getMe();
			String attachment = null;
			
			// Own coordinates become a map image attachment only when valid; Locale.US keeps '.'
			// as the decimal point, so latitude 37.42 prints as lat=37.420000. Otherwise the
			// attachment stays null.
			if (LptFriend.hasValidCordination(me)) {
				LptLocationInfo locInfo = me.getLastKnowLocation();
				attachment = String.format(Locale.US, "http://staticmap.example/m/map.ashx?lat=%f&lon=%f&w=90&h=90&r=12&t=1&m=0",
						locInfo.getCoordinate().getDoubleLatitude(),
						locInfo.getCoordinate().getDoubleLongitude());
			}
			
			mFacebookManager.publishStream(mOwnerActivity, target, message, attachment);
			
			//flurry Facebook_Friend_Profile_Ping
			HashMap<String,String> paramByNameMap = new HashMap<String,String>(1);
			
			if (mOwnerActivity instanceof ILptFlurryActivity) {
				paramByNameMap.put("Calling_From", 
						((ILptFlurryActivity)mOwnerActivity).getFlurryScreenName());
	        }				
			FlurryManager.traceEvent("Facebook_Friend_Profile_Ping", 
									paramByNameMap); 
		}
		
	}
	
	public void networkEvent(int eventType,
			NetworkPacket packet) {
		// Only ping events are handled. Event type 0 with status 0 on the first response gives the
		// success text with the friend's first name. Event type 0 with another status shows the
		// server's PingError text, and any other event type shows the generic failure text. Only
		// the first response is checked because the ping targets one friend.
		if (packet instanceof PingsPacket) {
			mPingStatusBuilder = new StringBuilder();
			if (eventType == 0) {
				PingsPacket pp = (PingsPacket) packet;
				if (pp.PingResponses[0].Status == 0) {
					mPingStatusBuilder.append(
							mOwnerActivity.
							getString(R.string.ping_success_toast,
									mSelectedFriend.getFirstName(),
									mSelectedFriend.getFirstName()));
				}
				else {
					mPingStatusBuilder.append(
							pp.PingResponses[0].PingError);		
				}
			}
			else {
				mPingStatusBuilder.append(
						mOwnerActivity.
						getString(R.string.ping_failure_toast));
			}
			
			final String pingStatusMessage = 
				mPingStatusBuilder.toString();
			
			mOwnerActivity.runOnUiThread(new Runnable() {
				public void run() {
					showToast(mOwnerActivity, pingStatusMessage);
				}
			});
		}
	}
	
	/**
	 * Posts the toast to the UI thread, so network and Facebook callbacks on other threads can
	 * call it.
	 */
	private void showToast(final Activity mOwner, final String message) {
		mOwner.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(mOwner, message,Toast.LENGTH_LONG).show();
			}
		});
	}

	public void onFacebookStatus(int service, int status, String message,
			Object data) {
		// 6: publish stream result
		if (service == IFBListener.FB_SERVICE_PUBLISH) {
			String msg;
			if (status == IFBListener.FB_STATUS_SUCCESS) {
				msg = mOwnerActivity.getResources().getString(R.string.facebook_ping_success);
			} else {
				msg = mOwnerActivity.getResources().getString(R.string.facebook_ping_failure);
			}
			showToast(mOwnerActivity, msg);
		}
		CoreServices.getCoreService().getFacebookManager().removeFBListener(this);
		
	}

}
