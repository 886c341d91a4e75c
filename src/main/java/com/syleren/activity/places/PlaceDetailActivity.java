/*
 * Shows one place and what the user's friends have done there, and opens the follow-up screens
 * from its rows. onCreate turns the "place_id" extra into a Guid, registers with the places data
 * manager and asks it for that place. handleMessage takes the loaded place with the matching id
 * and, on the UI thread, stores it in mPlaceItem and rebuilds rows in bindPlaceToView. The rows
 * list is shared by the adapter, which draws it, and onRowClick, which acts on it. A finished
 * check-in reloads the place.
 */
package com.syleren.activity.places;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syleren.R;
import com.syleren.data.Guid;
import com.syleren.data.friend.LptFriend;
import com.syleren.data.places.R1PlaceActivity;
import com.syleren.data.places.R2PlaceDeal;
import com.syleren.data.places.R2PlaceItem;
import com.syleren.extension.LptImageView;
import com.syleren.framework.inf.ILptFlurryActivity;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.PlacesDataManager;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;

import java.util.ArrayList;

/**
 * Shows one place, fetched by the "place_id" extra: its name and address (tap for the map), its
 * deals (one that needs a check-in asks for it first), the friends here now, the friends who have
 * been here, the user's own check-ins, and a Check In button for the place.
 */
public class PlaceDetailActivity extends ListActivity implements ILptServiceListener, ILptFlurryActivity {

	/**
	 * Row types, stored as the first element of each rows entry; getView and onRowClick both
	 * switch on them.
	 */
	private static final int ROW_PLACE = 0, ROW_DEAL = 1, ROW_HERE_NOW = 2, ROW_BEEN_HERE = 3, ROW_MY_CHECKINS = 4, ROW_NO_ACTIVITY = 5;
	/**
	 * Request codes that let onActivityResult tell the check-in screen from the check-in prompt.
	 */
	private static final int CHECKIN_REQUEST_CODE = 1;
	private static final int REQUIRE_CHECKIN_REQUEST_CODE = 2;

	private PlacesDataManager dataManager;
	/**
	 * Set once in onCreate; handleMessage ignores loaded places whose Id differs.
	 */
	private Guid mPlaceId;
	/**
	 * Null until the first load; onRowClick and startCheckin read it, and they can only be reached
	 * through rows or the button that bindPlaceToView sets up after assigning it.
	 */
	private R2PlaceItem mPlaceItem;
	/** The deal whose check-in dialog was shown last: its reward is offered after the check-in. */
	private R2PlaceDeal mRequiredDeal;
	/** Each row: {row type, data}. */
	private final ArrayList<Object[]> rows = new ArrayList<Object[]>();
	private PlaceDetailAdapter adapter;

// ********** Activity cycle ********** //

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_place_detail);
		setUpTitleBar();
		setLoadingVisibility(true);

		adapter = new PlaceDetailAdapter(this);
		getListView().setAdapter(adapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// No header views are added, so the list position indexes rows directly, as the
				// adapter's getItem does.
				onRowClick(rows.get(position));
			}
		});

		mPlaceId = new Guid(getIntent().getByteArrayExtra("place_id"));
		dataManager = CoreServices.getPlaceDataManager();
		// The listener is registered before the request, so an answer delivered during
		// getPlaceById still reaches handleMessage.
		dataManager.addListener(this);
		dataManager.getPlaceById(mPlaceId, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the manager from calling back into a destroyed activity.
		dataManager.removeListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUIRE_CHECKIN_REQUEST_CODE && resultCode == RESULT_OK) {
			// The prompt was accepted, so the check-in starts with the remembered deal and its
			// intent carries the deal's title and url.
			startCheckin(mRequiredDeal);
		} else if (requestCode == CHECKIN_REQUEST_CODE && resultCode == RESULT_OK) {
			// The new check-in changes the place's activity: fetch it again.
			setLoadingVisibility(true);
			dataManager.getPlaceById(mPlaceId, true);
		}
	}

