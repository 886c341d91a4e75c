package com.syleren.extension;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button that shows the label of the current state of a MultipleStateButtonPreference. It takes
 * neither clicks nor focus, so the preference row gets the click and does the cycling.
 */
public class MultipleStateButton extends Button {

    public MultipleStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(false);
        setFocusable(false);
    }

    /**
     * Shows labels[state].
     */
    public void setStates(String[] labels, int state) {
        setText(labels[state]);
    }
}
