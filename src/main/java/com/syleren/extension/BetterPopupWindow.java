package com.syleren.extension;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Wrapper over a PopupWindow that belongs to an anchor view. Subclasses build the content in
 * onCreate, which runs at the end of construction, by calling setContentView.
 */
public class BetterPopupWindow {

	/** The view the popup is shown from. */
	protected View anchor;

	private final PopupWindow window;

	public BetterPopupWindow(View anchor) {
		this.anchor = anchor;
		window = new PopupWindow(anchor.getContext());
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable with a background, so back and outside touches dismiss it.
		window.setFocusable(true);
		window.setTouchable(true);
		window.setOutsideTouchable(true);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		onCreate();
	}

	/**
	 * Builds the content; the default does nothing.
	 */
	protected void onCreate() {
	}

	public void setContentView(View root) {
		window.setContentView(root);
	}

	public void dismiss() {
		window.dismiss();
	}
}
