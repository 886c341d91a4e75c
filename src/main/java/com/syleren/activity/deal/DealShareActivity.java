/*
 * Shows a deal passed in through the launching intent and lets the user share it on Facebook, on
 * Twitter or by email, depending on an integer option extra. onCreate reads the current user and
 * the deal, fills the title bar and the deal summary, then adjusts one shared layout for the
 * chosen channel. The layout's share and cancel buttons call onShareADealClick and onCancelClick.
 * The share handler reads the same option extra again, builds a ShareADealPacket and sends it
 * asynchronously, with this activity as the listener. networkEvent then shows the result as a
 * toast, hides the loading view and closes the screen on success.
 */
package com.syleren.activity.deal;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syleren.R;
import com.syleren.data.deal.LptDeal;
import com.syleren.data.friend.LptFriend;
import com.syleren.extension.LptCountdownTextView;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.managers.FlurryManager;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.deals.ShareADealPacket;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;

/**
 * Implements the network listener so that the asynchronous share request reports back to
 * networkEvent on this instance.
 */
public class DealShareActivity extends Activity implements ILptNetworkListener {

	/**
	 * Set in onCreate only when the "lpt_deal" extra is an LptDeal; the populate and share methods
	 * read its name, place name, ids, state and expire time.
	 */
	private LptDeal mDeal;
	/**
	 * The current user, taken from the friend data manager; only the email screen uses it, for the
	 * sender's first name.
	 */
	private LptFriend me;
	
	/**
	 * These values match the "lpt_deal_share_option" extra, and are also sent as the packet's
	 * share option by autoboxing to Byte; any other value, such as the default 0, matches no
	 * channel.
	 */
	private static final byte SHARE_ON_FACEBOOK = 1;
	private static final byte SHARE_ON_TWITTER = 2;
	private static final byte SHARE_WITH_EMAIL = 3;
	
	/**
	 * Loading overlay shown while the share request is pending; showSpinner checks it for null
	 * before use.
	 */
	private View mLoadingLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView adds content, so
		// this call must stay ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_deal_share);
		
		// Get main user information.
		me = CoreServices.getFriendDataManager().getMe();
		
		// Deal passed in by the caller
		Object obj = getIntent().getSerializableExtra("lpt_deal"); 
		if (obj instanceof LptDeal) { 
			mDeal = (LptDeal)obj; 
		}
		
		mLoadingLayout = findViewById(R.id.loading);
		
