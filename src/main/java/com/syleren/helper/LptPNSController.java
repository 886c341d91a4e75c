/*
 * Routes a pending push notification, stored as three preference strings, to the screen that
 * matches its numeric type. The Activity is used both to read the preferences and to start the
 * target screen. Each branch builds an Intent with a custom action. Friend and place ids are
 * parsed into Guid values, and friends are looked up through the friend data manager before a
 * profile opens. The three keys are removed once the notification has been handled.
 */
package com.syleren.helper;

import android.app.Activity;
import android.content.Intent;

import com.syleren.data.Guid;
import com.syleren.data.friend.LptFriend;
import com.syleren.log.ILogger;
import com.syleren.log.LoggerFactory;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.LooptPreferenceManager;
import com.syleren.service.CoreServices;
import com.syleren.util.LptConstants;

public class LptPNSController {
	private static final String TAG = LptPNSController.class.getSimpleName();

	/**
	 * The types are single bits apart from TYPE_NONE. TYPE_ALL is 1+2+4+...+128 = 255, the eight
	 * lowest bits, and TYPE_UDEAL (2048) lies outside it. onReceivePNS compares types only by
	 * equality, so a combined value such as 3 matches no branch.
	 */
	public final static int TYPE_NONE                     = 0;
	public final static int	TYPE_NEW_FRIEND_REQUEST	      = 1;
	public final static int	TYPE_FRIEND_REQUEST_ACCEPTED  = 2;
	public final static int TYPE_JOURNAL_COMMENTS         = 4;
	public final static int TYPE_EVENT_INVITATION         = 8;
	public final static int TYPE_PING_AND_PONG            = 16;
	public final static int TYPE_FRIENDS_ALERTS           = 32;
	public final static int TYPE_FRIEND_CHECKINS          = 64;
	public final static int TYPE_DEAL                     = 128;
	public final static int TYPE_UDEAL                    = 2048;
	public final static int TYPE_ALL                      = 255;
	
