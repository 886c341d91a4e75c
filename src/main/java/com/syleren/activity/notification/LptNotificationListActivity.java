/*
 * Lists the user's notifications from LptNotificationManager and routes a tapped row to a screen
 * chosen by its type byte (0 friendship, 1 ping, 2 pong, 3 journal, 4 service message, 5 place, 6
 * deal), starting activities through implicit intent actions. Opened notifications are collected
 * in mRemoveList. removeReadNotificationsAndRefresh hands that list to the manager on resume, on
 * stop and on "set all read", and onDestroy hands it over once more before archiving to the
 * database. The inner adapter renders mNotificatons and tags each row view with its notification,
 * so the click and context-menu handlers read the notification back from the view. Deal rows get a
 * context menu whose entry deletes the deal through the manager.
 */
package com.syleren.activity.notification;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syleren.R;
import com.syleren.activity.friends.LptFriendMainTabActivity;
import com.syleren.data.Guid;
import com.syleren.data.friend.LptFriend;
import com.syleren.data.notification.DealNotification;
import com.syleren.data.notification.FriendShipNotification;
import com.syleren.data.notification.INotification;
import com.syleren.data.notification.JournalNotification;
import com.syleren.data.notification.JournalNotificationWrapper;
import com.syleren.data.notification.LptNotificationManager;
import com.syleren.data.notification.PingNotification;
import com.syleren.data.notification.PlaceNotificationWrapper;
import com.syleren.data.notification.PongNotification;
import com.syleren.data.notification.ServiceMessageNotification;
import com.syleren.data.places.R2PlaceItem;
import com.syleren.extension.LptImageView;
import com.syleren.managers.FlurryManager;
import com.syleren.service.CoreServices;

import java.util.ArrayList;

public class LptNotificationListActivity extends ListActivity implements AdapterView.OnItemClickListener
{
    /**
     * Item id of the single delete entry added to deal rows in onCreateContextMenu;
     * onContextItemSelected decides by the row's notification type, not by this id.
     */
    public static final int CONTEXT_MENU_ITEM_DELETE_DEAL = 1;
    
    /**
     * Options item id handled in onOptionsItemSelected, where it queues every listed notification
     * as read.
     */
    private static final int MENU_SET_ALL_READ = 2;
    private LayoutInflater mInflater;
    
    private LptNotificationManager mNotificationManager;
    
    private NotificationListAdapter mAdapter;
    
