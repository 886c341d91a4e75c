/*
 * Shows a Facebook friend's check-ins, each with its comments, and lets the user add a comment to
 * one of them. onCreate resolves the friend from the intent's Facebook id and registers a
 * FacebookPlacesController as a listener on the shared FacebookManager; the listener is removed
 * again in onDestroy. It then displays any check-ins the manager already holds and asks the
 * controller to fetch fresh ones. Results come back through handleMessage: a load success re-reads
 * the manager's data into the list, a publish success triggers a forced refetch when a comment was
 * pending, and an error shows a toast. A row's comment button records the check-in and opens an
 * input panel; onCommentSubmit posts the text, and Back or cancel closes the panel.
 */
package com.syleren.activity.friends;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.data.FBCheckin;
import com.facebook.data.FBComment;
import com.facebook.data.FBFriend;
import com.facebook.data.FBPlace;
import com.facebook.data.FBSession;
import com.facebook.data.FBUserCheckinsWrapper;
import com.facebook.handlers.FacebookManager;
import com.facebook.handlers.FacebookPlacesController;
import com.syleren.R;
import com.syleren.data.friend.LptFriend;
import com.syleren.extension.LptImageView;
import com.syleren.framework.inf.ILoadingNotifiable;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.helper.LptCommandCenter;
import com.syleren.managers.FlurryManager;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 
 * Activity for showing a friend's Facebook Check-In list. Commenting on checkins is
 * implemented in this activity as well.
 *
 */
public class FBFriendRecentActivity extends ListActivity implements ILptServiceListener {

	///////////////////////////////////////////////////////////////////////////
	//                          Constants                                    //
	///////////////////////////////////////////////////////////////////////////
	private static final int MENU_REFRESH = Menu.FIRST;
	
	///////////////////////////////////////////////////////////////////////////
	//                          Members                                    //
	///////////////////////////////////////////////////////////////////////////
	// facebook place data
	FBUserCheckinsWrapper mFacebookUserCheckin;
	/**
	 * Resolved from the intent's "facebook_id" and shared with the command center.
	 */
	LptFriend mSelectedFriend;
	FacebookManager mFacebookManager;
	FacebookPlacesController mFBController;
	/**
	 * String form of the friend's Facebook id; it is the key for both cached reads and fetch
	 * requests.
	 */
	String mFBUserId;
	LayoutInflater mInflator;
	LptCommandCenter mCommandCenter;
	
	FacebookCheckinAdapter mFBCheckInListAdapter;
	/**
	 * Set by a row's comment button before the input panel opens; onCommentSubmit uses its id, so
	 * a submit depends on that button having been pressed first.
	 */
	FBCheckin mCommentingCheckin = null;
	
	/**
	 * The comment input panel; whether it is visible decides what the Back key does.
	 */
	View mAddCommentLayout;
	/**
	 * True from a submit until the next publish-success message; only while it is set does a
	 * publish success cause a refetch.
	 */
	boolean isAddCommenting = false;
	
	///////////////////////////////////////////////////////////////////////////
	//                          Activitiy Method                             //
	///////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_facebook_friend_recent);
		mInflator = LayoutInflater.from(this);
		
		Intent intent = getIntent();
		if(intent != null) {
			// Falls back to 0 when the extra is absent.
			long facebookId = intent.getLongExtra("facebook_id", 0);
			mSelectedFriend = CoreServices.getFriendDataManager().findMatchingFacebookFriend(facebookId);
		}
		
		mCommandCenter = new LptCommandCenter(this);
		mCommandCenter.setSelectedFriend(mSelectedFriend);
		
		mFBCheckInListAdapter = new FacebookCheckinAdapter(this);
		setListAdapter(mFBCheckInListAdapter);
		// The click listener works from each row view's tag rather than from the adapter item.
		getListView().setOnItemClickListener(mPlaceClickListener);
		
		mAddCommentLayout = (View)findViewById(R.id.my_comment_layout);
		
