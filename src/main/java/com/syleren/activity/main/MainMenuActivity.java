/*
 * Runs the main menu screen: a grid of navigation buttons, a location sharing panel, a
 * notification count badge, and Facebook and Twitter link buttons. onCreate registers the activity
 * with the service delegator, the location sharing manager and the notification manager, and
 * onDestroy removes those registrations along with the settings listener that onStart adds.
 * Service events reach handleMessage, which moves view updates onto the UI thread with
 * runOnUiThread. The Facebook connect, rating and push notification prompts are each shown at most
 * once, because a boolean preference is set right after each is shown. A C2DM registration id
 * request sent in onCreate sets hasCheckedAgainstServer when it answers, and onResume waits for
 * that flag before it offers the push prompt.
 */
package com.syleren.activity.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.handlers.FacebookManager;
import com.facebook.handlers.FacebookPlacesController;
import com.google.android.c2dm.C2DMessaging;
import com.syleren.LooptApplication;
import com.syleren.R;
import com.syleren.activity.settings.LinkupActivity;
import com.syleren.data.LptServerMessage;
import com.syleren.data.notification.LptNotificationManager;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.helper.LptPNSController;
import com.syleren.log.ILogger;
import com.syleren.log.LoggerFactory;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.LocationSharingManager;
import com.syleren.managers.LooptPreferenceManager;
import com.syleren.managers.SettingDataManager;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.GetC2DMRegistrationIdPacket;
import com.syleren.service.CoreServices;
import com.syleren.service.LptC2DMReceiver;
import com.syleren.util.DeviceInfo;
import com.syleren.util.LptConstants;
import com.syleren.util.LptUtil;

import java.util.HashMap;

