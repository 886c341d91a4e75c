/*
 * Shows whether a Twitter account is linked and lets the user link or unlink it. onCreate sets the
 * status text and button label from the setting data manager's link flag. A tap either sends an
 * asynchronous disconnect packet or opens the link-up screen for a result. On success, both paths
 * ask the setting data manager to reload the link setting, and the notification that comes back
 * through handleMessage redraws the screen and hides the spinner. The static mIsTwitterLinked
 * flag, written by setupButtonUI, is what onLinkClick reads to pick the path.
 */
package com.syleren.activity.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.syleren.R;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.SettingDataManager;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.TwitterDisconnectPacket;
import com.syleren.service.CoreServices;

/**
 * Twitter Link up, Disconnect
 *
 */
public class TwitterSettingActivity extends Activity implements ILptNetworkListener, ILptServiceListener {
	
	/**
	 * Passed to startActivityForResult in onLinkClick, so onActivityResult can recognise the
	 * link-up screen's result.
	 */
	private static final int 	TWITTER_LINK_REQUEST_CODE = 1;
	/**
	 * Static, so one value is shared by all instances of this activity; setupButtonUI rewrites it
	 * from the setting data manager each time it runs.
	 */
	private static boolean 		mIsTwitterLinked 		= false;
	private Button				mLinkButton				= null;
	private TextView			mTwitterStatusTxtView	= null;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Hide the window title; the layout provides its own title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_settings_twitter_link);
		
		mLinkButton 			= (Button)findViewById(R.id.av_btn_twitter_link);
		mTwitterStatusTxtView	= (TextView)findViewById(R.id.av_txt_twitter_status);
		
		// Set up IU.
		populateGlobalTitleBar();
		
		// Runs after both views are looked up, because it writes into both.
		setupButtonUI();
		CoreServices.getSettingDataManager().addSettingDataListener(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryManager.startFlurrySession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryManager.stopFlurrySession(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		CoreServices.getSettingDataManager().removeSettingDataListener(this);
	} 

	/**
     * Populate the global title area of the loopt global bar.
     */
    private void populateGlobalTitleBar() {
        View globalBar = findViewById(R.id.loopt_global_bar);
        /*
         * Populate screen title.
         */
        TextView screenTitle = (TextView) findViewById(R.id.screen_title);
        screenTitle.setText(R.string.setting_twitter_link_title);
        /*
         * Populate menu button.
         */
        View mainMenu = globalBar.findViewById(R.id.main_menu);
        mainMenu.setVisibility(View.VISIBLE);
        mainMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Transfer the user to the main menu.
                Intent intent = new Intent("android.intent.action.loopt.mainmenu");
                // CLEAR_TOP closes any activities stacked above an existing main menu instead of
                // stacking a new one on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                TwitterSettingActivity.this.startActivity(intent);
            }
        });
        
        /*
         * Populate the right button.
         */
        ImageButton rb = (ImageButton) globalBar.findViewById(R.id.right_button);
        // INVISIBLE hides the button but keeps its space in the bar.
        rb.setVisibility(View.INVISIBLE);
	}
	
    private void setupButtonUI() {
    	// Also re-run from handleMessage after a reload. runOnUiThread applies the change at once
    	// when already on the UI thread, as from onCreate, and otherwise posts it there.
    	if (CoreServices.getSettingDataManager().isTwitterLinkEnabled()) {
    		mIsTwitterLinked = true;
    		runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mTwitterStatusTxtView.setText(R.string.setting_twitter_link_connected_status);
					mLinkButton.setText(R.string.setting_twitter_link_disconnect_btn);
				}
			});
    	} else {
    		mIsTwitterLinked = false;
    		runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mTwitterStatusTxtView.setText(R.string.setting_twitter_link_disconnected_status);
					mLinkButton.setText(R.string.setting_twitter_link_connect_btn);
				}
			});
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
    	
    	if (requestCode == TWITTER_LINK_REQUEST_CODE) {
    		// A success does not change the linked state directly; the state is reloaded and
    		// applied when handleMessage hears back. Any other result, including backing out,
    		// shows the network coverage toast.
    		if (resultCode == Activity.RESULT_OK) {
    			// Refresh data manager / view
    			CoreServices.getSettingDataManager().getLooptLinkSetting(this, true);
    		} else {
    			Toast.makeText(TwitterSettingActivity.this, R.string.network_coverage, Toast.LENGTH_LONG).show();
    		}
        }
    }
    
    /**
     * The View argument is unused. When linked, it sends the disconnect and shows the spinner
     * until networkEvent or handleMessage hides it. When not linked, it opens the link-up screen
     * with the Twitter type, boxed as a Byte under loopt_linkup_type.
     */
    public void onLinkClick(View v){
    	
    	if (mIsTwitterLinked) {
    		TwitterDisconnectPacket request = new TwitterDisconnectPacket();
			CoreServices.getNetworkProvider().executeRequestAsync(request, this);			
			showSpinner(true);
    	} else {
    		Intent intent = new Intent("android.intent.action.loopt.linkupactivity");
    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		intent.putExtra("loopt_linkup_type", new Byte(LinkupActivity.TYPE_TWITTER));
    		startActivityForResult(intent, TWITTER_LINK_REQUEST_CODE);
    	}
    }
    
    /**
	 * This method shows or hides the spinning progress dialog. 
	 */
	public void showSpinner(final boolean visible) {
		// Goes through runOnUiThread so network and service callbacks can call it from any thread.
		TwitterSettingActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TwitterSettingActivity.this.findViewById(R.id.loading).setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	public void networkEvent(int message, NetworkPacket packet) {
		if (packet instanceof TwitterDisconnectPacket) {
			// Set the return result successfully.
			final TwitterDisconnectPacket response = (TwitterDisconnectPacket)packet;
			// A response code of 0 is success. setResult sets what this activity's caller receives
			// when it finishes, and the reload leads handleMessage to redraw the button as
			// unlinked.
			if (response.responseCode == 0) {
				setResult(Activity.RESULT_OK);
				// Refresh data manager / view
				CoreServices.getSettingDataManager().getLooptLinkSetting(this, true);
			} else {
				setResult(Activity.RESULT_CANCELED);
			}
			// Hidden on both outcomes; after a failure the button keeps its disconnect label.
			showSpinner(false);
		}
	}

	@Override
	public Object handleMessage(final int serviceID, final int messageID, Object data) {
		
		// Setting data manager notifications.
		if (serviceID == ServiceRegistry.SERVICE_SETTING_MANAGER) {
			// Only message 5 redraws the button; any other message from this service still hides
			// the spinner.
			if (messageID == SettingDataManager.MSG_LOOPT_LINK_CHANGED) {
				// Refresh data manager / view
				setupButtonUI();
			}
			showSpinner(false);
		}
		
		return null;
	}

}
