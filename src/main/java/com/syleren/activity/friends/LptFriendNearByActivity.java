/*
 * Shows the friends reported nearby as a list: each row has a picture, name, place or location
 * label, check-in text and distance with time ago. Tapping a row opens the friend's profile, a
 * long press offers a map entry, and a row's place button opens place details. The array
 * mFriendsNearBy is the shared state: onCreate fills it, refreshFriendList replaces it on the UI
 * thread, and the adapter and setFallbackView read it. Service messages reaching handleMessage
 * drive list reloads and the spinner. Listeners added in onCreate are removed in onDestroy, and
 * the Facebook listener added in onStart is removed in onStop.
 */
package com.syleren.activity.friends;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.handlers.FacebookManager;
import com.facebook.handlers.FacebookPlacesController;
import com.syleren.R;
import com.syleren.data.Guid;
import com.syleren.data.LptContactAction;
import com.syleren.data.friend.LptCheckinInfo;
import com.syleren.data.friend.LptFriend;
import com.syleren.data.friend.LptLocationInfo;
import com.syleren.extension.LptImageView;
import com.syleren.framework.inf.ILptFlurryActivity;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.helper.LptCommandCenter;
import com.syleren.managers.DataProxy;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.ImageManager;
import com.syleren.managers.LptFriendDataManager;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;

/**
 * The activity passes itself as the listener for friend data and invitations and to the Facebook
 * places controller, so their callbacks arrive through handleMessage.
 */
