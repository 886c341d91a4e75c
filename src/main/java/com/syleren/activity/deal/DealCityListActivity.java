/*
 * Lets the user pick one deal city from a list and returns that choice to the caller. The cities
 * come from the deal data manager. onCreate and the refresh menu item request them and show the
 * loading views. handleMessage then swaps in the new list on the UI thread, re-checks the
 * preselected row and hides the loading views. The preselected position arrives in the
 * place_selected_category extra and is tracked in mCurrentCheckedRowId and mCurrentCheckedRow, and
 * tapping a different row returns its details with RESULT_OK and closes the screen.
 */
package com.syleren.activity.deal;

import android.app.Activity;
import android.app.ListActivity;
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
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.syleren.R;
import com.syleren.data.deal.LptCity;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.LptDealDataManager;
import com.syleren.service.CoreServices;

import java.util.ArrayList;

public class DealCityListActivity extends ListActivity implements ILptServiceListener {

	private static final int MENU_ID_REFRESH = Menu.FIRST + 1;

	LayoutInflater mInflator;
	CityListAdapter mListAdapter;
	/**
	 * Position of the checked row; it defaults to 0 when the caller passes no extra, so the first
	 * city starts checked.
	 */
	private int mCurrentCheckedRowId;
	/**
	 * Row view that currently shows the check, set by getView or by a click, so its box can be
	 * cleared when another row is picked.
	 */
	private View mCurrentCheckedRow = null;
	ArrayList<LptCity> mDealCities = new ArrayList<LptCity>();

	LptDealDataManager mDealManager;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_deal_cities);

		mInflator = LayoutInflater.from(this);

		mDealManager = CoreServices.getDealManager();
		// Registered before getCities is called so the reply reaches handleMessage; the listener
		// is removed again in onDestroy.
		mDealManager.addListener(this);

		setUpTitleBar();

		ListView mainList = getListView();
		mListAdapter = new CityListAdapter();
		setListAdapter(mListAdapter);
		mainList.setOnItemClickListener(mCatClickListener);

		mCurrentCheckedRowId = getIntent().getIntExtra("place_selected_category", 0);

		setLoadingVisibility(true);
		mDealManager.getCities(false);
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

	private void setUpTitleBar() {
		findViewById(R.id.main_menu).setVisibility(View.INVISIBLE);
		findViewById(R.id.right_button).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.screen_title)).setText(R.string.pick_deal_cities);
	}

	/**
	 * Toggles both loading views and hides the list while loading. It always runs on the UI thread
	 * because handleMessage also calls it.
	 */
	private void setLoadingVisibility(final boolean isLoading) {
		runOnUiThread(new Runnable() {
			public void run() {
				View loadingMain = findViewById(R.id.loading_main);
				loadingMain.setVisibility(isLoading ? View.VISIBLE : View.GONE);

				findViewById(R.id.loading).setVisibility(isLoading ? View.VISIBLE : View.GONE);
				getListView().setVisibility(isLoading ? View.GONE : View.VISIBLE);
			}
		});
	}

	/**
	 * Only a success message whose data is an ArrayList replaces the cities. Any message from the
	 * deal manager, including one without city data, ends the loading state.
	 */
	public Object handleMessage(final int serviceID, final int messageID, final Object data) {
		if (serviceID == ServiceRegistry.SERVICE_DEAL_MANAGER) {
			if ((messageID == LptDealDataManager.MSG_DEAL_CITIES_SUCCESS) && (data instanceof ArrayList)) {
				final ArrayList<LptCity> newList = (ArrayList<LptCity>) data;
				runOnUiThread(new Runnable() {
					public void run() {
						mDealCities = newList;
						mListAdapter.notifyDataSetChanged();

						// Takes the list child whose index equals the saved position and re-checks
						// it. If no such child exists yet, getView checks that row when it is
						// drawn.
						mCurrentCheckedRow = getListView().getChildAt(mCurrentCheckedRowId);
						if (mCurrentCheckedRow != null) {
							CheckBox curCheckBox = (CheckBox) mCurrentCheckedRow.findViewById(R.id.deal_city_radio);
							curCheckBox.setChecked(true);
							curCheckBox.setVisibility(View.VISIBLE);
						}
					}
				});
			}
			setLoadingVisibility(false);
		}
		return null;
	}

	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem item = menu.findItem(MENU_ID_REFRESH);
		if (item == null) {
			item = menu.add(Menu.NONE, MENU_ID_REFRESH, Menu.NONE, R.string.menu_journal_refresh);
			item.setIcon(R.drawable.ic_all_menu_refresh);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean rc = true;

		switch (item.getItemId()) {
		// Refresh passes true to getCities, where onCreate passes false.
		case MENU_ID_REFRESH:
			FlurryManager.traceEvent("Deal_City_List_Refresh");
			setLoadingVisibility(true);
			mDealManager.getCities(true);
			break;
		default:
			rc = super.onOptionsItemSelected(item);
			break;
		}

		return rc;
	}

	private class CityListAdapter extends BaseAdapter {
		public int getCount() {
			return mDealCities.size();
		}

		public Object getItem(final int position) {
			return position;
		}

		public long getItemId(final int position) {
			return position;
		}

		public View getView(final int position, final View convertView, final ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = mInflator.inflate(R.layout.item_deal_city_row, null);
			}

			LptCity city = mDealCities.get(position);

			((TextView) view.findViewById(R.id.deal_city_name)).setText(city.getName());

			CheckBox catCheckBox = (CheckBox) view.findViewById(R.id.deal_city_radio);
			// Recycled rows are reset in the else branch, so only the row at mCurrentCheckedRowId
			// shows a visible, checked box.
			if (position == mCurrentCheckedRowId) {
				catCheckBox.setChecked(true);
				catCheckBox.setVisibility(View.VISIBLE);
				mCurrentCheckedRow = view;
			} else {
				catCheckBox.setChecked(false);
				catCheckBox.setVisibility(View.INVISIBLE);
			}

			view.setTag(city);
			return view;
		}
	}

	AdapterView.OnItemClickListener mCatClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(final AdapterView<?> adapter, final View view, final int position, final long id) {
			CheckBox catItemCheckbox = (CheckBox) view.findViewById(R.id.deal_city_radio);
			// Tapping the already-checked row does nothing. Otherwise the check moves from the old
			// row to this one before the result is sent.
			if (!catItemCheckbox.isChecked()) {
				catItemCheckbox.setChecked(true);
				catItemCheckbox.setVisibility(View.VISIBLE);
				if (mCurrentCheckedRow != null) {
					CheckBox curCheckBox = (CheckBox) mCurrentCheckedRow.findViewById(R.id.deal_city_radio);
					curCheckBox.setChecked(false);
					curCheckBox.setVisibility(View.INVISIBLE);
				}
				mCurrentCheckedRowId = position;
				mCurrentCheckedRow = view;

				LptCity city = (LptCity) view.getTag();
				FlurryManager.traceEvent("Deal_City_Item_Click",
						FlurryManager.getMapTuple("Deal_City_Name", city.getName()));

				// Puts the city's geo pivot in place_cord and its name in search_location. The
				// position goes in place_selected_category, the same extra onCreate reads to
				// preselect a row, so a caller can pass it back in.
				Intent i = new Intent();
				i.putExtra("place_cord", city.getGeoPivot());
				i.putExtra("search_location", city.getName());
				i.putExtra("place_selected_category", position);

				setResult(Activity.RESULT_OK, i);

				finish();
			}
		}
	};

}
