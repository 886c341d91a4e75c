/*
 * Lists deals near a location and refreshes the list whenever the shared deal manager reports
 * back. onCreate registers the activity as a manager listener and shows the loading state.
 * onResume, the refresh menu item and a result from the city picker each send a request for the
 * current search pivot. handleMessage then swaps in the manager's deal list and sets the header,
 * the empty view and the unsupported-area dialog. The adapter draws rows from mDealList, which is
 * replaced only inside a Runnable posted to the UI thread.
 */
package com.syleren.activity.deal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syleren.R;
import com.syleren.data.deal.GeoPivot;
import com.syleren.data.deal.GeoRadiusInfo;
import com.syleren.data.deal.LptDeal;
import com.syleren.extension.LptCountdownTextView;
import com.syleren.extension.LptImageView;
import com.syleren.framework.inf.ILoadingNotifiable;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.LptDealDataManager;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;

import java.io.Serializable;
import java.util.ArrayList;

public class NearbyDealActivity extends ListActivity implements AdapterView.OnItemClickListener, ILptServiceListener {

	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog; showDialog creates the dialog
	 * through onCreateDialog once and reuses it afterwards.
	 */
	private static final int DIALOG_DEAL_CITY_UNSUPPORTED = 0;
	/**
	 * Id of the refresh item, looked up in onPrepareOptionsMenu so the item is added only once.
	 */
	private static final int MENU_ID_REFRESH = Menu.FIRST + 1;
	/**
	 * Request code for the city picker; onActivityResult ignores results carrying any other code.
	 */
	private static final int REQUEST_CITIES_CODE = 199;
	/**
	 * Sent to the city picker as "place_selected_category" and replaced by the value the picker
	 * returns, or 0 when the result lacks it.
	 */
	protected int mCityIndex = 0;