    /**
     * Starts as an empty list so the adapter can report a count before onCreate replaces it with
     * the manager's list.
     */
    private ArrayList<INotification> mNotificatons = new ArrayList<INotification>();
    /**
     * Notifications the user has opened or marked read; they are handed to the manager for removal
     * by removeReadNotificationsAndRefresh and onDestroy.
     */
    private ArrayList<INotification> mRemoveList = new ArrayList<INotification>();
    
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_notification_list);
        
        mInflater = LayoutInflater.from(LptNotificationListActivity.this);
        
        populateGlobalTitleBar();
        
        // The adapter reads mNotificatons on every call rather than holding its own copy, so
        // reassigning the field below is picked up on the next layout pass.
        mAdapter = new NotificationListAdapter();
        setListAdapter(mAdapter);
        getListView().setOnItemClickListener(this);
        
        // Long-pressing a row calls onCreateContextMenu, which only adds an entry for deal
        // notifications.
        registerForContextMenu(getListView());
        
        mNotificationManager = CoreServices.getNotificationManager();
        
        // The manager may return null; the loop below checks for that.
        mNotificatons = mNotificationManager.getNotifications();
        
        if (mNotificatons != null)
        {
            for (INotification tempNoti : mNotificatons)
            {
                // deal notification
                if (tempNoti.getNotificationType() == 6)
                {
                    DealNotification paramDeal = (DealNotification) tempNoti;
                    
                    FlurryManager.traceEvent("Deal_Notification_Viewed",
                            FlurryManager.getMapTuple("Deal_Id", String.valueOf(paramDeal.getId())));
                    
                }
            }
        }
        
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        try
        {
            // Final hand-over of queued removals, then archiving; any exception is only printed,
            // so teardown always completes.
            mNotificationManager.removeNotification(mRemoveList);
            
            mNotificationManager.archiveNotificationToDB();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        FlurryManager.startFlurrySession(this);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // Hands queued removals to the manager whenever the screen comes back, for example after
        // returning from a screen a tapped notification opened.
        removeReadNotificationsAndRefresh();
        
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        FlurryManager.stopFlurrySession(this);
        
        // Queued removals are handed over on stop as well, so they reach the manager before the
        // activity may be destroyed.
        removeReadNotificationsAndRefresh();
    }
    
    private void removeReadNotificationsAndRefresh()
    {
        // Nothing to do when no notification has been queued.
        if (mRemoveList.size() > 0)
        {
            try
            {
                mNotificationManager.removeNotification(mRemoveList);
                
                if (mAdapter != null)
                {
                    mAdapter.notifyDataSetChanged();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    private void populateGlobalTitleBar()
    {
        // get global title bar
        View globalBar = findViewById(R.id.loopt_global_bar);
        
        // set title
        TextView tv = (TextView) findViewById(R.id.screen_title);
        tv.setText(R.string.notification_title);
        
        // main menu button
        View mainMenu = globalBar.findViewById(R.id.main_menu);
        mainMenu.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FlurryManager.traceEvent("Global_Main_Menu_Button",
                        FlurryManager.getMapTuple("Calling_From", "Notifications"));
                Intent intent = new Intent("android.intent.action.loopt.mainmenu");
                // CLEAR_TOP brings an existing main-menu activity to the front and finishes the
                // activities above it instead of stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        
        // global command button
        ImageButton command = (ImageButton) globalBar.findViewById(R.id.right_button);
        command.setVisibility(View.INVISIBLE);
    }
    
    public void onItemClick(AdapterView<?> parentView, View child, int position, long id)
    {
        // The tag is set by the adapter's getView; a row without a notification tag fails the
        // instanceof test and the tap is ignored.
        Object obj = child.getTag();
        if (obj instanceof INotification)
        {
            INotification note = (INotification) obj;
            // The branches below match the type bytes used by getNotificationIcon; a type with no
            // branch does nothing on tap.
            int type = note.getNotificationType();
            // friendship notification
            if (type == 0)
            {
                // received friend request
                if (note instanceof FriendShipNotification
                        && ((FriendShipNotification) note).getType() == 0)
                {
                    FriendShipNotification fdNotification = (FriendShipNotification) note;
                    if (fdNotification != null)
                    {
                        LptFriend matchingFriend = CoreServices.getFriendDataManager()
                                .findMatchingLooptFriend(fdNotification.getFriendId());
                        
                        // A known friend opens the profile tab directly; without a match the
                        // friends tab is shown, focused on the name tab.
                        if (matchingFriend != null)
                        {
                            // Received friend request, forwarded to profile screen
                            Intent intent = new Intent(
                                    "android.intent.action.loopt.friend.profile_tab");
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("is_facebook_friend", false);
                            intent.putExtra("friend_id", fdNotification.getFriendId().getBytes());
                            startActivity(intent);
                        }
                        else
                        {
                            // Received friend request, forwarded to Friends screen
                            Intent intent = new Intent("android.intent.action.loopt.friend.tab");
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("tab_to_focus", LptFriendMainTabActivity.TAB_NAME_INDEX);
                            intent.addCategory("android.intent.category.loopt.main");
                            startActivity(intent);
                        }
                    }
                }
                else
                {
                    // Other friendship notifications are forwarded to the Friends screen
                    Intent intent = new Intent("android.intent.action.loopt.friend.tab");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("tab_to_focus", LptFriendMainTabActivity.TAB_NAME_INDEX);
                    intent.addCategory("android.intent.category.loopt.main");
                    startActivity(intent);
                }
                
                // Every friendship notification is queued for removal, whichever screen was
                // opened.
                mRemoveList.add(note);
                
                FlurryManager.traceEvent("Notification_Opened",
                        FlurryManager.getMapTuple("Type", "Friendship"));
            }
            // place notification
            else if (type == 5)
            {
                PlaceNotificationWrapper places = (PlaceNotificationWrapper) note
                        .getNotificationCookie();
                // Exactly one non-null place opens its detail screen directly; zero, several, or a
                // null first place show the place notification list instead.
                if (places.getSize() == 1 && places.getPlace(0) != null)
                {
                    R2PlaceItem item = places.getPlace(0);
                    Intent intent = new Intent("android.intent.action.loopt.place_detail");
                    intent.putExtra("place_id", item.Id.getBytes());
                    startActivity(intent);
                    FlurryManager.traceEvent("Notification_Opened",
                            FlurryManager.getMapTuple("Type", "Place_Detail"));
                }
                else
                {
                    Intent intent = new Intent("android.intent.action.loopt.notification_place");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("place_type", 1);
                    startActivity(intent);
                    FlurryManager.traceEvent("Notification_Opened",
                            FlurryManager.getMapTuple("Type", "Place_List"));
                }
            }
            // ping notification
            else if (type == 1)
            {
                // The ping payload is the notification cookie; the pinger's id is looked up among
                // friends and the ping text is passed on.
                PingNotification notification = (PingNotification) note.getNotificationCookie();
                // find matching friend object and store it
                LptFriend f = CoreServices.getFriendDataManager().findMatchingFriend(
                        notification.getPingerId().getBytes());
                // With no matching friend nothing is opened, but the ping is still queued for
                // removal below.
                forwardToFriendScreen(f, true, notification.getPingText());
                mRemoveList.add(note);
                FlurryManager.traceEvent("Notification_Opened",
                        FlurryManager.getMapTuple("Type", "Ping"));
            }
            // pong notification
            else if (type == 2)
            {
                PongNotification notification = (PongNotification) note.getNotificationCookie();
                LptFriend f = CoreServices.getFriendDataManager().findMatchingFriend(
                        notification.getFriendId().getBytes());
                // The friend map opens only for a known friend; the pong is queued for removal
                // either way.
                if (f != null)
                {
                    Intent intent = new Intent("android.intent.action.loopt.friend.map");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("friend_id", f.getFriendId().getBytes());
                    startActivity(intent);
                }
                mRemoveList.add(note);
                FlurryManager.traceEvent("Notification_Opened",
                        FlurryManager.getMapTuple("Type", "Pong"));
            }
            // journal notification
            else if (type == 3)
            {
                // forward it to journal screen
                if (note instanceof JournalNotificationWrapper)
                {
                    JournalNotificationWrapper jNoteWrapper = (JournalNotificationWrapper) note;
                    
                    // The array is sized by getSize and filled from getJournalList at indices 0 to
                    // size minus 1, so both must describe the same entries.
                    Guid[] journalIds = new Guid[jNoteWrapper.getSize()];
                    for (int i = 0; i < journalIds.length; i++)
                    {
                        JournalNotification jNote = (JournalNotification) jNoteWrapper.getJournalList().get(i);
                        journalIds[i] = jNote.getJournalId();
                    }
                    
                    Intent intent = new Intent("android.intent.action.loopt.journal_with_guids");
                    intent.putExtra("journal_id", journalIds);
                    String journalListViewTitle;
                    // The journal list title depends on whether the wrapper reports check-ins or
                    // comment updates.
                    if (jNoteWrapper.isCheckin())
                    {
                        journalListViewTitle = getResources().getString(
                                R.string.notification_journal_checkin_update_title);
                    }
                    else
                    {
                        journalListViewTitle = getResources().getString(
                                R.string.notification_journal_comment_update_title);
                    }
                    intent.putExtra("journal_update_title", journalListViewTitle);
                    startActivity(intent);
                }
                // Journal notifications are queued for removal even when the note is not a wrapper
                // and no screen was opened.
                mRemoveList.add(note);
                FlurryManager.traceEvent("Notification_Opened",
                        FlurryManager.getMapTuple("Type", "Journal"));
            }
            // service message notification
            else if (type == 4)
            {
                ServiceMessageNotification notification = (ServiceMessageNotification) note
                        .getNotificationCookie();
                // forward it to web view screen
                
                Intent intent = new Intent("android.intent.action.loopt.webview");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("title", notification.getTitle());
                intent.putExtra("url", notification.getMessageUrl());
                startActivity(intent);
                
                mRemoveList.add(note);
                // Besides being queued, a service message is handed straight to the manager's
                // removeAndCacheDeletedNotification when it is opened.
                mNotificationManager.removeAndCacheDeletedNotification(notification);
                FlurryManager.traceEvent("Notification_Opened",
                        FlurryManager.getMapTuple("Type", "Service"));
            }
            // deal notification
            else if (type == 6)
            {
                // Deal notifications are not queued for removal when opened; they leave the list
                // through the context-menu delete.
                DealNotification notification = (DealNotification) note.getNotificationCookie();
                
                // Forward to the place notification screen for this deal
                Intent intent = new Intent("android.intent.action.loopt.notification_place");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("place_type", (byte) 1);
                intent.putExtra("title", notification.getTitle());
                intent.putExtra("deal_id", notification.getId());
                startActivity(intent);
                
                FlurryManager.traceEvent("Notification_Opened",
                        FlurryManager.getMapTuple("Type", "Deal"));
            }
        }
    }
    
    /**
     * Opens the friend's profile screen.
     * 
     * @param pingMessage passed on when this is a ping notification
     */
    private void forwardToFriendScreen(LptFriend f, boolean hasPingPong, String pingMessage)
    {
        // A null friend opens nothing.
        if (f != null)
        {
            Intent intent = new Intent("android.intent.action.loopt.friend.profile_tab");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("ping_pong", hasPingPong);
            
            // For a friend whose isFacebookFriend is true, the profile is addressed by facebook id
            // and the ping message is not passed; otherwise the friend id bytes are used.
            if (f.isFacebookFriend())
            {
                FlurryManager.traceEvent("Friends_List_Facebook_Friend");
                intent.putExtra("is_facebook_friend", true);
                intent.putExtra("facebook_id", f.getFacebookId());
            }
            else
            {
                intent.putExtra("is_facebook_friend", false);
                intent.putExtra("friend_id", f.getFriendId().getBytes());
                // add the ping message as an extra if there is one
                if ((pingMessage != null) && !pingMessage.trim().equals(""))
                {
                    intent.putExtra("ping_message", pingMessage);
                }
            }
            
            startActivity(intent);
        }
    }
    
    /**
     * Renders mNotificatons directly; the row view's tag carries the notification for the click
     * and context-menu handlers.
     */
    private class NotificationListAdapter extends BaseAdapter
    {
        
        @Override
        public int getCount()
        {
            return mNotificatons.size();
        }
        
        @Override
        public Object getItem(int position)
        {
            return mNotificatons.get(position);
        }
        
        @Override
        public long getItemId(int position)
        {
            // Item ids are just positions, so they change whenever the list changes.
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Reuses a recycled row when the list offers one, so every field below must be reset
            // for the new notification.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.item_notification_list_cell, null);
            }
            INotification note = mNotificatons.get(position);
            if (note != null)
            {
                LptImageView imageView = ((LptImageView) (convertView
                        .findViewById(R.id.notification_icon)));
                
                byte type = note.getNotificationType();
                // friendship notification
                if (type == 0)
                {
                    // Set the type icon first, so a recycled row does not keep another row's image
                    // when this notification has no picture id.
                    imageView.setImageResource(getNotificationIcon(type));
                    
                    FriendShipNotification notification = (FriendShipNotification) note;
                    if (notification.getPictureId() != null)
                    {
                        // Otherwise the row's picture is loaded by the picture id's bytes, with 0
                        // passed as the second argument.
                        imageView.loadImage(notification.getPictureId().getBytes(), (byte) 0);
                    }
                }
                // deal notification
                else if (type == 6)
                {
                    imageView.setImageResource(getNotificationIcon(type));
                    DealNotification dealNote = (DealNotification) note;
                    
                    // A null or empty icon URL keeps the deal type icon.
                    if (dealNote.getIconUrl() != null && dealNote.getIconUrl().length() > 0)
                    {
                        imageView.loadGenericImage(dealNote.getIconUrl());
                    }
                }
                // journal notification
                else if (type == 3)
                {
                    // Check-in journal wrappers get their own icon; other journal notifications
                    // use the type icon.
                    if (note instanceof JournalNotificationWrapper
                            && ((JournalNotificationWrapper) (note)).isCheckin())
                    {
                        imageView.setImageResource(R.drawable.ic_notification_checkin);
                    }
                    else
                    {
                        imageView.setImageResource(getNotificationIcon(type));
                    }
                }
                else
                {
                    imageView.setImageResource(getNotificationIcon(type));
                }
                
                ((TextView) convertView.findViewById(R.id.notification_title)).setText(note
                        .getNotificationTitle(LptNotificationListActivity.this));
                ((TextView) convertView.findViewById(R.id.notification_message)).setText(note
                        .getNotificationMessage(LptNotificationListActivity.this));
                
                // Deal rows show only a title; visibility is set in both branches because a
                // recycled view may come from a row of the other kind.
                if (type == 6)
                {
                    ((TextView) convertView.findViewById(R.id.notification_message))
                            .setVisibility(View.GONE);
                }
                else
                {
                    ((TextView) convertView.findViewById(R.id.notification_message))
                            .setVisibility(View.VISIBLE);
                }
                // A row whose notification is null keeps whatever tag its recycled view had, or
                // none.
                convertView.setTag(note);
            }
            
            return convertView;
        }
        
    }
    
    /**
     * Maps a notification type to its row icon, for example 1 and 2 both give the ping icon, and
     * any unknown type gives the generic notification icon.
     */
    private int getNotificationIcon(byte type)
    {
        int icon;
        switch (type)
        {
        // friendship
        case 0:
            icon = R.drawable.ic_notification_friend_request;
            break;
        
        // ping, pong
        case 1:
        case 2:
            icon = R.drawable.ic_notification_ping_request;
            break;
        // journal
        case 3:
            icon = R.drawable.ic_notification_comment;
            break;
        // service message
        case 4:
            icon = R.drawable.ic_notification_loopt_message;
            break;
        // place
        case 5:
            icon = R.drawable.ic_notification_hotplace;
            break;
        
        // deal
        case 6:
            icon = R.drawable.ic_notification_deal;
            break;
        
        default:
            icon = R.drawable.ic_notification;
            break;
        }
        return icon;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        switch (id)
        {
        case MENU_SET_ALL_READ:
        {
            // Queue every listed notification, then hand them to the manager right away instead of
            // waiting for resume or stop.
            for (INotification note : mNotificatons)
            {
                mRemoveList.add(note);
            }
            
            removeReadNotificationsAndRefresh();
            
            return true;
        }
        
        default:
        {
            break;
        }
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo contextMenuInfo = null;
        // A menuInfo that is not an AdapterContextMenuInfo throws on the cast, and the method
        // returns without adding entries or calling super.
        try
        {
            contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        }
        catch (Exception e)
        {
            return;
        }
        
        Object obj = contextMenuInfo.targetView.getTag();
        
        // Only rows tagged with a DealNotification get the header and the delete entry; other rows
        // get an empty context menu.
        if (obj != null)
        {
            INotification tempNoti = (INotification) obj;
            
            if (tempNoti instanceof DealNotification)
            {
                menu.setHeaderTitle(getString(R.string.contxt_menu_title));
                
                menu.add(0, CONTEXT_MENU_ITEM_DELETE_DEAL, 0,
                        getString(R.string.context_menu_deal_action_delete));
            }
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }
    
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        
        Object obj = info.targetView.getTag();
        
        // Only deal rows get a context entry, so the tag here comes from a deal row.
        INotification tempNoti = (INotification) obj;
        
        // deal notification
        if (tempNoti.getNotificationType() == 6)
        {
            // The deal passed to the manager is the notification's cookie, not the row object
            // itself.
            DealNotification dealNotificationToDelete = (DealNotification) tempNoti
                    .getNotificationCookie();
            
            mNotificationManager.removeAndCacheDeletedNotification(dealNotificationToDelete);
            
            // Refresh the list so the deleted deal disappears; when already on the UI thread,
            // runOnUiThread runs this at once.
            this.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    mAdapter.notifyDataSetChanged();
                }
            });
            
            // Returning true marks the selection as handled, so super is not called for deal rows.
            return true;
        }
        
        return super.onContextItemSelected(item);
    }
    
}
