/*
 * Lets the user pick one string from a list, on a screen titled by the "deal_dialog_title" extra.
 * The options come from "deal_dialog_options", and the initially checked position comes from
 * "deal_dialog_default_option". The adapter shows a checkbox only on the checked row. Tapping a
 * different row moves the check there, returns its position as "deal_dialog_selected_option" with
 * RESULT_OK, and closes the screen.
 */
package com.syleren.activity.utils;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.syleren.R;

import java.util.ArrayList;

public class SelectionDialogTemplateActivity extends ListActivity {
	
	LayoutInflater mInflator;
	
	DialogListAdapter mListAdapter;
	/**
	 * Row view currently drawn with the check. It is set while binding that position and on each
	 * tap, so the old check can be cleared.
	 */
	private View mCurrentCheckedRow = null;
	private int mCurrentCheckedRowId;
	
	/**
	 * Starts empty, so a missing options extra gives an empty list rather than null.
	 */
	ArrayList<String> mDialogOptions = new ArrayList<String>();
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_deal_selection_dialog);
		
		mInflator = LayoutInflater.from(this);
		// get the title from intent
		TextView dialogTitleField = (TextView)findViewById(R.id.deal_selection_title);
		String dialogTitle = getIntent().getStringExtra("deal_dialog_title");
		dialogTitleField.setText(dialogTitle);
		
		// Get the options from intent extras
		ArrayList<String> passedInOptions = getIntent().getStringArrayListExtra("deal_dialog_options");
		if (passedInOptions != null) {
			mDialogOptions = passedInOptions;
		}
		
		// Defaults to the first row when the extra is absent.
		mCurrentCheckedRowId = getIntent().getIntExtra("deal_dialog_default_option", 0);
		
		
		ListView l = (ListView)getListView();
		mListAdapter = new DialogListAdapter();
		setListAdapter(mListAdapter);
		
		l.setOnItemClickListener(mDialogClickListener);
	}
	
	AdapterView.OnItemClickListener mDialogClickListener = 
		new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			CheckBox catItemCheckbox = (CheckBox)view.findViewById(R.id.option_radio);
			if (!catItemCheckbox.isChecked()) {
				catItemCheckbox.setChecked(true);
				catItemCheckbox.setVisibility(View.VISIBLE);
			} else {
				// Tapping the row that is already checked does nothing and leaves the screen open.
				return;
			}
			if (mCurrentCheckedRow != null) {
				CheckBox curCheckBox = (CheckBox)mCurrentCheckedRow.findViewById(R.id.option_radio);
				curCheckBox.setChecked(false);
				curCheckBox.setVisibility(View.INVISIBLE);
			}
			
			mCurrentCheckedRowId = position;
			mCurrentCheckedRow = view;
			
			// Add the selected option manually into the extra.
			Intent intent = new Intent();
			// The result is the tapped row's index into the passed options; with options A, B and
			// C, tapping B returns 1.
			intent.putExtra("deal_dialog_selected_option", position);
			SelectionDialogTemplateActivity.this.setResult(RESULT_OK, intent);
			finish();
		}
		
	};
	
	private class DialogListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mDialogOptions.size();
		}
		
		@Override
		public Object getItem(int position) {
			return mDialogOptions.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view = convertView;
			
			// If no convertible view. Create one.
			if (view == null) {
				// A new row is inflated only when the list has no recycled view to reuse.
				view = mInflator.inflate(R.layout.item_deal_dialog_row, null);
			}
			View v = view;
			String option = mDialogOptions.get(position);
			TextView catName = (TextView)v.findViewById(R.id.option_name);
			catName.setText(option);
			CheckBox catCheckBox = (CheckBox)v.findViewById(R.id.option_radio);
			// The check state is set on every bind, in both directions, because recycled rows may
			// still show another row's state.
			if (position == mCurrentCheckedRowId) {
				catCheckBox.setChecked(true);
				catCheckBox.setVisibility(View.VISIBLE);
				mCurrentCheckedRow = v;
			} else {
				catCheckBox.setChecked(false);
				// INVISIBLE rather than GONE keeps the checkbox's space, so row text stays
				// aligned.
				catCheckBox.setVisibility(View.INVISIBLE);
			}
			
			return v;
		}
		
	}
	
}
