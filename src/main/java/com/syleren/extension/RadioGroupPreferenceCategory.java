/*
 * Keeps each radio button preference added to this category in a list and gives it a back
 * reference to the category. The category can then uncheck every button but one, or select a
 * single button. Other preference types pass through unchanged.
 */
package com.syleren.extension;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class RadioGroupPreferenceCategory extends PreferenceCategory
{

    protected List<RadioButtonPreference> mRadioPreferences = new ArrayList<RadioButtonPreference>();

    public RadioGroupPreferenceCategory(Context context)
    {
        super(context);
    }

    public RadioGroupPreferenceCategory(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public RadioGroupPreferenceCategory(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean onPrepareAddPreference(Preference preference)
    {
        if (preference instanceof RadioButtonPreference)
        {
            mRadioPreferences.add((RadioButtonPreference) preference);
            ((RadioButtonPreference) preference).setRadioGroupCategory(this);
        }
        return super.onPrepareAddPreference(preference);
    }

    protected void uncheckOtherRadioButtons(RadioButtonPreference caller)
    {
        RadioButtonPreference radioButton;

        for (int i = 0; i < mRadioPreferences.size(); i++)
        {
            radioButton = mRadioPreferences.get(i);
            // Compared by reference, so only the calling instance keeps its checked state.
            if (radioButton != caller)
            {
                radioButton.setChecked(false);
            }
        }
    }

    public void setSelectedButton(RadioButtonPreference buttonToSelect)
    {
        RadioButtonPreference radioButton;

        for (int i = 0; i < mRadioPreferences.size(); i++)
        {
            radioButton = mRadioPreferences.get(i);
            // Checks only the given button; if it is null or not in this group, every button ends
            // up unchecked.
            radioButton.setChecked(radioButton == buttonToSelect);
        }
    }
}
