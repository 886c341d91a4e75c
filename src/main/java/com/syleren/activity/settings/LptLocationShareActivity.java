/*
 * Settings screen for turning location sharing on or off and for opening the per-friend list. A
 * checkbox change goes through handleShareStateChange, which updates the visible buttons and text
 * and calls setAutoLocation on the sharing manager. The toggle row stays disabled while that
 * request is pending and is enabled again when handleMessage receives a success or failure
 * message. On failure the checkbox is flipped back with mRevertingShareState set, so the listener
 * sends no new request. Results from the friends screen and the system location settings arrive in
 * onActivityResult, and block-list messages hide the loading view and refresh the allowed count.
 */
package com.syleren.activity.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.syleren.R;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.LocationSharingManager;
import com.syleren.service.CoreServices;
import com.syleren.util.LptConstants;

public class LptLocationShareActivity extends Activity implements ILptServiceListener{

	/**
	 * Request code for the friends screen; the next two values are the result codes that screen
	 * sets.
	 */
	public static final int UPDATE_FRIENDS = 1;
	public static final int UPDATE_FRIENDS_MODIFIED = 10;
	public static final int UPDATE_FRIENDS_NO_CHANGE = 11;
	/**
	 * Request code for the system location settings screen.
	 */
	public static final int SETTINGS_UPDATE = 2;
	private CheckBox mShareState;
	private LocationSharingManager shareManager;
	/**
	 * True only while handleMessage rolls the checkbox back, so onCheckedChanged ignores that
	 * programmatic change.
	 */
	private boolean mRevertingShareState;
	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    this.setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
	    this.setContentView(R.layout.activity_location_sharing);
	    shareManager = CoreServices.getLocationSharingManager();
	    setUpTitleBar();
	    // Both calls read the manager's current state so the screen matches it before the checkbox
	    // is wired.
	    populateButtons(shareManager.isLocationEnabled());
	    populateTextFields(shareManager.isLocationEnabled());
	    

	    CoreServices.getLocationSharingManager().addListener(this);
	    