/**
* 
* Activity displays main menu.
*/
public class MainMenuActivity extends Activity implements ILptServiceListener, ILptNetworkListener {
	private static final String TAG = MainMenuActivity.class.getSimpleName();
	/**
	 * Holds the rating dialog built in onResume, which checks it so that no second dialog is built
	 * while the first is still showing.
	 */
	Dialog mUpgradeDialog;
	/**
	 * Time in milliseconds of the last server status fetch; it starts at 0, so the first onResume
	 * of each instance always fetches.
	 */
	private long mLastStatusFetch;
	/**
	 * Preference key that records the check-in help bubble was dismissed; once it is true,
	 * onCreate keeps the bubble hidden.
	 */
	private static final String KEY_HAS_SHOWN_PLACES = "loopt_mm_shownplaces";
	/**
	 * Request code for the Twitter link screen; onActivityResult passes every other request code
	 * to the Facebook authorize callback.
	 */
	private static final int LINK_REQUEST_CODE = 1;
	FacebookManager mFacebookManager;
	FacebookPlacesController mFBController;
	/**
	 * Last total read from the notification manager and shown in the badge text view.
	 */
	private int notificationSize;
	LptNotificationManager mNotificationManager;
	/**
	 * Set when the C2DM registration id request answers, whether or not it succeeds; until then
	 * onResume does not show the push notification prompt.
	 */
	private boolean hasCheckedAgainstServer=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main_menu_grid);
		
		CoreServices.getSettingDataManager().loadSettings();
		
		CoreServices.getServiceDelegator().addListener(this);
		CoreServices.getLocationSharingManager().addListener(this);
		LooptPreferenceManager.setLongValue(this, "u_last_session_timestamp", System.currentTimeMillis());
		mFacebookManager = CoreServices.getCoreService().getFacebookManager();
		// One controller serves the whole activity; it is attached as a Facebook listener and
		// detached again in onStart, onStop and onFBAuthoClick.
		mFBController = new FacebookPlacesController(this, mFacebookManager, this);
		
		
		// Setup the location sharing panel
		findViewById(R.id.location_sharing_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Go to the share location activity
				startActivity(new Intent("android.intent.action.loopt.locationshare"));
				
				// trace a flurry event
				FlurryManager.traceEvent("Main_Menu_Location_Sharing_Button");				
			}
		});
		
		// Facebook connect popup present if never launch before and is not connect
		boolean facebookConnectDisplayed = LooptPreferenceManager.getBooleanValue(this, "facebook_popup");
		// The flag is set right after the connect screen starts, so it appears at most once even
		// if the user never connects.
		if (!facebookConnectDisplayed && !mFacebookManager.isFacebookSessionValid(this)) {
			Intent FBConnectIntent = new Intent("android.intent.action.loopt.connectfacebook");
			startActivity(FBConnectIntent);
			LooptPreferenceManager.setBooleanValue(this, "facebook_popup", true);
		}
		mNotificationManager = CoreServices.getNotificationManager();
		// The notification manager reports changes to handleMessage under SERVICE_NOTIFICATION;
		// onDestroy sets this listener back to null.
		mNotificationManager.setNotificationListener(this);
		populateLocationSharingView();
		// check to see if device supports PNS
		if( DeviceInfo.deviceSupportPNS() ){
			// The reply arrives in networkEvent, which stores a non-empty id and then sets
			// hasCheckedAgainstServer.
			GetC2DMRegistrationIdPacket request = new GetC2DMRegistrationIdPacket();
			CoreServices.getNetworkProvider().executeRequestAsync( request, this );
		}
		findViewById(R.id.home_help_checkin).setVisibility(LooptPreferenceManager.getBooleanValue(this,KEY_HAS_SHOWN_PLACES) ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Fills the panel in one of three states. Sharing off shows the disabled message and hides the
	 * count and ending. Sharing on with the manager ready shows the start text, the allowed count
	 * and an ending. Sharing on but not ready hides the message layout. The on or off label is set
	 * in every case.
	 */
	private void populateLocationSharingView() {
		LocationSharingManager shareManager = CoreServices.getLocationSharingManager();
		String locationState;
		if(shareManager.isLocationEnabled()) {
			locationState = getString(R.string.location_share_on_label);
			if(shareManager.getState() == LocationSharingManager.LOCATION_SHARING_MANAGER_READY) {
				((TextView)findViewById(R.id.location_sharing_message_start)).setText(R.string.location_share_panel_message_start);
				int allowedSize = shareManager.getAllowedListSize();
				((TextView)findViewById(R.id.location_sharing_message_count)).setText(Integer.toString(allowedSize));
				
				// Picks the ending by count: an allowedSize of 1 gets the singular ending, and 0
				// or 3 get the plural one.
				if(allowedSize == 1) {
					((TextView)findViewById(R.id.location_sharing_message_end)).setText(R.string.location_share_panel_message_end_singular);
				} else {
					((TextView)findViewById(R.id.location_sharing_message_end)).setText(R.string.location_share_panel_message_end);
				}
				findViewById(R.id.location_sharing_message_count).setVisibility(View.VISIBLE);
				findViewById(R.id.location_sharing_message_end).setVisibility(View.VISIBLE);
				findViewById(R.id.location_sharing_message_layout).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.location_sharing_message_layout).setVisibility(View.GONE);
			}
		} else {
			locationState = getString(R.string.location_share_off_label);
			((TextView)findViewById(R.id.location_sharing_message_start)).setText(R.string.location_share_panel_message_disabled);
			findViewById(R.id.location_sharing_message_count).setVisibility(View.GONE);
			findViewById(R.id.location_sharing_message_end).setVisibility(View.GONE);
			findViewById(R.id.location_sharing_message_layout).setVisibility(View.VISIBLE);
		}
		((TextView)findViewById(R.id.location_sharing_panel_state)).setText(locationState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		updateFacebookTwitterAuthLayout();
		FlurryManager.startFlurrySession(this);
		CoreServices.getCoreService().releaseResource();
		// settings data listener
		CoreServices.getSettingDataManager().addSettingDataListener(this);
		// check for recovering
		CoreServices.getFriendDataManager().checkForRecovery();
		
		// The controller listens only while a sync is running. If onFBSyncUp(false) returns false,
		// it is detached at once and permissions are checked instead; onStop detaches it in every
		// case.
		mFacebookManager.addFBListener(mFBController);
		if (!mFBController.onFBSyncUp(false)) {
			mFacebookManager.removeFBListener(mFBController);
			mFacebookManager.checkPermission(this);
		}
		
		// Asks for the latest notifications and fills the badge with the current total; later
		// changes reach the badge through handleMessage.
		mNotificationManager.getLatestLptNotification();
		CoreServices.getLocationSharingManager().refreshManager();
		notificationSize = mNotificationManager.getTotalNotificationNumber();
		((TextView)findViewById(R.id.number_notification)).setText(""+notificationSize);

		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryManager.stopFlurrySession(this);
		mFacebookManager.removeFBListener(mFBController);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		CoreServices.getLocationManager().refreshLocation();
		
		// The rating prompt needs three things: the rating_popup flag unset, a stored login count
		// above MAX_LOGIN_TO_SHOW_RATING, and no rating dialog already showing.
		boolean ratingDisplayed = LooptPreferenceManager.getBooleanValue(this, "rating_popup");
		long oldLogins = LooptPreferenceManager.getLongValue(CoreServices.get_app(), "login_count");
		
		if ((mUpgradeDialog == null || !mUpgradeDialog.isShowing()) && !ratingDisplayed &&
		    oldLogins > LptConstants.MAX_LOGIN_TO_SHOW_RATING) {
		    mUpgradeDialog = new AlertDialog.Builder(this)
			  .setCustomTitle(LptUtil.getCustomDialogTitle(this, R.string.rating_notify_title))
			  .setMessage(getString(R.string.rating_notify_message))
			  .setNegativeButton(R.string.rating_notify_cancel_button, new DialogInterface.OnClickListener() {
				// Pressing the cancel button and pressing back both log the same Postpone action.
				public void onClick(DialogInterface dialog, int which) {
					HashMap<String,String> hash = new HashMap<String,String>(1);
					hash.put("Action", "Postpone");
					FlurryManager.traceEvent("User_Rating_Dialog_Shown", hash);
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					HashMap<String,String> hash = new HashMap<String,String>(1);
					hash.put("Action", "Postpone");
					FlurryManager
							.traceEvent("User_Rating_Dialog_Shown",
									hash);
				}
			}).setPositiveButton(R.string.rating_notify_confirm_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The confirm button opens the store listing in a viewing activity and logs
					// the Market action.
					Intent intent =
                    	new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=com.syleren"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    HashMap<String,String> hash = new HashMap<String,String>(1);
                	hash.put("Action", "Market");
                	FlurryManager.traceEvent("User_Rating_Dialog_Shown", hash);
				}
			}).create();
		    
		    mUpgradeDialog.show();
			// The flag is set right after the dialog is shown, whatever the user picks, so the
			// prompt never returns.
			LooptPreferenceManager.setBooleanValue(this, "rating_popup", true);
		}
		
		// 2 * 3600 * 1000 is 7,200,000 ms, so each instance fetches server status at most once
		// every two hours; the int product fits before it is widened to long.
		if (System.currentTimeMillis() - mLastStatusFetch > 2 * 3600 * 1000) {
			LptServerMessage.fetchServerStatus();
			mLastStatusFetch = System.currentTimeMillis();
		}
		boolean messageDisplay = LooptPreferenceManager.getBooleanValue(this,"push_notification");
		// A successful registration in networkEvent sets this same push_notification flag, so a
		// device that already has an id never sees this prompt.
		if( !messageDisplay && hasCheckedAgainstServer){
			AlertDialog dialog = new AlertDialog.Builder(this).setCustomTitle(LptUtil.getCustomDialogTitle(this, R.string.app_name))
				.setMessage(R.string.prompt_push_notification_message).setNegativeButton(R.string.button_cancel_label, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						FlurryManager.traceEvent("Dismiss_PNS");
						
					}
				}).setPositiveButton(R.string.button_accept_label,new DialogInterface.OnClickListener() {		
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Accepting asks the C2DM receiver to refresh its registration state;
						// cancelling only logs an event.
						LptC2DMReceiver.refreshAppC2DMRegistrationState(LooptApplication.getApplication(), true);
						FlurryManager.traceEvent("Accept_PNS");
						
					}
				}).create();
			dialog.show();
			// Set after the prompt is shown, so the prompt appears at most once whichever button
			// is pressed.
			LooptPreferenceManager.setBooleanValue(this,"push_notification", true);
		}
		if(DeviceInfo.deviceSupportPNS()){
			LptPNSController.onReceivePNS(this);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the registrations made in onCreate and onStart; clearing the notification
		// listener leaves the manager with no reference to this activity.
		CoreServices.getServiceDelegator().removeListener(this);
		// settings data listener
		CoreServices.getSettingDataManager().removeSettingDataListener(this);
		CoreServices.getLocationSharingManager().removeListener(this);
		mNotificationManager.setNotificationListener(null);
		
	}
	
	/**
	 * Each navigation handler starts its screen by a custom action with FLAG_ACTIVITY_CLEAR_TOP,
	 * so an instance of that screen already in the task comes forward and the activities above it
	 * are finished.
	 */
	public void onMapClick(View view) {
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction("android.intent.action.loopt.friend.map");
		intent.addCategory("android.intent.category.loopt.main");
		FlurryManager.traceEvent("Main_Menu_Map_Button");
		startActivity(intent);
	}
	
	public void onFriendsClick(View view) {
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction("android.intent.action.loopt.friend.tab");
		intent.addCategory("android.intent.category.loopt.main");
		FlurryManager.traceEvent("Main_Menu_Friends_Button");
		startActivity(intent);
	}
	
	public void onMeClick(View view) {
		Intent intent = new Intent("android.intent.action.loopt.friend.me_tab");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		FlurryManager.traceEvent("Main_Menu_Me_Button");
		startActivity(intent);
	}
	
	public void onPlacesClick(View view) {
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction("android.intent.action.loopt.places");
		intent.addCategory("android.intent.category.loopt.main");
		FlurryManager.traceEvent("Main_Menu_Pulse_Button");
		startActivity(intent);
	}
	
	public void onDealsClick(View view) {
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction("android.intent.action.loopt.deal.tab");
		FlurryManager.traceEvent("Main_Menu_Deal_Button");
		startActivity(intent);
	}
	
	public void onSettingsClick(View view) {
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction("android.intent.action.loopt.setting");
		intent.addCategory("android.intent.category.loopt.main");
		FlurryManager.traceEvent("Main_Menu_Settings_Button");
		startActivity(intent);
	}
	
	public void onMainHelpClick(View view) {
		Intent intent = new Intent("android.intent.action.loopt.help");
		// Unlike the other buttons, this one logs no event and passes the help page to show as an
		// extra.
		intent.putExtra("help_option", LptConstants.DISPLAY_MAIN_HELP);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	public void onHelpBubbleClick(View view) {
		// The flag is saved so that onCreate keeps the bubble hidden on later launches.
		LooptPreferenceManager.setBooleanValue(this, KEY_HAS_SHOWN_PLACES, true);
		findViewById(R.id.home_help_checkin).setVisibility(View.GONE);
	}
	
	public void onFBAuthoClick(View view) {
			// The controller is attached before authorization starts, so it receives the result
			// events.
			mFacebookManager.addFBListener(mFBController);
			mFBController.onFBAuthoClick();
	}
	
	public void onTwitterAuthoClick(View view) {
			boolean isTwitterLinkEnabled = CoreServices.getSettingDataManager().isTwitterLinkEnabled();
			// The link screen opens only when Twitter is not yet linked; its result comes back in
			// onActivityResult under LINK_REQUEST_CODE.
			if (!isTwitterLinkEnabled) {
				Intent intent = new Intent(
						"android.intent.action.loopt.linkupactivity");
				// The link type is passed as a boxed Byte, so the extra is stored as a byte.
				intent.putExtra("loopt_linkup_type", new Byte(
						LinkupActivity.TYPE_TWITTER));
				startActivityForResult(intent, LINK_REQUEST_CODE);
			}
	}

	@Override
	public Object handleMessage(int iServiceType, int iMsg, Object mObj) {
		if (iServiceType == ServiceRegistry.SERVICE_SETTING_MANAGER) {
			switch (iMsg) {
			case SettingDataManager.MSG_LOOPT_LINK_CHANGED:
				runOnUiThread(new Runnable () {
					public void run() {
						updateFacebookTwitterAuthLayout();
					}
				});
				break;
			default:
				break;
			}
		} else if (iServiceType == ServiceRegistry.SERVICE_FACEBOOK){ // handle network callback
			if (iMsg == FacebookPlacesController.MESSAGE_FRIENDS_CHECKIN_LOADED_SUCCESS) {
				// checking for any FB operations
				updateFacebookTwitterAuthLayout();
				
			} else if (iMsg == FacebookPlacesController.MESSAGE_FACEBOOK_LOGOUT_SUCCESS) {
				// A Facebook logout refreshes the link buttons, clears the stored Facebook friends
				// and marks the session invalid.
				updateFacebookTwitterAuthLayout();
				// clean up FB information
				CoreServices.getFriendDataManager().setFacebookFriends(null);
				mFacebookManager.invalidFacebookSession(this);
				
			} else if (iMsg == FacebookPlacesController.MESSAGE_FACEBOOK_ERROR) {
			    // A Facebook error shows a toast and then logs out, both on the UI thread.
			    runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(
									MainMenuActivity.this,
									R.string.facebook_connection_error,
									Toast.LENGTH_LONG).show();
								mFacebookManager.logout(MainMenuActivity.this);
						}
					});
			}
		}  else if (iServiceType == ServiceRegistry.SERVICE_SYSTEM_STATUS) {
			// A server status message is shown only while this window has focus; otherwise it is
			// dropped here. onShown is called after the dialog is shown.
			if (iMsg == LptServerMessage.MESSAGE_SERVICE_UPDATE_RECEIVED && hasWindowFocus()) {
			    final LptServerMessage message = (LptServerMessage)mObj;
				runOnUiThread(new Runnable() {
					public void run() {
						message.getDialogBuilder(MainMenuActivity.this)
							.create().show();
						message.onShown();
					}
				});
			} 
		}else if (iServiceType == ServiceRegistry.SERVICE_LOCATION_SHARING) {
			// A refresh and a block list update both repaint the whole sharing panel.
			if (iMsg == LocationSharingManager.LOCATION_SHARING_REFRESH_UPDATED) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						populateLocationSharingView();
					}
				});
			} else if (iMsg == LocationSharingManager.LOCATION_SHARING_BLOCK_LIST_UPDATED) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						populateLocationSharingView();
					}
				});
			} else if (iMsg == LocationSharingManager.LOCATION_SHARING_REFRESH_UPDATE_FAILED) {
				// Failure toasts appear only while the window has focus.
				if (hasWindowFocus()) {
					// Show error toast
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(
									MainMenuActivity.this, 
									R.string.location_share_change_refresh_failure_toast, 
									Toast.LENGTH_LONG).show();
						}
					});
				}
			} else if (iMsg == LocationSharingManager.LOCATION_SHARING_BLOCK_LIST_UPDATE_FAILED) {
				if (hasWindowFocus()) {
					// Show error toast
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(
									MainMenuActivity.this, 
									R.string.location_share_change_block_list_failure_toast, 
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		} else if (iServiceType == ServiceRegistry.SERVICE_NOTIFICATION) {
			// Any notification message, whatever its id, re-reads the total into the badge.
			runOnUiThread(new Runnable() {
				public void run() {
					notificationSize = mNotificationManager.getTotalNotificationNumber();
					((TextView)findViewById(R.id.number_notification)).setText(""+notificationSize);
				}
			});
		}

		return null;
	}
	
	/**
	 * update Facebook/Twitter Auth layout
	 */
	private void updateFacebookTwitterAuthLayout() {

		// The method posts its own work to the UI thread, so handleMessage can call it from any
		// thread. runOnUiThread runs the work at once when it is already on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				boolean isFacebookEnabled = false, isTwitterEnabled = false;

				// FACEBOOK AUTHENTICATION
				if (mFacebookManager.isFacebookSessionValid(MainMenuActivity.this)) {
					findViewById(R.id.fb_auth_button).setVisibility(View.GONE);
					isFacebookEnabled = true;
				} else {
					findViewById(R.id.fb_auth_button).setVisibility(
							View.VISIBLE);
				}

				// TWITTER AUTHENTICATION
				if (CoreServices.getSettingDataManager().isTwitterLinkEnabled()) {
					findViewById(R.id.twitter_auth_button).setVisibility(
							View.GONE);
					isTwitterEnabled = true;
				} else {
					findViewById(R.id.twitter_auth_button).setVisibility(
							View.VISIBLE);
				}

				// The shared layout hides only when both services are linked. For example, with
				// Facebook linked and Twitter not, it stays visible and shows only the Twitter
				// button.
				if (isFacebookEnabled) {
					if (isTwitterEnabled) {
						findViewById(R.id.facebook_twitter_layout)
								.setVisibility(View.GONE);
					} else {
						findViewById(R.id.facebook_twitter_layout)
								.setVisibility(View.VISIBLE);
					}

				} else {
					findViewById(R.id.facebook_twitter_layout).setVisibility(
							View.VISIBLE);
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result from the link screen other than RESULT_OK, including backing out, shows the
		// network coverage toast.
		if (requestCode == LINK_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				CoreServices.getSettingDataManager().getLooptLinkSetting(this, true);
			} else {
				Toast.makeText(this, R.string.network_coverage, Toast.LENGTH_LONG).show();
			}
		} else {
			// connect with FB
			mFacebookManager.getFacebook().authorizeCallback(requestCode,
					resultCode, data);
		}
	}

	public void onClickNotification(View v) {
		Intent intent = new Intent("android.intent.action.loopt.notification_list");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	public void networkEvent(int eventID, NetworkPacket reference) {
		// Only the C2DM packet is handled. When eventID is 0 and the id is non-empty, the id is
		// stored and push_notification is set, so onResume skips the prompt.
		if( reference instanceof GetC2DMRegistrationIdPacket){
			GetC2DMRegistrationIdPacket packet = (GetC2DMRegistrationIdPacket)reference;
			if( eventID == 0 && packet.registrationId != null && packet.registrationId.length() > 0 ){
				C2DMessaging.setRegistrationId(this, packet.registrationId);
				LoggerFactory.getLogger().print(ILogger.PUSH_NOTIFICATION, TAG,"Has C2DM registation ID",ILogger.INFORMATION);
				LooptPreferenceManager.setBooleanValue(this,"push_notification", true);
			}
			// Set on every outcome, so a failed or empty reply still lets onResume offer the push
			// prompt.
			hasCheckedAgainstServer = true;
		}
	}
}