	/**
	 * Expects the caller to have stored pns_web_id, pns_type and pns_message earlier. Opens at
	 * most one screen per call.
	 */
	public static void onReceivePNS(Activity activity) {
		String webPNSId = LooptPreferenceManager.getStringValue(activity, "pns_web_id");
		String type     = LooptPreferenceManager.getStringValue(activity, "pns_type");
		String message  = LooptPreferenceManager.getStringValue(activity, "pns_message");
		
		// If any of the three values is missing, nothing is traced or opened, and the stored keys
		// are left in place.
		if (webPNSId !=null && type !=null && message !=null) {
			FlurryManager.traceEvent("PNS_Received", FlurryManager.getMapTuple("Type", type));
			LoggerFactory.getLogger().print(ILogger.PUSH_NOTIFICATION, TAG, "onReceivePNS webId=" + webPNSId + "|type="+ type+"|message="+message, ILogger.INFORMATION);
			// The type is read as a decimal int; for example "16" selects the notification list
			// branch below.
			int iType = Integer.parseInt(type);
			
			if (iType == TYPE_NEW_FRIEND_REQUEST) {
				Intent fofIntent = new Intent("android.intent.action.loopt.fof");
                // CLEAR_TOP finishes any activities above an existing instance of the target, so
                // that instance comes to the front instead of a new copy being stacked.
                fofIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                fofIntent.putExtra("ListViewDisplayMode", LptConstants.DISPLAY_PENDING_INVITATIONS);
                activity.startActivity(fofIntent); 
			} else if (iType == TYPE_FRIEND_REQUEST_ACCEPTED || iType == TYPE_FRIEND_CHECKINS){
				Guid profileId = Guid.parseFromServerString(webPNSId);
				// A profile opens only for someone found in the local friend data; otherwise the
				// notification is dropped silently.
				LptFriend friend = CoreServices.getFriendDataManager().findMatchingFriend(profileId.getBytes());
				if (friend != null) {
					Intent profileIntent = new Intent("android.intent.action.loopt.friend.profile_tab");
					profileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					profileIntent.putExtra("is_facebook_friend", false);
		            profileIntent.putExtra("friend_id", profileId.getBytes());
		            // An accepted request focuses tab 0, and a check-in focuses tab 1.
		            int tabToFocus = (iType == TYPE_FRIEND_REQUEST_ACCEPTED) ? 0 : 1;
		            profileIntent.putExtra("tab_to_focus", tabToFocus);
		            activity.startActivity(profileIntent);
				}
			} else if (iType == TYPE_JOURNAL_COMMENTS) {
				Guid profileId = Guid.parseFromServerString(webPNSId);
				// The notification concerns the user's own profile: open the Me tab.
				if(CoreServices.getFriendDataManager().isMySelf(profileId)){
					Intent profileIntent = new Intent("android.intent.action.loopt.friend.me_tab");
					profileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(profileIntent);
				}else {
					LptFriend friend = CoreServices.getFriendDataManager().findMatchingFriend(profileId.getBytes());
					
					if (friend != null) {
						Intent profileIntent = new Intent("android.intent.action.loopt.friend.profile_tab");
						profileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						profileIntent.putExtra("is_facebook_friend", false);
			            profileIntent.putExtra("friend_id", profileId.getBytes());
			            profileIntent.putExtra("tab_to_focus", 1);
			            activity.startActivity(profileIntent);
					}
				}
			} else if (iType == LptPNSController.TYPE_PING_AND_PONG || iType == LptPNSController.TYPE_ALL) {
				// Reached both for ping/pong (16) and for TYPE_ALL (255).
				Intent listViewIntent = new Intent("android.intent.action.loopt.notification_list");
				listViewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(listViewIntent);
			} else if (iType == LptPNSController.TYPE_DEAL) {
				// A ';' marks several ids, so the whole string goes to the places list unsplit.
				// Otherwise the value is a single place Guid, and nothing opens if it is null or
				// empty.
				if(webPNSId.indexOf(";") != -1){
					Intent placelistIntent = new Intent("android.intent.action.loopt.pns.places");
					placelistIntent.putExtra("pns_deal_ids", webPNSId);
					placelistIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(placelistIntent);
				}else{
					Guid placeGuid = Guid.parseFromServerString(webPNSId);
					if(placeGuid != null && !placeGuid.isEmpty()){
						Intent placeIntent = new Intent("android.intent.action.loopt.place_detail");
						placeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						placeIntent.putExtra("place_id", placeGuid.getBytes());
						activity.startActivity(placeIntent);						
					}
				}
				
			}  else if (iType == LptPNSController.TYPE_FRIENDS_ALERTS) {
				Guid profileId = Guid.parseFromServerString(webPNSId);
				if (profileId != null){
					LptFriend friend = CoreServices.getFriendDataManager().findMatchingFriend(profileId.getBytes());
					if(friend !=null) {
						Intent profileIntent = new Intent("android.intent.action.loopt.friend.profile_tab");
						profileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						profileIntent.putExtra("is_facebook_friend", false);
						profileIntent.putExtra("friend_id", profileId.getBytes());
						profileIntent.putExtra("tab_to_focus", 1);
						activity.startActivity(profileIntent);
					}
				}
			} else if (iType == LptPNSController.TYPE_UDEAL) {
				// The id is "<numeric deal id>;<rest>"; e.g. "42;abc" gives 42 and "abc".
				if(webPNSId.indexOf(";") != -1){
					int index = webPNSId.indexOf(";");
					String dealId = webPNSId.substring(0, index);
					String choMpon = webPNSId.substring(index + 1);
					if(dealId != null && choMpon != null){
						// Only the text before the first ';' is parsed as a long. Everything after
						// it, including further separators, is passed unchanged; for example
						// "42;a;b" gives 42 and "a;b".
						long lDealId = Long.valueOf(dealId).longValue();
				    	Intent dealDetailIntent = new Intent("android.intent.action.loopt.deal.detail");
						dealDetailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						dealDetailIntent.putExtra("lpt_deal_id", lDealId);
						dealDetailIntent.putExtra("lpt_deal_chompon_did", choMpon);
						activity.startActivity(dealDetailIntent);
					}

				}else if(webPNSId.equals("")) {
		        	final Intent intent = new Intent();
		        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        	intent.setAction("android.intent.action.loopt.deal.tab");
		        	activity.startActivity(intent);
		        }
			} 
			
			// The keys are removed even for unknown types or when no screen was opened, so a later
			// call without a new notification finds nulls and does nothing.
			LooptPreferenceManager.removeKey(activity, "pns_message");
			LooptPreferenceManager.removeKey(activity, "pns_type");
			LooptPreferenceManager.removeKey(activity, "pns_web_id");			
		}
	}


}
