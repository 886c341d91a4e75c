package com.syleren.extension;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins several adapters into one list. Each section is a header row made by getHeaderView,
 * followed by the rows of the section's adapter. Headers have their own view type, so a recycled
 * header is only handed back to getHeaderView.
 */
public abstract class SectionedListAdapter extends BaseAdapter {

	private static final int TYPE_SECTION_HEADER = 0;

	private final List<Section> mSections = new ArrayList<Section>();

	public SectionedListAdapter() {
	}

	/**
	 * One captioned part of the list.
	 */
	public static class Section {
		public String caption;
		final Adapter adapter;

		Section(String caption, Adapter adapter) {
			this.caption = caption;
			this.adapter = adapter;
		}
	}

	/**
	 * Appends a section; sections appear in the order they are added.
	 */
	public void addSection(String caption, Adapter adapter) {
		mSections.add(new Section(caption, adapter));
	}

	/**
	 * Returns the section that the row at this position (its header or one of its rows) belongs
	 * to, or null when the position is past the end.
	 */
	public Section getSection(int position) {
		for (Section section : mSections) {
			int size = section.adapter.getCount() + 1;
			if (position < size) {
				return section;
			}
			position -= size;
		}
		return null;
	}

	/**
	 * Makes the header row of the section with this caption and index.
	 */
	protected abstract View getHeaderView(String caption, int index, View convertView, ViewGroup parent);

	@Override
	public int getCount() {
		int total = 0;
		for (Section section : mSections) {
			total += section.adapter.getCount() + 1;
		}
		return total;
	}

	@Override
	public Object getItem(int position) {
		for (Section section : mSections) {
			int size = section.adapter.getCount() + 1;
			if (position == 0) {
				return section;
			}
			if (position < size) {
				return section.adapter.getItem(position - 1);
			}
			position -= size;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		int total = 1;
		for (Section section : mSections) {
			total += section.adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		// Row types of each section are shifted past the header type and the earlier sections'
		// types.
		int typeOffset = TYPE_SECTION_HEADER + 1;
		for (Section section : mSections) {
			int size = section.adapter.getCount() + 1;
			if (position == 0) {
				return TYPE_SECTION_HEADER;
			}
			if (position < size) {
				return typeOffset + section.adapter.getItemViewType(position - 1);
			}
			position -= size;
			typeOffset += section.adapter.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int index = 0;
		for (Section section : mSections) {
			int size = section.adapter.getCount() + 1;
			if (position == 0) {
				return getHeaderView(section.caption, index, convertView, parent);
			}
			if (position < size) {
				return section.adapter.getView(position - 1, convertView, parent);
			}
			position -= size;
			index++;
		}
		return null;
	}
}
