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
import com.syleren.data.FriendRecommendation;
import com.syleren.data.Guid;
import com.syleren.data.friend.LptFriend;
import com.syleren.extension.LptImageView;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.managers.DataProxy;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.ImageManager;
import com.syleren.managers.LptFriendDataManager;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.InviteFriendByIDPacket;
import com.syleren.service.CoreServices;
import com.syleren.util.LptConstants;
import com.syleren.util.LptUtil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Displays the information for friend of a friend, invites the user to send an 
 * invitation to the friend of the friend.
 */
public class FoFIndividualInviteActivity extends Activity implements ILptServiceListener,
																			ILptNetworkListener {
	/**
	 * The maximum number of mutual friends to display 
	 */
	private static final int	MAX_COMMON_FRIENDS_TO_DISPLAY	= 4;

	/** Dialog that displays while sending the invitation */
	private static final int	DIALOG_SENDING_INVITATION	= 1;

	/** Friend to invite */
	FriendRecommendation	friendRecToInvite;
	LptFriend friendToInvite;
	
	/** List of mutual friends */
	LptFriend[] commonFriends;
		
	private LayoutInflater	mInflater;
	
	private DataProxy	commonFriendsDataProxy;
	
	private String statusMessage;
	
	private int displayMode;
	
	View.OnClickListener mPhotoClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The tag is a Guid only when a picture id exists. A null tag, set when there is no
			// picture, is skipped here.
			Object cookie = v.getTag();
			if (cookie instanceof Guid) {
				Guid picId = ( Guid ) cookie;		
				if ( picId != null && !picId.isEmpty() ) {
					Intent intent = new Intent("android.intent.action.loopt.image.display");
					intent.putExtra("image_id", picId.getBytes());
					intent.putExtra("image_type", (byte)0);
					startActivity(intent);
				}				
			}
		}
	};
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = this.getIntent();
		displayMode = intent.getIntExtra("ListViewDisplayMode",0);
		switch (displayMode) {
			case LptConstants.DISPLAY_FRIENDS_OF_ALL_FRIENDS:
				// Mode 1 looks up a friend recommendation and mode 2 looks up a friend of a
				// friend. With any other mode, commonFriendsDataProxy stays null, and
				// populateCommonFriendsView will then throw. A friend_id not found in the list
				// leaves the target null, which makes the following line throw.
				friendRecToInvite = findFriendRecInArray(intent.getByteArrayExtra("friend_id"), CoreServices.getFriendDataManager().getFriendsOfFriends());

				commonFriendsDataProxy = CoreServices
						.getFriendDataManager().getMutualFriends(this, false,
								friendRecToInvite.id);
				break;
			case LptConstants.DISPLAY_FRIENDS_OF_SINGLE_FRIEND:
				friendToInvite = findFriendInArray(intent.getByteArrayExtra("friend_id"), CoreServices.getFriendDataManager().getFriendsOfAFriend());

				commonFriendsDataProxy = CoreServices
				.getFriendDataManager().getMutualFriends(this, false,
						friendToInvite.getFriendId());
				break;
		}
						
		// requestFeature must be called before setContentView, or Android throws.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		this.setContentView(R.layout.activity_invitation_detail);
		
		// This needs displayMode and, in mode 2, friendToInvite, so it must run after the switch
		// above.
		populateGlobalTitleBar();
		mInflater = LayoutInflater.from(FoFIndividualInviteActivity.this);
				
		// Setup the stubs.
		ViewStub commonFriendsZone = (ViewStub) findViewById(R.id.common_friends_stub);
		// The stubs must be inflated before their inner views, such as friend_profile, can be
		// found.
		commonFriendsZone.inflate();
		ViewStub infoWindowZone = (ViewStub) findViewById(R.id.fof_profile_stub);
		infoWindowZone.inflate();
		ViewGroup mInfoWindow = (ViewGroup) findViewById(R.id.friend_profile);
		mInfoWindow.findViewById(R.id.profile_photo_add).setVisibility(View.GONE);
		mInfoWindow.setVisibility(View.VISIBLE);
		
		// Bind data to the info window.
		switch (displayMode) {
		case LptConstants.DISPLAY_FRIENDS_OF_ALL_FRIENDS:
			bindFriendRecommendationDataToFoFInfoView(mInfoWindow,
					friendRecToInvite);
			break;
		case LptConstants.DISPLAY_FRIENDS_OF_SINGLE_FRIEND:
			bindFriendDataToFoFInfoView(mInfoWindow, friendToInvite);
			break;
		}
		
		// Populate the common friends view with whatever is loaded so far.
		populateCommonFriendsView();
		
		// Hook up listeners.
		Button addFriendButton = (Button) findViewById(R.id.invite_friend);
		addFriendButton.setOnClickListener(inviteButtonListener);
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeated key-down events from holding MENU are consumed, so a held key does not open the
        // menu again and again.
        if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() > 0) {
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }

    
	/**
	 * Bind data to the friend of friend info view. Also sets the high level
	 * message on the same page.
	 * 
	 * @param view
	 * @param friend
	 */
	private void bindFriendDataToFoFInfoView(View view, LptFriend friend) {

		TextView nameView = (TextView) view.findViewById(R.id.name);
		LptImageView photoView = (LptImageView) view
				.findViewById(R.id.profile_photo);

		nameView.setText(friend.getDisplayName());

		if (friend.getPictureId() == null) {
			photoView.setImageBitmap(ImageManager.DEFAULT_PROFILE_ICON);
			photoView.setTag(null);
		} else {
			// Show the default icon right away so the old image is not shown while loadImage
			// fetches the real one.
			photoView.setImageBitmap(ImageManager.DEFAULT_PROFILE_ICON);
			photoView.loadImage(friend.getPictureId().getBytes(),(byte) 0);
			photoView.setTag(friend.getPictureId());
			photoView.setOnClickListener(mPhotoClickListener);
		}

		TextView messageHeaderView = (TextView) findViewById(R.id.invitation_info_message_header);
		messageHeaderView.setText(this.getString(
				R.string.invitation_info_message_fof_single_header, friend
						.getFirstName()));
	}
	
	/**
	 * Bind data to the friend of friend info view. Also sets the high level
	 * message on the same page.
	 * 
	 * @param view
	 * @param friendRecomm
	 */
	private void bindFriendRecommendationDataToFoFInfoView(View view,
			FriendRecommendation friendRecomm) {

		TextView nameView = (TextView) view.findViewById(R.id.name);
		LptImageView photoView = (LptImageView) view
				.findViewById(R.id.profile_photo);

		nameView.setText(friendRecomm.getDisplayName());

		if (friendRecomm.pictureID == null) {
			photoView.setImageBitmap(ImageManager.DEFAULT_PROFILE_ICON);
			photoView.setTag(null);
		} else {
			photoView.setImageBitmap(ImageManager.DEFAULT_PROFILE_ICON);
			photoView.loadImage(friendRecomm.pictureID.getBytes(),(byte) 0);
			photoView.setTag(friendRecomm.pictureID);
			photoView.setOnClickListener(mPhotoClickListener);
		}

		TextView messageHeaderView = (TextView) findViewById(R.id.invitation_info_message_header);
		messageHeaderView.setText(this.getString(
				R.string.invitation_info_message_header,
				friendRecomm.firstName));
	}

	/**
	 * @param  friendID
	 * 			Search for this friend in the array.
	 * @param  array
	 * 			array to search through 
	 * @return
	 */
	private LptFriend findFriendInArray(byte[] friendID,
			ArrayList<LptFriend> array) {
		LptFriend friendToReturn = null;
		// The loop does not stop on a match, so if an id appears twice the last entry wins. When
		// there is no match it returns null.
		for (int i = 0; i < array.size(); i++) {
			if (Arrays.equals(array.get(i).getFriendId().getBytes(), friendID)) {
				friendToReturn = array.get(i);
			}
		}
		return friendToReturn;
	}

	/**
	 * @param  friendID
	 * 			Search for this friend in the array.
	 * @param  array
	 * 			array to search through 
	 * @return
	 */
	private FriendRecommendation findFriendRecInArray(byte[] friendID,
			ArrayList<FriendRecommendation> array) {
		FriendRecommendation friendToReturn = null;
		// Same rule as findFriendInArray: the last match wins, and the result is null when nothing
		// matches.
		for (int i = 0; i < array.size(); i++) {
			if (Arrays.equals(array.get(i).id.getBytes(), friendID)) {
				friendToReturn = array.get(i);
			}
		}
		return friendToReturn;
	}
	
	/**
	 * Populates the title bar with invite specific data
	 */
	private void populateGlobalTitleBar() {
		View globalBar = findViewById(R.id.loopt_global_bar);
		switch(displayMode){
		case LptConstants.DISPLAY_FRIENDS_OF_ALL_FRIENDS:
			((TextView) findViewById(R.id.screen_title)).setText(R.string.invitation_fof_screen_title);
			break;
		case LptConstants.DISPLAY_FRIENDS_OF_SINGLE_FRIEND:
			TextView title = (TextView) findViewById(R.id.screen_title);
			title.setText(friendToInvite.getDisplayName());
			break;
		}

		View mainMenu = globalBar.findViewById(R.id.main_menu);
		mainMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent( "android.intent.action.loopt.mainmenu" );		
				// CLEAR_TOP closes the activities above the main menu instead of stacking another
				// one on top.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				FoFIndividualInviteActivity.this.startActivity(intent);
			}			
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregister here so the data manager holds no reference to this finished activity.
		CoreServices.getFriendDataManager().removeFriendDataListener(this);
		CoreServices.getFriendDataManager().removeFriendDataProxy(this.commonFriendsDataProxy);
	}
		
		
	/**
	 * Populates the common friend view with an information box or list of common
	 * friends. This is also the view where we wait for the list of common
	 * friends to get populated.
	 */
	private void populateCommonFriendsView() {
		
		ViewGroup fofViewGroup = (ViewGroup) this.findViewById(R.id.common_friend_list);
		TextView title = (TextView) fofViewGroup.findViewById(R.id.description);
		
		
		LinearLayout tableRow = (LinearLayout) fofViewGroup.findViewById(R.id.table_row);
		// Take a local copy, because handleMessage can swap the field from another thread while
		// this loop runs.
		LptFriend[] commonFriendsCurrent = commonFriends;
		// Proxy status: 0 = in progress, 1 and 2 = request done
		if (commonFriendsDataProxy.getStatus() == DataProxy.STATUS_READY || 
				commonFriendsDataProxy.getStatus() == DataProxy.STATUS_CACHE_DATA_READY) {
			title.setText("Friends in common...");
			// If the request is done but no friends resolved, hide the row and keep only the
			// title.
			if (commonFriendsCurrent == null || commonFriendsCurrent.length == 0) {
				tableRow.setVisibility(View.GONE);
			}
			else {
				tableRow.setVisibility(View.VISIBLE);
				// Clear old thumbnails first, since this runs again each time the proxy reports
				// new data.
				tableRow.removeAllViews();
				for (int i = 0; i < commonFriendsCurrent.length; i++) {
					View thumbnailView = mInflater.inflate(R.layout.item_thumbnail,
							null);
					LptImageView imageView = (LptImageView) thumbnailView.
						findViewById(R.id.thumbnail_image);
					if (commonFriendsCurrent[i].getPictureId() != null) {
						imageView.loadImage(commonFriendsCurrent[i].getPictureId().getBytes(),(byte) 0);
					}
					
					TextView nameView = (TextView) thumbnailView
							.findViewById(R.id.thumbnail_text);
					nameView.setText(commonFriendsCurrent[i].getDisplayName());
					
					ViewGroup.LayoutParams layoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					// The index i keeps the thumbnails in the same order as the array.
					tableRow.addView(thumbnailView, i, layoutParam);
				}				
			}
		}
		else if (commonFriendsDataProxy.getStatus() == DataProxy.STATUS_LOADING) {
			title.setText("Loading common friends...");
			tableRow.setVisibility(View.GONE);
		}
		else {
			title.setText("No friends in common");
			tableRow.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Handles the clicks on the invite FoF button.
	 */
	private View.OnClickListener inviteButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The dialog stays up until networkEvent dismisses it.
			showDialog(DIALOG_SENDING_INVITATION);
			// With a displayMode other than 1 or 2, request stays null and is passed on as null.
			InviteFriendByIDPacket request = null;
			switch(displayMode){
				case LptConstants.DISPLAY_FRIENDS_OF_ALL_FRIENDS:
					FlurryManager.traceEvent("Add_Friends_FYMK_Send_Invite_Button"); 
					request = new InviteFriendByIDPacket(new Guid[]{friendRecToInvite.id});
					break;
				case LptConstants.DISPLAY_FRIENDS_OF_SINGLE_FRIEND:
					FlurryManager.traceEvent("Friend_Profile_Friend_of_Friend_Send_Invite_Button");
					request = new InviteFriendByIDPacket(new Guid[]{friendToInvite.getFriendId()});
					break;
			}
			CoreServices.getNetworkProvider()
			.executeRequestAsync(request, 
					FoFIndividualInviteActivity.this, true, FoFIndividualInviteActivity.this);
		}
	};

	/*
	 * Handles messages from the common friends data proxy
	 */
	public Object handleMessage(int sourceId, int messageId, Object args) {
		// Source 10 with message 34 or 35 signals that the mutual friends request has finished;
		// other messages are ignored. The comment above handleMessage is in block form, so it is
		// not picked up as Javadoc.
		if(sourceId == ServiceRegistry.SERVICE_DATA_MANAGER) {
			if ( messageId == LptFriendDataManager.MSG_MUTUAL_FRIENDS_LOADED || messageId == LptFriendDataManager.MSG_ERROR_LOADING_MUTUAL_FRIENDS) {
			// Produce a random set of common friends for friends of friends
			ArrayList<Guid> list = CoreServices
					.getFriendDataManager().getMutalFriends();
			int size = list.size();
			if ( size > 0) {
				// Copy to an array so the shuffle does not reorder the manager's own list.
				Guid[] tempList = (Guid[])list.toArray(new Guid[0]);
				// At most MAX_COMMON_FRIENDS_TO_DISPLAY are shown; with 10 mutual friends that is
				// 4 picked at random, and with 3 all 3 are shown in list order.
				int sampleSize = Math.min(MAX_COMMON_FRIENDS_TO_DISPLAY, size);
				if ( sampleSize < size ) {
					// Do a shuffle only if the total number of common friends
					// are higher than the ones we are going to display
					LptUtil.shuffle(tempList);
				}
				ArrayList<LptFriend> mutualFriend = new ArrayList<LptFriend>();
				for ( int i = 0; i < sampleSize; i++) {
					// Ids with no matching friend are dropped, so fewer than sampleSize thumbnails
					// can appear.
					LptFriend friend = CoreServices.getFriendDataManager().
						findMatchingLooptFriend(tempList[i].getBytes());
					if ( friend != null ) {
						mutualFriend.add(friend);
					}
				}
				// Replacing the field with a new array, rather than changing it in place, lets
				// populateCommonFriendsView read a consistent snapshot from the UI thread.
				commonFriends = (LptFriend[]) mutualFriend.toArray(new LptFriend[0]);
			}

			// Post the data to the UI thread
			runOnUiThread(new Runnable() {
				public void run() {
					populateCommonFriendsView();
				}
			});
		}
			
		}
		return null;
	}

	
	public void networkEvent(int messageId, NetworkPacket packet) {
		
		// Dismiss dialog
		try {
			// If the activity has already left the screen, the dialog may not exist and
			// dismissDialog throws; either way the error is ignored.
			dismissDialog(DIALOG_SENDING_INVITATION);
		} catch (IllegalArgumentException iae) {
			// May receive this if the user has hit the back/home button
		} catch (Exception e) {
			// No dialog to dismiss
		}
		
		// Check the packet type.
		if (packet instanceof InviteFriendByIDPacket) {
			final InviteFriendByIDPacket response = (InviteFriendByIDPacket) packet;
			
			// Check the response code. -1 and -3 show the coverage message.
			byte networkPacketResponseCode = response.responseCode;
			
			switch(networkPacketResponseCode) {
			// Codes -3 and -1 show the coverage message, and the activity stays open so the user
			// can try again.
			case -3:
			case -1:
				statusMessage = getString(R.string.network_coverage);
				// statusMessage is a field read later by the Runnable, so another response
				// arriving first could change the text shown.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(),
								statusMessage, Toast.LENGTH_LONG).show();
					}
				});
				break;
			// Only code 0 closes the screen. Any other code besides -1 and -3 does nothing, and
			// the user stays on the page.
			case 0:
				// Check the list of status codes, and pick from it. (Status code is per-invitation). 
				if(response.responseCodes != null && response.responseCodes.length > 0) {
					// Only one person is invited, so only the first per-invitation code is used.
					statusMessage = getStatusMessage(response.responseCodes[0]);
				} else {
					statusMessage = getString(R.string.invitation_error_fof_generic);
				}
				
				// Show the status message.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), statusMessage, Toast.LENGTH_LONG).show();
					}
				});
								
				// Done.
				setResult(RESULT_OK, new Intent("android.intent.action.loopt.fofinvite"));
				// RESULT_OK is returned even when the per-invitation code reports a failure.
				finish();
				break;
			}
		}
	}
	
	/**
	 * Returns an UI appropriate status message based on the status code
	 * passed in.
	 * @param code
	 * 	The status code corresponding to which the error message must
	 *  be returned.
	 * @return
	 * 	The corresponding error message or a generic error message.
	 */
	public String getStatusMessage(byte code) {
		String statusMessage = null;
		switch (code) {
			case 0:
				statusMessage = getString(R.string.invitation_status_message_code_0);
				break;
			case 1:
			// Codes 1, 2 and 3 share one message. Code 4 and any unknown code fall through to the
			// generic error.
			case 2:
			case 3:
				statusMessage =	getString(R.string.invitation_status_message_code_3);
				break;
			case 5:
				statusMessage = getString(R.string.invitation_status_message_code_5);
				break;
			case 6:
				statusMessage = getString(R.string.invitation_status_message_code_6);
				break;
			case 7:
				statusMessage = getString(R.string.invitation_status_message_code_7);
				break;
			case 8:
				statusMessage = getString(R.string.invitation_status_message_code_8);
				break;
			default:
				statusMessage = getString(R.string.invitation_error_fof_generic);
				break;
		}
		return statusMessage;
	}
	
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_SENDING_INVITATION:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.invitation_fof_dialog_sending));
			pd.setIndeterminate(true);
			// Cancelling only closes the dialog; the request keeps running and networkEvent still
			// runs when the reply arrives.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Nothing to do on cancel.
				}
			});
			dialog = pd;
			break;
		default:
			// Returning null for an unknown id makes showDialog show nothing.
			dialog = null;
		}
		return dialog;
	}

	
}
