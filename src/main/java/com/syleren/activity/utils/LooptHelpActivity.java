/*
 * Shows a paged help web view. The pages, title and host layout are chosen from the integer
 * help_option intent extra. The layout is made visible only after the pages are set, and then the
 * view is reset.
 */
package com.syleren.activity.utils;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.syleren.R;
import com.syleren.extension.LptHelpWebView;
import com.syleren.util.LptConstants;

public class LooptHelpActivity extends Activity {
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_loopt_help);
		
		setupHelpView();
	}
	
	private void setupHelpView() {
		// The web view is looked up inside help_layout, the same layout that is passed to
		// setPageResources and made visible below.
		LptHelpWebView webView = (LptHelpWebView) findViewById(R.id.help_layout).findViewById(R.id.help_webview);
		// A missing extra gives 0, which falls to the default case. Option 1 and any unknown value
		// show the four main pages, 2 shows the four deal pages, and 3 shows the single
		// location-sharing page.
		int option = getIntent().getIntExtra("help_option", 0);
		switch (option) {
			case LptConstants.DISPLAY_MAIN_HELP:  // main help
				webView.setPageResources(new int[]{ R.raw.help_main_1, R.raw.help_main_2, R.raw.help_main_3, R.raw.help_main_4 },
											getString(R.string.mainmenu_help_title), 
											findViewById(R.id.help_layout));
				break;

			case LptConstants.DISPLAY_MAGUIRE_HELP:  // deal help
				webView.setPageResources(new int[]{ R.raw.help_maguire_1, R.raw.help_maguire_2, R.raw.help_maguire_3, R.raw.help_maguire_4 },
											getString(R.string.deal_help_title), 
											findViewById(R.id.help_layout));
				break;

			case LptConstants.DISPLAY_LOCATION_SHARING_HELP:  // location share help
				webView.setPageResources(new int[]{ R.raw.help_location_share_1 },
											getString(R.string.location_share_help_title), 
											findViewById(R.id.help_layout));
				break;

			default :
				webView.setPageResources(new int[]{ R.raw.help_main_1, R.raw.help_main_2, R.raw.help_main_3, R.raw.help_main_4 },
											getString(R.string.mainmenu_help_title), 
											findViewById(R.id.help_layout));
				break;
		}
		
		// Actually show the help layout, now that we've set the images.
		findViewById(R.id.help_layout).setVisibility(View.VISIBLE);
		// Called last, after the pages are set and the layout is visible.
		webView.reset();
	}
	

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