		// The title bar and deal details are filled first; handleShareOptions then overrides the
		// texts and visibilities for the chosen channel.
		populateGlobalTitleBar();
		populateDealLayout();
		handleShareOptions();
	}
	
	/**
	 * Update deal related information in the layout.
	 */
	private void populateDealLayout() {
		
		LptCountdownTextView timerView = (LptCountdownTextView) findViewById(R.id.remaining_time);
		timerView.setMillisUntilFinished(mDeal.getExpireTime());
		
		ImageView extraSaveView = (ImageView) findViewById(R.id.extra_discount_icon);
		TextView dealStateView = (TextView) findViewById(R.id.deal_state);
		
		TextView couponInfoView = (TextView) findViewById(R.id.coupon_info);
		couponInfoView.setText(mDeal.getName());
		
		TextView poiNameView = (TextView) findViewById(R.id.poi_name);
		poiNameView.setText(mDeal.getPoiName());
		
		// Only states 1, 2 and 3 are handled; any other value leaves the state label, icon and
		// timer as the layout defines them.
		int dealState = mDeal.getDealState();
		
		// 2 = deal on, 1 = in progress, 3 = expired
		if (dealState == 2) {
			extraSaveView.setVisibility(View.INVISIBLE);
			
			dealStateView.setText(R.string.deal_on_label);
			dealStateView.setTextColor(getResources().getInteger(R.color.deal_green));
			
			timerView.setVisibility(View.VISIBLE);
			timerView.setBackgroundResource(R.drawable.ic_deal_info_green_timer_bg);
		}
		else if (dealState == 1) {
			dealStateView.setText(R.string.deal_in_progress_label);
			dealStateView.setTextColor(getResources().getInteger(R.color.deal_orange));
			
			timerView.setVisibility(View.VISIBLE);
			timerView.setBackgroundResource(R.drawable.ic_deal_info_orange_timer_bg);
		}
		else if (dealState == 3) {
			extraSaveView.setVisibility(View.INVISIBLE);
			
			dealStateView.setText(R.string.deal_expired_label);
			dealStateView.setTextColor(getResources().getInteger(R.color.solid_black));
			
			// An expired deal hides the countdown and leaves its background unchanged.
			timerView.setVisibility(View.INVISIBLE);
		}
	}

	
	/**
	 * Hide the home and command buttons of the global title bar.
	 */
	private void populateGlobalTitleBar(){
		// INVISIBLE rather than GONE keeps the space of both buttons, so the rest of the bar does
		// not shift.
		final View globalBar = findViewById(R.id.loopt_global_bar);
		
		View home = globalBar.findViewById(R.id.main_menu);
		home.setVisibility(View.INVISIBLE);
		
		ImageButton command = (ImageButton) globalBar.findViewById(R.id.right_button);
		command.setVisibility(View.INVISIBLE);
	}
	
	
	/**
	 * Handle all different options regarding deal related sharing
	 */
	private void handleShareOptions() {
		
		// With no extra the default 0 reaches the default case, and the base layout is shown
		// without channel texts.
		int option = getIntent().getIntExtra("lpt_deal_share_option", 0);

		switch(option) {
		
		case SHARE_ON_FACEBOOK: {
			handleFacebookShareClick();
			break;
		}
		case SHARE_ON_TWITTER: {
			handleTwitterShareClick();
			break;
		}
		case SHARE_WITH_EMAIL: {
			handleEmailShareClick();
			break;
		}
		default: {
			break;
		}
		}
	}
	
	/**
	 * Handle Facebook sharing click event.
	 */
	private void handleFacebookShareClick() {
		
		setTextForShareScreen(R.string.deal_share_facebook_screen_title, 
				R.string.deal_share_facebook_input_label, 
				R.string.deal_share_facebook_input_hint, 
				R.string.deal_share_facebook_button_label);
		
		// Facebook and Twitter replace the plain title with a layout holding a channel icon and
		// title; the email path keeps the plain title.
		findViewById(R.id.screen_title).setVisibility(View.GONE);
		findViewById(R.id.screen_title_layout).setVisibility(View.VISIBLE);
		
		ImageView icon = (ImageView)findViewById(R.id.screen_icon_inside_layout);
		icon.setBackgroundResource(R.drawable.ic_deal_share_facebook);
		
		TextView titleView = (TextView) findViewById(R.id.screen_title_inside_layout);
		titleView.setText(R.string.deal_share_facebook_screen_title);
		
				
		// Facebook shows the share row with its label and hides the body text, because the message
		// here is what the user types, sent as the status text.
		findViewById(R.id.deal_share_row_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.av_txt_deal_share_content).setVisibility(View.GONE);
		
		final TextView titleContentView = (TextView)findViewById(R.id.av_txt_deal_share_content_title);
		final TextView inputView = (TextView)findViewById(R.id.av_txt_deal_share_input_label);
		
		inputView.setVisibility(View.VISIBLE);
		inputView.setHint(R.string.deal_share_facebook_input_hint);
		
		titleContentView.setVisibility(View.VISIBLE);
		titleContentView.setText(R.string.deal_share_facebook_coupon_label);
	}
	
	
	/**
	 * Handle twitter sharing click event
	 */
	private void handleTwitterShareClick() {

		setTextForShareScreen(R.string.deal_share_twitter_screen_title, 
				R.string.deal_share_twitter_input_label, 
				R.string.deal_share_twitter_input_hint, 
				R.string.deal_share_twitter_button_label);
		
		findViewById(R.id.screen_title).setVisibility(View.GONE);
		findViewById(R.id.screen_title_layout).setVisibility(View.VISIBLE);
		
		ImageView icon = (ImageView)findViewById(R.id.screen_icon_inside_layout);
		icon.setBackgroundResource(R.drawable.ic_deal_share_twitter);
		
		TextView titleView = (TextView) findViewById(R.id.screen_title_inside_layout);
		titleView.setText(R.string.deal_share_twitter_screen_title);
		// Twitter hides the share row and the input field, so nothing can be typed;
		// onShareADealClick sends an empty status for this channel.
		findViewById(R.id.deal_share_row_layout).setVisibility(View.GONE);
		
		
		// After these hides the content title is shown again, set and made bold; the net result is
		// a visible bold title over a preview built from the deal name, place name and a fixed
		// URL.
		findViewById(R.id.av_edt_deal_share_input_layout).setVisibility(View.GONE);
		findViewById(R.id.av_edt_deal_share_input).setVisibility(View.GONE);
		((TextView) findViewById(R.id.av_txt_deal_share_content_title)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.av_txt_deal_share_input_label)).setVisibility(View.GONE);
		
		((TextView) findViewById(R.id.av_txt_deal_share_content_title)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.av_txt_deal_share_content_title)).setText(R.string.deal_share_twitter_content_title);
		
		((TextView) findViewById(R.id.av_txt_deal_share_content_title)).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
		((TextView) findViewById(R.id.av_txt_deal_share_content)).setText(getString(R.string.deal_share_twitter_content, mDeal.getName(), mDeal.getPoiName(), " http://tinyurl.com/2mjaax"));
	}
	
	
	/**
	 * Handle email share click event
	 */
	private void handleEmailShareClick() {
		// Email shows the input field and its label for the recipient address.
		findViewById(R.id.deal_share_row_layout).setVisibility(View.GONE);
		findViewById(R.id.av_edt_deal_share_input).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.av_txt_deal_share_input_label)).setVisibility(View.VISIBLE);
		
		// The content title holds the subject and the content view holds the body, both formatted
		// with the user's first name and deal details.
		final TextView content = (TextView)findViewById(R.id.av_txt_deal_share_content_title);
		TextView header_title = (TextView)findViewById(R.id.screen_title);
		header_title.setText(R.string.deal_share_email_screen_title);
		
		setTextForShareScreen(R.string.deal_share_email_screen_title, 
				R.string.deal_share_email_input_label, 
				R.string.deal_share_email_input_hint, 
				R.string.deal_share_email_button_label);

		content.setVisibility(View.VISIBLE);
		content.setBackgroundResource(R.color.solid_white);
		((TextView) findViewById(R.id.av_txt_deal_share_content_title)).setText(getString(R.string.deal_share_email_subject, me.getFirstName(), mDeal.getName()));
		((TextView) findViewById(R.id.av_txt_deal_share_content)).setText(getString(R.string.deal_share_email_content, me.getFirstName(), mDeal.getName(), mDeal.getPoiName()));

	}
	
	
	/**
	 * Update text/label on a share screen
	 * @param screenTitle Screen title
	 * @param inputLabel Input label (title of the input view on UI)
	 * @param inputHint Input Hint
	 * @param buttonLabel Button title
	 */
	private void setTextForShareScreen(int screenTitle, int inputLabel, int inputHint, int buttonLabel) {
		// Writes the input label, input hint and share button text for a channel; the cancel
		// button gets the same label for every channel.
		TextView screenTitleView = (TextView) findViewById(R.id.av_txt_deal_share_input_label); 
		EditText screenTitleEditView = (EditText) findViewById(R.id.av_edt_deal_share_input); 
		Button screenTitleButtonView = (Button) findViewById(R.id.av_btn_share_a_deal); 
		Button cancelButton = (Button) findViewById(R.id.av_btn_cancel);
		
		screenTitleView.setText(inputLabel);
		screenTitleEditView.setHint(inputHint);
		screenTitleButtonView.setText(buttonLabel);
		cancelButton.setText(R.string.button_cancel_label);
		
	}
	
	
	/**
	 * Handle share a Deal click event
	 * @param v the clicked view
	 */
	public void onShareADealClick(View v) {
		
		EditText shareInputTextView = (EditText) findViewById(R.id.av_edt_deal_share_input);
		// Trimmed input: for Facebook it becomes the status text, possibly empty; for email it is
		// validated as the recipient.
		String inputText = shareInputTextView.getText().toString().trim();
		TextView inputInvalidView = (TextView) findViewById(R.id.av_txt_invalid_input);

		// The option is read again from the intent instead of being kept from onCreate, so both
		// places depend on the same extra.
		int shareOption = getIntent().getIntExtra("lpt_deal_share_option", 0);
		
		// Each handled case sends one request and the method then shows the loading view; an
		// invalid email returns early, so nothing is sent and the loading view stays hidden.
		switch (shareOption) {
		
		case SHARE_ON_FACEBOOK: {
			FlurryManager.traceEvent("Deal_Share_Publish_Facebook");
			
			shareADeal(mDeal.getChompOnID(), mDeal.getId(), inputText, SHARE_ON_FACEBOOK, "");
			break;
		}
		case SHARE_ON_TWITTER: {
			FlurryManager.traceEvent("Deal_Share_Publish_Twitter");
			
			shareADeal(mDeal.getChompOnID(), mDeal.getId(), "", SHARE_ON_TWITTER, "");
			break;
		}
		case SHARE_WITH_EMAIL: {
			FlurryManager.traceEvent("Deal_Share_Send_Email");
			
			// An invalid address gives both a toast from isEmailValid and the inline error text
			// below.
			if (isEmailValid(inputText)) {
				shareADeal(mDeal.getChompOnID(), mDeal.getId(), "", SHARE_WITH_EMAIL, inputText);
			}
			else {
				inputInvalidView.setVisibility(View.VISIBLE);
				inputInvalidView.setText(R.string.alert_invalid_email_address);
				return;
			}
		
			break;
		}
		default:
			break;
		}
		// Show a spinner while request is performed.
		showSpinner(true);
	}

	
	/**
	 * Check if email address is valid.
	 * @param inputText String with email address.
	 * @return true - if email address is valid, false - if email address is invalid. 
	 */
	private boolean isEmailValid(String inputText) {
		
		// The address rules are those of LptUtil.isValidEmail; this wrapper adds the toast on
		// failure.
		if (!LptUtil.isValidEmail(inputText)) {
			String message = getResources().getString(R.string.alert_invalid_email_address);
			toastStatus(message);
			
			return false;
		}
		else {
			return true;
		}
	}
	
	
	/**
	 * User clicks on a CANCEL button
	 * @param v the clicked view
	 */
	public void onCancelClick(View v) {
		FlurryManager.traceEvent("Deal_Share_Cancel_Click");
		// Cancel closes the screen without sending a request; only the analytics event is
		// recorded.
		finish();
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session is opened here and closed in onStop, matching the visible lifetime
		// of the activity.
		FlurryManager.startFlurrySession(this);
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryManager.stopFlurrySession(this);
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	/**
	 * Show/Hide a spinner.
	 * @param visible true to show the spinner, false to hide it
	 */
	
	public void showSpinner(final boolean visible) {
		// Posted with runOnUiThread so it can be called from any thread, such as the network
		// callback.
		runOnUiThread(new Runnable() {
			public void run() {
				if (mLoadingLayout != null) {
					mLoadingLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
				}
			}
		});
	}
	
	private void toastStatus(final String message) {
		// Posted to the UI thread for the same reason as showSpinner, since networkEvent calls it.
		runOnUiThread(new Runnable() {
			public void run(){
				Toast.makeText(DealShareActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
	

	/*
	 * Send request for DEALs Sharing.
	 */
	public void shareADeal(String chomponDID, long dealID, String statusText, Byte shareOption, String recipients) {
		
    	// statusText carries the Facebook message and recipients the email address; each other
    	// channel passes empty strings for these.
    	ShareADealPacket pack = new ShareADealPacket(chomponDID, dealID, statusText, shareOption, recipients);
		// The call returns at once; the result arrives later in networkEvent, because this
		// activity is passed as the listener.
		CoreServices.getNetworkProvider().executeRequestAsync(pack, this);
	}
	
	
	@Override
	public void networkEvent(int reason, NetworkPacket networkPacket) {
    	// Only share packets are handled; events for any other packet type are ignored.
    	if(networkPacket instanceof ShareADealPacket) {
    		// 0 means the request succeeded
    		if (reason == 0){
    			String statusText = getResources().getString(R.string.deal_shared_successfully);
    			toastStatus(statusText);
    			showSpinner(false);

    			// The screen closes only after a successful share, once the toast is queued and
    			// the loading view hidden.
    			finish();
    		}
    		else {
    			String statusText = getResources().getString(R.string.network_coverage);
    			toastStatus(statusText);
    			showSpinner(false);
    		}
    	}
	}
}
