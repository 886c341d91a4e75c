/*
 * Shows the user's friends as a checkbox list. A checked row means location is shared with that
 * friend, and an unchecked row puts the friend's id in a local blocked list. The local list starts
 * as a copy of the sharing manager's blocked list and is edited by the row checkboxes and the two
 * select buttons. It goes back to the manager through updateBlockList only when the back key or
 * the main-menu button is pressed after a change. The activity listens to the manager from
 * onCreate until onDestroy, and a block-list update message replaces the local copy with the
 * manager's list.
 */
package com.syleren.activity.settings;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.syleren.R;
import com.syleren.data.Guid;
import com.syleren.data.friend.LptFriend;
import com.syleren.extension.LptImageView;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.ImageManager;
import com.syleren.managers.LocationSharingManager;
import com.syleren.service.CoreServices;
import com.syleren.util.LptConstants;

import java.util.ArrayList;

public class LptLocationFriendsActivity extends ListActivity implements ILptServiceListener
{
	/**
	 * Friends shown in the list, in the order the friend data manager returns them; when null the
	 * adapter reports zero rows and populateMainView shows the loading error.
	 */
	private LptFriend[]         friends;
	private ShareListAdapter    mShareListAdapter;
	private LocationSharingManager shareManager;
	/**
	 * Ids of friends the user has unchecked; a row is checked exactly when its friend's id is
	 * absent here.
	 */
	private ArrayList<Guid> currentlyBlockedFriends;
	/**
	 * Set by any checkbox change or select button; decides whether leaving the screen pushes the
	 * list and which result code the calling screen receives.
	 */
	protected boolean mListModified;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    this.setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
	    this.setContentView(R.layout.activity_location_sharing_friends);
	    
	    friends = CoreServices.getFriendDataManager().getOnlySortedLooptFriends(); 
	    shareManager = CoreServices.getLocationSharingManager();
	    // Registration lets handleMessage receive block-list updates; it is undone in onDestroy.
	    shareManager.addListener(this);
	    
	    ArrayList<Guid> blockedFriendsOnServer = shareManager.getBlockedList();
	    // Cloned so local toggles do not change the manager's list before the user leaves the
	    // screen.
	    currentlyBlockedFriends = (ArrayList<Guid>) blockedFriendsOnServer.clone();
	    
	    mShareListAdapter = new ShareListAdapter(this);
	    this.setListAdapter(mShareListAdapter);
	    