// ********** UI Setup ********** //

	private void setUpTitleBar() {
		View titleBar = findViewById(R.id.loopt_global_bar);
		findViewById(R.id.main_menu).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FlurryManager.traceEvent("Global_Main_Menu_Button", FlurryManager.getMapTuple("Calling_From", "Place_Details"));
				Intent i = new Intent("android.intent.action.loopt.mainmenu");
				// CLEAR_TOP returns to an existing main menu instead of stacking a new one; this
				// screen is finished first.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				finish();
				startActivity(i);
			}
		});
		TextView title = (TextView) titleBar.findViewById(R.id.screen_title);
		title.setText(R.string.place_list_title);
	}

	private void setLoadingVisibility(boolean shown) {
		// The spinner lives inside the title bar, so it is looked up through that bar.
		ProgressBar loading = (ProgressBar) findViewById(R.id.loopt_global_bar).findViewById(R.id.loading);
		loading.setVisibility(shown ? View.VISIBLE : View.GONE);
	}

	private void bindPlaceToView() {
		TextView title = (TextView) findViewById(R.id.loopt_global_bar).findViewById(R.id.screen_title);
		title.setText(mPlaceItem.Name);

		// A null Activity is replaced by the empty activity, so the length checks below read an
		// object rather than null.
		R1PlaceActivity activity = mPlaceItem.Activity != null ? mPlaceItem.Activity : R1PlaceActivity.getEmptyActivity();
		// Rows are rebuilt from scratch, so the reload after a check-in replaces them instead of
		// appending.
		rows.clear();
		// Order is place, one row per deal, then activity rows; e.g. two deals and three friends
		// here now with nothing else give place, deal, deal, here-now. The no-activity row appears
		// only when all three counts are zero.
		rows.add(new Object[] { ROW_PLACE, mPlaceItem });
		for (R2PlaceDeal deal : mPlaceItem.Deals) {
			rows.add(new Object[] { ROW_DEAL, deal });
		}
		if (activity.FriendsHereNow.length > 0) {
			rows.add(new Object[] { ROW_HERE_NOW, activity });
		}
		if (activity.FriendsHereEver.length > 0) {
			rows.add(new Object[] { ROW_BEEN_HERE, activity });
		}
		if (activity.MyCheckins.length > 0) {
			rows.add(new Object[] { ROW_MY_CHECKINS, activity });
		}
		if (activity.FriendsHereNow.length == 0 && activity.FriendsHereEver.length == 0 && activity.MyCheckins.length == 0) {
			rows.add(new Object[] { ROW_NO_ACTIVITY, activity });
		}
		adapter.notifyDataSetChanged();

		View stub = findViewById(R.id.checkin_stub);
		// After the first inflate the ViewStub leaves the layout, so on a reload this lookup finds
		// no ViewStub and the button is wired only once.
		if (stub instanceof ViewStub) {
			View section = ((ViewStub) stub).inflate();
			section.findViewById(R.id.checkin_button).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startCheckin(null);
				}
			});
		}
	}

