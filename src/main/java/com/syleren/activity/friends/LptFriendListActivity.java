/*
 * Shows the user's friends, in the order getFriendsByName returns them and with the user removed,
 * as list rows with a picture, a checkin message or place, distance and age of the last fix, or a
 * ping button when no valid location is known. onCreate loads the array, registers this activity
 * as friend data and invitation listener and attaches the adapter; onDestroy unregisters them.
 * Updates arrive through handleMessage, which reloads mAllFriends on the UI thread and notifies
 * the adapter. The Facebook listener is only attached between onStart and onStop, and a started
 * Facebook sync keeps the spinner up until a service 100 message arrives. Row clicks, the place
 * button, the ping button and the context menu all recover their friend from the ViewHolder cookie
 * or a view tag set while binding.
 */
package com.syleren.activity.friends;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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

import com.facebook.handlers.FacebookManager;
import com.facebook.handlers.FacebookPlacesController;
import com.syleren.R;
import com.syleren.data.Guid;
import com.syleren.data.LptContactAction;
import com.syleren.data.QualifiedCoordinate;
import com.syleren.data.friend.LptCheckinInfo;
import com.syleren.data.friend.LptFriend;
import com.syleren.data.friend.LptLocationInfo;
import com.syleren.extension.LptQuickContactBadge;
import com.syleren.framework.inf.ILptFlurryActivity;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.helper.LptCommandCenter;
import com.syleren.managers.DataProxy;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.ImageManager;
import com.syleren.managers.LptFriendDataManager;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;

public class LptFriendListActivity extends LptFriendBaseListActivity implements ILptFlurryActivity {

	// DEBUG
	public final String TAG = LptFriendListActivity.class.getSimpleName();

	/**
	 * Menu ids start at Menu.FIRST and step by one, so options items and the context item never
	 * share an id.
	 */
	public static final int MENU_INVITE = Menu.FIRST;
	public static final int MENU_REFRESH = Menu.FIRST + 1;
	public static final int MENU_SORT = Menu.FIRST + 2;
	public static final int CONTEXT_MENU_ITEM_MAP = Menu.FIRST + 3;

	/**
	 * Current rows, replaced as a whole on every reload; the adapter reads this array directly, so
	 * count and rows always follow the last assignment.
	 */
	LptFriend[] mAllFriends;
	FriendListAdapter mFriendListAdapter;
	LayoutInflater mInflator;
	/**
	 * Proxy for the invitation request made in onStart, kept so onDestroy can remove it from the
	 * friend data manager.
	 */
	DataProxy mInvitatonProxy;
	FacebookPlacesController mFBController;
	FacebookManager mFacebookManager;
	/**
	 * One buffer reused for every row's distance and time text; it is emptied before each use so
	 * no text carries over between rows.
	 */
	StringBuilder mBuilder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set Content View
		setContentView(R.layout.activity_loopt_friend_list);
		// Other init
		mInflator = LayoutInflater.from(this);
		// Init facebook checkin manager
		mFacebookManager = CoreServices.getCoreService().getFacebookManager();
		// Registered as a Facebook listener only while the activity is started; see onStart and
		// onStop.
		mFBController = new FacebookPlacesController(this, mFacebookManager, this);
		// Refresh UI
		mAllFriends = removeMyself(CoreServices.getFriendDataManager().getFriendsByName());
		// The empty placeholder is shown only for an existing empty array; a null array leaves it
		// hidden and the adapter reports zero rows.
		if (mAllFriends != null && mAllFriends.length == 0) {
			TextView msg = (TextView) findViewById(R.id.empty_list_message);
			msg.setText(R.string.friend_list_no_friends_you); // default msg
			findViewById(R.id.empty_list_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.empty_list_add_friends).setVisibility(View.VISIBLE);
		}
		// These registrations route friend and invitation updates to handleMessage until onDestroy
		// removes them.
		CoreServices.getFriendDataManager().addFriendDataListener(this);
		CoreServices.getFriendDataManager().addInvitationListener(this);
		// List initialization
		ListView mainList = getListView();
		populateInvitationView(mainList);
		// Register for context menu
		registerForContextMenu(mainList);
		mFriendListAdapter = new FriendListAdapter(this);
		setListAdapter(mFriendListAdapter);
		mainList.setOnItemClickListener(mFriendClickListener);
		mBuilder = new StringBuilder();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// always get the lastest invitation
		if (mInvitatonProxy != null) {
			CoreServices.getFriendDataManager().removeFriendDataProxy(mInvitatonProxy);
		}
		mInvitatonProxy = CoreServices.getFriendDataManager().getPendingInvitation(this, true);
		updatePendingInvitationView(View.GONE);
		// Add Listeners
		mFacebookManager.addFBListener(mFBController);
		// Get facebook checkin if possible
		if (mFBController.onFBSyncUp(false)) {
			showSpinner(true);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with addFBListener in onStart, so Facebook results are not delivered while the
		// activity is stopped.
		mFacebookManager.removeFBListener(mFBController);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// always force coming from core to get most update info.
		CoreServices.getLocationManager().refreshLocation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CoreServices.getFriendDataManager().removeFriendDataListener(this);
		// Removes the proxy obtained last, in onStart or refresh.
		CoreServices.getFriendDataManager().removeFriendDataProxy(mInvitatonProxy);
		CoreServices.getFriendDataManager().removeInvitationListener(this);
	}

