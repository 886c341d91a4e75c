/*
 * Shows the friends who are at a place right now. onCreate reads the place id from the intent,
 * registers with the places data manager and asks for that place. handleMessage gets the result
 * and posts bindFriendsToView to the UI thread. That method turns each FriendsHereNow Guid into an
 * LptFriend and fills friendsToDisplay, which the inner adapter reads directly. Each row can ping
 * one friend through LptCommandCenter. The ping-all dialog sends one PingsPacket, whose outcome
 * arrives in networkEvent, and the title-bar spinner stays visible while a request is outstanding.
 */
package com.syleren.activity.places;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syleren.R;
import com.syleren.data.Guid;
import com.syleren.data.LptContactAction;
import com.syleren.data.friend.LptFriend;
import com.syleren.data.places.R2PlaceItem;
import com.syleren.extension.LptImageView;
import com.syleren.framework.inf.ILptFlurryActivity;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.helper.LptCommandCenter;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.LptFriendDataManager;
import com.syleren.managers.PlacesDataManager;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.friends.PingsPacket;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;

import java.util.ArrayList;

public class PlaceFriendsHereNowActivity extends ListActivity implements ILptServiceListener, ILptNetworkListener, ILptFlurryActivity{
	
	private PlaceFriendsHereAdapter adapter;
	private ListView mainList;
	private R2PlaceItem mPlaceItem;
	private PlacesDataManager dataManager;
	/**
	 * The selected friend starts as the user in onCreate and is replaced by each friend passed to
	 * dispatchAction.
	 */
	protected LptCommandCenter mCommandCenter;
	private LptFriendDataManager friendManager;
	/**
	 * Filled by bindFriendsToView in the same order as the place's FriendsHereNow ids; the ping-all
	 * request keeps this order and skips entries with no friend.
	 */
	private ArrayList<LptFriend> friendsToDisplay = new ArrayList<LptFriend>();
	private TextView header;
    
// ********** Activity cycle ********** //
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView, and setContentView has to run
        // before any findViewById call here.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_friends_here);
        header = (TextView)findViewById(R.id.list_header_title);
        setUpTitleBar();
        // The spinner stays up until handleMessage reports either the loaded place or a failure.
        setLoadingVisibility(true);
        
        mainList = getListView();
        adapter = new PlaceFriendsHereAdapter(this);
        mainList.setAdapter(adapter);
        friendManager = CoreServices.getFriendDataManager();
        
        mCommandCenter = new LptCommandCenter(this);
        mCommandCenter.setSelectedFriend(friendManager.getMe());
        
        
        Intent intent = getIntent();
        if(intent != null){
        	// The id arrives as raw Guid bytes, the same form PlacesActivity and
        	// PushDealPlaceListActivity put under "place_id".
        	byte[] byteArrayExtra = intent.getByteArrayExtra("place_id");
        	dataManager = CoreServices.getPlaceDataManager();
        	// The listener is registered before the request is made, so the reply can reach
        	// handleMessage.
        	dataManager.addListener(this);
        	dataManager.getPlaceById(new Guid(byteArrayExtra), false);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops the data manager from calling back into this destroyed activity.
        dataManager.removeListener(this);
    }
    
    /**
     * The public (View) signature is the form a layout's android:onClick attribute requires.
     */
    public void onClickPingAll(View v){
    	promptForPingAll();
    }
     
// ********** UI Setup ********** //
	
	private void setUpTitleBar(){
        View titleBar = findViewById(R.id.loopt_global_bar);
    	View menuIcon = findViewById(R.id.main_menu);
		// The menu button closes this screen and then opens the main menu with
		// FLAG_ACTIVITY_CLEAR_TOP, so an existing main menu in the task is brought forward and the
		// activities above it are closed.
		menuIcon.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v){
    			FlurryManager.traceEvent("Global_Main_Menu_Button", FlurryManager.getMapTuple("Calling_From", "Place_Details_Friends_Here_Now"));
    			Intent i = new Intent("android.intent.action.loopt.mainmenu");
    			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			finish();
    			startActivity(i);
    		}
    	});
    	
    	TextView title = (TextView) titleBar.findViewById(R.id.screen_title);
		// This placeholder title is replaced by the place's name once bindFriendsToView runs.
		title.setText("Activity");
    }

	private void setLoadingVisibility(boolean shown) {
    	ProgressBar loading = (ProgressBar) findViewById(R.id.loopt_global_bar).findViewById(R.id.loading);
    	loading.setVisibility(shown ? View.VISIBLE : View.GONE);
    }
	
	