	    findViewById(R.id.location_share_friend_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				Intent friendSettingIntent = new Intent("android.intent.action.loopt.locationshare.friends");
				startActivityForResult(friendSettingIntent, UPDATE_FRIENDS);
				
			}
		});
	    
	    mShareState = (CheckBox) findViewById(R.id.location_sharing_checkbox);
	    // Set before the listener is attached so this initial value does not trigger
	    // handleShareStateChange.
	    mShareState.setChecked(shareManager.isLocationEnabled());
	    mShareState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(mRevertingShareState)
				{
					return;
				}
				handleShareStateChange(isChecked);
				FlurryManager.traceEvent("Location_Sharing_Refresh_Toggled", 
						FlurryManager.getMapTuple("Location_Sharing_New_State", 
								(isChecked)?"Location_Sharing_Enabled":"Location_Sharing_Disabled"));
			}
		});
	    
	    findViewById(R.id.location_sharing_toggle_layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				//If we have no location providers available, and the user is not attempting to turn off refresh mode 
				if(!mShareState.isChecked() && !CoreServices.getUserState().isLocationProvidersAvailability())
				{
					// Sharing cannot be turned on without a provider, so the user is offered the
					// system settings instead of a toggle.
					populateSettingsLinkDialog();
				}
				else
				{
					// The row stays disabled until handleMessage receives a refresh-updated or
					// refresh-failed message, so a second tap cannot send another request while
					// the first is pending.
					v.setEnabled(false);
					// Toggling the checkbox fires its listener, which applies the new state.
					mShareState.setChecked(!mShareState.isChecked());
				}
			}

		});
	}
	
	protected void populateSettingsLinkDialog()
	{
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(R.string.location_share_no_location_provider);
		alertDialogBuilder.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int whichButton) {
				 dialog.dismiss();
				 Intent friendSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				 // The result arrives in onActivityResult under SETTINGS_UPDATE, where sharing is
				 // switched on if a provider has become available.
				 startActivityForResult(friendSettingIntent, SETTINGS_UPDATE);
			 }
		 });

		// A null listener lets the No button just close the dialog.
		alertDialogBuilder.setNegativeButton(R.string.alert_dialog_no, null);		   
		alertDialogBuilder.create().show();
	}
	
	private void populateButtons(boolean lptEnabled)
	{
		 // The friends button and its description are shown only while sharing is on.
		 if (lptEnabled)
		 {
			 findViewById(R.id.location_share_friend_button).setVisibility(ImageButton.VISIBLE);
			 findViewById(R.id.location_share_allowlist_description).setVisibility(View.VISIBLE);
		 }
		 else
		 {
			 findViewById(R.id.location_share_friend_button).setVisibility(ImageButton.GONE);
			 findViewById(R.id.location_share_allowlist_description).setVisibility(View.GONE);
		 }
	}
	
	@Override
	protected void onDestroy()
	{
	    super.onDestroy();
	    CoreServices.getLocationSharingManager().removeListener(this);
	}
	
	private void setUpTitleBar()
	{
    	View titleBar = findViewById(R.id.loopt_global_bar);
    	
    	View menuIcon = (View) findViewById(R.id.main_menu);
		menuIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FlurryManager.traceEvent("Global_Main_Menu_Button", FlurryManager.getMapTuple("Calling_From", "Location_Sharing"));
				Intent mainMenuIntent = new Intent("android.intent.action.loopt.mainmenu");
				mainMenuIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				LptLocationShareActivity.this.finish();
				startActivity(mainMenuIntent);
			}
		});
    	
    	TextView titleText = (TextView) titleBar.findViewById(R.id.screen_title);
    	titleText.setText(getString(R.string.location_share_title));
		ImageButton mHelpIcon = (ImageButton) titleBar.findViewById(R.id.right_button);
    	mHelpIcon.setImageResource(R.drawable.ic_all_help);
    	mHelpIcon.setVisibility(View.VISIBLE);

    	mHelpIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FlurryManager.traceEvent("Help_Screen_Displayed", FlurryManager.getMapTuple("Calling_From", "Location_Sharing"));
				Intent helpIntent = new Intent("android.intent.action.loopt.help");
				helpIntent.putExtra("help_option", LptConstants.DISPLAY_LOCATION_SHARING_HELP);
				helpIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(helpIntent);
			}
		});
	}
		
	protected void handleShareStateChange(boolean isChecked)
	{
		// The display changes before the manager call, so the screen shows the new state at once;
		// a later failure message restores the old one.
		populateButtons(isChecked);
		populateTextFields(isChecked);
		shareManager.setAutoLocation(isChecked);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    if (requestCode == UPDATE_FRIENDS) 
	    {
	       // MODIFIED means the friends screen sent a new block list, and the loading view stays
	       // up until a block-list updated or failed message hides it; NO_CHANGE leaves the screen
	       // as it is.
	       if (resultCode == LptLocationShareActivity.UPDATE_FRIENDS_MODIFIED)
	       {
	    	   findViewById(R.id.loading).setVisibility(View.VISIBLE);
	       }
	    }
	    else if(requestCode == SETTINGS_UPDATE)
	    {
	    	// Providers are checked again because the user may leave settings without enabling
	    	// one; in that case nothing changes.
	    	if(CoreServices.getUserState().isLocationProvidersAvailability())
	    	{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// This follows the same disable-then-toggle order as a tap on the row.
						// When the box was unchecked, the listener runs
						// handleShareStateChange(true).
						findViewById(R.id.location_sharing_toggle_layout).setEnabled(false);
						mShareState.setChecked(true);
					}
				});
	    	}
	    }
	}

	@Override
	public Object handleMessage(int serviceID, int messageID, Object data)
	{
		if (serviceID == ServiceRegistry.SERVICE_LOCATION_SHARING)
		{
			if(messageID == LocationSharingManager.LOCATION_SHARING_BLOCK_LIST_UPDATED)
			{
				runOnUiThread(new Runnable()
				{
					
					@Override
					public void run()
					{
						findViewById(R.id.loading).setVisibility(View.GONE);
						// Re-reads the allowed count, which the new block list may have changed.
						populateTextFields(shareManager.isLocationEnabled());
					}
				});
			}
			else if(messageID == LocationSharingManager.LOCATION_SHARING_REFRESH_UPDATED)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Ends the pending state that began with the row tap.
						findViewById(R.id.location_sharing_toggle_layout).setEnabled(true);
					}
				});
			}
			else if (messageID == LocationSharingManager.LOCATION_SHARING_REFRESH_UPDATE_FAILED)
			{
				// The refresh failure toast appears only while this screen has focus.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if(hasWindowFocus())
						{
							Toast.makeText(LptLocationShareActivity.this, R.string.location_share_change_refresh_failure_toast, Toast.LENGTH_LONG).show();
						}
						// The checkbox still holds the value that failed, so its negation is the
						// state before the tap; for example, a failed switch-on leaves it checked
						// and this restores false.
						boolean previousState = !mShareState.isChecked();
						// The guard stops the listener from calling handleShareStateChange and
						// sending another request. Because the listener is skipped, buttons and
						// text are updated by hand below.
						mRevertingShareState = true;
						mShareState.setChecked(previousState);
						mRevertingShareState = false;
						populateButtons(previousState);
						populateTextFields(previousState);
						findViewById(R.id.location_sharing_toggle_layout).setEnabled(true);
					}
				});
			}
			else if (messageID == LocationSharingManager.LOCATION_SHARING_BLOCK_LIST_UPDATE_FAILED)
			{
				runOnUiThread(new Runnable()
				{
					
					@Override
					public void run()
					{
						// The loading view shown after a friends-list change is hidden on failure
						// as well as on success.
						Toast.makeText(LptLocationShareActivity.this, R.string.location_share_change_block_list_failure_toast, Toast.LENGTH_LONG).show();
						findViewById(R.id.loading).setVisibility(View.GONE);
					}
				});
			}
		}
		
		return null;
	}
	
	protected void populateTextFields(boolean lptEnabled)
	{
		// Example: with 1 allowed friend the count reads "1" and the single pronoun is used, while
		// 0 picks the nobody pronoun and 2 or more the many pronoun. When sharing is off the count
		// shows "0" whatever the list holds.
		if(lptEnabled)
		{
			String allowCount = Integer.toString(shareManager.getAllowedListSize());
			((TextView) findViewById(R.id.location_share_block_count)).setText(allowCount);
			String secondaryPronoun;
			if(shareManager.getAllowedListSize() == 0)
			{
				secondaryPronoun = getString(R.string.location_share_on_nobody_pronoun);
			}
			else if((shareManager.getAllowedListSize() == 1))
			{
				secondaryPronoun = getString(R.string.location_share_on_single_pronoun);
			}
			else
			{
				secondaryPronoun = getString(R.string.location_share_on_many_pronoun);
			}
			((TextView) findViewById(R.id.location_share_message)).setText(getString(R.string.location_share_on_message, allowCount, secondaryPronoun));
		}
		else {
			((TextView) findViewById(R.id.location_share_block_count)).setText("0");
			((TextView) findViewById(R.id.location_share_message)).setText(getString(R.string.location_share_off_message));
		}
	}
	
	@Override
	protected void  onStart()
	{
		super.onStart();
		FlurryManager.startFlurrySession(this);
	}
	
	@Override
	protected void 	onStop()
	{
		super.onStop();
		FlurryManager.stopFlurrySession(this);
	}
}