	/**
	 * Child views of one row, stored as the row view's tag; cookie holds the LptFriend last bound,
	 * which click and context menu handlers read back.
	 */
	class ViewHolder {
		TextView nameView;
		TextView distanceTimeView;
		TextView messageView;
		ImageView friendTypeImage;
		ImageView pingView;
		Button placeView;
		LptQuickContactBadge profileImageView;
		Object cookie;
	}

	/**
	 * The adapter class for hooking list view with Friend Info
	 */
	private class FriendListAdapter extends BaseAdapter {
		public FriendListAdapter(Context context) {
		}

		public int getCount() {
			// A null array counts as an empty list.
			return mAllFriends == null ? 0 :  mAllFriends.length;
		}

		public Object getItem(int position) {
			// Out-of-range positions give null instead of throwing.
			return (position >= 0 && position < mAllFriends.length) ? mAllFriends[position] : null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Rows are inflated only when no recycled view is given; a recycled row reuses the
			// holder in its tag, so binding must reset every text, visibility, tag and listener a
			// previous friend may have set.
			if (convertView == null) {
				convertView = mInflator.inflate(R.layout.item_loopt_friend_row, null);
				// hook up holder
				viewHolder = new ViewHolder();
				viewHolder.profileImageView = (LptQuickContactBadge) convertView.findViewById(R.id.profile_image);
				viewHolder.friendTypeImage = (ImageView) convertView.findViewById(R.id.friend_type_image);
				viewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
				viewHolder.placeView = (Button) convertView.findViewById(R.id.place);
				viewHolder.distanceTimeView = (TextView) convertView.findViewById(R.id.distance_time);
				viewHolder.messageView = (TextView) convertView.findViewById(R.id.message);
				viewHolder.pingView = (ImageView) convertView.findViewById(R.id.ping_friend);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			LptFriend f = mAllFriends[position];
			bindDataWithViewHolder(viewHolder, f, position);
			return convertView;
		}

	}