		mFacebookManager = CoreServices.getCoreService().getFacebookManager();
		mFBController = new FacebookPlacesController(this, mFacebookManager, this);
		// Paired with removeFBListener in onDestroy; the two calls must stay matched so the
		// manager does not keep delivering events to a destroyed activity.
		mFacebookManager.addFBListener(mFBController);
		mFBUserId = String.valueOf(mSelectedFriend.getFacebookId());	
		
		// show cached checkins, then fetch them
		mFacebookUserCheckin = mFacebookManager.getUserCheckin(mFBUserId);
		// Passing false means the cache is not invalidated; the spinner appears only if the
		// controller actually starts a fetch.
		refreshUserCheckin(false);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session is bracketed by onStart and onStop.
		FlurryManager.startFlurrySession(this);
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryManager.stopFlurrySession(this);
	}
	
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mFacebookManager.removeFBListener(mFBController);
	}


	
	///////////////////////////////////////////////////////////////////////////
	//                          Event Callback                               //
	///////////////////////////////////////////////////////////////////////////
	AdapterView.OnItemClickListener mPlaceClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			Object tag = v.getTag();
			// The tag is set by bindFacebookCheckinView; rows whose binding failed have a null tag
			// and ignore clicks.
			if(tag instanceof FBCheckin) {
				final FBCheckin checkin = (FBCheckin) tag;
				// Nothing happens unless a stored Facebook session can be restored.
				FBSession fbSession = FBSession.restore(FBFriendRecentActivity.this);
				
				if(fbSession != null) {
					try {
					    String access_token = fbSession.getFb().getAccessToken();
					    access_token = URLDecoder.decode(access_token , "UTF-8");
					    
						FBPlace place = checkin.getPlace();
						// A check-in without a place opens nothing; otherwise the place's page is
						// opened in the browser by its id.
						if(place != null) {
							String placeId = place.getId();
							String url = String.format("https://touch.facebook.com/#/profile.php?id=%s", placeId);
							CoreServices.getPlatformInvoker().browser(url);
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			// Back first closes an open comment panel and consumes the key; only a later press
			// reaches the default handling.
			if(mAddCommentLayout.getVisibility() == View.VISIBLE) {
				mAddCommentLayout.setVisibility(View.GONE);
				notifyParentInputVisibility(false);
				hideKeyboard();
				getListView().postInvalidateDelayed(1000);
				result = true;
			} else {
				result = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
	
	/**
	 * Safe to call from any thread because the work is posted to the UI thread; it drives both the
	 * parent's spinner and the local loading_layout.
	 */
	protected void showSpinner(final boolean bSpin)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                if(getParent() instanceof ILoadingNotifiable) {
                    ((ILoadingNotifiable)getParent()).showSpinner(bSpin);
                }
                
                findViewById(R.id.loading_layout).setVisibility(bSpin ? View.VISIBLE : View.GONE);
            }
        });
    }
	///////////////////////////////////////////////////////////////////////////
	//                          Inner Class                                  //
	///////////////////////////////////////////////////////////////////////////
	private class FacebookCheckinAdapter extends BaseAdapter
	{

		public FacebookCheckinAdapter(Context context)
		{
		}
		
		@Override
		public int getCount() {
			// Null until cached or fetched data exists.
			if(mFacebookUserCheckin == null){
				return 0;
			} else {
				ArrayList<FBCheckin> checkins = mFacebookUserCheckin.getFbUserCheckins();
				return checkins.size();	
			}
		}

		@Override
		public Object getItem(int position){
			// Returns the position, not the check-in; click handling uses the row's tag instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View toReturn;
			if(convertView != null) {
				toReturn = convertView;
			}
			else {
				// Inflating against the parent without attaching applies the list's layout params
				// to the row.
				toReturn = mInflator.inflate(R.layout.item_facebook_checkin_row,  parent, false);
			}
			
			ArrayList<FBCheckin> fbUserCheckIn = mFacebookUserCheckin.getFbUserCheckins();
			FBCheckin checkin = fbUserCheckIn.get(position);
			// If binding throws, the row's tag and comment listener are cleared, so the row
			// neither opens a page nor starts a comment.
			try {
				bindFacebookCheckinView(toReturn, checkin, false);
			} catch (Exception e) {
				e.printStackTrace();
				toReturn.setTag(null);
				toReturn.findViewById(R.id.facebook_comment).setOnClickListener(null);
			}
			
			return toReturn;
		}
	}
	
	/**
	 * Fills one check-in row: author, message, place and map thumbnail, relative time, the rebuilt
	 * comment list and the tag line. It then wires the comment button and tags the view with the
	 * check-in. Exceptions from the data accessors propagate to getView, which catches them.
	 */
	public void bindFacebookCheckinView(View view, FBCheckin toDisplay, boolean showAddComment) throws Exception
	{
		LptImageView placePhotoIcon = (LptImageView)view.findViewById(R.id.place_photo);
		TextView placeNameTextView = (TextView)view.findViewById(R.id.checkin_author);
		TextView statusMessageTextView = (TextView)view.findViewById(R.id.status_message);
		TextView locationTextView = (TextView)view.findViewById(R.id.location_message);
		TextView checkinTimeTextView = (TextView)view.findViewById(R.id.status_message_time);
		
		LinearLayout commentViewLayout = (LinearLayout)view.findViewById(R.id.comment_layout);
		TextView checkinTagTextView = (TextView)view.findViewById(R.id.tag_message);
		View addCommentView = view.findViewById(R.id.facebook_comment);
		
		// Update Friend Name
		FBFriend from = toDisplay.getFrom();
		String nameStr = "";
		if(from != null) {
			nameStr = from.getName();
		}
		placeNameTextView.setText(nameStr);
		// The author label is always hidden in list rows.
		placeNameTextView.setVisibility(View.GONE);
		
		
		// status message
		if(toDisplay.getMessage().length() > 0) {
			statusMessageTextView.setText(toDisplay.getMessage());
		} else {
			placeNameTextView.setText(nameStr);
			statusMessageTextView.setText("checked in");
		}
		
		// Update Place Name
		FBPlace place = toDisplay.getPlace();
		StringBuilder locationStr = new StringBuilder();
		if(place != null) {
			// The "@" prefix is added only when the place has a name; otherwise the location view
			// is shown with empty text.
			if(place.getName().length() > 0)
				locationStr.append("@").append(place.getName());
			
			locationTextView.setVisibility(View.VISIBLE);
			locationTextView.setText(locationStr.toString());
			
			// Update Place image
			FBPlace.FBLocation locationObj = place.getLocation();
			// Locale.US keeps the decimal separator a dot whatever the device locale, so a
			// latitude of 47.5 is written as 47.500000 rather than 47,500000.
			String photoIconUrl = String.format(Locale.US, "http://maps.example/m/map.ashx?lat=%f&lon=%f&w=90&h=90&r=12&t=1&m=0", 
					locationObj.getLatitude(), locationObj.getLongitude());
			placePhotoIcon.setVisibility(View.VISIBLE);
			// Setting the placeholder first keeps a recycled row from showing the previous
			// check-in's image.
			placePhotoIcon.setImageResource(R.drawable.ic_placeholder_place);
			placePhotoIcon.loadGenericImage(photoIconUrl);
		} else {
			locationTextView.setVisibility(View.GONE);
			placePhotoIcon.setVisibility(View.GONE);
		}
		
		// Update Place Timestamp
		long locationTimestamp = toDisplay.getCreateTimeInMills();
		String timestampStr;
		// A zero or negative timestamp is treated as unknown and shown blank.
		if (locationTimestamp <= 0) { 
			timestampStr = ""; 
		} else {
			timestampStr = LptUtil.getTimeAgo(System.currentTimeMillis(), locationTimestamp, this);
		}
		
		checkinTimeTextView.setText(timestampStr);
		
		// Update comments
		commentViewLayout.removeAllViews();
		if(toDisplay.getComments() != null) {
			FBComment[] comments = toDisplay.getComments();
			for(int i=0; i < comments.length; ++i) {
				FBComment comment = comments[i];
				// Each comment is inflated without attaching and then added at index i, which
				// keeps the comments in array order.
				LinearLayout commentElement  = (LinearLayout)mInflator.inflate(R.layout.item_journal_comment, commentViewLayout, false);
				
				if(comment.getFrom() != null) {
					TextView commentAuthor = (TextView)commentElement.findViewById(R.id.comment_author);
					// The author name is followed by a colon, for example "Name:".
					commentAuthor.setText(comment.getFrom().getName()+":");
				}
				
				TextView timestampTextView = (TextView)commentElement.findViewById(R.id.comment_timestamp);
				timestampTextView.setText( LptUtil.getTimeAgo(System.currentTimeMillis(), comment.getCreateTimeInMills(), this));
				
				
				TextView commentTextView = (TextView)commentElement.findViewById(R.id.comment_text);
				commentTextView.setText(comment.getMessage().trim());
				
				commentViewLayout.addView(commentElement, i);
			}
			
			commentViewLayout.setVisibility(View.VISIBLE);
		} else {
			commentViewLayout.setVisibility(View.GONE);
		}
		
		// Update Tagged List
		if(toDisplay.getTags() != null && toDisplay.getTags().length > 0) {
			checkinTagTextView.setText("Tagged with "+ toDisplay.getTagFriendNames());
			checkinTagTextView.setVisibility(View.VISIBLE);
		} else {
			checkinTagTextView.setVisibility(View.GONE);
		}
		// A final copy is captured so each row's button targets its own check-in; the listener is
		// replaced on every bind.
		final FBCheckin currentFBCheckin = toDisplay;
		addCommentView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				FBFriendRecentActivity.this.mCommentingCheckin = currentFBCheckin;
				showAddCommentView(mCommentingCheckin);
			}
		});
		
		// The tag is set last, so a bind that throws leaves it to be cleared by getView.
		view.setTag(toDisplay);
	}
	
	/**
	 * Called by the controller. Every Facebook-service message first hides the spinner, and the
	 * method always returns null.
	 */
	@Override
	public Object handleMessage(int vertical, int message, Object data) {
		// 100: facebook service
		if(vertical == ServiceRegistry.SERVICE_FACEBOOK)
		{
			showSpinner(false);
			if(message == FacebookPlacesController.MESSAGE_USER_CHECKIN_LOADED_SUCCESS){
				// user checkins updated
				refreshUserCheckinList();
			} else if(message == FacebookPlacesController.MESSAGE_PUBLISH_STREAM_SUCCESS) {
				// comment published
				if(isAddCommenting) {
					// A forced refetch is needed so the newly posted comment appears.
					refreshUserCheckin(true);
				}
				
				// Reset for every publish success, whether or not a comment was pending.
				isAddCommenting = false;
			} else if(message == FacebookPlacesController.MESSAGE_FACEBOOK_ERROR){
				// connection error
				showSpinner(false);
				
				// The toast is posted to the UI thread because this handler is not assumed to run
				// on it.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(FBFriendRecentActivity.this, R.string.facebook_connection_error, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
		
		return null;
	}
	
	///////////////////////////////////////////////////////////////////////////
	//                          Facebook Handler                             //
	///////////////////////////////////////////////////////////////////////////
	private void refreshUserCheckinList()
	{
		// Re-reads the manager's data and notifies the adapter in the same UI-thread Runnable, so
		// the field and the list stay in step.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mFacebookUserCheckin = mFacebookManager.getUserCheckin(mFBUserId);
				mFBCheckInListAdapter.notifyDataSetChanged();
				showSpinner(false);
			}
		});
	}
	
	public void onCommentSubmit(View view)
	{
		// With an invalid session nothing happens and the panel stays open.
		if(mFacebookManager.isFacebookSessionValid(this)) {
			EditText mCommentEdit = (EditText) mAddCommentLayout.findViewById(R.id.comment_edit);
			String comment = mCommentEdit.getText().toString();
			
			// Blank or whitespace-only text shakes the input field and leaves the panel open.
			if (comment != null && comment.trim().length() != 0) {
			
				mAddCommentLayout.setVisibility(View.GONE);
				notifyParentInputVisibility(false);
				hideKeyboard();
				
	
				// The Graph path is the check-in id plus "/comments", for example
				// "123_456/comments".
				String graphPath = String.format("%s/comments", mCommentingCheckin.getId());
				// The flag is set before publishing so that the success message finds it set.
				isAddCommenting = true;
				mFacebookManager.publishStream(this, graphPath ,comment, null);
				showSpinner(true);
				mCommentEdit.setText("");
			} else {
				
				Animation animationShake = AnimationUtils.loadAnimation(this, R.anim.shake); 
				mCommentEdit.startAnimation(animationShake);
			}
		}
	}
	
	private void showAddCommentView(FBCheckin checkin)
	{
		TextView placeNameTextView = (TextView)mAddCommentLayout.findViewById(R.id.checkin_author);
		TextView statusMessageTextView = (TextView)mAddCommentLayout.findViewById(R.id.status_message);
		if(checkin.getFrom() != null) {
			placeNameTextView.setText(checkin.getFrom().getName());
		} else {
			placeNameTextView.setText("");
		}
		
		// status message
		if(checkin.getMessage().length() > 0) {
			statusMessageTextView.setText(checkin.getMessage());
		} else {
			FBPlace place = checkin.getPlace();
			StringBuilder locationStr = new StringBuilder();
			if(place.getName().length() > 0)
				locationStr.append("@").append(place.getName());

			statusMessageTextView.setText(locationStr.toString());
		}
		
		notifyParentInputVisibility(true);
		mAddCommentLayout.setVisibility(View.VISIBLE);
		showKeyboard();
	}
	
	/**
	 * Closes the panel and redraws the rows.
	 */
	public void onCommentCancel(View v) {
		mAddCommentLayout.setVisibility(View.GONE);
		notifyParentInputVisibility(false);
		hideKeyboard();
		mFBCheckInListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Only a LptFriendProfileMainTabActivity parent is told; it receives true when the comment
	 * panel opens and false when it closes.
	 */
	private void notifyParentInputVisibility(boolean visible) {
		// communicate with the main tab.
		Activity parent = getParent();
		if(parent instanceof LptFriendProfileMainTabActivity) {
			LptFriendProfileMainTabActivity friendMainTab = (LptFriendProfileMainTabActivity)parent;
			friendMainTab.showFriendInfo(visible);
		}
	}
	
	private void hideKeyboard() {
		EditText mCommentEdit = (EditText) mAddCommentLayout.findViewById(R.id.comment_edit);
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token is taken from the comment field, which lives in the same window as the
        // panel.
        imm.hideSoftInputFromWindow(mCommentEdit.getWindowToken(), 0);
	}
	
	private void showKeyboard() {
		EditText mCommentEdit = (EditText) mAddCommentLayout.findViewById(R.id.comment_edit);
		InputMethodManager mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		// The field takes focus before the keyboard is forced open so that input goes to it.
		mCommentEdit.requestFocus();
		mInputManager.showSoftInput(mCommentEdit, InputMethodManager.SHOW_FORCED);
	}
	
	///////////////////////////////////////////////////////////////////////////
	//                          Options Menu                                  //
	///////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A single refresh item, with the id MENU_REFRESH (Menu.FIRST).
		menu.add(0, MENU_REFRESH, 1, R.string.menu_refresh)
			.setIcon(R.drawable.ic_all_menu_refresh);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch(item.getItemId())
		{
		case MENU_REFRESH:
			// A manual refresh always invalidates the cached check-ins.
			refreshUserCheckin(true);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

	/**
	 * The spinner is shown only when the controller reports that a fetch started; the result later
	 * reaches handleMessage, which hides it.
	 */
	private void refreshUserCheckin(boolean invalidate) {
		if(mFBController.onFetchFacebookCheckin(mFBUserId, invalidate)) {
			showSpinner(true);
		}
	}
}
