package com.syleren.extension;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

/**
 * LptImageView with a checked state, for picking one deal icon out of several. The state is added
 * to the drawable state as state_checked, so a selector drawable can give the checked look.
 */
public class LptDealImageView extends LptImageView implements Checkable {

	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean mChecked = false;

	public LptDealImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}

	public boolean isChecked() {
		return mChecked;
	}

	public void setChecked(boolean checked) {
		if (mChecked != checked) {
			mChecked = checked;
			refreshDrawableState();
		}
	}

	public void toggle() {
		setChecked(!mChecked);
	}
}
