/*
 * Shows deal places near the user, or places matching a keyword and optional location search.
 * Requests go to the shared LptDealDataManager, and results come back through handleMessage. The
 * screen switches between list mode and search mode by showing or hiding the location-field
 * layout. That visibility is the only record of the mode, and the focus listener, the back key and
 * the options menu all read it. Tapping a place opens its deal screen, or an unavailable dialog if
 * it cannot take a deal. A second form sends a city and email as a SaveWishDealInfoPacket, whose
 * outcome arrives in networkEvent. Before each place request a progress dialog is shown, and the
 * next handleMessage call dismisses it.
 */
package com.syleren.activity.deal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syleren.R;
import com.syleren.data.QualifiedCoordinate;
import com.syleren.data.deal.DealPlace;
import com.syleren.data.deal.LptDeal;
import com.syleren.framework.inf.ILoadingNotifiable;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.LptDealDataManager;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.deals.SaveWishDealInfoPacket;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class DealPlaceListActivity extends ListActivity implements AdapterView.OnItemClickListener, ILptServiceListener, ILptNetworkListener {

	private static final int MENU_ID_REFRESH = Menu.FIRST + 1;

	/**
	 * These ids are passed to showDialog and built in onCreateDialog.
	 */
	private static final int DIALOG_NETWORK_ERROR = 1;
	private static final int DIALOG_DEAL_SENDING = 0;
	private static final int DIALOG_DEAL_UNAVAILABLE = 2;

	LptDealDataManager mDealManager;
	DealPlace mDealPlace;

	TextView mPlaceListTitle;
	View mSearchWordLayout;
	View mSearchLocationLayout;
	View mSearchResultLayout;
	View mSearchResultAreaNotSupported;
	ListView mSearchResultView;
	AutoCompleteTextView mSearchWordField;
	AutoCompleteTextView mSearchLocationField;
	TextView mNoSearchResult;
	View mSearchButton;

	ArrayAdapter<String> mSearchSuggestionAdapter;

	LayoutInflater mInflator;

	private ProgressDialog mProgressDialog;

	/**
	 * Holds the location text of the last search. handleMessage uses it as the list title, but
	 * only while mIsSearch is true.
	 */
	String where;

	BaseAdapter mDealPlaseListAdapter = null;

	/**
	 * Set to true by a keyword search and reset by onResume and the refresh menu item. It decides
	 * the list title and the label of the refresh menu item.
	 */
	boolean mIsSearch = false;

	/**
	 * On each successful result this is replaced with the manager's list, and the adapter reads it
	 * directly.
	 */
	ArrayList<DealPlace> mPlaces = new ArrayList<DealPlace>();

	ArrayList<String> history = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_deal_place_list);

		mInflator = LayoutInflater.from(this);

		mSearchWordLayout = findViewById(R.id.search_word_layout);
		mSearchLocationLayout = findViewById(R.id.search_location_layout);
		mSearchResultLayout = findViewById(R.id.search_result_layout);

		mSearchResultAreaNotSupported = findViewById(R.id.search_result_area_not_supported);
		mSearchButton = findViewById(R.id.deal_place_search_button);
		mPlaceListTitle = (TextView) findViewById(R.id.deal_place_list_title);
		mNoSearchResult = (TextView) findViewById(R.id.deal_place_no_search_result);
		mSearchWordField = (AutoCompleteTextView) findViewById(R.id.search_keyword_field);
		mSearchLocationField = (AutoCompleteTextView) findViewById(R.id.search_location_field);
		mSearchWordField.setThreshold(0);
		mSearchLocationField.setThreshold(0);
		// One adapter over one history list serves both fields, so keyword and location entries
		// appear mixed in the suggestions.
		mSearchSuggestionAdapter = new ArrayAdapter<String>(this, R.layout.item_history_item, history);
		mSearchSuggestionAdapter.setNotifyOnChange(true);
		mSearchWordField.setAdapter(mSearchSuggestionAdapter);
		mSearchLocationField.setAdapter(mSearchSuggestionAdapter);

		// when the keyword field gets focus, auto-go to search mode
		mSearchWordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Search mode is entered only when not already in it, because a visible location
				// layout means search mode is active.
				if (hasFocus && mSearchLocationLayout.getVisibility() == View.GONE) {
					updateSearchLayout(true);
				}
			}
		});

		mDealManager = CoreServices.getDealManager();
		// The listener is removed in onDestroy.
		mDealManager.addListener(this);
		mSearchResultView = getListView();
		mDealPlaseListAdapter = new DealPlaceListAdapter();
		mSearchResultView.setAdapter(mDealPlaseListAdapter);
		mSearchResultView.setOnItemClickListener(this);

		mSearchWordField.setOnEditorActionListener(editorListener);
		mSearchLocationField.setOnEditorActionListener(editorListener);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// The dialog is dismissed at the start of handleMessage once the manager replies.
		showDialog(DIALOG_DEAL_SENDING);
		QualifiedCoordinate myLoc = CoreServices.getLocationManager().getMyLocation(true);

		// The tab activity passes this flag through. When true, the two-argument call asks for a
		// forced reload.
		boolean forceRefresh = getIntent().getBooleanExtra("lpt_place_list_force_refresh", false);
		if (forceRefresh) {
			mDealManager.getDealPlacesNearby(myLoc, true);
		} else {
			mDealManager.getDealPlacesNearby(myLoc);
		}
		// Resuming always shows nearby places, so the title goes back to the default when results
		// arrive.
		mIsSearch = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getView stores each row's DealPlace as the view tag. Clicks on views without that tag
		// are ignored.
		if (view.getTag() instanceof DealPlace) {
			mDealPlace = (DealPlace) view.getTag();
			if (!mDealPlace.isDealable()) {
				FlurryManager.traceEvent("Deal_PlaceList_Not_Dealable_Place_Click");
				showDialog(DIALOG_DEAL_UNAVAILABLE);
			} else {
				FlurryManager.traceEvent("Make_A_Deal_Click", FlurryManager.getMapTuple(
						"Calling_From", "Deal_Place_List"));

				Intent intent = new Intent("android.intent.action.loopt.place.withdeal");
				// The DealPlace travels to the next screen as an intent extra.
				intent.putExtra("lpt_deal_place", mDealPlace);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}
	}

	public void onClickSearch(View v) {

		// Both texts go into the suggestion history before the keyword is checked, so they are
		// recorded even when no search runs.
		updateSearchHistory(mSearchWordField.getText().toString().trim());
		updateSearchHistory(mSearchLocationField.getText().toString().trim());

		String what = mSearchWordField.getText().toString().trim();

		where = mSearchLocationField.getText().toString().trim();

		// toString never returns null, so the empty check is the one that matters. For example,
		// keyword "pizza" with an empty location runs a search, but the title stays the default
		// because where is empty.
		if (what != null && what.length() != 0) {
			HashMap<String, String> placeListSearchFlurry = new HashMap<String, String>(2);
			placeListSearchFlurry.put("Deal_Place_List_Search_Place_Name", what);
			placeListSearchFlurry.put("Deal_Place_List_Search_Location", where);
			FlurryManager.traceEvent("Deal_Place_List_Search_Click", placeListSearchFlurry);
			showDialog(DIALOG_DEAL_SENDING);
			mDealManager.getDealPlacesWithSearch(what, where);
			mIsSearch = true;

			// go to list mode
			updateSearchLayout(false);
			// The fields can be cleared here because what and where already hold their text.
			resetSearchState();
			
			hideKeyboard();
		}
	}

	/**
	 * Removing before adding moves an existing entry to the end instead of duplicating it. For
	 * example, history [a, b] plus a becomes [b, a]. Empty strings are skipped.
	 */
	private void updateSearchHistory(String newItem) {
		if (newItem.length() > 0) {
			mSearchSuggestionAdapter.remove(newItem);
			mSearchSuggestionAdapter.add(newItem);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		/* BACK button pressed */
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && mSearchLocationLayout.getVisibility() == View.VISIBLE) {
			updateSearchLayout(false);
			resetSearchState();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void updateSearchLayout(boolean toSearchMode) {
		if (toSearchMode) {
			// going to search mode
			mSearchLocationLayout.setVisibility(View.VISIBLE);
			mSearchResultAreaNotSupported.setVisibility(View.GONE);
			mSearchResultLayout.setVisibility(View.GONE);

		} else {
			// going to list mode
			mSearchLocationLayout.setVisibility(View.GONE);
			mSearchResultAreaNotSupported.setVisibility(View.GONE);
			mSearchResultLayout.setVisibility(View.VISIBLE);
			// Moving focus to the dummy view takes it off the keyword field. Without this, the
			// field could not gain focus again to fire the focus listener and re-enter search
			// mode.
			findViewById(R.id.dummy_to_focus).requestFocus();
		}
	}

	private void resetSearchState() {
		mSearchLocationField.setText("");
		mSearchWordField.setText("");
	}

	private void showSpinner(boolean show) {
		// The spinner appears only when this activity runs inside a parent that implements
		// ILoadingNotifiable, such as the deal tab host. Otherwise nothing is shown.
		if (getParent() instanceof ILoadingNotifiable) {
			((ILoadingNotifiable) getParent()).showSpinner(show);
		}

	}

	@Override
	public Object handleMessage(int serviceID, int messageID, Object param) {
		// dismissDialog throws IllegalArgumentException when the dialog was never shown, for
		// example on a later reply. The exception is swallowed so result handling still runs.
		try {
			dismissDialog(DIALOG_DEAL_SENDING);
		} catch (java.lang.IllegalArgumentException e) {

		} catch (Exception e) {

		}

		// The manager may call this from any thread, so every view change is posted to the UI
		// thread.
		if (serviceID == ServiceRegistry.SERVICE_DEAL_MANAGER) {
			if (messageID == LptDealDataManager.MSG_DEAL_PLACE_SUCCESS) {
				runOnUiThread(new Runnable() {
					public void run() {
						mPlaces = mDealManager.getDealPlaces();
						if (mDealPlaseListAdapter != null) {
							mDealPlaseListAdapter.notifyDataSetChanged();
						}
						// An empty result is split in two: the area-not-supported panel when the
						// manager reports an unsupported area, otherwise the no-result text.
						if (mPlaces.isEmpty()) {
							if (mDealManager.isAreaNotSupported()) {
								mNoSearchResult.setVisibility(View.GONE);
								getListView().setVisibility(View.GONE);
								mSearchResultAreaNotSupported.setVisibility(View.VISIBLE);
							} else {
								mNoSearchResult.setVisibility(View.VISIBLE);
								mSearchResultAreaNotSupported.setVisibility(View.GONE);
								getListView().setVisibility(View.GONE);
							}
						} else {
							mNoSearchResult.setVisibility(View.GONE);
							mSearchResultAreaNotSupported.setVisibility(View.GONE);
							getListView().setVisibility(View.VISIBLE);
						}

						// The title shows the searched location only for a search whose location
						// was non-empty.
						if (mIsSearch && !where.equals("")) {
							mPlaceListTitle.setText(where);
						} else {
							mPlaceListTitle.setText(getResources().getString(R.string.title_deal_place_list));
						}
					}
				});
			} else if (messageID == LptDealDataManager.MSG_DEAL_PLACE_FAILED) {
				runOnUiThread(new Runnable() {
					public void run() {
						mNoSearchResult.setVisibility(View.VISIBLE);
						getListView().setVisibility(View.GONE);
						if (mIsSearch && !where.equals("")) {
							mPlaceListTitle.setText(where);
						} else {
							mPlaceListTitle.setText(getResources().getString(R.string.title_deal_place_list));
						}
					}
				});
			}
		}
		return null;
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchWordField.getWindowToken(), 0);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Each case builds a fresh dialog for its id. Unknown ids return null.
		Dialog dialog;
		switch (id) {
		case DIALOG_DEAL_SENDING:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getResources().getString(R.string.alert_dialog_loading_text));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface di) {
					di.dismiss();
				}
			});
			dialog = mProgressDialog;
			break;
		case DIALOG_NETWORK_ERROR:
			dialog = new AlertDialog.Builder(this).setView(LptUtil.getCustomDialogView(this, R.drawable.ic_deal_unavailable_white, R.string.network_error_dialog_message))
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).create();
			break;

		case DIALOG_DEAL_UNAVAILABLE:
			dialog = new AlertDialog.Builder(this).setView(LptUtil.getCustomDialogView(this, R.drawable.ic_deal_unavailable_white, R.string.make_a_deal_unavailable))
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ID_REFRESH, 0, R.string.menu_journal_refresh).setIcon(R.drawable.ic_all_menu_refresh);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(MENU_ID_REFRESH);
		// Returning false stops the menu from showing while search mode is active.
		if (mSearchLocationLayout.getVisibility() == View.VISIBLE) {
			return false;
		}
		// After a search, the same refresh item is relabelled as "back". Selecting it still
		// reloads nearby places.
		if (mIsSearch) {
			menuItem.setTitle(this.getResources().getString(R.string.menu_deal_search_back));
			menuItem.setIcon(R.drawable.ic_all_menu_deal_search_back);
		} else {
			menuItem.setTitle(this.getResources().getString(R.string.menu_journal_refresh));
			menuItem.setIcon(R.drawable.ic_all_menu_refresh);
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	public void onBringADealClick(View view) {
		String city = ((EditText) findViewById(R.id.av_edt_deal_place_wish_city_input)).getText().toString().trim();
		String email = ((EditText) findViewById(R.id.av_edt_deal_place_wish_email_input)).getText().toString().trim();
		
		// The city is checked first, so the user sees only one error toast at a time.
		if (city.length() == 0) {
			toastStatus(getResources().getString(R.string.deal_area_request_invalid_city_error));
		}
		else if (!LptUtil.isValidEmail(email)) {
			toastStatus(getResources().getString(R.string.deal_area_request_invalid_email_error));
		}
		else {
			SaveWishDealInfoPacket request = new SaveWishDealInfoPacket(city, email);
			CoreServices.getNetworkProvider().executeRequestAsync(request, this);
			// The spinner is turned off again in networkEvent when the request completes.
			showSpinner(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case MENU_ID_REFRESH:
			FlurryManager.traceEvent("Deal_PlaceList_Refresh");
			showDialog(DIALOG_DEAL_SENDING);
			QualifiedCoordinate myLoc = CoreServices.getLocationManager().getMyLocation(true);
			// Refresh always forces a reload of nearby places and leaves search mode.
			mDealManager.getDealPlacesNearby(myLoc, true);
			mIsSearch = false;
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Produces one row per entry in mPlaces. Click handling uses the row's view tag, not getItem.
	 */
	class DealPlaceListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mPlaces.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled row views are reused and only inflated when none is given.
			if (convertView == null) {
				convertView = mInflator.inflate(R.layout.item_deal_place_list_row, null);
			}
			DealPlace mPlace = mPlaces.get(position);
			LptDeal mDeal = mPlace.getDeal();

			ImageView dealIconView = (ImageView) convertView.findViewById(R.id.deal_icon);

			// A place with a deal shows a state icon for states 1, 2 and 3; for other states the
			// icon shows no image.
			if (mDeal != null) {
				if (mDeal.getDealState() == 2) {
					dealIconView.setImageResource(R.drawable.ic_place_deal_on);
				} else if (mDeal.getDealState() == 1) {
					dealIconView.setImageResource(R.drawable.ic_place_deal_tipping);
				} else if (mDeal.getDealState() == 3) {
					dealIconView.setImageResource(R.drawable.ic_place_deal_expired);
				} else {
					dealIconView.setImageDrawable(null);
				}
				dealIconView.setVisibility(View.VISIBLE);
			} else if (!mPlace.isDealable()) {
				dealIconView.setImageResource(R.drawable.ic_place_deal_unavailable);
				dealIconView.setVisibility(View.VISIBLE);
			} else {
				dealIconView.setVisibility(View.INVISIBLE);
			}

			ImageView typeIcon = (ImageView) convertView.findViewById(R.id.type_icon);
			LptUtil.populateTypeIcon(typeIcon, mPlace.getCategoryId());
			((TextView) convertView.findViewById(R.id.poi_name)).setText(mPlace.getPoiName());
			((TextView) convertView.findViewById(R.id.poi_address)).setText(mPlace.getStreet());

			// The tag must be reset on every call, because a recycled view still carries the
			// previous row's place.
			convertView.setTag(mPlace);

			return convertView;
		}

	}

	private TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// The Done key on either field runs the same search as the button. onClickSearch does
			// not use its view argument, so passing null is fine here.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				onClickSearch(null);
				return true;
			}
			return false;
		}
	};

	public void toastStatus(final String status) {
		// The toast is posted to the UI thread so this can be called from any thread, including
		// network callbacks.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(DealPlaceListActivity.this, status, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void networkEvent(int type, NetworkPacket sender) {
		if (sender instanceof SaveWishDealInfoPacket) {
			// Type 0 is treated as success: the parent tab activity is finished and the
			// confirmation screen opens. Any other type shows the coverage error toast. The
			// spinner is hidden in both cases.
			if (type == 0) {

				getParent().finish();
				Intent intent = new Intent("android.intent.action.loopt.deal.save.udeal.request.finish");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			} else {
				String errorMessage = getResources().getString(R.string.network_coverage);
				toastStatus(errorMessage);
			}

			showSpinner(false);
		}

	}
}