public class LptFriendNearByActivity extends LptFriendBaseListActivity
        implements ILptFlurryActivity {

    public final String TAG = LptFriendNearByActivity.class.getSimpleName();

    /**
     * Rows currently shown. It is replaced as a whole, never edited in place; null or empty makes
     * setFallbackView show the empty-list layout.
     */
    LptFriend mFriendsNearBy[];
    FriendListAdapter mFriendListAdapter;

    LayoutInflater mInflator;

    /**
     * One scratch buffer shared by every row bind, so each use starts by clearing it.
     */
    StringBuilder mBuilder;

    /**
     * Exactly one of these two views is visible at a time, as chosen by setFallbackView.
     */
    View mMainContentView;
    View mFallbackView;

    /**
     * Options menu ids; the context menu id below is kept apart from them so the two menus' ids
     * never collide.
     */
    public static final int MENU_INVITE = Menu.FIRST;
    public static final int MENU_REFRESH = Menu.FIRST + 1;

    public static final int CONTEXT_MENU_ITEM_MAP = Menu.FIRST + 3;

    FacebookManager mFacebookManager;
    FacebookPlacesController mFBController;

    /**
     * Handle returned by getPendingInvitation in onStart, kept so onDestroy can give it back
     * through removeFriendDataProxy.
     */
    DataProxy mInvitatonProxy;

    /**
     * The friend comes from the row's ViewHolder cookie, which bindDataWithViewHolder sets, not
     * from the position, so header rows without a ViewHolder tag are ignored.
     */
    AdapterView.OnItemClickListener mFriendClickListener =
            new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapter, View view,
                        int position, long id) {
                    Object tag = view.getTag();
                    if (tag instanceof LptFriendNearByActivity.ViewHolder) {
                        LptFriendNearByActivity.ViewHolder holder =
                                (LptFriendNearByActivity.ViewHolder) tag;
                        LptFriend selectedFriend = (LptFriend) holder.cookie;
                        if (selectedFriend != null) {
                            Intent intent =
                                    new Intent(
                                            "android.intent.action.loopt.friend.profile_tab");
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Facebook friends are identified by their Facebook id and others by
                            // the raw bytes of their friend id; the is_facebook_friend flag tells
                            // the receiver which extra to read.
                            if (selectedFriend.isFacebookFriend()) {
                                FlurryManager
                                        .traceEvent("Friends_List_Facebook_Friend");
                                intent.putExtra(
                                        "is_facebook_friend", true);
                                intent.putExtra("facebook_id",
                                        selectedFriend.getFacebookId());
                            }
                            else {
                                intent.putExtra("is_facebook_friend",
                                        false);
                                intent.putExtra("friend_id",
                                        selectedFriend.getFriendId()
                                                .getBytes());
                            }
                            startActivity(intent);
                        }
                    }
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the lookups below, and both views must be found before
        // setFallbackView first runs.
        setContentView(R.layout.activity_loopt_friend_nearby);

        mInflator = LayoutInflater.from(this);

        mBuilder = new StringBuilder();

        // set up fall back.
        //
        mFallbackView = findViewById(R.id.empty_list_layout);
        TextView f =(TextView) findViewById(R.id.empty_list_message);
        f.setText(R.string.friend_no_nearby);
        // The add-friends button in the empty layout is forced visible for this screen.
        findViewById(R.id.empty_list_add_friends).setVisibility(View.VISIBLE);
        
        // main content view
        //
        mMainContentView = findViewById(R.id.friend_nearby_layout);

        // facebook manager
        //
        mFacebookManager = CoreServices.getCoreService().getFacebookManager();
        mFBController = new FacebookPlacesController(this, mFacebookManager,
                this);

        // friends nearby
        //
        mFriendsNearBy = removeMyself(CoreServices.getFriendDataManager()
                .getFriendsNearby());
        // Applies the first snapshot, so an empty nearby list shows the fallback at once.
        setFallbackView();
        // add listener
        //
        CoreServices.getFriendDataManager().addFriendDataListener(this);
        CoreServices.getFriendDataManager().addInvitationListener(this);

        // check pending invitation
        ListView mainList = getListView();
        // The invitation view is populated before the adapter is set on the same list.
        populateInvitationView(mainList);

        // context menu
        registerForContextMenu(mainList);

        // list adapter
        //
        mFriendListAdapter = new FriendListAdapter(this);
        setListAdapter(mFriendListAdapter);

        // click listener
        //
        mainList.setOnItemClickListener(mFriendClickListener);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A fresh pending-invitation request runs on every start; its proxy replaces the earlier
        // one, which is released here, and the last one is released in onDestroy.
        if (mInvitatonProxy != null) {
            CoreServices.getFriendDataManager().removeFriendDataProxy(
                    mInvitatonProxy);
        }
        mInvitatonProxy = CoreServices.getFriendDataManager().getPendingInvitation(
                this, true);

        // populate invitation view
        updatePendingInvitationView(View.GONE);

        // facebook check in
        mFacebookManager.addFBListener(mFBController);
        // The spinner shows only when onFBSyncUp(false) returns true; a later service 100 message,
        // or service 10 message 0, hides it in handleMessage.
        if (mFBController.onFBSyncUp(false)) {
            showSpinner(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the addFBListener call in onStart, so Facebook callbacks stop while the
        // activity is not visible.
        mFacebookManager.removeFBListener(mFBController);
    }

    @Override
    protected void onResume() {
        // refresh the location
        super.onResume();
        // Each return to the foreground asks for a new location.
        CoreServices.getLocationManager().refreshLocation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registrations made in onCreate and releases the last invitation proxy, from
        // onStart or refresh.
        CoreServices.getFriendDataManager().removeFriendDataListener(this);
        CoreServices.getFriendDataManager().removeFriendDataProxy(
                mInvitatonProxy);
        CoreServices.getFriendDataManager().removeInvitationListener(
                this);
    }

    /**
     * For example, a null or zero-length array shows the fallback and hides the list, and a single
     * friend does the reverse.
     */
    private void setFallbackView() {
        // set view
        if (mFriendsNearBy == null || mFriendsNearBy.length == 0) {
            mFallbackView.setVisibility(View.VISIBLE);
            mMainContentView.setVisibility(View.GONE);
        }
        else {
            mFallbackView.setVisibility(View.GONE);
            mMainContentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cached views of one row, stored as the row's tag. cookie holds the LptFriend last bound to
     * it and is read by the click and context-menu handlers.
     */
    class ViewHolder {
        ImageView friendTypeImage;
        LptImageView profileImageView;
        TextView nameView;
        TextView distanceTimeView;
        TextView messageView;
        Button placeView;
        TextView locationView;
        Object cookie;
    }

    /**
     * Reads the outer array directly, so after the array is swapped a call to notifyDataSetChanged
     * is enough to redraw. The context argument is not used.
     */
    private class FriendListAdapter extends BaseAdapter {

        public FriendListAdapter(Context context) {
        }

        public int getCount() {
            // A null array gives zero rows rather than an error.
            return mFriendsNearBy == null ? 0 : mFriendsNearBy.length;
        }

        public Object getItem(int position) {
            // Positions outside the array give null.
            return position >= 0 && position < mFriendsNearBy.length ?
                    mFriendsNearBy[position] : null;
        }

        public long getItemId(int position) {
            // The id is only the position, so it does not follow a friend across reloads.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // A new row is inflated and its views looked up once; a recycled row reuses the holder
            // stored in its tag.
            if (convertView == null) {
                convertView = mInflator.inflate(
                        R.layout.item_friend_simple_row, null);

                viewHolder = new ViewHolder();
                viewHolder.profileImageView = (LptImageView) convertView
                        .findViewById(R.id.profile_image);
                viewHolder.friendTypeImage = (ImageView) convertView
                        .findViewById(R.id.friend_type_image);
                viewHolder.nameView = (TextView) convertView
                        .findViewById(R.id.name);
                viewHolder.locationView = (TextView) convertView
                        .findViewById(R.id.location);
                viewHolder.placeView = (Button) convertView
                        .findViewById(R.id.place);
                viewHolder.distanceTimeView = (TextView) convertView
                        .findViewById(R.id.distance_time);
                viewHolder.messageView = (TextView) convertView
                        .findViewById(R.id.message);

                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // bind data
            LptFriend f = mFriendsNearBy[position];
            bindDataWithViewHolder(viewHolder, f, position);

            return convertView;
        }
    }

    /**
     * Fills every view in every branch, because rows are recycled and anything left unset would
     * keep the previous friend's values.
     */
    private void bindDataWithViewHolder(ViewHolder viewHolder, LptFriend f,
            int position) {
        // profile image
        viewHolder.profileImageView
                .setImageBitmap(ImageManager.DEFAULT_PROFILE_ICON);

        // Facebook friends load by picture URL, falling back to the default icon when it is null
        // or empty. Other friends load by picture id bytes; with no id, the default set above
        // stays.
        if (f.isFacebookFriend()) {
            if (f.getPictureUrl() != null && f.getPictureUrl().length() > 0) {
                viewHolder.profileImageView.loadGenericImage(f.getPictureUrl());
            }
            else {
                viewHolder.profileImageView
                        .setImageBitmap(ImageManager.DEFAULT_PROFILE_ICON);
            }
        }
        else {
            if (f.getPictureId() != null) {
                viewHolder.profileImageView.loadImage(f.getPictureId()
                        .getBytes(), (byte) 0);
            }
        }

        // friend type
        if (f.isFacebookFriend()) {
            viewHolder.friendTypeImage.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.friendTypeImage.setVisibility(View.GONE);
        }

        // name
        viewHolder.nameView.setText(f.getDisplayName());

        // location
        LptLocationInfo locInfo = f.getLastKnowLocation();
        if (f.hasCheckinInfo()) {
            LptCheckinInfo checkin = f.getLastCheckinInfo();
            // The check-in place wins only if it is no newer than the last known location and its
            // label is not blank. For example, a check-in at time 100 with label "Cafe" and a
            // location at time 200 show the button " @Cafe"; a check-in at 300 hides both place
            // and location.
            if (checkin.getTimestamp() <= locInfo.getTimestamp() &&
                    checkin.getLocationLabel() != null &&
                    checkin.getLocationLabel().trim().length() > 0) {
                viewHolder.locationView.setVisibility(View.GONE);
                viewHolder.placeView.setText(" @" + checkin.getLocationLabel());
                viewHolder.placeView.setVisibility(View.VISIBLE);

                // poi
                viewHolder.placeView.setTag(checkin.getPoiId());
            }
            else {
                viewHolder.locationView.setVisibility(View.GONE);
                viewHolder.placeView.setText("");
                viewHolder.placeView.setVisibility(View.GONE);

                // poi
                viewHolder.placeView.setTag(null);
            }
        }
        else {
            // Without a check-in, the location label is shown as plain text instead of the place
            // button.
            viewHolder.locationView.setText(" @" +
                    locInfo.getLabel().trim());
            viewHolder.locationView.setVisibility(View.VISIBLE);
            viewHolder.placeView.setVisibility(View.GONE);

            // poi
            viewHolder.placeView.setTag(null);
        }

        // check-in message
        mBuilder.delete(0, mBuilder.length());
        if (f.hasCheckinInfo()) {
            mBuilder.append(f.getLastCheckinInfo().getText());
        }
        viewHolder.messageView.setText(mBuilder.toString());

        // distance/time ago
        mBuilder.delete(0, mBuilder.length());
        // The distance is truncated to whole units before formatting, and the time-ago text is
        // appended straight after it with no separator added here.
        mBuilder.append(LptUtil.getDistanceAsString((int) f.getDistance()));
        mBuilder.append(LptUtil.getTimeAgo(System.currentTimeMillis(),
                locInfo.getTimestamp().longValue(), this));
        viewHolder.distanceTimeView.setText(mBuilder.toString());

        // A new listener is attached on every bind. It reads the tag at click time, so it always
        // follows the friend currently bound to the row.
        viewHolder.placeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (tag instanceof Guid) {
                    Guid placeId = (Guid) tag;
                    // A non-Guid tag or a blank GUID opens nothing.
                    if (!LptUtil.isBlankGUID(placeId.getBytes())) {
                        Intent intent = new Intent(
                                "android.intent.action.loopt.place_detail");
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("place_id",
                                ((Guid) tag).getBytes());
                        startActivity(intent);
                        FlurryManager
                                .traceEvent(
                                        "Place_List_Show_Place",
                                        FlurryManager
                                                .getMapTuple(
                                                        "Calling_From",
                                                        LptFriendNearByActivity.this.getFlurryScreenName()));
                    }
                }
            }
        });

        // set the friend to tag
        viewHolder.cookie = f;
    }

    /**
     * Dispatches on service and message ids. Toasts and list updates are posted with
     * runOnUiThread, and every message is always passed on to the superclass as well.
     */
    @Override
    public Object handleMessage(final int serviceID, final int messageID,
            Object data) {
        if (serviceID == ServiceRegistry.SERVICE_DATA_MANAGER) {
            // Service 10 message -3 carries the error text shown in the toast.
            if (messageID == -3) {
                final String errorMessage = (String) data;
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Show message
                        Toast.makeText(LptFriendNearByActivity.this,
                                errorMessage, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            else if (messageID == LptFriendDataManager.MSG_FRIEND_DETAILS_LOADED) {
                // Message 0 reloads the list and also ends the spinner, while message 100 only
                // reloads and message 21 starts a full refresh.
                refreshFriendList();

                showSpinner(false);
            }
            else if (messageID == LptFriendDataManager.MSG_REMOVE_FRIEND_SUCCESS) {
                refreshFriendList();
            }
            else if (messageID == LptFriendDataManager.MSG_INVITATION_STATUS_UPDATE) {
                refresh();
            }
        }
        else if (serviceID == ServiceRegistry.SERVICE_BROADCAST) {
            // The contact action's cookie is expected to be the friend id as a byte array; it is
            // logged first and then handed to a new LptCommandCenter to carry out.
            if (messageID == LptContactAction.MSG_CONTACT_ACTION &&
                    data instanceof LptContactAction) {
                LptContactAction action = (LptContactAction) data;
                logContactAction(action);
                byte[] friendId = (byte[]) action.getCookie();
                LptCommandCenter commandCenter = new LptCommandCenter(this,
                        friendId);
                commandCenter.handleContactAction(action);
            }
        }
        else if (serviceID == ServiceRegistry.SERVICE_FACEBOOK) {
            // Any service 100 message hides the spinner, even one with an id not handled below.
            showSpinner(false);
            if (messageID == FacebookPlacesController.MESSAGE_FRIENDS_CHECKIN_LOADED_SUCCESS) {
                // Update the list of friend
                refreshFriendList();
            }
            else if (messageID == FacebookPlacesController.MESSAGE_FACEBOOK_LOGOUT_SUCCESS) {
                // Message 1000 clears the stored Facebook friends before the reload, so they drop
                // out of the list.
                CoreServices.getFriendDataManager().setFacebookFriends(null);

                // Update the list of friend
                refreshFriendList();
            }
        }

        return super.handleMessage(serviceID, messageID, data);
    }

    /**
     * Sync runs only when the network is up and onFBSyncUp(true) starts it; only then is the
     * listener added and the spinner shown.
     */
    private void reloadFacebookCheckin() {
        // Sync up with Facebook when the network is available
        if (CoreServices.getUserState().isNetworkAvailable() &&
                mFBController.onFBSyncUp(true)) {
            mFacebookManager.addFBListener(mFBController);
            showSpinner(true);
        }
    }

    /** The list of friend has changed information so we update the list */
    private void refreshFriendList() {
        // Swapping the array, updating the fallback and notifying the adapter together on the UI
        // thread keeps getCount and getView reading the same array.
        runOnUiThread(new Runnable() {
            public void run() {
                // update list
                mFriendsNearBy =
                        removeMyself(CoreServices.getFriendDataManager()
                                .getFriendsNearby());
                // set fall back view
                setFallbackView();

                mFriendListAdapter.notifyDataSetChanged();
            }
        }); // runOnUiThread
    }

    private void logContactAction(LptContactAction action) {
        // Action types 0 to 5 each map to one analytics event; any other type is not logged.
        switch (action.getmType()) {
        case 0:
            FlurryManager.traceEvent("Friends_List_Friend_Row_Profile_Button");
            break;
        case 1:
            FlurryManager.traceEvent("Friends_List_Friend_Row_Ping_Button");
            break;
        case 2:
            FlurryManager.traceEvent("Friends_List_Friend_Row_Call_Button");
            break;
        case 3:
            FlurryManager.traceEvent("Friends_List_Friend_Row_Map_Button");
            break;
        case 4:
            FlurryManager.traceEvent("Friends_List_Friend_Row_Route_Button");
            break;
        case 5:
            FlurryManager.traceEvent("Friends_List_Friend_Row_SMS_Button");
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean ret = true;

        switch (keyCode) {
        // Repeats of a held menu key are consumed, so only the first press reaches the superclass.
        case KeyEvent.KEYCODE_MENU: {
            if (event.getRepeatCount() > 0) {
                // swallow repeated menu key presses
                ret = true;
            }
            else {
                ret = super.onKeyDown(keyCode, event);
            }
        }
            break;
        default:
            ret = super.onKeyDown(keyCode, event);
            break;
        }

        return ret;
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The long-pressed row's holder gives the friend, the same one onCreateContextMenu used
        // for the header.
        ViewHolder viewHolder = (ViewHolder) menuInfo.targetView.getTag();

        if (viewHolder.cookie instanceof LptFriend) {
            LptFriend f = (LptFriend) viewHolder.cookie;
            switch (item.getItemId()) {
            // The map intent carries only the friend id bytes, and the handled item returns true
            // so the superclass never sees it.
            case CONTEXT_MENU_ITEM_MAP: {
                FlurryManager.traceEvent("Friends_List_Map_Menu");
                Intent intent = new Intent(
                        "android.intent.action.loopt.friend.map");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);    
                intent.putExtra("friend_id", f.getFriendId()
                        .getBytes());
                startActivity(intent);
                return true;
            }
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;

        // If the menu info is not an adapter entry, the menu is left empty and the superclass is
        // not called.
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        }
        catch (Exception e) {
            // If the contextMenuInfo view is not longer available.
            return;
        }

        ViewHolder viewHolder = (ViewHolder) info.targetView.getTag();

        // Header rows have no ViewHolder tag, so no menu entries are added for them.
        if (viewHolder != null && viewHolder.cookie instanceof LptFriend) {
            LptFriend f = (LptFriend) viewHolder.cookie;
            menu.setHeaderTitle(f.getDisplayName());

            // Friend who don't have coordination can't access to these
            // information
            if (LptFriend.hasValidCordination(f)) {
                // map
                menu.add(0, CONTEXT_MENU_ITEM_MAP, 0,
                        getString(R.string.context_menu_journal_action_viewonmap));
            }
        }

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = null;

        // Invite is placed first and refresh second by their order values 0 and 1.
        item = menu.add(0, MENU_INVITE, 0, R.string.menu_invite);
        item.setIcon(R.drawable.ic_menu_add_friend);

        item = menu.add(0, MENU_REFRESH, 1, R.string.menu_refresh);
        item.setIcon(R.drawable.ic_all_menu_refresh);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        switch (item.getItemId()) {
        case MENU_INVITE:
            FlurryManager.traceEvent("Friends_List_Add_Friends_Menu");
            Intent intent = new Intent("android.intent.action.loopt.invite");
            startActivity(intent);
            ret = true;
            break;

        case MENU_REFRESH:
            refresh();
            ret = true;
            break;
        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }

        return ret;
    }

    /**
     * Requests the friend list and pending invitations, tries a Facebook check-in sync, and shows
     * the spinner; handleMessage hides it when the results arrive.
     */
    private void refresh() {
        CoreServices.getFriendDataManager().getFriendsInfo(this, true);
        if (mInvitatonProxy != null) {
            CoreServices.getFriendDataManager().removeFriendDataProxy(
                    mInvitatonProxy);
        }
        mInvitatonProxy =
                CoreServices.getFriendDataManager().getPendingInvitation(this, true);
        reloadFacebookCheckin();
        showSpinner(true);
    }

    @Override
    public String getFlurryScreenName() {
        // Also sent as the Calling_From value when the place button opens place details.
        return "Friends_Nearby";
    }

}
