/*
 * Shows a notification's web page in a WebView under a custom title bar. onCreate reads the title
 * and url extras and falls back to defaults when either is missing. It fills the title bar from
 * the title field, then installs a WebViewClient that shows the loading layout while a page loads
 * and hides it once loading finishes or fails. onStart and onStop open and close a FlurryManager
 * session around the period the activity is visible.
 */
package com.syleren.activity.notification;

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
import com.syleren.managers.FlurryManager;

/**
 * LptNoificatinWebActivity
 * 
 * @Purpose:
 * 
 *          This activity is designed to display web content associated with
 *          particular notification.
 * 
 *          URL and title are read from the intent extras. If no URL is given,
 *          it displays a default home page. If no title is available, it
 *          shows "Notification".
 * 
 */

public class LptNoificatinWebActivity extends Activity {

  private String title;
  private String url;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Window features must be requested before content is set, so this call has to stay ahead of
    // setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_notification_web);

    this.title = getIntent().getStringExtra("title");
    this.url = getIntent().getStringExtra("url");

    title = title == null ? "Notification" : title;
    url = url == null ? "www.homepage.example" : url;

    // Must run after the fallbacks above, because populateGlobalTitleBar reads the title field
    // rather than taking a parameter.
    populateGlobalTitleBar();

    WebView mWebView = (WebView) findViewById(R.id.web_view);

    // The client is set before loadUrl so that the first load already shows and hides the loading
    // layout.
    mWebView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        findViewById(R.id.loading_layout).setVisibility(View.GONE);
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
      }

    	// An error also hides the loading layout, so it does not stay up over a failed page, and
    	// shows a short network-error toast.
    	@Override
    	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    		super.onReceivedError(view, errorCode, description, failingUrl);
    		findViewById(R.id.loading_layout).setVisibility(View.GONE);
    		Toast.makeText(LptNoificatinWebActivity.this, R.string.network_error_dialog_message,
                    Toast.LENGTH_SHORT).show();
    	}

      });
    mWebView.loadUrl(url);

  }

  @Override
  protected void onStart() {
    super.onStart();
    FlurryManager.startFlurrySession(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    FlurryManager.stopFlurrySession(this);
  }

  /**
   * Populate global title bar layout
   */
  private void populateGlobalTitleBar() {
    View globalBar = findViewById(R.id.loopt_global_bar);
    TextView titleBar = (TextView) findViewById(R.id.screen_title);
    titleBar.setText(title);
    View mainMenu = globalBar.findViewById(R.id.main_menu);
    // Logs a trace event tagged with this screen, then starts the main menu action;
    // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing main menu instance instead
    // of stacking another one.
    mainMenu.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FlurryManager.traceEvent("Global_Main_Menu_Button", FlurryManager.getMapTuple("Calling_From", "Notification_Web"));
        Intent intent = new Intent("android.intent.action.loopt.mainmenu");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
      }
    });
    ImageButton saveButton = (ImageButton) globalBar.findViewById(R.id.right_button);
    saveButton.setVisibility(View.GONE);
  }

}