// ********** Parse results ********** //
	
	@Override
  	public Object handleMessage(int serviceID, int messageID, Object data) {
		// This can be called off the UI thread, so all view changes below are posted with
		// runOnUiThread; mPlaceItem is assigned first and read later inside the posted Runnable.
		if(serviceID == ServiceRegistry.SERVICE_PLACE_MANAGER){
			// A place result comes with message 95, a failure with 96; any other message ID for
			// service 75 is ignored.
			if (messageID == PlacesDataManager.MSG_PLACE_DETAIL_LOADED) {
				if(data instanceof R2PlaceItem){
					mPlaceItem = (R2PlaceItem)data;
					PlaceFriendsHereNowActivity.this.runOnUiThread(new Runnable() {
						
						public void run() {
							setLoadingVisibility(false);
							bindFriendsToView();
						}
					});
				}
			}
			else if (messageID == PlacesDataManager.MSG_PLACE_DETAIL_FAIL) {
				// On failure the spinner is hidden, a network error toast is shown and the list
				// stays empty.
				PlaceFriendsHereNowActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						PlaceFriendsHereNowActivity.this.runOnUiThread(new Runnable(){
						    public void run(){
						    	Toast.makeText(PlaceFriendsHereNowActivity.this,
										   PlaceFriendsHereNowActivity.this.getString(R.string.network_error_dialog_message),
                        				   Toast.LENGTH_LONG).show();
						    }
						});
						setLoadingVisibility(false);
					}
				});

			}	
		}
		// The return value is always null for every message.
		return null;
	}


	private void bindFriendsToView() {
    	Guid[] friendsHereNowGuids = mPlaceItem.Activity.FriendsHereNow;
    	
    	// getQuantityString uses the count both to pick the plural form and as the format
    	// argument; for example, 1 id selects the singular text filled with "1".
    	header.setText(getResources().getQuantityString(R.plurals.place_friends_here_now, friendsHereNowGuids.length, friendsHereNowGuids.length));
    	
    	// Clearing first keeps a second load of the place from appending to the rows already
    	// shown.
    	friendsToDisplay.clear();
    	for(int i = 0; i < friendsHereNowGuids.length; i++){
    		Guid userId = friendsHereNowGuids[i];
            // An id with no matching friend still adds a null entry, so row positions line up with
            // the id array and the adapter shows a blank row.
            LptFriend matchingFriend = friendManager.findMatchingLooptFriend(userId);
            friendsToDisplay.add(matchingFriend);
        	adapter.notifyDataSetChanged();
    	}		
    	// The threshold counts every entry, null ones included; for example, 3 ids with one
    	// unmatched still show the button, and nothing here hides it again.
    	if(friendsToDisplay.size() >= 3){
    		View pingAllButton = findViewById(R.id.place_friends_here_now_ping_all_button);
    		pingAllButton.setVisibility(View.VISIBLE);
    	}
    	TextView titleText = (TextView) findViewById(R.id.loopt_global_bar).findViewById(R.id.screen_title);
        titleText.setText(mPlaceItem.Name);
	}
	
	
	
// ********** Adapter ********** //	

	class PlaceFriendsHereAdapter extends BaseAdapter {
        protected LayoutInflater mInflater;
        protected Context mContext;
        
        public PlaceFriendsHereAdapter(Context context){
            mInflater = LayoutInflater.from(context);
            mContext = context;
        }

        public int getCount() {
        	// When friendsToDisplay is empty the count is zero, so no rows are drawn before the
        	// place loads.
        	return(friendsToDisplay != null && friendsToDisplay.size() != 0 ? friendsToDisplay.size() : 0);
        }

        public Object getItem(int position) {
        	return(friendsToDisplay.get(position));
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A recycled convertView can carry the previous row's state, so both branches below reset
         * visibility, text and the click listener.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View viewToPopulate = null;
            final Object data = friendsToDisplay.get(position);
            if(convertView == null){
                viewToPopulate = mInflater.inflate(R.layout.item_friend_here_now, parent, false);
            }
            else{
                viewToPopulate = convertView;
            }
            TextView name = (TextView)viewToPopulate.findViewById(R.id.friend_name);
            LptImageView profileIcon = (LptImageView)viewToPopulate.findViewById(R.id.profile_photo);
            ImageView pingIcon = (ImageView)viewToPopulate.findViewById(R.id.ping_friend);
            // A row whose friend is null is shown without a name, photo or ping icon.
            if(data instanceof LptFriend){
            	profileIcon.setVisibility(View.VISIBLE);
            	pingIcon.setVisibility(View.VISIBLE);
            	name.setGravity(Gravity.LEFT);
            	final LptFriend friend = (LptFriend)data;
                name.setText(friend.getDisplayName());
                profileIcon.loadImage(friend.getPictureId().getBytes(), (byte)0);
                // The listener captures the final friend, not the position, so a recycled row
                // cannot ping a friend it no longer shows.
                pingIcon.setOnClickListener(new View.OnClickListener(){
                	public void onClick(View v){
                		dispatchAction(friend, (byte)1);
                	}
                });
            }
            else{
            	name.setText("");
            	profileIcon.setVisibility(View.GONE);
            	pingIcon.setVisibility(View.GONE);
            	pingIcon.setOnClickListener(null);
            }
            
            // The tag is the row's LptFriend, or null for an unmatched id.
            viewToPopulate.setTag(data);
            return viewToPopulate;
        }
        
    }
	