// ********** Actions ********** //

	private void onRowClick(Object[] row) {
		Intent intent = null;
		switch ((Integer) row[0]) {
		case ROW_PLACE:
			ArrayList<R2PlaceItem> places = new ArrayList<R2PlaceItem>();
			places.add(mPlaceItem);
			CoreServices.getLptMapDataController().generatePlaceMapOverlayItems(places);
			intent = new Intent("android.intent.action.loopt.generic.map");
			break;
		case ROW_DEAL:
			R2PlaceDeal deal = (R2PlaceDeal) row[1];
			// Deals without a check-in requirement do nothing on tap; getView hides their arrow to
			// match.
			if (deal.checkinRequired) {
				// Kept because the prompt's answer arrives later in onActivityResult, which passes
				// this deal to startCheckin.
				mRequiredDeal = deal;
				Intent require = new Intent("android.intent.action.loopt.requirecheckin");
				require.putExtra("title", deal.Description);
				startActivityForResult(require, REQUIRE_CHECKIN_REQUEST_CODE);
			}
			break;
		case ROW_HERE_NOW:
			intent = new Intent("android.intent.action.loopt.places_herenow");
			intent.putExtra("place_id", mPlaceItem.Id.getBytes());
			break;
		case ROW_BEEN_HERE:
			intent = new Intent("android.intent.action.loopt.places_beenhere");
			intent.putExtra("place_id", mPlaceItem.Id.getBytes());
			break;
		case ROW_MY_CHECKINS:
			intent = new Intent("android.intent.action.loopt.journal_with_guids");
			// The whole MyCheckins array is passed, so the journal shows just these check-ins.
			intent.putExtra("journal_id", ((R1PlaceActivity) row[1]).MyCheckins);
			intent.putExtra("journal_update_title", mPlaceItem.Name);
			break;
		case ROW_NO_ACTIVITY:
			// Same plain check-in as the button.
			startCheckin(null);
			break;
		}
		// Deal and no-activity rows start their own activities and leave intent null.
		if (intent != null) {
			startActivity(intent);
		}
	}

	private void startCheckin(R2PlaceDeal deal) {
		FlurryManager.traceEvent("Check_In", FlurryManager.getMapTuple("Calling_From", "Place_Details"));
		Intent intent = new Intent("android.intent.action.loopt.checkin");
		intent.putExtra("place_id", mPlaceItem.Id.getBytes());
		if (deal != null) {
			intent.putExtra("title", deal.Description);
			intent.putExtra("url", deal.DealInfoUrl);
		}
		// Started for a result so that a completed check-in triggers the forced reload in
		// onActivityResult.
		startActivityForResult(intent, CHECKIN_REQUEST_CODE);
	}

