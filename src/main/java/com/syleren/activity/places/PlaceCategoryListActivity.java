/*
 * Shows a fixed list of 28 place categories as a single-choice list and returns the tapped row's
 * position to the caller. The caller's current choice arrives as the byte extra
 * "place_selected_category" and is kept in mCurrentCheckedRowId. The adapter's getView compares
 * each row's position against that field to decide whether the row's checkbox shows. The click
 * listener and getView share mCurrentCheckedRow, the row view currently showing the checked box,
 * so a tap can clear the old mark before the result is set and the screen closes.
 */
package com.syleren.activity.places;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syleren.R;
import com.syleren.data.places.R2PlaceItem;
import com.syleren.util.LptUtil;

public class PlaceCategoryListActivity extends ListActivity {

	PlaceCategoryListAdapter mPlaceCatListAdapter;
	/**
	 * Row view now showing the checked box. getView sets it when it binds the selected position,
	 * and the click listener sets it after a tap.
	 */
	private View mCurrentCheckedRow = null;
	/**
	 * Selected category position, or -1 when the caller passed none, so that no row matches it in
	 * getView.
	 */
	private int mCurrentCheckedRowId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_place_category_list);
		setUpTitleBar();
		
		ListView mainList = getListView();

		mPlaceCatListAdapter = new PlaceCategoryListAdapter(this);
		setListAdapter(mPlaceCatListAdapter);

		mainList.setOnItemClickListener(mCatClickListener);

		// The extra is read as a byte and widened to int. The default -1 survives the widening, so
		// an absent extra leaves every row unchecked.
		mCurrentCheckedRowId = getIntent().getByteExtra("place_selected_category", (byte) -1);
		if (mCurrentCheckedRowId != -1) {
			// Only scrolls the preselected row into view. Its checkbox is set later, when getView
			// binds that position.
			mainList.setSelection(mCurrentCheckedRowId);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Setup the general title bar for this screen
	 */
	private void setUpTitleBar() {
		View titleBar = findViewById(R.id.loopt_global_bar);

		View menuIcon = findViewById(R.id.main_menu);
		menuIcon.setVisibility(View.INVISIBLE);

		View leftSeparator = findViewById(R.id.left_button_separator);
		leftSeparator.setVisibility(View.INVISIBLE);

		View rightSeparator = titleBar.findViewById(R.id.right_button_separator);
		rightSeparator.setVisibility(View.INVISIBLE);

		TextView titleText = (TextView) titleBar.findViewById(R.id.screen_title);
		titleText.setText(R.string.place_category_title);
		
	}

	AdapterView.OnItemClickListener mCatClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

			CheckBox catItemCheckbox = (CheckBox) v.findViewById(R.id.place_category_checkbox);
			// Tapping the row that is already checked does nothing, so no result is set and the
			// screen stays open.
			if (!catItemCheckbox.isChecked()) {
				catItemCheckbox.setChecked(true);
				catItemCheckbox.setVisibility(View.VISIBLE);
				if (mCurrentCheckedRow != null) {
					CheckBox curCheckBox = (CheckBox) mCurrentCheckedRow.findViewById(R.id.place_category_checkbox);
					curCheckBox.setChecked(false);
					curCheckBox.setVisibility(View.GONE);
				}
				mCurrentCheckedRowId = position;
				mCurrentCheckedRow = v;

				Intent intent = new Intent();
				// The position is stored as an int extra, so the receiver must read it with an int
				// getter, although the incoming choice was passed as a byte.
				intent.putExtra("place_category", mCurrentCheckedRowId);
				setResult(RESULT_OK, intent);
				finish();
			}

		}
	};

	/**
	 * Each row's position doubles as the category code, cast to a byte. For example, row 5 shows
	 * the name for code 5.
	 */
	private class PlaceCategoryListAdapter extends BaseAdapter {

		public PlaceCategoryListAdapter(Context context) {
		}

		@Override
		public int getCount() {
			// Fixed at 28 rows, positions 0 to 27, the same range that getItem accepts.
			return 28;
		}

		@Override
		public Object getItem(int position) {
			if (position >= 0 && position <= 27) {
				return R2PlaceItem.getCategoryAsString((byte) position);
			} else {
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater rowInflater = LayoutInflater.from(PlaceCategoryListActivity.this);
				convertView = rowInflater.inflate(R.layout.item_place_category_row, null);
			}

			// Set the category name; the first row uses category 127
			TextView catNameTextView = (TextView) convertView.findViewById(R.id.place_category_name);
			if (position == 0) {
				catNameTextView.setText(R2PlaceItem.getCategoryAsString((byte) 127));
			} else {
				catNameTextView.setText(R2PlaceItem.getCategoryAsString((byte) position));
			}

			// The icon always takes the raw position as its type code, so row 3 gets the icon for
			// code 3.
			LptUtil.populateTypeIcon((ImageView) convertView.findViewById(R.id.place_category_icon), (byte) position);

			CheckBox catCheckBox = (CheckBox) convertView.findViewById(R.id.place_category_checkbox);

			// Recycled views can arrive with a checked box, so both branches set the checkbox
			// state. The matching branch also records the row view so that a later tap can uncheck
			// it.
			if (position == mCurrentCheckedRowId) {
				catCheckBox.setChecked(true);
				catCheckBox.setVisibility(View.VISIBLE);
				mCurrentCheckedRow = convertView;
			} else {
				catCheckBox.setChecked(false);
				catCheckBox.setVisibility(View.GONE);
			}

			return convertView;
		}

	}

}
