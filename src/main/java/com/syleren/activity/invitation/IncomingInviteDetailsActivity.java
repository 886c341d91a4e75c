/*
 * Shows one pending incoming invitation, found from the "friend_id" byte-array extra, and lets the
 * user accept or reject it. onCreate looks up the Invitation, fills the profile views and asks the
 * friend data manager for mutual friends through a DataProxy. handleMessage later samples those
 * mutual friends into commonFriends and repaints them on the UI thread, so commonFriends is state
 * shared between that callback and populateCommonFriendsView. Accept and Reject each show a
 * progress dialog and send a RespondPendingInvitationPacket; networkEvent closes the dialog and,
 * on code 0, removes the invitation and finishes with RESULT_OK.
 */
package com.syleren.activity.invitation;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syleren.R;
import com.syleren.data.Guid;
import com.syleren.data.Invitation;
import com.syleren.data.friend.LptFriend;
import com.syleren.extension.LptImageView;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.managers.DataProxy;
import com.syleren.managers.ImageManager;
import com.syleren.managers.LptFriendDataManager;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.RespondPendingInvitationPacket;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;

import java.util.ArrayList;

/**
 * This shows the friend profile view plus some additional invitation-specific
 * widgets, letting the user accept or reject an incoming invitation.
 */
public class IncomingInviteDetailsActivity extends Activity implements ILptServiceListener, ILptNetworkListener {
    
    /**
     * Cap on thumbnails: with 10 mutual friends, handleMessage shuffles all 10 and keeps the first
     * 4; with 3, it keeps all 3 in their order.
     */
    private static final int MAX_COMMON_FRIENDS_TO_DISPLAY = 4;
    /**
     * Set in onCreate; its friendId is sent in both response packets and used to remove the
     * invitation once the server answers with 0.
     */
    Invitation clickedOnInvitation;
    byte[] personSendingInvitationID;
    String personSendingInvitationName;
    byte[] personSendingInvitationPicID;
    /**
     * Written by handleMessage and read by populateCommonFriendsView; stays null until a load
     * message arrives with at least one mutual friend.
     */
    LptFriend[] commonFriends;
    private LayoutInflater mInflater;
    /**
     * Id passed to showDialog and dismissDialog; onCreateDialog builds the matching progress
     * dialog.
     */
    private static final int DIALOG_SENDING_INVITATION = 1;
    private String statusMessage;
    /**
     * Its status picks which branch populateCommonFriendsView shows; released in onDestroy.
     */
    private DataProxy commonFriendsDataProxy;
    
    /**
     * The dialog is shown before sending so networkEvent has one to dismiss; true marks
     * acceptance, and the activity is passed both as context and as the listener that receives
     * networkEvent.
     */
    private android.view.View.OnClickListener acceptButtonListener = new View.OnClickListener() {       
        public void onClick(View v) {            
            showDialog(DIALOG_SENDING_INVITATION);
            RespondPendingInvitationPacket request = new RespondPendingInvitationPacket(
                    clickedOnInvitation.friendId, true);
            CoreServices.getNetworkProvider().executeRequestAsync(request, IncomingInviteDetailsActivity.this, true, IncomingInviteDetailsActivity.this);    
        }
    };
    