// ********** Parse results ********** //

	public Object handleMessage(int serviceID, int messageID, Object data) {
		// UI work is posted with runOnUiThread, so it runs on the UI thread whatever thread
		// delivers the message.
		if (serviceID == ServiceRegistry.SERVICE_PLACE_MANAGER) {
			if (messageID == PlacesDataManager.MSG_PLACE_DETAIL_LOADED && data instanceof R2PlaceItem
					&& ((R2PlaceItem) data).Id.equals(mPlaceId)) {
				final R2PlaceItem place = (R2PlaceItem) data;
				runOnUiThread(new Runnable() {
					public void run() {
						mPlaceItem = place;
						setLoadingVisibility(false);
						bindPlaceToView();
					}
				});
			} else if (messageID == PlacesDataManager.MSG_PLACE_DETAIL_FAIL) {
				runOnUiThread(new Runnable() {
					public void run() {
						setLoadingVisibility(false);
						Toast.makeText(PlaceDetailActivity.this, R.string.place_network_error, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
		// Nothing is returned to the manager for either message.
		return null;
	}

	public String getFlurryScreenName() {
		return "Place_Details";
	}

// ********** Adapter ********** //

	class PlaceDetailAdapter extends BaseAdapter {
		protected LayoutInflater mInflater;

		public PlaceDetailAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return rows.size();
		}

		public Object getItem(int position) {
			return rows.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views are reused, which is why every optional part is reset below before
			// the row type is drawn.
			View view = convertView != null ? convertView : mInflater.inflate(R.layout.item_place_details_row, parent, false);
			Object[] row = rows.get(position);
			ImageView leftIcon = (ImageView) view.findViewById(R.id.left_icon);
			TextView title = (TextView) view.findViewById(R.id.title);
			TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
			View profileIcons = view.findViewById(R.id.profile_icons);
			leftIcon.setVisibility(View.GONE);
			subtitle.setVisibility(View.GONE);
			profileIcons.setVisibility(View.GONE);
			// INVISIBLE keeps the arrow's space, so titles line up across rows; only deals that
			// need no check-in lose the arrow.
			view.findViewById(R.id.right_icon).setVisibility((Integer) row[0] == ROW_DEAL && !((R2PlaceDeal) row[1]).checkinRequired ? View.INVISIBLE : View.VISIBLE);

			switch ((Integer) row[0]) {
			case ROW_PLACE:
				R2PlaceItem place = (R2PlaceItem) row[1];
				LptUtil.populateTypeIcon(leftIcon, place.PrimaryCategory);
				title.setText(place.Name);
				// Address and category go on separate lines; a blank one is dropped, and if both
				// are blank the subtitle stays hidden.
				setSubtitle(subtitle, join(place.getAddress(true), R2PlaceItem.getCategoryAsString(place.PrimaryCategory)));
				break;
			case ROW_DEAL:
				title.setText(((R2PlaceDeal) row[1]).Description);
				break;
			case ROW_HERE_NOW: {
				R1PlaceActivity activity = (R1PlaceActivity) row[1];
				int count = activity.FriendsHereNow.length;
				// The count is passed twice: once to pick the plural form, once to fill its
				// placeholder.
				title.setText(getResources().getQuantityString(R.plurals.place_friends_here_now, count, count));
				setSubtitle(subtitle, getResources().getQuantityString(R.plurals.place_people_here_now, activity.PeopleHereCount, activity.PeopleHereCount));
				showFriends(view, activity.FriendsHereNow);
				break;
			}
			case ROW_BEEN_HERE: {
				R1PlaceActivity activity = (R1PlaceActivity) row[1];
				int count = activity.FriendsHereEver.length;
				title.setText(getResources().getQuantityString(R.plurals.place_details_checkins_by_friends, count, count));
				setSubtitle(subtitle, getResources().getQuantityString(R.plurals.place_people_here_ever, activity.PeopleCheckinCount, activity.PeopleCheckinCount));
				// Entries of FriendsHereEver carry a UserId; they are copied into a Guid array so
				// showFriends serves both friend rows.
				Guid[] ids = new Guid[count];
				for (int i = 0; i < count; i++) {
					ids[i] = activity.FriendsHereEver[i].UserId;
				}
				showFriends(view, ids);
				break;
			}
			case ROW_MY_CHECKINS: {
				int count = ((R1PlaceActivity) row[1]).MyCheckins.length;
				title.setText(getResources().getQuantityString(R.plurals.place_details_checkins_by_you, count, count));
				break;
			}
			case ROW_NO_ACTIVITY:
				title.setText(R.string.place_details_no_activity);
				setSubtitle(subtitle, getString(R.string.place_details_no_activity_prompt));
				break;
			}
			return view;
		}

		private void setSubtitle(TextView subtitle, String text) {
			subtitle.setText(text);
			// Empty text hides the subtitle, so a row never shows a blank line.
			subtitle.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
		}

		private String join(String... parts) {
			StringBuilder text = new StringBuilder();
			for (String part : parts) {
				if (part != null && part.trim().length() > 0) {
					// Blank parts are skipped and the rest trimmed; e.g. join(" A ", null, "B")
					// gives "A\nB".
					text.append(text.length() > 0 ? "\n" : "").append(part.trim());
				}
			}
			return text.toString();
		}

		/** Pictures of the first four friends that the user knows. */
		private void showFriends(View row, Guid[] ids) {
			int[] views = { R.id.profile_1, R.id.profile_2, R.id.profile_3, R.id.profile_4 };
			row.findViewById(R.id.profile_icons).setVisibility(View.VISIBLE);
			int shown = 0;
			// Ids with no matching friend get no slot; e.g. six ids where only the first and third
			// match fill profile_1 and profile_2, and the loop ends once four are shown.
			for (int i = 0; i < ids.length && shown < views.length; i++) {
				LptFriend friend = CoreServices.getFriendDataManager().findMatchingLooptFriend(ids[i]);
				if (friend != null) {
					LptImageView photo = (LptImageView) row.findViewById(views[shown++]);
					photo.setVisibility(View.VISIBLE);
					photo.loadImage(friend.getPictureId().getBytes(), (byte) 0);
				}
			}
			// Unused slots are hidden because a recycled row may still show pictures from its last
			// use.
			for (int i = shown; i < views.length; i++) {
				row.findViewById(views[i]).setVisibility(View.GONE);
			}
		}
	}
}
