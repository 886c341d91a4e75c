/*
 * Pages through a list of HTML help resources inside a WebView and drives a separate help panel's
 * title, page counter and next/previous buttons. setPageResources must run before any paging call,
 * since it stores the resource ids and the panel view that every other method reads. reset returns
 * to the first page and sets the button visibility for it.
 */
package com.syleren.extension;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.syleren.R;
import com.syleren.util.LptUtil;

public class LptHelpWebView extends WebView {
	private int currentPage;
	private int[] mPageResources;
	private View mHelpPageView;

	public LptHelpWebView(Context context) {
		super(context);
		init(context);
	}

	public LptHelpWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public LptHelpWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Called from each constructor, so every instance gets the same background and no scroll bars.
	 */
	public void init(Context context) {
		setBackgroundColor(context.getResources().getInteger(
				R.color.background_pale_blue));
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
	}

	public void setPageResources(int[] pageResources, String pageTitle,
			View helpPageView) {
		// The panel view is stored before reloadPageView runs, because setPagination reads it to
		// write the page counter.
		mPageResources = pageResources;
		mHelpPageView = helpPageView;
		currentPage = 0;
		reloadPageView();
		// With one page the whole control panel is hidden. Otherwise button visibility is left
		// unchanged until reset or a paging call sets it.
		if (mPageResources.length == 1) {
			mHelpPageView.findViewById(R.id.help_control_panel).setVisibility(
					View.GONE);
		}
		mHelpPageView.findViewById(R.id.help_button_next).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showNextPage();
					}
				});
		mHelpPageView.findViewById(R.id.help_button_previous)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showPreviousPage();
					}
				});
		((TextView) mHelpPageView.findViewById(R.id.help_title))
				.setText(pageTitle);
	}

	private void setPagination() {
		((TextView) mHelpPageView.findViewById(R.id.help_page_count))
				.setText((currentPage + 1) + "/" + mPageResources.length);
	}

	public void showNextPage() {
		// Precondition: currentPage is below the last index. The next button is hidden on reaching
		// the last page, so it cannot be pressed past it.
		currentPage++;
		reloadPageView();
		if (currentPage == mPageResources.length - 1) {
			mHelpPageView.findViewById(R.id.help_button_next).setVisibility(
					GONE);
		}
		mHelpPageView.findViewById(R.id.help_button_previous).setVisibility(
				VISIBLE);
	}

	public void showPreviousPage() {
		currentPage--;
		reloadPageView();
		if (currentPage == 0) {
			mHelpPageView.findViewById(R.id.help_button_previous)
					.setVisibility(GONE);
		}
		mHelpPageView.findViewById(R.id.help_button_next).setVisibility(VISIBLE);

	}

	private void reloadPageView() {
		this.loadData(LptUtil.loadResToString(mPageResources[currentPage],
				getContext()), "text/html", "utf-8");
		this.reload();
		setPagination();
	}
	
	public void reset() {
		currentPage = 0;
		reloadPageView();
		if (mPageResources.length == 1) {
			mHelpPageView.findViewById(R.id.help_button_next).setVisibility(GONE);
		} else {
			mHelpPageView.findViewById(R.id.help_button_next).setVisibility(VISIBLE);
		}
		mHelpPageView.findViewById(R.id.help_button_previous).setVisibility(GONE);
	}
}