    /**
     * Same flow as accept, but false marks rejection.
     */
    private android.view.View.OnClickListener rejectButtonListener = new View.OnClickListener() {        
        public void onClick(View v) {
            showDialog(DIALOG_SENDING_INVITATION);
            RespondPendingInvitationPacket request = new RespondPendingInvitationPacket(
                    clickedOnInvitation.friendId, false);
            CoreServices.getNetworkProvider().executeRequestAsync(request, IncomingInviteDetailsActivity.this, true, IncomingInviteDetailsActivity.this);   
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Guid built from this extra keys both the invitation lookup and the mutual-friends
        // request.
        personSendingInvitationID = getIntent().getByteArrayExtra("friend_id");
        Guid friendId = new Guid(personSendingInvitationID);
        clickedOnInvitation = CoreServices.getFriendDataManager().getInvitationFromGuid(friendId);
        personSendingInvitationPicID = clickedOnInvitation.getPictureId().getBytes();
        personSendingInvitationName = clickedOnInvitation.getFullName();
        // Starts the mutual-friends request before any view exists; its result arrives later
        // through handleMessage.
        commonFriendsDataProxy = CoreServices.getFriendDataManager().getMutualFriends(this, false, friendId);
        
        // Android requires requestFeature to run before setContentView, otherwise it throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_invitation_detail);
        populateGlobalTitleBar();
        
        // Kept in a field so populateCommonFriendsView can inflate one thumbnail layout per common
        // friend.
        mInflater = LayoutInflater.from(this);
        
        // Inflate the two sub-views which make up this screen
        ((ViewStub) findViewById(R.id.common_friends_stub)).inflate();
        ((ViewStub) findViewById(R.id.fof_profile_stub)).inflate();
        
        // Set up the main friend profile section
        ViewGroup mInfoWindow = (ViewGroup) findViewById(R.id.friend_profile);
        mInfoWindow.setVisibility(View.VISIBLE);
        mInfoWindow.findViewById(R.id.profile_photo_add).setVisibility(View.GONE);
        TextView nameView = (TextView) mInfoWindow.findViewById(R.id.name);
        LptImageView photoView = (LptImageView) mInfoWindow.findViewById(R.id.profile_photo);
        
        // Email is shown only when it is non-null and not blank after trimming; otherwise the view
        // keeps the visibility set in the layout.
        if (clickedOnInvitation.getEmail() != null && !clickedOnInvitation.getEmail().trim().equals("")) {
            TextView emailView = (TextView) mInfoWindow.findViewById(R.id.invitee_email);
            emailView.setText(clickedOnInvitation.getEmail());
            emailView.setVisibility(View.VISIBLE);
        }
        // -1 means there is no number to show; a value such as 5551234567 is turned into a digit
        // string, then formatted.
        if (clickedOnInvitation.getMobilePhoneNumber() != -1) {
            TextView phoneView = (TextView) mInfoWindow.findViewById(R.id.invitee_phone_number);
            String phoneNumber = Long.toString(clickedOnInvitation.getMobilePhoneNumber());
            phoneView.setText(LptUtil.getFormattedPhoneNumber(phoneNumber));
            phoneView.setVisibility(View.VISIBLE);
        }
        
        nameView.setText(personSendingInvitationName);
        // Both branches start with the default icon; with a picture id, loadImage can replace it,
        // and the tag stores the Guid for the click handler.
        if (personSendingInvitationPicID == null) {
            photoView.setImageBitmap(ImageManager.DEFAULT_PROFILE_ICON);
            photoView.setTag(null);
        } else {
            photoView.setImageBitmap(ImageManager.DEFAULT_PROFILE_ICON);
            photoView.loadImage(personSendingInvitationPicID, (byte) 0);
            // The tag is the Guid field, not the byte array, because the click handler only acts
            // on a Guid tag.
            photoView.setTag(clickedOnInvitation.pictureId);
            
            photoView.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    Object cookie = v.getTag();
                    // Opens the image viewer only for a non-empty Guid, passing the same image
                    // type 0 used by loadImage.
                    if (cookie instanceof Guid) {
                        Guid picId = (Guid) cookie;
                        if (picId != null && !picId.isEmpty()) {
                            Intent intent = new Intent("android.intent.action.loopt.image.display");
                            intent.putExtra("image_id", picId.getBytes());
                            intent.putExtra("image_type", (byte) 0);
                            startActivity(intent);
                        }
                    }
                }
            });
        }
        
 
        // The proxy may still be loading here, so this usually shows the loading text;
        // handleMessage repaints once data arrives.
        populateCommonFriendsView();
        
        // Since this is an incoming invite, put this text at the top
        TextView incomingText = (TextView) findViewById(R.id.invitation_info_message_header);
        // The sender's first name is filled into the string resource's format argument.
        incomingText.setText(getString(R.string.invitation_info_message_incoming_invite,
                clickedOnInvitation.firstName));
        
        // Since this is an incoming invite, activate an 'Accept' and 'Reject'
        // button
        Button addFriendButton = (Button) findViewById(R.id.invite_friend);
        // The layout's invite button becomes Accept, and the reject button, which the layout does
        // not show, is made visible.
        addFriendButton.setOnClickListener(acceptButtonListener);
        addFriendButton.setText(R.string.invitation_button_accept_friend);
        Button rejectButton = (Button) findViewById(R.id.reject_friend);
        rejectButton.setText(R.string.invitation_button_reject_friend);
        rejectButton.setOnClickListener(rejectButtonListener);
        rejectButton.setVisibility(View.VISIBLE);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeated Menu key events from holding the key are consumed; only the first press reaches
        // the default handler.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (event.getRepeatCount() > 0) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    private void populateGlobalTitleBar() {
        View globalBar = findViewById(R.id.loopt_global_bar);
        ((TextView) findViewById(R.id.screen_title)).setText("Invitation");
        View mainMenu = globalBar.findViewById(R.id.main_menu);
        mainMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent("android.intent.action.loopt.mainmenu");
                // CLEAR_TOP closes the activities above an existing main-menu instance instead of
                // stacking a new one on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops this activity's listener registrations and releases the mutual-friends proxy when
        // the screen goes away.
        CoreServices.getFriendDataManager().removeInvitationListener(this);
        CoreServices.getFriendDataManager().removeFriendDataListener(this);
        CoreServices.getFriendDataManager().removeFriendDataProxy(commonFriendsDataProxy);
    }
    
    private void populateCommonFriendsView() {
        // look up the common friends view inflated from its stub
        ViewGroup fofViewGroup = (ViewGroup) findViewById(R.id.common_friend_list);
        
        TextView title = (TextView) fofViewGroup.findViewById(R.id.description);
        LinearLayout tableRow = (LinearLayout) fofViewGroup.findViewById(R.id.table_row);
        
        // Determine how many friends in common there are
        if ((commonFriendsDataProxy.getStatus() == DataProxy.STATUS_READY)
                || (commonFriendsDataProxy.getStatus() == DataProxy.STATUS_CACHE_DATA_READY)) {
            // The ready state can still have an empty array when none of the sampled Guids matched
            // a known friend, which gives the no-mutual-friends message.
            if (commonFriends != null && commonFriends.length != 0) {
                // Counts only the displayed sample, at most four: 1 gives "1 friend in common:",
                // and 3 gives "3 friends in common:".
                if (commonFriends.length == 1) {
                    title.setText(commonFriends.length + " friend in common:");
                } else {
                    title.setText(commonFriends.length + " friends in common:");
                }
                tableRow.setVisibility(View.VISIBLE);
                // Clearing first keeps repeated calls, such as a cache result followed by a fresh
                // one, from stacking duplicate thumbnails.
                tableRow.removeAllViews();
                for (int i = 0; i < commonFriends.length; i++) {
                    View thumbnailView = mInflater.inflate(R.layout.item_thumbnail, null);
                    LptImageView imageView = (LptImageView) thumbnailView
                            .findViewById(R.id.thumbnail_image);
                    imageView.loadImage(commonFriends[i].getPictureId().getBytes(),
                            (byte) 0);
                    TextView nameView = (TextView) thumbnailView.findViewById(R.id.thumbnail_text);
                    nameView.setText(commonFriends[i].getDisplayName());
                    ViewGroup.LayoutParams layoutParam = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Inserting at index i keeps the thumbnails in array order.
                    tableRow.addView(thumbnailView, i, layoutParam);
                }
            } else {
                title.setText("You have no mutual friends on Loopt.");
                tableRow.setVisibility(View.GONE);
            }
        } else if (commonFriendsDataProxy.getStatus() == DataProxy.STATUS_LOADING) {
            title.setText("Loading common friends...");
            tableRow.setVisibility(View.GONE);
        } else {
            title.setText("No friends in common");
            tableRow.setVisibility(View.GONE);
        }
        
    }
    
    /**
     * Handles data-manager messages; all view work is posted with runOnUiThread. A loaded message
     * and a load-error message take the same path and both read the manager's current list.
     */
    public Object handleMessage(int service, int message, Object obj) {
        if (service == ServiceRegistry.SERVICE_DATA_MANAGER) {
            if (message == LptFriendDataManager.MSG_MUTUAL_FRIENDS_LOADED
                    || message == LptFriendDataManager.MSG_ERROR_LOADING_MUTUAL_FRIENDS) {
                ArrayList<Guid> temp = CoreServices.getFriendDataManager().getMutalFriends();
                int total_friends = temp.size();
                // With zero mutual friends, commonFriends is left as it was, so the repaint shows
                // the earlier sample or the empty message.
                if (total_friends > 0) {
                    Guid[] tempList = temp.toArray(new Guid[0]);
                    int sampleSize = Math.min(MAX_COMMON_FRIENDS_TO_DISPLAY, total_friends);
                    // Shuffling happens only when some friends must be dropped, so the first
                    // sampleSize entries are a random pick.
                    if (sampleSize < total_friends)
                        LptUtil.shuffle(tempList);
                    
                    ArrayList<LptFriend> mutualFriend = new ArrayList<LptFriend>();
                    for (int i = 0; i < sampleSize; i++) {
                        LptFriend feOfFriend = CoreServices.getFriendDataManager()
                                .findMatchingLooptFriend(tempList[i].getBytes());
                        // Guids with no matching friend are skipped, so commonFriends can end up
                        // shorter than sampleSize.
                        if (feOfFriend != null) {
                            mutualFriend.add(feOfFriend);
                        }
                    }
                    commonFriends = mutualFriend.toArray(new LptFriend[0]);
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        populateCommonFriendsView();
                    }
                });
                
            } else if (message == -3) {
                // For message -3, obj is cast to a String and shown as a toast.
                final String errorMessage = (String) obj;
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(IncomingInviteDetailsActivity.this, errorMessage,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
        
        return null;
    }
    
    public void networkEvent(int responseCode, NetworkPacket response) {
        try {
            // dismissDialog throws IllegalArgumentException for a dialog that was never shown;
            // that case is ignored.
            dismissDialog(DIALOG_SENDING_INVITATION);
        } catch (IllegalArgumentException e) {
            // the dialog may not be showing
        }
        // The cast expects the packet type sent by the button listeners.
        RespondPendingInvitationPacket recRespondInvitation = (RespondPendingInvitationPacket) response;
        
        // The switch reads the packet's own responseCode field, not the method's responseCode
        // parameter.
        switch (recRespondInvitation.responseCode) {
            case 0:
                // remove this from the friend data manager and refresh the list
                CoreServices.getFriendDataManager().removeInvitation(clickedOnInvitation.friendId);
                CoreServices.getFriendDataManager().refreshFriendDetail();
                // go back to the list of invitations
                setResult(Activity.RESULT_OK, new Intent(
                        "android.intent.action.loopt.incominginvitedetails"));
                finish();
                break;
            case -3:
            // Codes -3 and -1 both show the network-coverage text; any other code only dismisses
            // the dialog.
            case -1:
                statusMessage = getString(R.string.network_coverage);
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), statusMessage, Toast.LENGTH_LONG)
                                .show();
                    }
                });
                break;
            default:
        }
    }
    
    /**
     * The framework calls this the first time showDialog uses an id and reuses that dialog
     * afterwards.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog mProgressDialog;
        switch (id) {
            case DIALOG_SENDING_INVITATION:
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage(getString(R.string.invitation_incoming_loading));
                mProgressDialog.setIndeterminate(true);
                // Cancelling only closes the dialog; the request already sent is not touched here.
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface cancel) {
                        
                    }
                });
                dialog = mProgressDialog;
                break;
            default:
                dialog = null;
        }
        return dialog;
    }
    
}