	/**
	 * Fills a row in a fixed order: clear texts, picture and badge, name, place or checkin
	 * message, distance and time, then the ping override, which hides views set earlier. Because
	 * rows are recycled, every branch sets visibility explicitly instead of relying on layout
	 * defaults.
	 */
	private void bindDataWithViewHolder(ViewHolder holder, LptFriend f, int position) {
		// reset
		holder.placeView.setText("");
		holder.messageView.setText("");
		holder.distanceTimeView.setText("");

		// first get the default image
		holder.profileImageView.setImageBitmap(ImageManager.DEFAULT_PROFILE_ICON);
		if (f.isFacebookFriend()) {
			// Facebook friends load by URL and keep the default for a null or empty URL; other
			// friends load by picture id when one exists.
			if (f.getPictureUrl() != null && f.getPictureUrl().length() > 0) {
				holder.profileImageView.loadGenericImage(f.getPictureUrl());
			} else {
				holder.profileImageView.setImageBitmap(ImageManager.DEFAULT_PROFILE_ICON);
			}
		} else {
			if (f.getPictureId() != null) {
				holder.profileImageView.loadImage(f.getPictureId().getBytes(), (byte) 0);
			}
		}
		holder.profileImageView.assignContactUri(Uri.parse("looptTest"));
		// The contact id ties the badge to this friend, and its commands go to this activity as
		// listener.
		holder.profileImageView.setContactId(f.getFriendId().getBytes());
		holder.profileImageView.setCommandListener(this);
		if (f.isFacebookFriend()) {
			holder.friendTypeImage.setVisibility(View.VISIBLE);
		} else {
			holder.friendTypeImage.setVisibility(View.GONE);
		}
		holder.nameView.setText(f.getDisplayName());
	    
	    // Place row: checkin first, then location
		LptLocationInfo locInfo = f.getLastKnowLocation(); 
		QualifiedCoordinate cordinate = null;
		// A checkin wins over plain location for the place row: a checkin with text shows the
		// message, one without text shows "@" plus its label on a button tagged with its POI id. A
		// friend with only location info shows the label with a null tag, so clicking it does
		// nothing.
		if (f.hasCheckinInfo()) {
			LptCheckinInfo checkin = f.getLastCheckinInfo();
			cordinate = checkin.getCordinate();
            if (checkin.getText().length() > 0) {
            	holder.messageView.setText(checkin.getText());
            	holder.messageView.setVisibility(View.VISIBLE);
            	holder.placeView.setVisibility(View.GONE);
            } else {
            	holder.messageView.setVisibility(View.GONE);
                holder.placeView.setVisibility(View.VISIBLE);
                holder.placeView.setText("@" + checkin.getLocationLabel());
                holder.placeView.setTag(checkin.getPoiId()); // when people click on the place
            }
		} else if (f.hasLocationInfo()) {
		    holder.placeView.setText(locInfo.getLabel());
		    holder.placeView.setVisibility(View.VISIBLE);
		    holder.messageView.setVisibility(View.GONE);
            holder.placeView.setTag(null); //  when people click on the place
		} 
		// the last known location wins over the checkin coordinate
		if (f.hasValidCoordinate()) {
			// Example: checked in at place A but with a valid last fix at B, the direction is
			// computed from B.
			cordinate = f.getLastKnowLocation().getCoordinate();
		}
		// distance and Time
		mBuilder.delete(0, mBuilder.length());
		// Text is distance, then cardinal direction, then ", " and time ago; the age comes from the
		// last known location's timestamp, or from the checkin's when there is no location.
		if (cordinate != null && cordinate.isValid()) {
			mBuilder.append(LptUtil.getDistanceAsString((int)f.getDistance()));
			mBuilder.append(LptUtil.getCardinalDirectionFromMyLocation(cordinate));
			mBuilder.append(", ").append(LptUtil.getTimeAgo(System.currentTimeMillis(), 
					locInfo != null ? locInfo.getTimestamp().longValue() : f.getLastCheckinInfo().getTimestamp(), this));
			holder.distanceTimeView.setText(mBuilder.toString());
			holder.distanceTimeView.setVisibility(View.VISIBLE);
		} else {
		    holder.distanceTimeView.setVisibility(View.GONE);
		}
		// The ping button is only shown when the friend does NOT have a valid location.
		if (!f.hasValidCoordinate()) {
		    // The ping button replaces the message, place and distance views entirely and carries
		    // the friend id bytes as its tag for mPingButtonClickListener.
		    holder.pingView.setVisibility(View.VISIBLE);
            holder.messageView.setVisibility(View.GONE);
            holder.placeView.setVisibility(View.GONE);
            holder.distanceTimeView.setVisibility(View.GONE);
			holder.pingView.setTag(f.getFriendId().getBytes());
			holder.pingView.setOnClickListener(mPingButtonClickListener);
		} else {
			holder.pingView.setVisibility(View.GONE);
			// Clearing the listener keeps a recycled row from pinging the friend it showed before.
			holder.pingView.setOnClickListener(null);
		}
		// open the place detail when people click on the place
		holder.placeView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Object o = v.getTag();
				if (o instanceof Guid) {
					// Go to PlaceDetailActivity
					Guid placeId = (Guid) o;
					if (!LptUtil.isBlankGUID(placeId.getBytes())) {
						Intent intent = new Intent("android.intent.action.loopt.place_detail");
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("place_id", ((Guid) o).getBytes());
						startActivity(intent);
						FlurryManager.traceEvent("Place_List_Show_Place", 
								FlurryManager.getMapTuple("Calling_From", getFlurryScreenName()));
					}
				}
			}
		});
		// store a cookie in order to get friend from context menu
		holder.cookie = f;
	}

	/**
	 * Command handler system entry point
	 * 
	 * Handles friend data updates, contact actions (logged to flurry and passed
	 * to the command center) and the facebook sync results.
	 */
	public Object handleMessage(int nServiceID, int nMessageID, Object data) {
		// Service 10 messages reload the list, with 0 also hiding the spinner and 21 doing a full
		// refresh; service 2 message 100 logs an LptContactAction and hands it to a new
		// LptCommandCenter for the id in its cookie; service 100 always hides the spinner and
		// reloads, clearing Facebook friends first on 1000. Every message then reaches the base
		// class.
		switch (nServiceID) {
		case ServiceRegistry.SERVICE_DATA_MANAGER:
			if (nMessageID == LptFriendDataManager.MSG_FRIEND_DETAILS_LOADED) {
				refreshFriendList();
				showSpinner(false);
			} else if (nMessageID == LptFriendDataManager.MSG_REMOVE_FRIEND_SUCCESS) {
				refreshFriendList();
			} else if (nMessageID == LptFriendDataManager.MSG_INVITATION_STATUS_UPDATE) {
				refresh();
			}
			break;
		case ServiceRegistry.SERVICE_BROADCAST:
			if (nMessageID == LptContactAction.MSG_CONTACT_ACTION) {
				// Log the flurry event
				if (data instanceof LptContactAction) {
					LptContactAction contactAction = (LptContactAction) data;
					logContactAction(contactAction);
					byte[] friendId = (byte[]) ((LptContactAction) data).getCookie();
					LptCommandCenter commandCenter = new LptCommandCenter(this, friendId);
					commandCenter.handleContactAction((LptContactAction) data);
				}
			}
			break;
		// handle the facebook sync operation
		case ServiceRegistry.SERVICE_FACEBOOK: {
			showSpinner(false);
			if (nMessageID == FacebookPlacesController.MESSAGE_FRIENDS_CHECKIN_LOADED_SUCCESS) {
				refreshFriendList();
			} else if (nMessageID == FacebookPlacesController.MESSAGE_FACEBOOK_LOGOUT_SUCCESS) {
				CoreServices.getFriendDataManager().setFacebookFriends(null);
				refreshFriendList();
			}
		}
		break;
		default:
			break;
		}
		return super.handleMessage(nServiceID, nMessageID, data);
	}

	/**
	 * Fire a Facebook sync operation to get out-dated Facebook checkin
	 */
	private void reloadFacebookCheckin() {
		// Syncing needs the network; when onFBSyncUp(true) reports a started sync the listener is
		// added and the spinner shown until service 100 reports back.
		if (CoreServices.getUserState().isNetworkAvailable()) {
			// Get facebook checkin if possible
			if (mFBController.onFBSyncUp(true)) {
				mFacebookManager.addFBListener(mFBController);
				showSpinner(true);
			}
		}
	}

	/**
	 * Reload cached friends and refresh the UI
	 */
	private void refreshFriendList() {
		// Posted to the UI thread so the array swap and view changes happen where the list reads
		// them, whatever thread handleMessage was called on.
		runOnUiThread(new Runnable() {
			public void run() {
				mAllFriends = removeMyself(CoreServices.getFriendDataManager().getFriendsByName());
				// The adapter is notified either way; with no friends the placeholder is shown,
				// otherwise it is hidden.
				if (mAllFriends.length == 0) {
					mFriendListAdapter.notifyDataSetChanged();
					TextView msg = (TextView) findViewById(R.id.empty_list_message);
					msg.setText(R.string.friend_list_no_friends_you);
					findViewById(R.id.empty_list_layout).setVisibility(View.VISIBLE);
					findViewById(R.id.empty_list_add_friends).setVisibility(View.VISIBLE);
				} else {
					mFriendListAdapter.notifyDataSetChanged();
					findViewById(R.id.empty_list_layout).setVisibility(View.GONE);
				}
			}
		});	

	}
	
	/**
	 * When people click on the friend rows.
	 */
	AdapterView.OnItemClickListener mFriendClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView <?> adapter, View view, int position, long id) {
			// The row's tag is the ViewHolder from getView, so the friend comes from the cookie of
			// the last bind, not from the position. Facebook friends open the profile tab by
			// Facebook id, the user switches the action to the me tab, and others pass the friend
			// id.
			Object o = view.getTag();
			if (o instanceof ViewHolder) {
				LptFriend f = (LptFriend) ((ViewHolder) o).cookie;
				if (f != null) {
					Intent intent = new Intent("android.intent.action.loopt.friend.profile_tab");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					if (f.isFacebookFriend()) {
						FlurryManager.traceEvent("Friends_List_Facebook_Friend");
						intent.putExtra("is_facebook_friend", true);
						intent.putExtra("facebook_id", f.getFacebookId());
					} else {
						if (CoreServices.getFriendDataManager().isMyself(f)) {
							intent.setAction("android.intent.action.loopt.friend.me_tab");
						} else {
							intent.putExtra("is_facebook_friend", false);
							intent.putExtra("friend_id", f.getFriendId().getBytes());
						}
					}
					startActivity(intent);
				}
			}
		}
	};

	/**
	 * Pings the friend whose id is stored in the clicked button's tag.
	 */
	View.OnClickListener mPingButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			FlurryManager.traceEvent("Friends_List_Ping_Friend_Button");
			// Set to the friend id bytes while binding, and only on rows without a valid
			// coordinate.
			byte[] friendId = (byte[]) v.getTag();
			LptCommandCenter commandCenter = new LptCommandCenter(LptFriendListActivity.this, friendId);
			commandCenter.handleContactAction(new LptContactAction(LptFriendListActivity.this, 
					(byte) 1));
		}
	};
	
	/**
	 * Helper function for logging the contact action as a flurry event
	 */
	private void logContactAction(LptContactAction contactAction) {
		// Action types not listed here are not logged.
		switch (contactAction.getmType()) {
		case 2:
			FlurryManager.traceEvent("Friends_List_Friend_Row_Call_Button");
			break;
		case 3:
			FlurryManager.traceEvent("Friends_List_Friend_Row_Map_Button");
			break;
		case 1:
			FlurryManager.traceEvent("Friends_List_Friend_Row_Ping_Button");
			break;
		case 0:
			FlurryManager.traceEvent("Friends_List_Friend_Row_Profile_Button");
			break;
		case 4:
			FlurryManager.traceEvent("Friends_List_Friend_Row_Route_Button");
			break;
		case 5:
			FlurryManager.traceEvent("Friends_List_Friend_Row_SMS_Button");
			break;
		}
	}

	/**
	 * Swallows repeated presses of the "menu" key
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// If the user is pressing the "MENU" key, and the user is pressing it repeatedly
		if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() > 0) {
			// Repeat events of a held menu key are consumed here; the first press still reaches
			// the base class.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * When people selected one of the context menu options, perform corresponding actions
	 */
	public boolean onContextItemSelected(MenuItem item) {
		// The target view is a list row whose tag is the ViewHolder; only the map item is handled,
		// anything else goes to the base class.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		ViewHolder holder = (ViewHolder) info.targetView.getTag();
		if (holder.cookie instanceof LptFriend) {
			LptFriend f = (LptFriend) holder.cookie;
			switch (item.getItemId()) {
			case CONTEXT_MENU_ITEM_MAP:
				FlurryManager.traceEvent("Friends_List_Map_Menu");
				Intent intent = new Intent("android.intent.action.loopt.friend.map");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("friend_id", f.getFriendId().getBytes());
				startActivity(intent);
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Create a dynamic context menu for friend profile
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = null;
		try {
			// A menuInfo of another type throws on the cast, and the method then returns without
			// adding items.
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (Exception e) {
			return;
		}
		ViewHolder holder = (ViewHolder) info.targetView.getTag();
		if (holder != null && holder.cookie instanceof LptFriend) {
			LptFriend f = (LptFriend) holder.cookie;
			// set the title.
			menu.setHeaderTitle(f.getDisplayName());
			// Only offer the map when the friend has a location
			if (LptFriend.hasValidCordination(f)) {
				// The map item is added only for friends with valid coordinates, so
				// onContextItemSelected only sees it for them.
				menu.add(Menu.NONE, CONTEXT_MENU_ITEM_MAP, Menu.NONE, getString(R.string.context_menu_journal_action_viewonmap));
			}
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Create option menu for friend list
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_INVITE, Menu.NONE, R.string.menu_invite).setIcon(R.drawable.ic_menu_add_friend);
		// Order Menu.FIRST places refresh after invite, which uses Menu.NONE.
		menu.add(Menu.NONE, MENU_REFRESH, Menu.FIRST, R.string.menu_refresh).setIcon(R.drawable.ic_all_menu_refresh);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * When people have selected an option menu item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_INVITE:
			FlurryManager.traceEvent("Friends_List_Add_Friends_Menu");
			Intent intent = new Intent("android.intent.action.loopt.invite");
			startActivity(intent);
			return true;
		case MENU_REFRESH:
			refresh();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Force a refresh of friends list and facebook checkin
	 */
	private void refresh() {
		// Forces a reload of friends and the invitation, then a Facebook checkin sync; the spinner
		// is shown either way and hidden by a later service 10 message 0 or any service 100
		// message.
		CoreServices.getFriendDataManager().getFriendsInfo(this, true);
		if (mInvitatonProxy != null) {
			CoreServices.getFriendDataManager().removeFriendDataProxy(mInvitatonProxy);
		}
		mInvitatonProxy = CoreServices.getFriendDataManager().getPendingInvitation(this, true);
		reloadFacebookCheckin();
		showSpinner(true);
	}

	@Override
	public String getFlurryScreenName() {
		// Reported as the screen name in Flurry events, such as Calling_From on place clicks.
		return "Friends_By_Name";
	}
}
