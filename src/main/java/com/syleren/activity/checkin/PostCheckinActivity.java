/*
 * Shows the screen after a check-in, filling in the place name, address, a title and an ordinal
 * check-in message from one of two Intent sources. With a "place_id" byte key it asks
 * PlacesDataManager for the place and waits for handleMessage to receive MSG_PLACE_DETAIL_LOADED.
 * With an R1SearchLocation under "search_location" it fills the view at once and shows no address.
 * Both paths set checkinLocation before populating, because populateNearbyButton shows the nearby
 * button only for a valid coordinate. A reward prompt, read from the "title" and "url" extras, is
 * shown whichever path was taken.
 */
package com.syleren.activity.checkin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.syleren.R;
import com.syleren.data.GPSCoordinate;
import com.syleren.data.Guid;
import com.syleren.data.places.R1PlaceActivity;
import com.syleren.data.places.R1SearchLocation;
import com.syleren.data.places.R2PlaceItem;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.PlacesDataManager;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;

import java.io.Serializable;
import java.util.HashMap;

public class PostCheckinActivity extends Activity implements ILptServiceListener {
	/**
	 * Coordinate used for the nearby button and passed to the friend map; it stays null until a
	 * place or search location supplies it.
	 */
	private GPSCoordinate checkinLocation = null;
	private String mDealUrl = null;
	private String mDealTitle = null;
	/**
	 * Set only once, so later place-detail messages do not replace a random title already on
	 * screen.
	 */
	private String mCheckinTitle = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_post_checkin);

		populateGlobalTitleBar();
		// The listener is registered before getPlaceById is called so that a detail-loaded reply
		// can reach handleMessage; onDestroy removes it.
		CoreServices.getPlaceDataManager().addListener(this);

		// Extract parameters from the Intent

		byte[] key = getIntent().getByteArrayExtra("place_id");
		// If neither extra is present, or search_location holds another type, the place views keep
		// their layout contents and populateNearbyButton is not called.
		if (key != null) {
			Guid placeId = new Guid(key);
			CoreServices.getPlaceDataManager().getPlaceById(placeId, true);
		} else {
			Serializable location = getIntent().getSerializableExtra(
					"search_location");
			if (location instanceof R1SearchLocation) {
				R1SearchLocation searchLocation = (R1SearchLocation) location;
				checkinLocation = searchLocation.Coordinates;
				populatePostCheckinView(searchLocation);
			}
		}
		// Runs on every path, since the reward data comes from its own extras.
		populateRewardView();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Paired with addListener in onCreate so the manager stops delivering messages to this
		// destroyed activity.
		CoreServices.getPlaceDataManager().removeListener(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		FlurryManager.startFlurrySession(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		FlurryManager.stopFlurrySession(this);
	}

	private void populateGlobalTitleBar() {
		View topBar = findViewById(R.id.loopt_global_bar);
		View mainMenu = topBar.findViewById(R.id.main_menu);
		mainMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FlurryManager.traceEvent("Global_Main_Menu_Button",
						FlurryManager.getMapTuple("Calling_From",
								"Post_Check_In"));
				Intent intent = new Intent("android.intent.action.loopt.mainmenu");
				// FLAG_ACTIVITY_CLEAR_TOP brings an existing main-menu activity forward and drops
				// the activities above it instead of stacking another copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}

	private void populatePostCheckinView(R1SearchLocation location)
	{
		TextView title = ((TextView)findViewById(R.id.post_checkin_title));
		title.setText(LptUtil.getRandomEarlyCheckinTitle(this));
		TextView message = ((TextView)findViewById(R.id.post_checkin_message));
		message.setText(R.string.post_checkin_message_location);
		
		((TextView)findViewById(R.id.place_name)).setText(location.LocationTitle);
		// A search location has no address, so the address line is hidden rather than left with
		// the layout's text.
		findViewById(R.id.place_address).setVisibility(View.GONE);
		
		populateNearbyButton();
	}
	
	private void populatePostCheckinView(R2PlaceItem place) {
		if (place != null) {
			R1PlaceActivity act = place.Activity;
			if (act != null) {
				// The check-in count is the length of MyCheckins and drives both the title and the
				// ordinal message.
				int checkinCount = act.MyCheckins.length;
				if (mCheckinTitle == null) {
					mCheckinTitle = getPostCheckinTitle(checkinCount);
					TextView title = ((TextView) (findViewById(R.id.post_checkin_title)));
					title.setText(mCheckinTitle);
				}
				TextView message = ((TextView) findViewById(R.id.post_checkin_message));
				message.setText(getPostCheckinMessage(checkinCount));
			}
			((TextView) findViewById(R.id.place_name)).setText(place.Name);
			((TextView) findViewById(R.id.place_address)).setText(place
					.getAddress());
			populateNearbyButton();
		}
	}
	
	private void populateRewardView()
	{
		mDealTitle = getIntent().getStringExtra("title");
		mDealUrl = getIntent().getStringExtra("url");
		// The title must be non-blank after trimming and the URL non-empty; otherwise the prompt,
		// title and button keep their layout visibility.
		if (mDealTitle != null && mDealTitle.trim().length() > 0 && mDealUrl != null && mDealUrl.length() > 0)
		{
			findViewById(R.id.post_checkin_reward_prompt).setVisibility(View.VISIBLE);
			findViewById(R.id.post_checkin_reward_title).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.post_checkin_reward_title)).setText(mDealTitle);
			findViewById(R.id.post_checkin_reward_button).setVisibility(View.VISIBLE);
		}
	}

	private void populateNearbyButton()
	{
		if (checkinLocation != null && checkinLocation.isValid())
		{
			findViewById(R.id.nearby_button).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.nearby_button).setVisibility(View.GONE);
		}
	}
	
	private String getPostCheckinTitle(int numberOfCheckin) {

		// Picks the title by count: 1 gives post_checkin_title_1, exactly 20 gives
		// post_checkin_title_3, above 50 a random large-number title, and any other count, for
		// example 2, 21 or 50, a random early title.
		return (numberOfCheckin == 1 ? getResources().getString(
				R.string.post_checkin_title_1)
				: numberOfCheckin == 20 ? getResources().getString(
						R.string.post_checkin_title_3)
						: (numberOfCheckin > 50 ? LptUtil
								.getRandomLargeNumberCheckinTitle(this)
								: LptUtil.getRandomEarlyCheckinTitle(this)));
	}

	private String getPostCheckinMessage(int numberOfCheckin) {
		StringBuilder countMsg = new StringBuilder("" + numberOfCheckin);
		// Adds an English ordinal suffix in which 11, 12 and 13 (also 111, 112, 113) take "th": 1
		// gives 1st, 22 gives 22nd, 13 gives 13th, 113 gives 113th and 0 gives 0th.
		if (numberOfCheckin % 10 == 1 && numberOfCheckin % 100 != 11) {
			countMsg.append("st");
		} else if (numberOfCheckin % 10 == 2 && numberOfCheckin % 100 != 12) {
			countMsg.append("nd");
		} else if (numberOfCheckin % 10 == 3 && numberOfCheckin % 100 != 13) {
			countMsg.append("rd");
		} else {
			countMsg.append("th");
		}
		String message = getResources().getString(R.string.post_checkin_message,
				countMsg.toString());

		return message;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.syleren.framework.inf.ILptServiceListener#handleMessage(int, int,
	 * java.lang.Object)
	 */
	@Override
	public Object handleMessage(int serviceID, int messageID, Object data) {
		// Only a place-detail message carrying an R2PlaceItem is acted on; every message returns
		// null.
		if (serviceID == ServiceRegistry.SERVICE_PLACE_MANAGER
				&& messageID == PlacesDataManager.MSG_PLACE_DETAIL_LOADED
				&& data instanceof R2PlaceItem) {
			final R2PlaceItem place = (R2PlaceItem) data;
			// Set before the view update is posted so populateNearbyButton sees the place's
			// coordinate.
			checkinLocation = place.Coordinates;
			// Posted with runOnUiThread so the views change on the UI thread whichever thread
			// delivers the message.
			runOnUiThread(new Runnable() {
				public void run() {
					populatePostCheckinView(place);
				}
			});
		}
		return null;
	}
	
	public void onClickViewFriendNearBy(View v) {
		Intent intent = new Intent("android.intent.action.loopt.friend.map");
		intent.putExtra("place_cord", checkinLocation);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		// Finishing after starting the map removes this screen from the back stack.
		finish();
		FlurryManager.traceEvent("Post_Checkin_View_Friend_Map");
	}
	
	public void onClickGetReward(View v) {
		// The reward button is made visible only when mDealUrl is non-empty (see
		// populateRewardView); the trace map replaces null values with empty strings.
		CoreServices.getPlatformInvoker().browser(mDealUrl);
		HashMap<String, String> dealHash = new HashMap<String, String>(2);
		dealHash.put("Deal_URL", (mDealUrl == null) ? "" : mDealUrl);
		dealHash.put("Deal_Title", (mDealTitle == null) ? "" : mDealTitle);
		FlurryManager.traceEvent("Post_Checkin_Redeem_Reward", dealHash);
	}
}
