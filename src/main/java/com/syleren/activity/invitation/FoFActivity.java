/*
 * Shows one of three lists, chosen by the integer extra "ListViewDisplayMode": recommendations
 * drawn from all friends, the friends of one friend, or pending incoming invitations. onCreate
 * picks a DataProxy from the friend data manager for that mode, passing the activity itself. It
 * fills fofList right away when cached data exists and otherwise shows the spinner until
 * handleMessage delivers a load message. The inner ImageAdapter and the click handler read the
 * shared fofList and displayMode, so replacing the list and notifying the adapter redraws the
 * rows. onActivityResult removes items the user has acted on, and onDestroy removes the activity
 * as a listener and drops the proxy.
 */
package com.syleren.activity.invitation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syleren.R;
import com.syleren.data.FriendRecommendation;
import com.syleren.data.Guid;
import com.syleren.data.Invitation;
import com.syleren.data.friend.LptFriend;
import com.syleren.extension.LptImageView;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.managers.DataProxy;
import com.syleren.managers.ImageManager;
import com.syleren.managers.LptFriendDataManager;
import com.syleren.service.CoreServices;
import com.syleren.util.LptConstants;

import java.util.ArrayList;

public class FoFActivity extends Activity implements ILptServiceListener {

	/**
	 * Holds FriendRecommendation, LptFriend or Invitation elements, depending on displayMode. It
	 * stays null until cached data is read or a load message arrives; the adapter reports zero
	 * rows while it is null.
	 */
	private ArrayList<?> fofList;
	private DataProxy fofListDataProxy;
	private ListView listview;
	private ImageAdapter mImageAdapter;
	/**
	 * Chosen once in onCreate and read by the title bar, the click handler, onActivityResult and
	 * getView, so the element casts on fofList depend on it.
	 */
	private int displayMode;
	/**
	 * Set only in all-friends mode when the invite screen is started for a result, so
	 * onActivityResult knows which recommendation to remove.
	 */
	private FriendRecommendation lastClickedOnFriend;
	/**
	 * Remembered when an invitation row opens the details screen, so onActivityResult can remove
	 * that invitation once it returns successfully.
	 */
	private Invitation lastClickedOnInvitation;
	private String activityTitle;
	private View mLoadingView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_friend_of_friend);
		
		lastClickedOnFriend = null;
		lastClickedOnInvitation = null;
		
		Intent incomingIntent = getIntent();
		// A missing extra yields 0, which is then compared against the three display-mode
		// constants.
		displayMode = incomingIntent.getIntExtra("ListViewDisplayMode", 0);
		
		switch(displayMode) {
			/* list Friends-of-All-friends */
			case LptConstants.DISPLAY_FRIENDS_OF_ALL_FRIENDS: 
				activityTitle = "Friends You May Know";
				fofListDataProxy = CoreServices.getFriendDataManager().getFriendsOfAllFriends(FoFActivity.this,  false); 
				((TextView)findViewById(R.id.empty_list_message)).setText(R.string.friend_list_no_friends);
				break;
			/* lists friends of the selected friend */
			case LptConstants.DISPLAY_FRIENDS_OF_SINGLE_FRIEND: 
				
				// The same raw id bytes are used both to build the Guid for the proxy request and
				// to look up the friend locally.
				byte[] friendId = incomingIntent.getByteArrayExtra("friend_id");
				fofListDataProxy = CoreServices.getFriendDataManager().getFriendsOfAFriend(FoFActivity.this,  false,	new Guid(friendId)); 
				((TextView)findViewById(R.id.empty_list_message)).setText(R.string.friend_list_no_friends);
				LptFriend callingProfile = CoreServices.getFriendDataManager().findMatchingLooptFriend(friendId);
				if(callingProfile != null) {
					activityTitle = "Friends of " + callingProfile.getDisplayName() + "...";
				}
				else {
					// When the friend is unknown, the title is blank and the friend list is opened
					// with clear-top before finish(). finish() does not end onCreate, so the rest
					// of the setup still runs.
					activityTitle = "";
					
					/* friend Id not found, go to main friends list screen */
					Intent i = new Intent("android.intent.action.loopt.friend.list");
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				}
				
				break;
			case LptConstants.DISPLAY_PENDING_INVITATIONS:
				activityTitle = "Incoming Invitations";
				fofListDataProxy = CoreServices.getFriendDataManager().getPendingInvitation(FoFActivity.this, true);
				((TextView)findViewById(R.id.empty_list_message)).setText(R.string.invitation_no_more_pending);
				break;
		}
		
		// Must run after the switch, because it displays activityTitle.
		populateGlobalTitleBar();
		
		mLoadingView = findViewById(R.id.loading_view);
		
		// With cached data, the list is read straight from the manager's getters. Otherwise the
		// spinner stays up until handleMessage replaces fofList.
		if(fofListDataProxy.isCachedDataAvailible()) {
			
			switch(displayMode) {
			
				case LptConstants.DISPLAY_FRIENDS_OF_ALL_FRIENDS: 
					fofList = (ArrayList<FriendRecommendation>)CoreServices.getFriendDataManager().getFriendsOfFriends();
					break;
				case LptConstants.DISPLAY_FRIENDS_OF_SINGLE_FRIEND: 
					fofList = (ArrayList<LptFriend>)CoreServices.getFriendDataManager().getFriendsOfAFriend();
					break;
				case LptConstants.DISPLAY_PENDING_INVITATIONS: 
					fofList = (ArrayList<Invitation>)CoreServices.getFriendDataManager().getNewInvitations();
					break;
			} 
		}
		else {
			showSpinner(true);
		}	
		
		listview = (ListView)findViewById(R.id.fof_gridview);
		mImageAdapter = new ImageAdapter(this);
		mImageAdapter.notifyDataSetChanged();
		listview.setAdapter(mImageAdapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				/* Since this activity is shared for FoF and invite to Loopt, 
				 * some of the "Click handling" is going to be different in each case
				 */
				switch(displayMode) {
					
					case LptConstants.DISPLAY_FRIENDS_OF_ALL_FRIENDS: 
					
						// The click position indexes fofList directly, matching getItem and
						// getItemId, which also use the row position.
						FriendRecommendation clickedOnFriendRec = (FriendRecommendation)fofList.get(position);
						
						/* if already a Loopt friend, show friend profile page instead */
						if(CoreServices.getFriendDataManager().findMatchingLooptFriend(
								clickedOnFriendRec.id) != null) {
							Intent i = new Intent("android.intent.action.loopt.friend.profile_tab");
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							i.putExtra("friend_id", clickedOnFriendRec.id.getBytes());
							startActivity(i);
						}
						else {
							/* start the invite screen since we are not a loopt 
							 * friend yet
							 * */
							lastClickedOnFriend = clickedOnFriendRec;
							
							Intent i = new Intent("android.intent.action.loopt.fofinvite");
							i.putExtra("friend_id",clickedOnFriendRec.id.getBytes());
							i.putExtra("ListViewDisplayMode",displayMode);
							// Request code 1. The returned intent's action decides, in
							// onActivityResult, whether this recommendation is removed.
							startActivityForResult(i, 1);
						}						
						break;
					
					case LptConstants.DISPLAY_FRIENDS_OF_SINGLE_FRIEND:

						// In this mode the invite screen is started without a result, so nothing
						// is removed from the list afterwards.
						LptFriend clickedOnFriend = (LptFriend)fofList.get(position);
						
						/* if already a Loopt friend, show friend profile page instead */
						if(CoreServices.getFriendDataManager().findMatchingLooptFriend(
								clickedOnFriend.getFriendId()) != null) {
							Intent i = new Intent("android.intent.action.loopt.friend.profile_tab");
							i.putExtra("friend_id", clickedOnFriend.getFriendId().getBytes());
							startActivity(i);
						}
						else {
							Intent i = new Intent("android.intent.action.loopt.fofinvite");
							i.putExtra("friend_id",clickedOnFriend.getFriendId().getBytes());
							i.putExtra("ListViewDisplayMode",displayMode);
							startActivity(i);
						}
						break;
					case LptConstants.DISPLAY_PENDING_INVITATIONS:
						lastClickedOnInvitation = (Invitation)fofList.get(position);
						Intent i = new Intent("android.intent.action.loopt.incominginvitedetails");
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.putExtra("friend_id",lastClickedOnInvitation.getFriendId().getBytes());
						startActivityForResult(i, 1);
						break;
				}
			}
		});
	}
	
	/* When user invites them as friends, the activity returns a result */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a successful result carrying an intent is handled. The returned intent's action
		// string identifies which screen reported back.
		if (resultCode == RESULT_OK && data != null) {
			
			if(data.getAction().equals("android.intent.action.loopt.fofinvite")) {
				
				switch(displayMode) {
				
					/* if a "Fof" recommendation was selected, remove it
					 * from fofList */
					case LptConstants.DISPLAY_FRIENDS_OF_ALL_FRIENDS:

						// Stays null if the user never reached the invite screen from all-friends
						// mode, which keeps the removal from running.
						if(lastClickedOnFriend != null) {
							// Removal relies on the list holding the same object reference or an
							// equal one; the adapter is notified right after the removal.
							fofList.remove(lastClickedOnFriend);
							mImageAdapter.notifyDataSetChanged();
						}
					break;
				}
			}
			else if(data.getAction().equals("android.intent.action.loopt.incominginvitedetails")) {
				// This branch does not check displayMode; it relies on invitation details being
				// opened only from the pending-invitations mode.
				if(lastClickedOnInvitation != null) {
					fofList.remove(lastClickedOnInvitation);
					mImageAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	@Override
	protected void onStart() {
		
		super.onStart();

		/* render the list */
		if(mImageAdapter != null) {
			mImageAdapter.notifyDataSetChanged();
			// The spinner is hidden for both the live-ready and cache-ready states. The empty
			// layout appears only for STATUS_READY with an existing list of size zero; a
			// cache-ready empty list leaves it hidden.
			int cachedProxyStatus = fofListDataProxy.getStatus();
			if(cachedProxyStatus == DataProxy.STATUS_READY || cachedProxyStatus == DataProxy.STATUS_CACHE_DATA_READY ) {
				showSpinner(false);
			}
			
			if(cachedProxyStatus == DataProxy.STATUS_READY && fofList != null && fofList.size() < 1) {
				/* we have retrieved data, but the size of the list was zero */
				findViewById(R.id.empty_list_layout).setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	private void populateGlobalTitleBar() {
		
		// In single-friend mode the whole global bar is hidden, so the "Friends of ..." title set
		// in onCreate is never shown.
		if(displayMode == LptConstants.DISPLAY_FRIENDS_OF_SINGLE_FRIEND) {
			/* hide the global bar */
			findViewById(R.id.loopt_global_bar).setVisibility(View.GONE);
		}
		else {
			View myGlobalMenu = findViewById(R.id.loopt_global_bar);
			TextView screenTitle = (TextView)findViewById(R.id.screen_title);
			screenTitle.setText(activityTitle);

			View myButton = myGlobalMenu.findViewById(R.id.main_menu);
			myButton.setOnClickListener(new View.OnClickListener() {			
				public void onClick(View v) {
					Intent i = new Intent("android.intent.action.loopt.mainmenu");
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CoreServices.getFriendDataManager().removeFriendDataListener(this);
		CoreServices.getFriendDataManager().removeInvitationListener(this);
		CoreServices.getFriendDataManager().removeFriendDataProxy(fofListDataProxy);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first Menu press (repeat count 0) goes to the superclass; presses generated by holding
		// the key are consumed.
		if(keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() > 0) {
			/* swallow repeated menu key presses */
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Posts to the UI thread so handleMessage can call it from any thread. It toggles both the
	 * R.id.loading view and mLoadingView; the latter is null-checked because it is looked up only
	 * after the title bar is set up.
	 */
	public void showSpinner(final boolean flag) {
		/* perform on UI Thread */
		runOnUiThread(new Runnable() {
			public void run() {
				findViewById(R.id.loading).setVisibility(flag?View.VISIBLE:View.GONE);
				if(mLoadingView != null) {
					mLoadingView.setVisibility(flag?View.VISIBLE:View.GONE);
				}
			}
		});
	}

	/**
	 * The spinner is hidden on every message, whatever the service. For the data manager, message
	 * -3 shows data as a toast string, and each loaded or failed-load case rereads its list from
	 * the manager. The method always returns null.
	 */
	public Object handleMessage(int serviceID, int messageID, Object data) {
		
		showSpinner(false);
		
		/* friend data service */
		if(serviceID == ServiceRegistry.SERVICE_DATA_MANAGER) {
			
			switch(messageID) {
				
				/* error */
				case -3:
					
					final String errorMessage = (String)data;
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(FoFActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
						}
					});
					
					break;
					
			    /* friend recommendations */
			    case LptFriendDataManager.MSG_FRIENDS_OF_ALL_FRIENDS_LOADED:
			    case LptFriendDataManager.MSG_ERROR_LOADING_FRIENDS_OF_ALL_FRIENDS:
			    	
					 // Failure and success share this path: the list is reread and then decides
					 // between the list view and the empty layout, for example size 0 hides the
					 // list and shows the empty message.
					 runOnUiThread(new Runnable() {
						public void run() {
							fofList = (ArrayList<FriendRecommendation>)CoreServices.getFriendDataManager().getFriendsOfFriends();
							showSpinner(false);
							if(fofList.size() > 0) {
								mImageAdapter.notifyDataSetChanged();
								listview.setVisibility(View.VISIBLE);
								findViewById(R.id.empty_list_layout).setVisibility(View.GONE);
							}
							else {
								listview.setVisibility(View.GONE);
								findViewById(R.id.empty_list_layout).setVisibility(View.VISIBLE);
							}
						}
						
					});

					break;				
					
			    /* friends of a friend */
			    case LptFriendDataManager.MSG_FRIENDS_OF_A_FRIEND_LOADED:  
			    case LptFriendDataManager.MSG_ERROR_LOADING_FRIENDS_OF_A_FRIEND:
			    
			    	 runOnUiThread(new Runnable() {
							public void run() {
								fofList = (ArrayList<LptFriend>)CoreServices.getFriendDataManager().getFriendsOfAFriend();
								showSpinner(false);
								if(fofList.size() > 0) {
									mImageAdapter.notifyDataSetChanged();
									listview.setVisibility(View.VISIBLE);
									findViewById(R.id.empty_list_layout).setVisibility(View.GONE);
								}
								else {
									listview.setVisibility(View.GONE);
									findViewById(R.id.empty_list_layout).setVisibility(View.VISIBLE);
								}
							}
						});
					break;
			    /* new invitations */
			    case LptFriendDataManager.MSG_INVITATION_LOADED:
					 // Besides swapping visibility, an empty result replaces the empty message
					 // with invitation_no_more_FoF. As the last case it needs no break.
					 runOnUiThread(new Runnable() {
						public void run() {
							fofList = (ArrayList<Invitation>)CoreServices.getFriendDataManager().getNewInvitations();
							showSpinner(false);
							if(fofList.size() > 0) {
								mImageAdapter.notifyDataSetChanged();
								listview.setVisibility(View.VISIBLE);
								findViewById(R.id.empty_list_layout).setVisibility(View.GONE);
							}
							else {
								listview.setVisibility(View.GONE);
								((TextView)findViewById(R.id.empty_list_message)).setText(R.string.invitation_no_more_FoF);
								findViewById(R.id.empty_list_layout).setVisibility(View.VISIBLE);
							}
						}
						
					});
					
			}
		}
		
		return null;
	}

	
	/**
	 * getView tags each profile photo with its picture Guid; a click opens the image viewer only
	 * for a non-empty Guid, and any other tag is ignored.
	 */
	private View.OnClickListener mPhotoClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			Object obj = view.getTag();
			if(obj instanceof Guid ) {
				Guid imageID = (Guid)obj;
				if(imageID != null && !imageID.isEmpty()) {
					Intent i = new Intent("android.intent.action.loopt.image.display");
					i.putExtra("image_id", imageID.getBytes());
					i.putExtra("image_type", (byte)0);
					FoFActivity.this.startActivity(i);
				}
			}
		}
	};
	
	/**
	 * Reads the outer fofList and displayMode on every call, so reassigning fofList and calling
	 * notifyDataSetChanged is enough to redraw.
	 */
	public class ImageAdapter extends BaseAdapter {
		protected LayoutInflater mInflater;
		protected Context mContext;
		
		public ImageAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}
		
		
		public int getCount() {
			return (fofList != null ? fofList.size() : 0);
		}

		public Object getItem(int position) {
			return (fofList != null ? fofList.get(position) : null);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Rows are recycled. Each one is reset to the default icon and given the click
			// listener before the mode-specific load, so a reused row does not keep a previous
			// photo.
			if(convertView == null) {
				convertView = mInflater.inflate(R.layout.item_invite_detail, null);
			}
			
			LptImageView profileImage = (LptImageView)convertView.findViewById(R.id.profile_photo);
			profileImage.setPadding(5, 5, 5, 5);
			profileImage.setImageBitmap(ImageManager.DEFAULT_PROFILE_ICON);
			profileImage.setOnClickListener(mPhotoClickListener);
			TextView nameView = (TextView)convertView.findViewById(R.id.name);
			TextView commonFriendCount = (TextView)convertView.findViewById(R.id.common_friend_count);
			
			switch(displayMode) {
			
				case LptConstants.DISPLAY_FRIENDS_OF_ALL_FRIENDS: 
					FriendRecommendation friendRecAtThisPosition = (FriendRecommendation)fofList.get(position);
					
					profileImage.loadImage(friendRecAtThisPosition.pictureID.getBytes(),(byte)0);
		
					profileImage.setTag(friendRecAtThisPosition.pictureID);
					
					
					nameView.setText(friendRecAtThisPosition.getDisplayName());
					
					// The count is the length of friendsInCommon; for example 1 gives "1 friend in
					// common", while 0 or 3 give the plural form.
					int commonCount = friendRecAtThisPosition.friendsInCommon.length;
					String commonFriendsString;
					if(commonCount == 1) {
						commonFriendsString = commonCount + " friend in common";
					}
					else {
						commonFriendsString = commonCount + " friends in common";
					}
					
					commonFriendCount.setVisibility(View.VISIBLE);
					commonFriendCount.setText(commonFriendsString);
					
					/* show the add icon only when the user is not already a friend */
					
					if(CoreServices.getFriendDataManager().findMatchingLooptFriend(
							friendRecAtThisPosition.id) != null) {
						convertView.findViewById(R.id.profile_photo_add).setVisibility(View.GONE);
						
					}
					else {
						convertView.findViewById(R.id.profile_photo_add).setVisibility(View.VISIBLE);
					}
					break;
				case LptConstants.DISPLAY_FRIENDS_OF_SINGLE_FRIEND: 
					
					LptFriend me = (LptFriend)CoreServices.getFriendDataManager().getMe();
					LptFriend currrentFriend = (LptFriend)fofList.get(position);
					
					profileImage.loadImage(currrentFriend.getPictureId().getBytes(),(byte)0);
					profileImage.setTag(currrentFriend.getPictureId());
					
					profileImage.loadImage(currrentFriend.getPictureId().getBytes(),(byte)0);
					
					// The row matching the current user's own id is labelled "You" instead of a
					// display name.
					if(currrentFriend.getFriendId().equals(me.getFriendId())) {
						nameView.setText("You");
					}
					else {
						nameView.setText(((LptFriend)currrentFriend).getDisplayName());
					}
					
					if(CoreServices.getFriendDataManager().findMatchingLooptFriend(
							currrentFriend.getFriendId()) != null) {
						convertView.findViewById(R.id.profile_photo_add).setVisibility(View.GONE);
					}
					else {
						convertView.findViewById(R.id.profile_photo_add).setVisibility(View.VISIBLE);
					}
					break;
				// Invitation rows set only photo, tag and full name; the common-friend count and
				// add badge are left as the layout or a recycled row had them.
				case LptConstants.DISPLAY_PENDING_INVITATIONS: 
					Invitation invitationThisPosition = (Invitation)fofList.get(position);
					profileImage.loadImage(invitationThisPosition.getPictureId().getBytes(),(byte)0);
					profileImage.setTag(invitationThisPosition.getPictureId());
					nameView.setText(invitationThisPosition.getFullName());
					
					break;
			}
			return convertView;
		}
	}
}
