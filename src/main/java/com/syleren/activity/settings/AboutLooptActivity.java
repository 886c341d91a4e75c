/*
 * Shows the about screen without a window title, appends the build timestamp string to the about
 * text, and turns part of the licence text into a link by passing the link text and its URL to the
 * custom LinkedTextView.
 */
package com.syleren.activity.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.syleren.R;
import com.syleren.extension.LinkedTextView;

/**
 * 
 * Class to manage About Loopt Activity
 *
 *
 */
public class AboutLooptActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
        setContentView(R.layout.activity_about_loopt);
        
        TextView textview = (TextView)findViewById(R.id.settings_about_loopt);
        // append keeps whatever text the layout already set and adds the timestamp after it.
        textview.append(getString(R.string.build_timestamp));
        
        LinkedTextView linkText = (LinkedTextView) findViewById(R.id.apache_licence);         
        linkText.makeLinkable(
                getResources().getString(R.string.setting_about_loopt_apache_linece_linkable_text),
                getResources().getString(R.string.setting_about_loopt_apache_licence_url));
    }

}