// ********** Misc. Helpers ********** //
	
	private void dispatchAction(LptFriend friend, byte actionType) {
		// A null friend or command center makes this a no-op.
		if (friend != null && this.mCommandCenter != null) {
			LptContactAction action = new LptContactAction(this);
			action.setmType(actionType);
			// The friend's id bytes go into the action's cookie; the selected friend is then
			// changed from the user to this friend before the action is handed over.
			action.setCookie(friend.getFriendId().getBytes());
			
			this.mCommandCenter.setSelectedFriend(friend);
			this.mCommandCenter.handleContactAction(action);
		}
	}

	private void promptForPingAll() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setCustomTitle(LptUtil.getCustomDialogTitle(this, R.string.place_details_ping_all));
		
		// The plural form and the count come from the full size of friendsToDisplay.
		alert.setMessage(getResources().getQuantityString(R.plurals.place_ping_prompt, friendsToDisplay.size(), friendsToDisplay.size()));

		final EditText input = new EditText(this);
		input.setHint("Message");
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Null entries in friendsToDisplay are skipped.
				ArrayList<Guid> idList = new ArrayList<Guid>();
				for(int i = 0; i < friendsToDisplay.size(); i++){
					if(friendsToDisplay.get(i) != null) idList.add(friendsToDisplay.get(i).getFriendId());
				}
				Guid[] friendIds = idList.toArray(new Guid[idList.size()]);
				// One packet carries every matched friend id, the current location and the typed
				// message; this activity is passed as the listener, so the reply comes back
				// through networkEvent.
				PingsPacket toSend = new PingsPacket(friendIds, CoreServices.getLocationManager().getMyLocation(true), input.getText().toString());
				CoreServices.getNetworkProvider().executeRequestAsync(toSend, PlaceFriendsHereNowActivity.this);
				// The spinner stays up until networkEvent hides it on either success or failure.
				setLoadingVisibility(true);
				FlurryManager.traceEvent("Place_Details_Friends_Here_Ping_All");
			}
		});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

		alert.show();
	}
	
	public void networkEvent(int message, NetworkPacket packet) {
		// Only PingsPacket replies are handled; any other packet type is ignored.
		if(packet instanceof PingsPacket){
			final PingsPacket pingPacket = (PingsPacket)packet;
			// Message 0 takes the success path, and any other value shows the failure toast.
			if(message == 0){
				int successfulPings = 0;
				for(int i = 0; i < pingPacket.PingResponses.length; i++){
					// Only responses whose Status is 0 are counted; for example, statuses 0, 0 and
					// 1 give 2.
					if(pingPacket.PingResponses[i].Status == 0) successfulPings++;
				}
				final int fSuccessfulPings = successfulPings;
				runOnUiThread(new Runnable(){
					public void run(){
						setLoadingVisibility(false);
						// The full-success toast shows only when the count equals the list size;
						// for example, 2 successes out of 3 entries shows the partial-success text
						// with 2.
						if(fSuccessfulPings == friendsToDisplay.size())
							Toast.makeText(PlaceFriendsHereNowActivity.this, PlaceFriendsHereNowActivity.this.getResources().getQuantityString(R.plurals.place_ping_success, fSuccessfulPings, fSuccessfulPings), Toast.LENGTH_LONG).show();
						else
							Toast.makeText(PlaceFriendsHereNowActivity.this, PlaceFriendsHereNowActivity.this.getResources().getQuantityString(R.plurals.place_ping_semi_success, fSuccessfulPings, fSuccessfulPings), Toast.LENGTH_LONG).show();
					};
				});
			}
			else {
				runOnUiThread(new Runnable() {
					public void run() {
						setLoadingVisibility(false);
						Toast.makeText(PlaceFriendsHereNowActivity.this,
								R.string.ping_failure_toast, 
									Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}
	

	
	@Override
	protected void onStart() {
	    super.onStart();
	    // The Flurry session is opened in onStart and closed in onStop, so it matches the visible
	    // lifetime of the screen.
	    FlurryManager.startFlurrySession(this);
	}

	@Override
	protected void onStop() {
	    super.onStop();
	    FlurryManager.stopFlurrySession(this);
	}
	
	public String getFlurryScreenName() {
    	// This is the same string the menu button sends as its Calling_From value.
    	return "Place_Details_Friends_Here_Now";
    }
    
}
