/*
 * Shows a single web page, whose URL comes from the "lpt_twitter_link_url" intent extra, in a
 * WebView under a title bar whose menu and right button are hidden. While a page loads, a loading
 * layout and spinner are shown. They are hidden when the page finishes or fails, and a failure
 * also shows a short network-error toast. The activity closes itself when a finished page's URL
 * contains "oauth_verifier", or at once if no URL was passed.
 */
package com.syleren.activity.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.syleren.R;

public class LooptTwitterWebviewActivity extends Activity {
	
	private WebView mWebView = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before setContentView, because Android only accepts window features before
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_loopt_webview);
		
		mWebView = (WebView)findViewById(R.id.loopt_webview);
		
		populateGlobalTitleBar();
		
		Intent intent = getIntent();
		String urlStr = intent.getStringExtra("lpt_twitter_link_url");
		if(urlStr != null) {
			loadWebView(urlStr);
		} else {
			// Without a URL there is nothing to show, so the activity closes right away.
			finish();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	private void loadWebView(String url) {
		// The client is set before loadUrl so that the callbacks below also fire for the first
		// page.
		mWebView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// finish only schedules the close, so the lines after it still run and hide the
				// loading views.
				if(url.contains("oauth_verifier")) finish();
				findViewById(R.id.loading_layout).setVisibility(View.GONE);
				showSpinner(false);
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
				showSpinner(true);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				findViewById(R.id.loading_layout).setVisibility(View.GONE);
				// The spinner is hidden together with the loading layout after an error.
				showSpinner(false);
				Toast.makeText(LooptTwitterWebviewActivity.this, R.string.network_error_dialog_message, Toast.LENGTH_SHORT).show();
			}
			
		});
		mWebView.loadUrl(url);
	}
	
	private void populateGlobalTitleBar() {
		final View globalBar = findViewById(R.id.loopt_global_bar);
		
		final TextView title = (TextView)findViewById(R.id.screen_title);
		title.setText(R.string.setting_twitter_link_title);

		View menuBar = globalBar.findViewById(R.id.main_menu);
		menuBar.setVisibility(View.INVISIBLE);

		final ImageButton command = (ImageButton)globalBar.findViewById(R.id.right_button);
		command.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * runOnUiThread runs the change at once when called on the UI thread and posts it otherwise,
	 * so this can be called from any thread.
	 */
	public void showSpinner(final boolean show) {
		runOnUiThread(new Runnable() {
			public void run() {
				findViewById(R.id.loading).setVisibility(show?View.VISIBLE:View.GONE);
			}
		});
	}
}
