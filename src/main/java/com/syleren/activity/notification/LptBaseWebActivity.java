/*
 * Shows a web page inside a WebView, taking the title and URL from the launching intent's "title"
 * and "url" extras and using defaults when either is missing. onCreate fills the title bar and
 * configures the WebView. It then installs a WebViewClient whose page-start, page-finish and error
 * callbacks toggle the loading overlay and spinner, and finally loads the URL. onStart and onStop
 * open and close a FlurryManager session for the time the screen is visible. showSpinner is the
 * ILoadingNotifiable hook and posts its visibility change to the UI thread.
 */
package com.syleren.activity.notification;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.syleren.R;
import com.syleren.framework.inf.ILoadingNotifiable;
import com.syleren.managers.FlurryManager;

public class LptBaseWebActivity extends Activity implements ILoadingNotifiable
{
    private String title;
    private String url;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_notification_web);
        
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
        
        // Fall back to defaults so an intent started without extras still gets a title and a URL
        // to load.
        title = title == null ? "Notification" : title;
        url = url == null ? "www.sample-portal.example" : url;
        
        // Must come after the title is read, because populateGlobalTitleBar copies the title field
        // into the title bar.
        populateGlobalTitleBar();
        
        WebView mWebView = (WebView) findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        
        WebSettings mWebSetting = mWebView.getSettings();
        mWebSetting.setGeolocationEnabled(true);
        mWebSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebSetting.setLoadsImagesAutomatically(true);
        mWebSetting.setPluginsEnabled(true);
        
        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                
                // The overlay and the spinner are always switched together, hidden once the page
                // has finished loading.
                findViewById(R.id.loading_layout).setVisibility(View.GONE);
                showSpinner(false);
            }
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                
                // Each new page load, including redirects and link taps inside the WebView, shows
                // the overlay and spinner again.
                findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
                showSpinner(true);
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl)
            {
                super.onReceivedError(view, errorCode, description, failingUrl);
                
                // Hide the loading state on error too, so the overlay does not stay up after a
                // failed load, and tell the user with a short toast.
                findViewById(R.id.loading_layout).setVisibility(View.GONE);
                showSpinner(false);
                Toast.makeText(LptBaseWebActivity.this, R.string.network_error_dialog_message,
                        Toast.LENGTH_SHORT).show();
            }
        });
        
        // Loaded last, after the client is installed, so the first page load already goes through
        // the callbacks above.
        mWebView.loadUrl(url);
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        FlurryManager.startFlurrySession(this);
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        FlurryManager.stopFlurrySession(this);
    }
    
    private void populateGlobalTitleBar()
    {
        // get global title bar
        View globalBar = findViewById(R.id.loopt_global_bar);
        
        // set title
        TextView tv = (TextView) findViewById(R.id.screen_title);
        tv.setText(title);
        
        // main menu button
        View mainMenu = globalBar.findViewById(R.id.main_menu);
        // INVISIBLE rather than GONE keeps the space of the hidden buttons, so the title keeps its
        // position in the bar.
        mainMenu.setVisibility(View.INVISIBLE);
        
        // global command button
        ImageButton command = (ImageButton) globalBar.findViewById(R.id.right_button);
        command.setVisibility(View.INVISIBLE);
    }
    
    @Override
    public void showSpinner(final boolean visible)
    {
        // Posting through runOnUiThread lets callers on worker threads change the spinner; when
        // called on the UI thread the runnable runs at once.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                findViewById(R.id.loading).setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }
    
}
