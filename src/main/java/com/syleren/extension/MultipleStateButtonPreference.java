/*
 * A preference row that cycles an integer state through a caller-supplied array of labels on each
 * click, wrapping back to 0 after the last one. setStates must run before the row is bound or
 * clicked, because onBindView and onClick both read the states array. The state is kept only in
 * mState and is not persisted. It picks the summary shown under the title and, through
 * shouldDisableDependents, decides whether dependent preferences are enabled.
 */
package com.syleren.extension;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.syleren.R;

public class MultipleStateButtonPreference extends Preference {

    /**
     * Index into mStates; 0 counts as the off state for isOff and for dependency handling.
     */
    private int mState = 0;
    private String[] mStates;
    private String[] mSummaries;
    /**
     * Inverts the dependency rule: false disables dependents while off, true disables them in
     * every other state.
     */
    private boolean mDisableDependentsState = false;

    public MultipleStateButtonPreference(Context context) {
        this(context, null);
    }

    public MultipleStateButtonPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.checkBoxPreferenceStyle);
    }

    public MultipleStateButtonPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWidgetLayoutResource(R.layout.item_preference_widget_multiple_state_button);
        setPersistent(false);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        MultipleStateButton toggleView = (MultipleStateButton)view.findViewById(android.R.id.toggle);
        toggleView.setStates(mStates, mState);
        
        TextView summaryView = (TextView) view.findViewById(android.R.id.summary);
        if (summaryView != null) {
            boolean useDefaultSummary = true;
            // Per-state summaries are used only when there is exactly one per state; otherwise the
            // static summary applies, and with neither the summary view is hidden.
            if (mSummaries != null && mSummaries.length == mStates.length) {
                summaryView.setText(mSummaries[mState]);
                useDefaultSummary = false;
            }
            
            if (useDefaultSummary) {
                final CharSequence summary = getSummary();
                if (summary != null) {
                    summaryView.setText(summary);
                    useDefaultSummary = false;
                }
            }
            
            int newVisibility = View.GONE;
            if (!useDefaultSummary) {
                // Someone has written to it
                newVisibility = View.VISIBLE;
            }
            if (newVisibility != summaryView.getVisibility()) {
                summaryView.setVisibility(newVisibility);
            }
        }
        
    }

    @Override
    protected void onClick() {
        super.onClick();

        // Wraps around: with three states, state 2 becomes (2 + 1) % 3 = 0. The new index is
        // applied only if the change listener accepts it.
        int newValue = (mState + 1) % mStates.length;
        if (callChangeListener(newValue)) {
            setState(newValue);
        }

    }

    public int getState() {
        return mState;
    }

    public boolean isOff() {
        return mStates != null && mState == 0;
    }

    /**
     * Expects a valid index into mStates, since onBindView indexes the summaries with it;
     * dependents are notified and the view refreshed even when the state is unchanged.
     */
    public void setState(int state) {
        mState = state;
        // Notify any registered dependents.
        boolean isDependencyMet = !shouldDisableDependents();
        notifyDependencyChange(!isDependencyMet);
        notifyChanged();
    }

    public void setStates(String[] states, int initialState) {
        mStates = states;
        setState(initialState);
    }
    
    @Override
    public boolean shouldDisableDependents() {
        
        boolean shouldDisable;
        // By default state 0 disables dependents; with the flag set, state 0 is the only state
        // that leaves them enabled. A null states array never counts as off, and the superclass
        // result can still disable them.
        if (mDisableDependentsState) {
            shouldDisable = !isOff(); // false for only initial state
        } else {
            shouldDisable = isOff();
        }
        
        return shouldDisable || super.shouldDisableDependents();
    }
    
    public void setSummaries(String[] summaries) {
        mSummaries = summaries;
    }
    
    /**
     * Resolves each resource in order, so entry i becomes the summary for state i.
     */
    public void setSummaries(int[] summariesResIds) {
        String[] summaries = new String[summariesResIds.length];
        for (int i = 0; i < summaries.length; i++) {
            summaries[i] = getContext().getString(summariesResIds[i]);
        }
        
        setSummaries(summaries);
    }

    public boolean getDisableDependentsState() {
        return mDisableDependentsState;
    }

    public void setDisableDependentsState(boolean disableDependentsState) {
        mDisableDependentsState = disableDependentsState;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads the default value attribute as an int, 0 when it is absent.
        return a.getInt(index, 0);
    }
}
