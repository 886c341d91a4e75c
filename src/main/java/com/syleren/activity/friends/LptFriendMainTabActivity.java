/*
 * Hosts three friend views as tabs in a TabHost, the nearby view, the recent journal and the
 * by-name list, each started from an intent action, under a custom title bar with a main menu
 * button and an invite button. The first tab shown comes from the "tab_to_focus" extra. Tab
 * changes are logged as Flurry events, a Flurry session stays open from onStart to onStop, and
 * showSpinner lets loading code toggle the shared loading view from any thread.
 */
package com.syleren.activity.friends;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.syleren.R;
import com.syleren.framework.inf.ILoadingNotifiable;
import com.syleren.managers.FlurryManager;

public class LptFriendMainTabActivity extends TabActivity implements ILoadingNotifiable, TabHost.OnTabChangeListener {
    
    /**
     * Each tag is the id given to newTabSpec and passed back to onTabChanged; each index matches
     * the order tabs are added, so it can be sent as "tab_to_focus".
     */
    public static final String TAB_NEARBY = "hotDeal";
    public static final int TAB_NEARBY_INDEX = 0;
    
    public static final String TAB_RECENT = "friendList";
    public static final int TAB_RECENT_INDEX = 1;
    
    public static final String TAB_NAME = "category";
    public static final int TAB_NAME_INDEX = 2;

    private TabHost mTabHost;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window title is removed before setContentView, as Android requires; the layout
        // supplies its own title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_friends_tab);
        populateGlobalTitleBar();
        
        mTabHost = getTabHost();
        // IMPORTANT: setup the TabHost after setContentView
        mTabHost.setup();
        mTabHost.setOnTabChangedListener(this);
        
        // Set Tab
        mTabHost.addTab(
                mTabHost.newTabSpec(TAB_NEARBY).setIndicator(buildIndicator(R.string.tab_friend_nearby)).setContent(
                        new Intent("android.intent.action.loopt.friend.nearby").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
        
        // The recent tab opens the lately activity with journal_type 1.
        mTabHost.addTab(mTabHost.newTabSpec(TAB_RECENT).setIndicator(buildIndicator(R.string.tab_friend_recent)).setContent(
                new Intent("android.intent.action.loopt.lately").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(
                        "journal_type", 1)));
        
        mTabHost.addTab(mTabHost.newTabSpec(TAB_NAME).setIndicator(buildIndicator(R.string.tab_friend_name)).setContent(
                new Intent("android.intent.action.loopt.friend.list").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
        
        // Index 0, the nearby tab, is used when the extra is missing.
        int defaultTabIndex = getIntent().getIntExtra("tab_to_focus", TAB_NEARBY_INDEX);
        mTabHost.setCurrentTab(defaultTabIndex);
    }
    
    private void populateGlobalTitleBar() {
        View globalBar = findViewById(R.id.loopt_global_bar);
        ((TextView) findViewById(R.id.screen_title)).setText("Friends");
        
        View mainMenu = globalBar.findViewById(R.id.main_menu);
        mainMenu.setOnClickListener(new View.OnClickListener() {            
            public void onClick(View v) {
                FlurryManager.traceEvent("Global_Main_Menu_Button",
                        FlurryManager.getMapTuple("Calling_From",
                                "Friend_Tabs"));
                Intent intent = new Intent("android.intent.action.loopt.mainmenu");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        
        // Right button should be a INVITE or other Friends related menu.
        ImageButton command = (ImageButton) globalBar.findViewById(R.id.right_button);
        // The shared right button becomes the invite button on this screen.
        command.setImageResource(R.drawable.a_global_title_button_friend_menu);
        command.setVisibility(View.VISIBLE);
        command.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FlurryManager.traceEvent("Friends_List_Add_Friends_Menu");
                Intent intent = new Intent("android.intent.action.loopt.invite");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }
    
    private View buildIndicator(int textRes) {
        // Inflated against the tab widget without attaching, so the TabHost can add it; the colour
        // selector changes the text with the tab's selected state.
        TextView indicator = (TextView) getLayoutInflater().inflate(R.layout.item_tab_indicator,
                getTabWidget(), false);
        indicator.setTextColor(getResources().getColorStateList(R.color.tab_text_selector));
        indicator.setText(textRes);
        return indicator;
    }

    public void showSpinner(final boolean visible) {
        // Posted to the UI thread so loading code on any thread can toggle the spinner.
        runOnUiThread(new Runnable() {
            public void run() {
                findViewById(R.id.loading).setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
        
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

    public void onTabChanged(String tabId) {
        // Compares against the tag strings given to newTabSpec in onCreate; any other tag logs
        // nothing.
        if (tabId == LptFriendMainTabActivity.TAB_NAME) {
            FlurryManager.traceEvent("Friends_List_View_By_Name");
        } else if (tabId == LptFriendMainTabActivity.TAB_NEARBY) {
            FlurryManager.traceEvent("Friends_List_View_Nearby");
        } else if (tabId == LptFriendMainTabActivity.TAB_RECENT) {
            FlurryManager.traceEvent("Friends_List_View_Recent");
        }
    }
}
