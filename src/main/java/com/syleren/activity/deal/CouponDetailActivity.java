/*
 * Shows one CouponItem passed in the intent as "lpt_coupon", first refreshing it from the server,
 * and lets the user mark it as used. onCreate registers with LptDealDataManager and, when a coupon
 * was passed, hides the content behind a loading view and calls getCouponVoucher. handleMessage
 * receives the voucher result and draws the screen with setUpUI, using the fresh coupon on success
 * or the passed one on failure. onMarkUsedClick confirms with a dialog, then calls redeemCoupon.
 * The redeem result updates the state text, hides the buttons and writes the redeemed state back
 * through updateCachedCoupon. The listener is removed in onDestroy.
 */
package com.syleren.activity.deal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.syleren.R;
import com.syleren.chompon.ChomponManager;
import com.syleren.chompon.ChomponUser;
import com.syleren.data.deal.CouponItem;
import com.syleren.extension.LptImageView;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.LptDealDataManager;
import com.syleren.service.CoreServices;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CouponDetailActivity extends Activity implements ILptServiceListener{
	
	/**
	 * Formats expiry and redeem times as month/day/year, e.g. 03/07/2012.
	 */
	private SimpleDateFormat mDateFormat;
	private ChomponUser mChomponUser;
	private ChomponManager mChomponManager;
	private LptDealDataManager mDealManager;
    /**
     * Starts as the intent's coupon and is replaced by the server copy when the voucher request
     * succeeds.
     */
    private CouponItem mCurrentCoupon;
    private TextView mCouponIdView;
    /**
     * Holds the mark-used button; showLoadingUI reveals it, then setUpUI hides it again for states
     * 1, 2 and 3, so it stays visible only for state 0 or unknown states.
     */
    private View mButtonLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_deal_coupon_detail);
		populateGlobalTitleBar();
		mCouponIdView = (TextView) findViewById(R.id.coupon_id);
		mButtonLayout =  findViewById(R.id.mark_button_layout);
		mDateFormat = new SimpleDateFormat("MM/dd/yyyy");
		//load coupon from Intent
		Serializable obj = this.getIntent().getSerializableExtra("lpt_coupon");
		if (obj instanceof CouponItem)
		{
			mCurrentCoupon = (CouponItem) obj;
		}
		mDealManager = CoreServices.getDealManager();
		// Registered before the voucher request so the result reaches handleMessage.
		mDealManager.addListener(this);
		// Fetch latest coupon information from server
		if (mCurrentCoupon != null)
		{
			// Without a coupon no request is sent, setUpUI never runs, and the views keep their
			// layout defaults.
			showSpinner(true);
			showLoadingUI(true);
			mChomponManager = ChomponManager.getInstance();
			mChomponUser = mChomponManager.getChomponUser();
			// mChomponUser is dereferenced here, so this path expects ChomponManager to already
			// hold a user.
			mDealManager.getCouponVoucher(mCurrentCoupon.getChomponDID(), mChomponUser.getUserId(),
					mCurrentCoupon.getChomponCID(), false);
		}

	}


	private void populateGlobalTitleBar()
	{
		View globalBar = findViewById(R.id.loopt_global_bar);
		((TextView) findViewById(R.id.screen_title)).setText(R.string.deal_coupon_title);

		View mainMenu = globalBar.findViewById(R.id.main_menu);
		mainMenu.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v)
			{
				FlurryManager.traceEvent("Global_Main_Menu_Button", FlurryManager.getMapTuple(
						"Calling_From", "Friend_Tabs"));
				Intent intent = new Intent("android.intent.action.loopt.mainmenu");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

	}
	
	public void showSpinner(final boolean show)
	{
		runOnUiThread(new Runnable() {
			public void run()
			{
				findViewById(R.id.loading).setVisibility(show ? View.VISIBLE : View.GONE);
			}

		});
	}
	
	// UI changes for loading layout
	private void showLoadingUI(final boolean show)
	{
		// Toggles the loading view opposite to the main layout and button layout; when already on
		// the UI thread, runOnUiThread runs this at once, so the visibility change lands before
		// the setUpUI that follows it in handleMessage.
		runOnUiThread(new Runnable() {
			public void run()
			{
				findViewById(R.id.loading_main).setVisibility(show ? View.VISIBLE : View.GONE);
				findViewById(R.id.main_layout).setVisibility(show ? View.GONE : View.VISIBLE);
				mButtonLayout.setVisibility(show ? View.GONE : View.VISIBLE);
			}

		});

	}
	
	// Interface for specific UI according to different coupon
	private void setUpUI(){
		// Returns when no coupon was passed and the voucher request failed, leaving the screen
		// blank.
		if (mCurrentCoupon == null){
			return;
		}
		if (!(mCurrentCoupon instanceof CouponItem))
		{
			return;
		}
		
		// Set up coupon photo
		LptImageView couponPhoto = (LptImageView)findViewById(R.id.coupon_photo);
		couponPhoto.loadGenericImage(mCurrentCoupon.getImageUrl());
		
		// Set up coupon name
		TextView couponNameView = (TextView) findViewById(R.id.coupon_name);
		couponNameView.setText(mCurrentCoupon.getName());
		
		// Set up coupon description
		TextView couponDesctionView = (TextView) findViewById(R.id.coupon_desc);
		couponDesctionView.setText(mCurrentCoupon.getVoucherDesc());
		
		// Set up couponCID
		String couponCode;
		// A voucher code that is blank after trimming, e.g. "  ", falls back to the Chompon CID.
		if (mCurrentCoupon.getVoucherCode().trim().length() != 0){
			couponCode = mCurrentCoupon.getVoucherCode();
		}else{
			couponCode = mCurrentCoupon.getChomponCID();
		}
		mCouponIdView.setText(couponCode);
		
		// Set up couponState
		TextView couponStateView = (TextView)findViewById(R.id.coupon_state);
		TextView dateView = (TextView)findViewById(R.id.coupon_expire_date);
		Date expireDate = new Date();
		// The expire time is read as milliseconds since the epoch.
		expireDate.setTime(mCurrentCoupon.getExpireTime());
		dateView.setText(mDateFormat.format(expireDate));
		
		// Serves as a default; states 0 to 3 overwrite it, so any other state shows the server
		// status text.
		couponStateView.setText(mCurrentCoupon.getStatus());
		int couponState = mCurrentCoupon.getCouponState();
		// State 0 is the only case that keeps the button layout visible and shows the expiry date.
		if (couponState == 0){
			// Coupon available
			couponStateView.setText(getString(R.string.coupon_used_by));
			couponStateView.setTextColor(getResources().getInteger(R.color.deal_green));
			dateView.setVisibility(View.VISIBLE);
			dateView.setBackgroundResource(R.drawable.ic_deal_info_green_timer_bg);
		}else if (couponState == 2){
			// Pending, tipping
			couponStateView.setText(R.string.coupon_tipping);
			couponStateView.setTextColor(getResources().getInteger(R.color.deal_orange));
			dateView.setVisibility(View.INVISIBLE);

			mCouponIdView.setVisibility(View.GONE);
			findViewById(R.id.coupon_detail_top_divider).setVisibility(View.VISIBLE);

			mButtonLayout.setVisibility(View.GONE);

		}else if (couponState == 1){
			// Coupon used
			Date date = new Date();
			date.setTime(mCurrentCoupon.getRedeemTime());
			couponStateView.setText(getString(R.string.coupon_used,mDateFormat.format(date)));
			couponStateView.setTextColor(getResources().getInteger(R.color.solid_black));
			dateView.setVisibility(View.GONE);

			mButtonLayout.setVisibility(View.GONE);

		}else if (couponState == 3){
			// Coupon cancelled
			couponStateView.setText(R.string.coupon_cancel);
			couponStateView.setTextColor(getResources().getInteger(R.color.solid_black));
			dateView.setVisibility(View.INVISIBLE);
			mCouponIdView.setVisibility(View.GONE);
			findViewById(R.id.coupon_detail_top_divider).setVisibility(View.VISIBLE);

			mButtonLayout.setVisibility(View.GONE);

		}
		
		// Set up coupon location
		String address1;
		String indexName;
		
		// City state and zip
		String address2;
		// With an empty city, state "ST" and zip "12345" give "ST 12345"; with city "Springfield"
		// the result is "Springfield, ST 12345".
		if (mCurrentCoupon.getCity().trim().length() == 0){
			address2 = mCurrentCoupon.getState()+" "+mCurrentCoupon.getZip();
		}else{
			address2 = mCurrentCoupon.getCity()+", "+mCurrentCoupon.getState()+" "+mCurrentCoupon.getZip();
		}
		
		// Index name
		if (mCurrentCoupon.getPoiName().trim().length() == 0){
			// A place name adds its own line ending in a newline; an empty one adds nothing.
			indexName = "";
		}else{
			indexName = mCurrentCoupon.getPoiName().trim()+"\n";
		}
		
		// Address1/Address line
		if (mCurrentCoupon.getAddress().trim().length() == 0){
			// Without a street address only the city line is shown; otherwise the result is e.g.
			// "Cafe\n1 Main St\nSpringfield, ST 12345".
			address1 = address2;
		}else{
			address1 = mCurrentCoupon.getAddress()+"\n"+address2;
		}
		TextView couponLocationView = (TextView)findViewById(R.id.coupon_location);
		couponLocationView.setText(indexName+address1);
		
		// Coupon fine print
		TextView finePrintView = (TextView)findViewById(R.id.coupon_fine_print);
		// Fine print is rendered as HTML markup rather than shown as raw text.
		finePrintView.setText(Html.fromHtml(mCurrentCoupon.getFinePrint()));
		
		// Coupon instruction
		TextView instructionView = (TextView)findViewById(R.id.coupon_instruction);
		instructionView.setText(mCurrentCoupon.getInstruction());
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (mDealManager != null)
		{
			mDealManager.removeListener(this);
		}
	}


   public void onMarkUsedClick(View v){
	   // Only the positive button sends redeemCoupon with the coupon's CID; the outcome arrives
	   // later in handleMessage.
	   View dialogMessageView = LayoutInflater.from(this).inflate(R.layout.item_dialog_message_layout, null);
	   ((TextView) dialogMessageView.findViewById(R.id.dialog_content_message)).setText(R.string.mark_coupon_confirmation_message);
	   AlertDialog confirmDialog = new AlertDialog.Builder(this).setView(
				dialogMessageView).setPositiveButton(R.string.btn_mark_coupon_confirmation, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						showSpinner(true);
						mDealManager.redeemCoupon(mCurrentCoupon.getChomponCID());
					}
				}).setNegativeButton(R.string.btn_mark_coupon_cancel, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}).create();
		confirmDialog.show();
    }


	public Object handleMessage(int serviceID, int messageID, Object data)
	{
		if (serviceID == ServiceRegistry.SERVICE_DEAL_MANAGER)
		{
			if (messageID == LptDealDataManager.MSG_DEAL_REDEEM_COUPON_SUCCESS)
			{
				// Labels the coupon used on today's device date, since the server reply carries no
				// redeem time here; the local state becomes COUPON_REDEEMED and the manager's
				// cached coupon is updated to match.
				runOnUiThread(new Runnable() {

					public void run()
					{
						showSpinner(false);
						SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
						Date date = new Date();
						date.setTime(System.currentTimeMillis());
						((TextView) findViewById(R.id.coupon_expire_date)).setVisibility(View.GONE);
						((TextView) findViewById(R.id.coupon_state)).setText(getResources().getString(R.string.deal_coupon_used) + " " + dateFormat.format(date));
						((TextView) findViewById(R.id.coupon_state)).setTextColor(getResources().getInteger(R.color.solid_black));
						mButtonLayout.setVisibility(View.GONE);
						mCurrentCoupon.setCouponState(CouponItem.COUPON_REDEEMED);
						mDealManager.updateCachedCoupon(mCurrentCoupon);
					}
				});
			}
			else if (messageID == LptDealDataManager.MSG_DEAL_REDEEM_COUPON_FAILED)
			{
				runOnUiThread(new Runnable() {

					public void run()
					{
						showSpinner(false);
						Toast.makeText(CouponDetailActivity.this, R.string.coupon_mark_used_fail, Toast.LENGTH_LONG).show();
					}
				});

			}
			else if (messageID == LptDealDataManager.MSG_DEAL_GET_COUPON_VOUCHER_SUCCESS)
			{
				// The payload is cast on the calling thread before the UI work is posted.
				final CouponItem coupon = (CouponItem) data;
				runOnUiThread(new Runnable() {
					public void run()
					{
						showSpinner(false);
						showLoadingUI(false);
						mCurrentCoupon = coupon;
						setUpUI();
					}
				});
			}else if (messageID == LptDealDataManager.MSG_DEAL_GET_COUPON_VOUCHER_FAILED)
			{
				// Like the other branches, the UI changes are posted to the UI thread.
				runOnUiThread(new Runnable() {
					public void run()
					{
						showSpinner(false);
						showLoadingUI(false);
						// On failure mCurrentCoupon is not replaced, so the screen shows the
						// coupon passed in the intent.
						setUpUI();
					}
				});
			}
		}
		return null;
	}
}