	    findViewById(R.id.location_share_friends_select_all).setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
				// An empty blocked list checks every row, so this shares with everyone.
				currentlyBlockedFriends.clear();
				mListModified = true;
				mShareListAdapter.notifyDataSetChanged();
			}
	    });
	    
	    findViewById(R.id.location_share_friends_select_none).setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{				
				// Blocking every friend unchecks all rows.
				checkAllFriends();
				mShareListAdapter.notifyDataSetChanged();
			}
	    });
	    
	    populateMainView();
	    setUpTitleBar();
	}
	
	@Override
	protected void onDestroy()
	{
	    super.onDestroy();
	    shareManager.removeListener(this);
	}

	/**
	 * Rebuilds the blocked list from scratch so no id appears twice, then marks the list modified.
	 * Does nothing if friends is null.
	 */
	protected void checkAllFriends()
	{
		if (friends == null)
			return;
		currentlyBlockedFriends.clear();
		for (LptFriend friend: friends)
		{
			currentlyBlockedFriends.add(friend.getFriendId());
		}
		mListModified = true;
		mShareListAdapter.notifyDataSetChanged();
	}
	
	private void populateMainView()
	{
		// A null friend array or a manager state of -1 shows the loading error text, and an empty
		// array shows the no-friends text. Otherwise the failure view is hidden and the list is
		// shown, with a loading toast when the state is 1.
		if (friends == null || shareManager.getState() == -1)
		{
			findViewById(R.id.location_friends_failure_view).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.location_friends_failure_text)).setText(getString(R.string.location_friends_failure_error_loading));
		}
		else if (friends.length < 1 )
		{
			findViewById(R.id.location_friends_failure_view).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.location_friends_failure_text)).setText(getString(R.string.location_friends_failure_no_friends));
		}
		else 
		{
			if (shareManager.getState() == 1) {
				Toast.makeText(this, R.string.location_friends_loading, Toast.LENGTH_LONG).show();
			}
			findViewById(R.id.location_friends_failure_view).setVisibility(View.GONE);
			mShareListAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the back key is handled here; every other key goes to the superclass and its return
		// value is passed on.
		boolean consumed = true;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(mListModified)
			{
				// LptLocationShareActivity.onActivityResult reads this result and shows its
				// loading view until the manager reports how the block-list update went.
				this.setResult(LptLocationShareActivity.UPDATE_FRIENDS_MODIFIED);
				updateBlockList();
			} else {
				this.setResult(LptLocationShareActivity.UPDATE_FRIENDS_NO_CHANGE);
			}
		    finish();
		}
		else
		{
			consumed = super.onKeyDown(keyCode, event);
		}
	    return consumed;
	}

	private String getValueString()
	{
		// Worked example: if getLooptFriendSize() returns 11 the denominator is 10; with 3 ids
		// blocked the share is (10-3)/10 = 0.7, which fails the .6 test, passes the .75 test and
		// gives "60-75%". Used only as the analytics bucket sent with an update.
		float friendListSize = CoreServices.getFriendDataManager().getLooptFriendSize() - 1;
		float percentage = ((float)(friendListSize - currentlyBlockedFriends.size())/(float)friendListSize);
		
		return 	(percentage <= .15)?"0-15%":
				(percentage <= .3)?"15-30%":
				(percentage <= .45)?"30-45%":
				(percentage <= .6)?"45-60%":
				(percentage <= .75)?"60-75%":
				(percentage <= .9)?"75-90%":
						"90-100%";
	}
	
	private void setUpTitleBar()
	{
    	View titleBar = findViewById(R.id.loopt_global_bar);
    	
    	View menuIcon = (View) findViewById(R.id.main_menu);
		menuIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Pending edits are pushed here because finishing through this button skips the
				// back-key path.
				if(mListModified)
					updateBlockList();

				FlurryManager.traceEvent("Global_Main_Menu_Button", FlurryManager.getMapTuple("Calling_From", "Location_Allow_List"));
				Intent mainMenuIntent = new Intent("android.intent.action.loopt.mainmenu");
				// CLEAR_TOP closes activities above an already running main-menu instance in the
				// task instead of stacking a new one on top.
				mainMenuIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				LptLocationFriendsActivity.this.finish();
				startActivity(mainMenuIntent);
			}
		});
    	
    	TextView titleText = (TextView) titleBar.findViewById(R.id.screen_title);
    	titleText.setText(getString(R.string.location_friends_title));
    	ImageButton mHelpIcon = (ImageButton) titleBar.findViewById(R.id.right_button);
    	mHelpIcon.setImageResource(R.drawable.ic_all_help);
    	mHelpIcon.setVisibility(View.VISIBLE);
    	mHelpIcon.setOnClickListener(new View.OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				FlurryManager.traceEvent("Help_Screen_Displayed", FlurryManager.getMapTuple("Calling_From", "Location_Allow_List"));
				Intent helpIntent = new Intent("android.intent.action.loopt.help");
				helpIntent.putExtra("help_option", LptConstants.DISPLAY_LOCATION_SHARING_HELP);
				helpIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(helpIntent);
			}
    	});
	}
	
	/*
	 * Lists friends, each row with a checkbox telling whether location is shared with them
	 */
	private class ShareListAdapter extends BaseAdapter
	{

		public ShareListAdapter (Context context)
		{
		}

		@Override
		public int getCount()
		{
			// Zero rows when friends is null, so getView is never asked for a position in a null
			// array.
			return (friends == null)?0:friends.length;
		}

		@Override
		public Object getItem(int position)
		{
			return (position >= 0 && position <friends.length)?friends[position]:null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
	        View v = convertView;
	        // Rows are recycled: convertView is reused when supplied and inflated only when null,
	        // so populateFriendInfo must reset every field of the row.
	        if (v == null)
	        {
	            LayoutInflater vi = LayoutInflater.from(LptLocationFriendsActivity.this);
	            v = vi.inflate(R.layout.item_location_share_friend_row, null);
	        }
	        populateFriendInfo(v, friends[position]);
	        return v;
		}
		
		private void populateFriendInfo(View convertView, final LptFriend friend)
		{
    		LptImageView photoView = (LptImageView) convertView.findViewById(R.id.location_share_friend_icon);
    		if(friend.getPictureId() == null)
    		{
    			photoView.setImageBitmap(ImageManager.DEFAULT_PROFILE_ICON);
    		}
    		else
    		{
    			// The default icon is set first so a recycled row does not keep showing the
    			// previous friend's photo while the new one loads.
    			photoView.setImageBitmap(ImageManager.DEFAULT_PROFILE_ICON);
    			photoView.loadImage(friend.getPictureId().getBytes(), (byte) 0);
    		}
	        ((TextView)convertView.findViewById(R.id.location_share_friend_name)).setText(friend.getDisplayName());
	       
	        final CheckBox checkbox = (CheckBox)convertView.findViewById(R.id.location_share_friend_checkbox);
	        // A recycled row still carries the listener bound to its previous friend. Detaching it
	        // before setChecked stops that listener from editing the other friend's entry and
	        // setting mListModified during binding.
	        checkbox.setOnCheckedChangeListener(null);
	        checkbox.setChecked(!currentlyBlockedFriends.contains(friend.getFriendId()));
	        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
	        {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// Checked means shared, so the id leaves the blocked list; unchecking adds it.
					if(isChecked)
						currentlyBlockedFriends.remove(friend.getFriendId());
					else
					{
						currentlyBlockedFriends.add(friend.getFriendId());
					}
					mListModified = true;
				}
	        });
	        convertView.findViewById(R.id.location_share_friend_row_layout).setOnClickListener(new View.OnClickListener()
	        {
				@Override
				public void onClick(View v)
				{
					// Tapping anywhere on the row toggles the checkbox, which runs the listener
					// above.
					checkbox.setChecked(!checkbox.isChecked());
				}
	        });
		}

	}

	@Override
	public Object handleMessage(int serviceID, int messageID, Object data)
	{
		if (serviceID == ServiceRegistry.SERVICE_LOCATION_SHARING)
		{
			// The refresh runs on the main thread because it touches the adapter. The new clone
			// replaces the local list and drops any toggles not yet pushed, while mListModified
			// keeps its value.
			if(messageID == LocationSharingManager.LOCATION_SHARING_BLOCK_LIST_UPDATED)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						currentlyBlockedFriends = (ArrayList<Guid>) shareManager.getBlockedList().clone();
						mShareListAdapter.notifyDataSetChanged();
					}
				});
				

			}
		}
		return null;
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
	
	private void  updateBlockList()
	{
		// Sends the whole local list rather than a diff, then records the allow-percentage bucket.
		shareManager.updateBlockList(currentlyBlockedFriends);
		FlurryManager.traceEvent("Location_Sharing_Allow_List_Updated", FlurryManager.getMapTuple("Allow_Percent", getValueString()));
	}
}
