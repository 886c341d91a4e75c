/*
 * Shows the signed-in user's name and photo above two tabs, My Places and Recent Activity, each
 * hosting an activity started by intent with the user's friend id bytes as an extra. onCreate
 * registers with the me-settings manager, reads the user once into a field, then fills the header,
 * the title bar and the tabs; onDestroy unregisters. handleMessage redraws the name or photo on
 * the UI thread after successful settings updates. Check-in buttons start the check-in screen for
 * a result, and a successful result switches to Recent Activity and refreshes its journal, while
 * any other request code is passed to Facebook authorization. A Flurry session runs between
 * onStart and onStop.
 */
package com.syleren.activity.friends;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.facebook.handlers.FacebookManager;
import com.syleren.R;
import com.syleren.data.Guid;
import com.syleren.data.friend.LptFriend;
import com.syleren.extension.LptImageView;
import com.syleren.framework.inf.ILoadingNotifiable;
import com.syleren.framework.inf.ILptFlurryActivity;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.LptMeSettingsManager;
import com.syleren.service.CoreServices;

/**
 *  The "Me" screen. It hosts two tabs of its own: "My Places" and "Recent Activity". This screen
 *  also provides the user with buttons to perform a manual check in.
 *
 */
public class LptMeMainTabActivity extends TabActivity implements
        ILptServiceListener,
        ILoadingNotifiable,
        ILptFlurryActivity,
        TabHost.OnTabChangeListener{

	/*
	 * ---------------------------------------------------------------------------- Variables
	 * ----------------------------------------------------------------------------
	 */
	public static final String TAB_PLACES = "Places";
	public static final String TAB_RECENT = "Recent Activity";
	/**
	 * onActivityResult hands any other request code to Facebook authorization, so every check-in
	 * launch must use this value to get the journal refresh.
	 */
	private static final int CHECKIN_REQUEST_CODE = 100;

	protected LayoutInflater mInflater;

	private TabHost mTabHost;

	/**
	 * Completes the Facebook authorization flow for results that are not check in results.
	 */
	private FacebookManager mFacebookManager;
	/**
	 * May be null, in which case the header stays unbound, no settings button is shown, and both
	 * tabs get Guid.EMPTY as their friend id.
	 */
	private LptFriend me;

	/**
	 * {@inheritDoc}
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any view exists and removed in onDestroy; handleMessage posts its view
        // updates with runOnUiThread.
        CoreServices.getMeSettingsManager().addListener(this);
        // Must come before setContentView, since Android rejects window feature requests once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_friends_me_profile_tab);
        // Read before the three setup calls below, which all depend on this field.
        me = CoreServices.getFriendDataManager().getMe();
        mFacebookManager = CoreServices.getCoreService().getFacebookManager();
        bindFriendDataToBasicInfoView();
        populateGlobalTitleBar();

        populateTabs();
	}

	
	@Override
	protected void onResume() {
		super.onResume();
	}

	private void populateTabs() {
		// setup() must run on the host before tabs are added.
		mTabHost = getTabHost();

		// Setup the TabHost and TabWidget
		mTabHost.setup();
		
		// Set before the tabs are added, so the default switch to Recent Activity below goes
		// through onTabChanged.
		mTabHost.setOnTabChangedListener(this);
		
		
		// Add the tabs to the TabHost.
		// ---------------------------------
		
		Guid lookupGuid = (me == null) ? Guid.EMPTY : me.getFriendId();
		
		//Setup "My Places" tab.
		mTabHost.addTab(mTabHost.newTabSpec(TAB_PLACES)
						.setIndicator(buildIndicator(R.string.tab_my_places))
                        .setContent(new Intent("android.intent.action.loopt.friend.place")
                        				.setFlags(
                                                Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(
                                        		"friend_id",
                                                lookupGuid.getBytes())));

		
		
		// Setup "Recent Activity" tab.
		Intent journalIntent = new Intent("android.intent.action.loopt.journal");
		journalIntent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Same friend id bytes as the places tab, so both tabs show the same person.
		journalIntent.putExtra("friend_id", lookupGuid.getBytes());
		
		mTabHost.addTab(
                    mTabHost.newTabSpec(TAB_RECENT)
                            .setIndicator(buildIndicator(R.string.tab_my_activity))
                            .setContent(journalIntent));
		// Display Recent Activity by default
		mTabHost.setCurrentTabByTag(TAB_RECENT);
		

		// Each indicator child is the TextView built by buildIndicator, so the cast holds; the
		// color state list makes the text color follow the selected state.
		for (int i = 0; i < getTabWidget().getChildCount(); i++) {
			((TextView) getTabWidget().getChildAt(i)).setTextColor(getResources()
			        .getColorStateList(R.color.tab_text_selector));
		}
	}
	
	private void bindFriendDataToBasicInfoView() {
		if (me != null) {
			((TextView)findViewById(R.id.name)).setText(me.getDisplayName());
			
			LptImageView photoView = (LptImageView)findViewById(R.id.profile_photo);
			// Image type 0 here matches the image_type extra the click handler sends to the
			// viewer.
			photoView.loadImage(me.getPictureId().getBytes(), (byte) 0);
			// The friend is kept on the view's tag so the listener reads it from the clicked view
			// instead of the field.
			photoView.setTag(me);
	        photoView.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {
	                final Object cookie = v.getTag();
	                if (cookie instanceof LptFriend) {
	                    final LptFriend mFriend = (LptFriend) cookie;

	                    // The viewer opens only when a non-empty picture id exists; otherwise the
	                    // click does nothing.
	                    if (mFriend.getPictureId() != null && !mFriend.getPictureId().isEmpty()) {
	                        final Intent intent = new Intent("android.intent.action.loopt.image.display");
	                        intent.putExtra("image_id", mFriend.getPictureId().getBytes());
	                        intent.putExtra("image_type", (byte) 0);
	                        startActivity(intent);
	                    }
	                }
	            }

	        });

		}
	}

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        CoreServices.getMeSettingsManager().removeListener(this);
    }

    /**
     * This method is used to create the screen title bar.
     */
    private void populateGlobalTitleBar() {
        final View globalBar = findViewById(R.id.loopt_global_bar);
        final TextView titleBar = (TextView) findViewById(R.id.screen_title);

        titleBar.setText(R.string.btn_main_me);
        final View mainMenu = globalBar.findViewById(R.id.main_menu);
        mainMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FlurryManager.traceEvent("Global_Main_Menu_Button",
                        FlurryManager.getMapTuple("Calling_From", "Me_Profile"));
                Intent intent = new Intent("android.intent.action.loopt.mainmenu");

                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        // Without a loaded user the right button is left as the layout defines it and gets no
        // listener.
        if(me != null) {
            ImageButton rightButton = (ImageButton) globalBar.findViewById(R.id.right_button);
            rightButton.setImageResource(R.drawable.a_me_settings_action);
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivity(new Intent("android.intent.action.loopt.settings.my_profile"));
                }
            });
        }
    }

	public void openMenu() {
		// Opens the options menu by passing a synthetic menu key press.
		getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
	}

	private View buildIndicator(int textID) {
		// The tab widget is passed only for layout parameters; attachToRoot is false because the
		// TabHost attaches the indicator itself.
		TextView tv = (TextView) getLayoutInflater().inflate(
				R.layout.item_tab_indicator, getTabWidget(), false);
		tv.setText(textID);
		return tv;
	}

	@Override
	public void showSpinner(final boolean show) {
		// May be called off the UI thread, so the visibility change is posted to it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.loading).setVisibility(
						(show) ? View.VISIBLE : View.GONE);
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStart() {
		super.onStart();
		FlurryManager.startFlurrySession(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStop() {
		super.onStop();
		FlurryManager.stopFlurrySession(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Only check-in launches from this screen use request code 100.
	    if (requestCode == CHECKIN_REQUEST_CODE) {
	        if (resultCode == RESULT_OK) {
                // Switching tabs first makes getCurrentActivity return the journal tab's activity;
                // the instanceof check skips the refresh when it is not a JournalActivity.
                mTabHost.setCurrentTabByTag(TAB_RECENT);
                Activity current = getCurrentActivity();
                if (current instanceof JournalActivity) {
                    JournalActivity journalActivity = (JournalActivity) current;
                    journalActivity.refreshJournal();
                }
	        }
	    }
	    else {
	     // Completes the Facebook authorization flow.
	        if (mFacebookManager != null) {
	          // Runs only when the Facebook manager was obtained in onCreate.
	          mFacebookManager.getFacebook().authorizeCallback(requestCode, resultCode, data);
	        }
      }

	}

	/**
	 * Displays me settings screens when profile picture is clicked.
	 *
	 * @param v the picture
	 */
	public void onPictureClick(View v) {
		startActivity(new Intent("android.intent.action.loopt.settings.my_profile"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object handleMessage(int type, int code, Object data) {
		// Only settings-manager messages are handled; every call returns null.
		switch(type) {
		case ServiceRegistry.SERVICE_ME_SETTING_MANAGER:
			if (code == LptMeSettingsManager.NAME_UPDATE_SUCCESS) {
				runOnUiThread(new Runnable() {
					public void run() {
						// Rereads the display name from the me object fetched in onCreate.
						if (me != null) {
							((TextView)findViewById(R.id.name)).setText(me.getDisplayName());
						}
					}
				});
			}
			else if (code == LptMeSettingsManager.PHOTO_UPDATE_SUCCESS) {
				runOnUiThread(new Runnable() {
					public void run() {
						if (me != null) {
							((LptImageView)findViewById(R.id.profile_photo)).loadImage(me.getPictureId().getBytes(), (byte) 0);
						}
					}
				});
			}
			break;
		}

		return null;
	}
	
	
	public void showCheckIn(boolean inputVisible) {
        // The flag is inverted: showCheckIn(true) hides the check-in bar, showCheckIn(false) shows
        // it.
        findViewById(R.id.checkin_action_bar).setVisibility(inputVisible ? View.GONE : View.VISIBLE);
    }
	
	public void showFriendInfo(boolean inputVisible) {
	    // Same inversion as showCheckIn, applied to the friend info block.
	    findViewById(R.id.friend_info_layout).setVisibility(inputVisible ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onTabChanged(String tabId) {
		// Compared by reference, so these match when the host passes back the same constant
		// strings given to newTabSpec.
		if (tabId == TAB_RECENT ) {
			FlurryManager.traceEvent("Me_Profile_View_Recent");
		}
		else if (tabId == TAB_PLACES) {
			FlurryManager.traceEvent("Me_Profile_View_Places");
		}		
	}

    public void onTextClick(View v) {
        // The text button opens check-in without the camera extra.
        forwardToCheckinScreen(false);
    }
    
    public void onCameraClick(View v) {
        // The camera button asks check-in to show the camera.
        forwardToCheckinScreen(true);
    }
    
    private void forwardToCheckinScreen(boolean inputVisible) {
        Intent checkin = new Intent("android.intent.action.loopt.checkin");
        
        checkin.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        if (inputVisible) {
            // The extra is added only for the camera case; a text check-in sends no flag at all.
            checkin.putExtra("checkin_show_camera", true);
        }
        
        // Started for a result so a successful check-in refreshes Recent Activity in
        // onActivityResult.
        startActivityForResult(checkin, CHECKIN_REQUEST_CODE);
        
        FlurryManager.traceEvent("Check_In_Launched", FlurryManager.getMapTuple("Calling_From", "Me_Profile"));
    }

    @Override
    public String getFlurryScreenName() {
        return "Me_Profile";
    }


	public void onPlacesClick(View v) {
	    Intent checkin = new Intent("android.intent.action.loopt.checkin");
        
        // Unlike forwardToCheckinScreen, this launch sets no CLEAR_TOP flag and asks check-in to
        // show places, but it shares the same request code and result handling.
        checkin.putExtra("checkin_show_places", true);
        
        startActivityForResult(checkin, CHECKIN_REQUEST_CODE);
        
        FlurryManager.traceEvent("Check_In_Launched", FlurryManager.getMapTuple("Calling_From", "Me_Profile"));
    }

}
