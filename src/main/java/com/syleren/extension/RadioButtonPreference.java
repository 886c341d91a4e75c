package com.syleren.extension;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import com.syleren.R;

/**
 * Check box preference shown as a radio button. Inside a RadioGroupPreferenceCategory, checking it
 * unchecks the other radio buttons of that category.
 */
public class RadioButtonPreference extends CheckBoxPreference
{

    private RadioGroupPreferenceCategory mRadioGroupCategory;

    public RadioButtonPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.item_preference_widget_radio_button);
    }

    /**
     * Set by the category when this preference is added to it.
     */
    public void setRadioGroupCategory(RadioGroupPreferenceCategory category)
    {
        mRadioGroupCategory = category;
    }

    @Override
    public void setChecked(boolean checked)
    {
        super.setChecked(checked);
        if (checked && mRadioGroupCategory != null)
        {
            mRadioGroupCategory.uncheckOtherRadioButtons(this);
        }
    }
}