	BaseAdapter mDealListAdapter;
	/**
	 * Starts empty so getCount returns 0 before the first response; later it refers to the list
	 * returned by the manager.
	 */
	ArrayList<LptDeal> mDealList = new ArrayList<LptDeal>();
	LptDealDataManager mDealManager;
	/**
	 * Null until the first onResume; after that every request reuses it until the city picker
	 * replaces it.
	 */
	GeoPivot mSearchGeoPivot;
	View mNoDealLayout;
	View mHeader;
	View mHeaderUnsupported;
	TextView mNearbyNameField;
	/**
	 * Set from each success message; onAroundMeClick reads it to choose between the dialog and the
	 * city picker.
	 */
	private boolean mNotSupportThisArea;
	LayoutInflater mInflator;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_nearby_deals);
		final ListView mainList = getListView();
		mInflator = LayoutInflater.from(this);

		mainList.setDivider(null);
		mDealListAdapter = new DealListAdapter();
		mainList.setAdapter(mDealListAdapter);

		mainList.setOnItemClickListener(this);

		mNoDealLayout = findViewById(R.id.nearby_no_deal_layout);
		mNearbyNameField = (TextView) findViewById(R.id.location_name);
		mHeader = findViewById(R.id.place_header_layout);
		mHeaderUnsupported = findViewById(R.id.place_header_layout_unsupported);
		// Starts in the loading state; the first request is only sent in onResume.
		showLoadingUI(true);

		mDealManager = CoreServices.getDealManager();
		// The listener stays registered for the activity's lifetime and is removed in onDestroy.
		mDealManager.addListener(this);
	}

	@Override
	protected void onResume() {

		super.onResume();
		if (mSearchGeoPivot == null) {
			// No city chosen yet: search around the current location.
			mSearchGeoPivot = new GeoPivot(null, new GeoRadiusInfo(CoreServices.getLocationManager().getMyLocation(true),
					0));
			mDealManager.getNearbyDeal(mSearchGeoPivot, true);

		} else
			mDealManager.getNearbyDeal(mSearchGeoPivot, true);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters so the manager no longer calls back into a destroyed activity.
		mDealManager.removeListener(this);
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

	/**
	 * Posted to the UI thread so it can be called from any thread. The empty view is checked
	 * before the list, and only the first visible one is toggled. For example, showLoadingUI(true)
	 * with the list showing hides the list. A hidden view stays hidden when visible is false.
	 */
	private void showLoadingUI(final boolean visible) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showSpinner(visible);

				if (mNoDealLayout.getVisibility() == View.VISIBLE)
					mNoDealLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
				else if (getListView().getVisibility() == View.VISIBLE)
					getListView().setVisibility(visible ? View.GONE : View.VISIBLE);

			}

		});
	}

	private void showSpinner(final boolean visible) {
		// When hosted inside a parent activity that implements ILoadingNotifiable, the parent's
		// spinner is switched too. The local spinner view is switched in either case.
		if (getParent() instanceof ILoadingNotifiable)
			((ILoadingNotifiable) getParent()).showSpinner(visible);
		View loadingMain = findViewById(R.id.loading_main);
		loadingMain.setVisibility(visible ? View.VISIBLE : View.GONE);

	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		FlurryManager.traceEvent("Deal_Detail_Click",
				FlurryManager.getMapTuple("Calling_From", "Deal_Nearby"));
		Intent intent = new Intent("android.intent.action.loopt.deal.detail");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The position indexes mDealList directly, the same list the adapter draws rows from.
		intent.putExtra("lpt_deal_id", mDealList.get(position).getId());
		intent.putExtra("lpt_deal_chompon_did", mDealList.get(position).getChompOnID());
		startActivity(intent);
	}

	public void onClickMakeADeal(final View v) {

		// Make A Deal Click Event
		FlurryManager.traceEvent("Make_A_Deal_Click",
				FlurryManager.getMapTuple("Calling_From", "Deal_Nearby"));
		CoreServices.getServiceDelegator().broadcast(ServiceRegistry.SERVICE_BROADCAST, 1, null);
	}

	public void onAroundMeClick(final View v) {

		// After a response that marked the area unsupported, the dialog is shown in place of the
		// city picker.
		if (mNotSupportThisArea) {
			showDialog(DIALOG_DEAL_CITY_UNSUPPORTED);
		} else {
			FlurryManager.traceEvent("Deal_City_List_Click",
					FlurryManager.getMapTuple("Calling_From", "Deal_Nearby"));
			Intent intent = new Intent("android.intent.action.loopt.deal_cities");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("place_selected_category", mCityIndex);
			startActivityForResult(intent, REQUEST_CITIES_CODE);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Cancelled results and results for other request codes leave the pivot and the list
		// unchanged.
		if (requestCode == REQUEST_CITIES_CODE && resultCode == Activity.RESULT_OK) {
			Serializable placeCord = data.getSerializableExtra("place_cord");
			final String nearbyName = data.getStringExtra("search_location");
			mCityIndex = data.getIntExtra("place_selected_category", 0);
			// The list is only reloaded when the extra is a GeoPivot.
			if (placeCord instanceof GeoPivot) {
				showLoadingUI(true);
				mSearchGeoPivot = (GeoPivot) placeCord;
				// Passes false, while onResume and the refresh item pass true.
				mDealManager.getNearbyDeal(mSearchGeoPivot, false);
				runOnUiThread(new Runnable() {

					public void run() {
						mNearbyNameField.setText(nearbyName);
					}

				});
			}
		}
	}

	/**
	 * Every view change is posted through runOnUiThread, and the method returns null for every
	 * message.
	 */
	public Object handleMessage(final int serviceID, final int messageID, final Object data) {
		// 76: deal service
		if (serviceID == ServiceRegistry.SERVICE_DEAL_MANAGER) {
			// 0: deals retrieved, data tells whether the area is unsupported
			if (messageID == LptDealDataManager.MSG_NEARBY_DEAL_SUCCESS) {
				// The success payload must be a Boolean; any other type throws ClassCastException,
				// and null throws NullPointerException when unboxed.
				mNotSupportThisArea = ((Boolean) data).booleanValue();
				runOnUiThread(new Runnable() {
					public void run() {
						showSpinner(false);
						if (mDealListAdapter != null) {
							if (mNotSupportThisArea == true) {
								mHeaderUnsupported.setVisibility(View.VISIBLE);
								mHeader.setVisibility(View.GONE);
								// Shows the dialog after every successful response for an
								// unsupported area, not only the first one.
								showDialog(DIALOG_DEAL_CITY_UNSUPPORTED);

							} else {
								mHeader.setVisibility(View.VISIBLE);
								mHeaderUnsupported.setVisibility(View.GONE);
							}

							// Only the reference is replaced; the adapter reads mDealList on each
							// call, so notifyDataSetChanged below is enough to redraw.
							mDealList = mDealManager.getAllDeals();
							if (mDealList.isEmpty()) {
								mNoDealLayout.setVisibility(View.VISIBLE);
								getListView().setVisibility(View.GONE);
							} else {
								mNoDealLayout.setVisibility(View.GONE);
								getListView().setVisibility(View.VISIBLE);
								mDealListAdapter.notifyDataSetChanged();
							}
						}

					}
				});

			// 1: retrieval failed
			} else if (messageID == LptDealDataManager.MSG_NEARBY_DEAL_FAILED) {
				runOnUiThread(new Runnable() {

					public void run() {
						showSpinner(false);
						// On failure the list is not hidden, so deals from an earlier load can
						// stay visible beside the empty view.
						mNoDealLayout.setVisibility(View.VISIBLE);
					}
				});
			}

		}

		return null;
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		AlertDialog alert = null;

		// Only one id is handled; any other id returns null.
		switch (id) {
			case DIALOG_DEAL_CITY_UNSUPPORTED:
				FlurryManager.traceEvent("Viewed_uDeals_But_Area_Not_Supported");
				alert = new AlertDialog.Builder(this).setView(
						LptUtil.getCustomDialogView(this, R.drawable.ic_deal_no_deal_white,
								R.string.nearby_deal_unsupported_message)).setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {

							public void onClick(final DialogInterface dialog, final int whichButton) {
								dialog.dismiss();
							}
						}).create();
				break;

		}
		return alert;

	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// onPrepareOptionsMenu runs before each display of the menu, so the lookup stops the item
		// from being added again.
		MenuItem miRefresh = menu.findItem(MENU_ID_REFRESH);
		if (miRefresh == null) {
			menu.add(Menu.NONE, MENU_ID_REFRESH, 0, R.string.menu_journal_refresh).setIcon(
					R.drawable.ic_all_menu_refresh);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {

			case MENU_ID_REFRESH:
				showLoadingUI(true);
				// Reloads for the current pivot, either the device location or the last picked
				// city.
				mDealManager.getNearbyDeal(mSearchGeoPivot, true);
				break;
			default:
				ret = super.onOptionsItemSelected(item);
		}
		return ret;

	}

	class DealListAdapter extends BaseAdapter {
		public int getCount() {
			return mDealList.size();
		}

		/**
		 * Returns the boxed position, not the deal; callers read deals from mDealList instead.
		 */
		public Object getItem(final int position) {
			return position;
		}

		public long getItemId(final int position) {
			return position;
		}

		public View getView(final int position, View convertView, final ViewGroup parent) {

			// Rows are recycled, so each field below is set on every call; for example, the
			// thumbnail is cleared when the URL is missing, so an old image does not show.
			if (convertView == null)
				convertView = mInflator.inflate(R.layout.item_deal_list_row_layout, null);

			LptDeal deal = mDealList.get(position);
			ImageView extraSaveView = (ImageView) convertView.findViewById(R.id.extra_discount_icon);
			LptCountdownTextView dealStateView = (LptCountdownTextView) convertView.findViewById(R.id.deal_state);
			LptCountdownTextView timerView = (LptCountdownTextView) convertView.findViewById(R.id.remaining_time);
			// The state label is registered as the timer's tip listener before the countdown
			// starts from the deal's expire time.
			timerView.setTipListener(dealStateView);
			timerView.setMillisUntilFinished(deal.getExpireTime());

			((TextView) convertView.findViewById(R.id.coupon_info)).setText(deal.getName());
			((TextView) convertView.findViewById(R.id.poi_name)).setText(deal.getPoiName());

			((TextView) convertView.findViewById(R.id.av_txt_poi_address)).setVisibility(View.VISIBLE);
			((TextView) convertView.findViewById(R.id.av_txt_poi_address)).setText(deal.getAddress());

			LptImageView deal_thumbnail = (LptImageView) convertView.findViewById(R.id.deal_thumbnail);
			// A null or empty thumbnail URL skips loading and clears the row's image.
			if (deal.getThumbnailUrl() != null && deal.getThumbnailUrl().length() > 0)
				deal_thumbnail.loadGenericImage(deal.getThumbnailUrl());
			else
				deal_thumbnail.setImageDrawable(null);

			int dealState = deal.getDealState();
			// 2: deal on, 1: in progress, 3: expired
			if (dealState == 2) {
				extraSaveView.setVisibility(View.INVISIBLE);
				dealStateView.setText(R.string.deal_on_label);
				dealStateView.setTextColor(getResources().getInteger(R.color.deal_green));
				timerView.setVisibility(View.VISIBLE);
				timerView.setBackgroundResource(R.drawable.ic_deal_info_green_timer_bg);
				// A cap of -1 or 0 means no sold-out badge. For example, a cap of 50 with 50
				// bought shows the badge, while a cap of 0 with 3 bought does not.
				if (deal.getMaxAvailable() != -1 && deal.getBuyCount() >= deal.getMaxAvailable() && deal.getMaxAvailable() != 0) {
					extraSaveView.setVisibility(View.VISIBLE);
					extraSaveView.setImageResource(R.drawable.ic_deal_soldout_badge);

				}
			} else if (dealState == 1) {
				extraSaveView.setVisibility(View.INVISIBLE);
				dealStateView.setText(R.string.deal_in_progress_label);
				dealStateView.setTextColor(getResources().getInteger(R.color.deal_orange));
				timerView.setVisibility(View.VISIBLE);
				timerView.setBackgroundResource(R.drawable.ic_deal_info_orange_timer_bg);
			} else if (dealState == 3) {
				extraSaveView.setVisibility(View.INVISIBLE);
				dealStateView.setText(R.string.deal_expired_label);
				dealStateView.setTextColor(getResources().getInteger(R.color.solid_black));
				// INVISIBLE rather than GONE keeps the timer's space, so the row layout does not
				// shift for expired deals.
				timerView.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}
	}

}
