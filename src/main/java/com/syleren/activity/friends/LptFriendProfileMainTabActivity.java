/*
 * Shows one friend's profile as a tabbed screen: onCreate finds the friend from intent extras,
 * fills the header and title bar, then hosts Places, Recent Activity and, for Loopt friends other
 * than the user, Friends tabs as child activities. Ping, call, SMS and map requests go through
 * dispatchAction to the shared LptCommandCenter, while say-something and remove-friend are handled
 * here. A ping flagged in the intent is shown as a dialog on first start, and its PongPacket reply
 * comes back through networkEvent. Everything after the lookup needs the friend to be found;
 * otherwise only the bare layout is shown.
 */
package com.syleren.activity.friends;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.syleren.R;
import com.syleren.data.LptContactAction;
import com.syleren.data.friend.LptFriend;
import com.syleren.extension.LptImageView;
import com.syleren.framework.inf.ILoadingNotifiable;
import com.syleren.framework.inf.ILptFlurryActivity;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.helper.LptCommandCenter;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.LptFriendDataManager;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.friends.PongPacket;
import com.syleren.service.CoreServices;
import com.syleren.util.LptConstants;
import com.syleren.util.LptUtil;

public class LptFriendProfileMainTabActivity extends TabActivity implements
ILptNetworkListener, ILoadingNotifiable, TabHost.OnTabChangeListener,
ILptFlurryActivity, ILptServiceListener {

    /**
     * Tab tags, used both when adding tabs and when switching to or tracing a tab by tag.
     */
    public static final String TAB_PLACES = "Places";
    public static final String TAB_FOF = "Friends";
    public static final String TAB_RECENT = "Recent Activity";


    /**
     * Menu item ids, each a distinct offset from Menu.FIRST so onOptionsItemSelected can switch on
     * them.
     */
    public static final int MENU_SAY_SOMETHING = Menu.FIRST;
    public static final int MENU_CALL = Menu.FIRST + 1;
    public static final int MENU_PING = Menu.FIRST + 2;
    public static final int MENU_SMS = Menu.FIRST + 3;
    public static final int MENU_MAP = Menu.FIRST + 4;
    public static final int MENU_REMOVE = Menu.FIRST + 5;

    protected LayoutInflater mInflater;

    private LptFriend mSelectedFriend;

    private TabHost mTabHost;

    protected LptCommandCenter mCommandCenter;

    /**
     * Set from the intent in onCreate and cleared after the first onStart, so the received-ping
     * dialog is shown at most once per instance.
     */
    private boolean hasPingPong = false;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_friends_profile_tab);

        mInflater = LayoutInflater.from(this);
        ViewStub basicInfoStub = (ViewStub)findViewById(R.id.profile_stub);
        // The stub must be inflated before friend_profile can be looked up below.
        basicInfoStub.inflate();

        boolean isFacebookFriend = getIntent().getBooleanExtra("is_facebook_friend", false);

        // Facebook friends are looked up by a long id (0 when the extra is missing), Loopt friends
        // by their id bytes.
        if (isFacebookFriend) {
            long facebookId = getIntent().getLongExtra("facebook_id", 0);
            mSelectedFriend = CoreServices.getFriendDataManager().findMatchingFacebookFriend(facebookId);
        } else {
            byte[] friendId = getIntent().getByteArrayExtra("friend_id");
            mSelectedFriend = CoreServices.getFriendDataManager().findMatchingLooptFriend(friendId);
        }
        
        // When no friend matches, the tabs, command center and ping flag are never set up, so
        // later handlers must cope with null mTabHost and mCommandCenter.
        if (mSelectedFriend != null) {
        	hasPingPong = getIntent().getBooleanExtra("ping_pong", false);

	        ViewGroup mInfoWindow = (ViewGroup) findViewById(R.id.friend_profile);
	        mInfoWindow.setVisibility(View.VISIBLE);
	        bindFriendDataToBasicInfoView(mInfoWindow, mSelectedFriend);
	
	        //populate screen title with friend's display name and menu buttons
	        populateGlobalTitleBar();
	        mTabHost = (TabHost) getTabHost();
	        mTabHost.setup();
	        mTabHost.setOnTabChangedListener(this);
	
	        Intent mFoFIntent = null;
	        Intent mPlaceIntent;
	        Intent mRecentIntent;
	
	        // Each branch keys the child activities the same way the friend was found: facebook_id
	        // for Facebook friends, friend_id bytes otherwise.
	        if (isFacebookFriend) {
	            mPlaceIntent = new Intent("android.intent.action.loopt.facebook.friend.place");
	            mPlaceIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            mPlaceIntent.putExtra("facebook_id", mSelectedFriend.getFacebookId());
	            mRecentIntent = new Intent("android.intent.action.loopt.facebook.journal");
	            mRecentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            mRecentIntent.putExtra("facebook_id", mSelectedFriend.getFacebookId());
	        }
	        else {
	            mPlaceIntent = new Intent("android.intent.action.loopt.friend.place");
	            mPlaceIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            mPlaceIntent.putExtra("friend_id", mSelectedFriend.getFriendId().getBytes());
	            mRecentIntent = new Intent("android.intent.action.loopt.journal");
	            mRecentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            mRecentIntent.putExtra("friend_id", mSelectedFriend.getFriendId().getBytes());
	
	            // The Friends tab is only built for a Loopt friend who is not the current user;
	            // Facebook friends and the user's own profile get just two tabs.
	            if (!CoreServices.getFriendDataManager().isMySelf(mSelectedFriend.getFriendId())) {
	                mFoFIntent = new Intent("android.intent.action.loopt.fof");
	                mFoFIntent.putExtra("friend_id", mSelectedFriend.getFriendId().getBytes());
	                mFoFIntent.putExtra("ListViewDisplayMode", LptConstants.DISPLAY_FRIENDS_OF_SINGLE_FRIEND);
	            }
	        }
	
	        // Tab indexes follow insertion order: Places is 0, Recent Activity 1, Friends 2 when
	        // present.
	        mTabHost.addTab(mTabHost.newTabSpec(TAB_PLACES)
	                .setIndicator(buildIndicator(R.string.tab_places))
	                .setContent(mPlaceIntent));
	        mTabHost.addTab(mTabHost.newTabSpec(TAB_RECENT)
	                .setIndicator(buildIndicator(R.string.tab_recent_activity))
	                .setContent(mRecentIntent));
	        if (mFoFIntent != null) {
	            mTabHost.addTab(mTabHost.newTabSpec(TAB_FOF)
	                    .setIndicator(buildIndicator(R.string.tab_fof))
	                    .setContent(mFoFIntent));
	        }
	
	        mCommandCenter = new LptCommandCenter(this);
	        mCommandCenter.setSelectedFriend(mSelectedFriend);
	
	        // With no tab_to_focus extra the index defaults to 1, which selects Recent Activity.
	        int defaultTabIndex = getIntent().getIntExtra("tab_to_focus", 1);
	        mTabHost.setCurrentTab(defaultTabIndex);
        }
    }

    /**
     * Facebook friends load their picture from a URL and show the friend-type icon; Loopt friends
     * load by picture id with image type 0, hide the icon and get a tap handler that opens the
     * full image.
     */
    private void bindFriendDataToBasicInfoView(View viewToBindTo, LptFriend friend) {
        TextView tv = (TextView) viewToBindTo.findViewById(R.id.name);
        tv.setText(friend.getDisplayName());

        LptImageView profilePhoto = (LptImageView)viewToBindTo.findViewById(R.id.profile_photo);

        if (mSelectedFriend.isFacebookFriend()) {
            profilePhoto.loadGenericImage(friend.getPictureUrl());
            View looptIcon = viewToBindTo.findViewById(R.id.friend_type_image);
            looptIcon.setVisibility(View.VISIBLE);
        } else {
            profilePhoto.loadImage(mSelectedFriend.getPictureId().getBytes(), (byte) 0);
            View looptIcon = viewToBindTo.findViewById(R.id.friend_type_image);
            looptIcon.setVisibility(View.GONE);
            
            // The friend is stored as the view's tag so the click handler reads it back from the
            // view rather than from the field.
            profilePhoto.setTag(mSelectedFriend);
            profilePhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object cookie = v.getTag();
                    if (cookie instanceof LptFriend) {
                        LptFriend mFriend = (LptFriend)cookie;
        
                        // A tap does nothing when the friend has no picture id or an empty one.
                        if (mFriend.getPictureId() != null && !mFriend.getPictureId().isEmpty()) {
                            Intent intent = new Intent("android.intent.action.loopt.image.display");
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
     * Sets the title to the friend's name and wires the bar's two buttons: main menu traces a
     * Flurry event and starts the main menu with CLEAR_TOP, while the right button opens this
     * screen's options menu.
     */
    private void populateGlobalTitleBar() {
        View globalBar = findViewById(R.id.loopt_global_bar);
        if (mSelectedFriend != null) {
            TextView tv = (TextView) findViewById(R.id.screen_title);
            tv.setText(mSelectedFriend.getDisplayName());
        }

        View mainMenu = globalBar.findViewById(R.id.main_menu);
        mainMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryManager.traceEvent("Global_Main_Menu_Button",
                        FlurryManager.getMapTuple("Calling_From", "Friend_Profile"));
                Intent intent = new Intent("android.intent.action.loopt.mainmenu");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        ImageButton command = (ImageButton) globalBar.findViewById(R.id.right_button);
        command.setImageResource(R.drawable.a_menu_action);
        command.setVisibility(View.VISIBLE);
        command.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMenu();
            }
        });
    }

    /**
     * Opens panel 0, the window's options panel, using a synthesized menu-key press, so the
     * title-bar button shows the same menu as the hardware key.
     */
    public void openMenu() {
        getWindow().openPanel(0, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
    }

    /**
     * Inflating against the tab widget with attachToRoot false gives the indicator proper layout
     * params while leaving the TabHost to attach it.
     */
    private View buildIndicator(int resId) {
        TextView indicator = (TextView) getLayoutInflater().inflate(R.layout.item_tab_indicator,
                getTabWidget(), false);
        indicator.setText(resId);

        return indicator;
    }

    @Override
    public void showSpinner(final boolean inputVisible) {
        // Visibility is changed on the UI thread, so callers may report loading from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.loading).setVisibility(inputVisible ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryManager.startFlurrySession(this);
        // Only reached when a friend was found, since hasPingPong stays false otherwise.
        if (hasPingPong) {
        	onPing();
        	hasPingPong = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryManager.stopFlurrySession(this);
    }

    /**
     * Uses the ping_message extra as the dialog text when present, otherwise a default built from
     * the friend's first name; only the positive button sends a PongPacket with the current
     * location, and the negative button just closes.
     */
    public void onPing() {
        // two options:
        //  the user sent a message with the ping
        //  the user did not send a message with the ping

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View titleView = LayoutInflater.from(this).inflate(R.layout.dialog_title, null);
        TextView title = (TextView) titleView.findViewById(R.id.dialog_title_text);
        title.setText(getString(R.string.ping_receive_title, mSelectedFriend.getFirstName()));
        builder.setCustomTitle(titleView);
        if (getIntent().hasExtra("ping_message")) {
            builder.setMessage(getIntent().getExtras().getString("ping_message"));
        } else {
            builder.setMessage(getString(R.string.ping_receive_default_message, mSelectedFriend.getFirstName(), mSelectedFriend.getFirstName()));
        }
        builder.setPositiveButton(R.string.ping_receive_share_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // send the PongPacket away
                PongPacket pong = new PongPacket(mSelectedFriend.getFriendId(),
                        CoreServices.getLocationManager().getMyLocation(true));
                // This activity is the network listener, so the result arrives in networkEvent,
                // which toasts success or failure.
                CoreServices.getNetworkProvider().executeRequestAsync(pong, LptFriendProfileMainTabActivity.this);
                FlurryManager.traceEvent("Pong_Sent");
            }
        });

        builder.setNegativeButton(R.string.ping_receive_cancel_button, null);

        builder.create().show();

    }

    /**
     * Ping is always offered; the other items need a Loopt friend, and call and SMS also need a
     * non-empty mobile number. Say-something and call use order 0, so they sort ahead of the
     * order-1 items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_PING, 1, R.string.action_ping).setIcon(R.drawable.ic_menu_ping);
        if (mSelectedFriend != null && !mSelectedFriend.isFacebookFriend()) {
            menu.add(Menu.NONE, MENU_SAY_SOMETHING, 0, R.string.menu_saysomething).setIcon(R.drawable.ic_menu_comment);
            if (mSelectedFriend.getMobile() != null && !mSelectedFriend.getMobile().equals("")) {
                menu.add(Menu.NONE, MENU_CALL, 0, R.string.action_call).setIcon(R.drawable.ic_menu_call);
                menu.add(Menu.NONE, MENU_SMS, 1, R.string.action_sms).setIcon(R.drawable.ic_menu_send_message);
            }
            menu.add(Menu.NONE, MENU_MAP, 1, R.string.action_map).setIcon(R.drawable.ic_menu_map);
            menu.add(Menu.NONE, MENU_REMOVE, 1, R.string.action_remove_friend).setIcon(R.drawable.ic_menu_remove_friend);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_SAY_SOMETHING:
            onSaySomethingClick();
            break;
        case MENU_CALL:
            dispatchAction((byte) 2);
            break;
        case MENU_PING:
            // Facebook friends use action type 6 and everyone else type 1, matching onPingClick.
            if (null != mSelectedFriend && mSelectedFriend.isFacebookFriend()) {
                dispatchAction((byte) 6);
            } else {
                dispatchAction((byte) 1);
            }
            break;
        case MENU_MAP:
            dispatchAction((byte) 3);
            break;
        case MENU_SMS:
            dispatchAction((byte) 5);
            break;
        case MENU_REMOVE:
            showRemoveDialog();
            break;
        default:

        }

        // Every case, handled or not, still falls through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Confirming passes the friend's id bytes and this activity to removeFriend; handleMessage
     * then finishes the screen on message 100 or toasts a failure on 101.
     */
    private void showRemoveDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).setCustomTitle(
                LptUtil.getCustomDialogTitle(this, R.string.alert_dialog_warning)).setMessage(
                        getResources().getString(
                                R.string.alert_dialog_journal_remove_friend,
                                mSelectedFriend.getDisplayName()))
                                .setPositiveButton(R.string.alert_dialog_ok,
                                        new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        CoreServices.getFriendDataManager().removeFriend(mSelectedFriend.getFriendId().getBytes(), LptFriendProfileMainTabActivity.this);
                                        FlurryManager.traceEvent("Friend_Profile_Remove_Friend");
                                    }
                                }).setNegativeButton(R.string.alert_dialog_cancel, null)
                                .create();

        dialog.show();
    }

    /**
     * Does nothing when onCreate found no friend, because then mCommandCenter was never created.
     * The friend's id bytes travel as the action's cookie.
     */
    private void dispatchAction( byte actionType ) {
        if ( null != mSelectedFriend && null != mCommandCenter ) {
            LptContactAction action = new LptContactAction(this);
            action.setmType(actionType);
            action.setCookie(mSelectedFriend.getFriendId().getBytes());
            mCommandCenter.handleContactAction(action);
        }
    }

    /**
     * Any exception from dispatching is swallowed, so a failed ping leaves the screen unchanged.
     */
    public void onPingClick( View view ) {
        try{
            if (null != mSelectedFriend && mSelectedFriend.isFacebookFriend()) {
                dispatchAction((byte) 6);
            } else {
                dispatchAction((byte) 1);
            }
        }catch(Exception e){
            // do nothing for the moment

        }
    }

    /**
     * Switches to the Recent Activity tab first so getCurrentActivity returns that tab's child. A
     * JournalActivity opens its add-comment UI; an FBFriendRecentActivity instead gets action 6,
     * the same as a Facebook ping. When onCreate found no friend, the null mTabHost throws and the
     * catch swallows it.
     */
    public void onSaySomethingClick() {
        try{
            mTabHost.setCurrentTabByTag(TAB_RECENT);
            Activity current = getCurrentActivity();
            if ( current instanceof JournalActivity){
                JournalActivity journalActivity = ((JournalActivity)current);
                journalActivity.showAddCommentUI(null);
            }else if ( current instanceof FBFriendRecentActivity){
                dispatchAction((byte) 6);
            }
        }catch(Exception e){
            // do nothing for the moment
        }
    }

    /**
     * Only PongPacket responses are handled: status 0 picks the success text, anything else the
     * failure text, and the toast is posted with runOnUiThread.
     */
    @Override
    public void networkEvent(int status, NetworkPacket responsePacket) {
        // fire off a toast of either pong succeeded or failed
        if (responsePacket instanceof PongPacket) {
            final String s;
            if (status == 0) {
                s = getString(R.string.pong_success_message);
            } else {
                s = getString(R.string.pong_failure_message);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(LptFriendProfileMainTabActivity.this, s,  Toast.LENGTH_SHORT).show();
                }});
        }
    }

    /**
     * Only Recent Activity and Places are traced; switching to the Friends tab logs nothing.
     */
    @Override
    public void onTabChanged(String tabId) {
        if (tabId == TAB_RECENT) {
            FlurryManager.traceEvent("Friend_Profile_View_Recent");
        } else if (tabId == TAB_PLACES) {
            FlurryManager.traceEvent("Friend_Profile_View_Places");
        }
    }

    @Override
    public String getFlurryScreenName() {
        return "Friend_Profile";
    }

    /**
     * Only service 30 is handled: message 100 closes the screen, 101 shows a failure toast on the
     * UI thread, and every call returns null.
     */
    @Override
    public Object handleMessage(int serviceId, int messageId, Object payload) {
        // if the message indicates that a friend was removed, then gracefully quit
        if (serviceId == ServiceRegistry.SERVICE_REMOVE_FRIEND) {
            if (messageId == LptFriendDataManager.MSG_REMOVE_FRIEND_SUCCESS) {
                finish();
            } else if (messageId == LptFriendDataManager.MSG_REMOVE_FRIEND_FAILED) {
                // present a toast notifying of a failure...
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LptFriendProfileMainTabActivity.this, "Failed to remove friend " + mSelectedFriend.getDisplayName(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
        return null;
    }

    /**
     * Passing true hides the layout and false shows it.
     */
    public void showFriendInfo(boolean inputVisible) {
        View friendInfoView = findViewById(R.id.friend_info_layout);
        friendInfoView.setVisibility(inputVisible ? View.GONE : View.VISIBLE);
    }
}
