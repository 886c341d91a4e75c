/*
 * Shows a credit card either read-only, when the launching intent carries a CreditCard, or as an
 * entry form for a new card. In entry mode, text watchers recheck that every field is filled and
 * toggle the save button, while month and year come from a picker activity started for a result.
 * Saving checks expiry and state, splits the holder name and asks ChomponManager to add the card.
 * Deleting confirms first, then asks it to remove the card. The activity registers itself as a
 * listener in onCreate and unregisters in onDestroy; handleMessage receives the outcomes,
 * dismisses the shared progress dialog on the UI thread, and then either finishes or shows a
 * toast.
 */
package com.syleren.activity.deal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syleren.R;
import com.syleren.chompon.ChomponManager;
import com.syleren.chompon.ChomponUser;
import com.syleren.data.deal.CreditCard;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.managers.FlurryManager;
import com.syleren.util.LptUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class CreditCardDetailActivity extends Activity implements ILptServiceListener{
	
	/**
	 * Request codes let onActivityResult tell the month picker's result from the year picker's.
	 */
	public static final int REQUEST_MONTH_CODE = 80;
	public static final int REQUEST_YEAR_CODE = 90;
	
	/**
	 * Set only in view mode; onCCDeleteClick and the remove-success branch of handleMessage read
	 * it.
	 */
	protected CreditCard mCreditCard;

	protected EditText mCardNumber;
	protected TextView mCardExpirationMonth;
	protected TextView mCardExpirationYear;
	protected EditText mCardCVV;
	protected EditText mCardHolderName;
	protected EditText mBillingAddress;
	protected EditText mBillingCity;
	protected EditText mBillingState;
	protected EditText mBillingZip;
	protected Button mSaveBtn;
	/**
	 * Created lazily and reused for both add and remove; handleMessage dismisses it when the
	 * matching result arrives.
	 */
	protected ProgressDialog mDialog = null;
	protected ChomponManager mChomponManager;
	protected View mExpireMonthLayout;
	protected View mExpireYearLayout;
	/**
	 * Expiry month held 1-based (1..12), defaulting to 1 to match the January label set in
	 * onCreate. It is sent to addCreditCard as is, minus 1 for the picker index and the expiry
	 * check.
	 */
	protected int mCardExpireMonthIntValue = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_creditcard_detail);
		populateGlobalTitleBar();

		mCardNumber = (EditText) findViewById(R.id.card_number_edit);
		mCardExpirationMonth = (TextView) findViewById(R.id.card_expire_month);
		mCardExpirationYear = (TextView) findViewById(R.id.card_expire_year);
		mCardCVV = (EditText) findViewById(R.id.card_cvv_edit);
		mCardHolderName = (EditText) findViewById(R.id.card_name_edit);
		mBillingAddress = (EditText) findViewById(R.id.billing_address_edit);
		mBillingCity = (EditText) findViewById(R.id.billing_city_edit);
		mBillingState = (EditText) findViewById(R.id.billing_state_edit);
		mBillingZip = (EditText) findViewById(R.id.billing_zipcode_edit);
		mSaveBtn = (Button) findViewById(R.id.cc_save_btn);
		mExpireMonthLayout = findViewById(R.id.expire_month_laypout);
		mExpireYearLayout = findViewById(R.id.expire_year_laypout);

		// The presence of this extra decides between view mode and new-card mode.
		Serializable obj = getIntent().getSerializableExtra("lpt_credit_card");
		
		if(obj instanceof CreditCard)
		{
			mCreditCard = (CreditCard) obj;
			bindCreditCardUI(mCreditCard);
			// View mode hides save, and new-card mode hides remove, so each mode offers only one
			// action.
			mSaveBtn.setVisibility(View.GONE);
		}else
		{
			findViewById(R.id.cc_remove_btn).setVisibility(View.GONE);
			// Watchers go on the seven editable fields only; the month and year labels change
			// through onActivityResult, which calls validateInput itself.
			mCardNumber.addTextChangedListener(textWather);
			mCardCVV.addTextChangedListener(textWather);
			mCardHolderName.addTextChangedListener(textWather);
			mBillingAddress.addTextChangedListener(textWather);
			mBillingCity.addTextChangedListener(textWather);
			mBillingState.addTextChangedListener(textWather);
			mBillingZip.addTextChangedListener(textWather);
			// Defaults match mCardExpireMonthIntValue (1) and the year picker's index 0 (current
			// year).
			mCardExpirationMonth.setText(LptUtil.getMonthString(1));
			mCardExpirationYear.setText(String.valueOf(getCurrentYear()));
		}
		mChomponManager = ChomponManager.getInstance();
		// Registration happens on every create and is undone in onDestroy, so handleMessage gets
		// add and remove results only while the activity exists.
		mChomponManager.addListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mChomponManager != null)
		{
			mChomponManager.removeListener(this);
		}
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

	private void populateGlobalTitleBar() {
		View globalBar = findViewById(R.id.loopt_global_bar);

		TextView mTitleTxt = (TextView) findViewById(R.id.screen_title);
		mTitleTxt.setText("Card Details");

		View back_btn = globalBar
				.findViewById(R.id.main_menu);
		back_btn.setVisibility(View.INVISIBLE);

		ImageButton command = (ImageButton) globalBar
				.findViewById(R.id.right_button);
		command.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Posts to the UI thread, so any thread may call it to show or hide the loading view.
	 */
	public void showSpinner(final boolean visible)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				findViewById(R.id.loading).setVisibility(visible? View.VISIBLE: View.GONE);
			}
		});
	}
	
	private void bindCreditCardUI(CreditCard card) 
	{
		// limit the displayed (formatted) card number length
		int maxLength = 40;
	    InputFilter[] FilterArray = new InputFilter[1];
	    FilterArray[0] = new InputFilter.LengthFilter(maxLength);

		mCardNumber.setFilters(FilterArray); 
		mCardNumber.setText(card.getFormatedCardNumber());
		// The stored month is treated as zero-based here: a stored 0 is passed as 1, the same
		// 1-based value getMonthString gets in onCreate.
		mCardExpirationMonth.setText(LptUtil.getMonthString(card.getExpire_month() + 1));
		mCardExpirationYear.setText(""+card.getExpire_year());
		mCardCVV.setText(card.getSecure_code());
		mCardHolderName.setText(card.getName());
		mBillingAddress.setText(card.getAddress());
		mBillingCity.setText(card.getCity());
		mBillingState.setText(card.getState());
		mBillingZip.setText(card.getZipcode());

		// Every field is disabled and grayed so a saved card can be looked at but not edited.
		mCardNumber.setEnabled(false);
		mCardCVV.setEnabled(false);
		mCardHolderName.setEnabled(false);
		mCardExpirationMonth.setEnabled(false);
		mCardExpirationYear.setEnabled(false);
		mBillingAddress.setEnabled(false);
		mBillingCity.setEnabled(false);
		mBillingState.setEnabled(false);
		mBillingZip.setEnabled(false);
		
		int grayColor = getResources().getColor(R.color.transparent_gray);
		mCardNumber.setTextColor(grayColor);
		mCardCVV.setTextColor(grayColor);
		mCardHolderName.setTextColor(grayColor);
		mCardExpirationMonth.setTextColor(grayColor);
		mCardExpirationYear.setTextColor(grayColor);
		mBillingAddress.setTextColor(grayColor);
		mBillingCity.setTextColor(grayColor);
		mBillingState.setTextColor(grayColor);
		mBillingZip.setTextColor(grayColor);
		// The expiry rows lose their background and, with the arrows hidden below, look like plain
		// text.
		mExpireMonthLayout.setEnabled(false);
		mExpireMonthLayout.setFocusable(false);
		mExpireMonthLayout.setBackgroundDrawable(null);
		
		mExpireYearLayout.setEnabled(false);
		mExpireYearLayout.setFocusable(false);
		mExpireYearLayout.setBackgroundDrawable(null);
		findViewById(R.id.av_img_expire_year_drop_down_arrow).setVisibility(View.INVISIBLE);
		findViewById(R.id.av_img_expire_month_drop_down_arrow).setVisibility(View.INVISIBLE);
		findViewById(R.id.card_supported_type).setVisibility(View.GONE);
	}
	
	/**
	 * Only emptiness is checked here: save is enabled when all nine fields have text. Format rules
	 * (expiry, two-letter state, two-part name) are checked in onCCSaveClick.
	 */
	private void validateInput()
	{
		if(mCardNumber.getText().length() == 0 ||
				mCardCVV.getText().length() == 0 ||
				mCardHolderName.getText().length() == 0 ||
				mBillingAddress.getText().length() == 0 ||
				mBillingCity.getText().length() == 0 ||
				mBillingState.getText().length() == 0 ||
				mBillingZip.getText().length() == 0 ||
				mCardExpirationYear.getText().length() == 0 ||
				mCardExpirationMonth.getText().length() == 0
				)
		{
			mSaveBtn.setEnabled(false);
		}else
		{
			mSaveBtn.setEnabled(true);
		}
	}
	
	/**
	 * One watcher is shared by all seven fields; only afterTextChanged acts, revalidating the
	 * whole form.
	 */
	TextWatcher textWather = new TextWatcher() {
		
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			validateInput();
		}
	};
	
	public void onCCSaveClick(View v)
	{
		// Subtracting 1 makes the month zero-based like getCurrentMonth. In April (3), picking
		// March (value 3) gives 2 < 3 in the current year, so it is rejected; picking April gives
		// 3 < 3, which passes. Earlier years cannot be picked.
		if((mCardExpireMonthIntValue - 1 < getCurrentMonth())  && (Integer.parseInt(mCardExpirationYear.getText().toString()) == getCurrentYear()))
		{
			Toast.makeText(this, R.string.credit_card_expired, Toast.LENGTH_LONG).show();
		} else if(mBillingState.getText().length() != 2 ) {
			Toast.makeText(this, R.string.credit_card_state_format, Toast.LENGTH_LONG).show();
		} else {
			String cardNumberStr = mCardNumber.getText().toString();
			String expYearStr = mCardExpirationYear.getText().toString();
			String cvv = mCardCVV.getText().toString();
			// Splitting on runs of whitespace means "Ann  Lee" gives ["Ann", "Lee"]. Outer
			// spaces are trimmed first, so no empty element is produced.
			String firstLastName[] = mCardHolderName.getText().toString().trim().split("\\s+"); 
			String streetAddress = mBillingAddress.getText().toString();
			String city = mBillingCity.getText().toString();
			String state = mBillingState.getText().toString();
			String zipcode = mBillingZip.getText().toString();
			// The event is traced before the name check, so it is logged even when the name is
			// then rejected.
			FlurryManager.traceEvent("Deal_Credit_Card_Detail_Save");
			
			// A single word (or none) cannot supply both a first and a last name.
			if(firstLastName.length < 2) {
				toastMessage(R.string.invalid_cardholder_name);
			}else {
				
				if(mDialog == null)
				{
					mDialog = new ProgressDialog(this);
				}
				// The dialog stays up until handleMessage gets message 7 or 8.
				mDialog.setMessage(getString(R.string.saving_credit_card));
				mDialog.show();
				// The month goes as its 1-based string, the second word as last name and the first
				// as first name; for "Ann Marie Lee" that sends "Marie" and "Ann".
				mChomponManager.addCreditCard(cardNumberStr, String.valueOf(mCardExpireMonthIntValue), expYearStr, cvv, firstLastName[1], firstLastName[0], streetAddress, city, state, zipcode);		
			}
			
		}
		
	}

	private void toastMessage(int msgId) {
		Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Reachable only in view mode, because the remove button is hidden otherwise, so mCreditCard
	 * is set here.
	 */
	public void onCCDeleteClick(View v)
	{
		FlurryManager.traceEvent("Deal_Credit_Card_Detail_Delete");
		String message = getString(R.string.delete_credit_card, mCreditCard.getFormatedCardNumber());
		View customView = LayoutInflater.from(this).inflate(R.layout.dialog_deal_alert, null);
		((ImageView)customView.findViewById(R.id.dialog_image)).setImageResource(R.drawable.ic_deal_unavailable_white);
		((TextView)customView.findViewById(R.id.dialog_text)).setText(""+message);
		AlertDialog confirmDialog = new AlertDialog.Builder(this)
		.setView(customView)
		.setNegativeButton(R.string.button_cancel_label, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();  
			}
		})
		.setPositiveButton(R.string.button_accept_label, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();  

				if(mDialog == null)
				{
					mDialog = new ProgressDialog(CreditCardDetailActivity.this);
				}
				mDialog.setMessage(getString(R.string.removing_credit_card));
				mDialog.show();
				// The card is removed by its rid; the result comes back as message 9 or 10.
				mChomponManager.removeCreditCard(mCreditCard.getRid());
			}
		})
		.create();
		
		confirmDialog.show();
		
	}
	
	/**
	 * Builds twelve labels and passes the current month as a zero-based default index. The picker
	 * returns its choice in "deal_dialog_selected_option".
	 */
	public void onMonthSelectorClick(View v){
		Intent intent = new Intent("android.intent.action.loopt.dialog");
		intent.putExtra("deal_dialog_title", "Select Month");
		ArrayList<String> months = new ArrayList<String>();
		for(int i = 1; i <= 12; i++)
		{
			months.add(LptUtil.getMonthStringWithNumber(i));
		}
		intent.putExtra("deal_dialog_options", months);
		intent.putExtra("deal_dialog_default_option", (mCardExpireMonthIntValue - 1));
		startActivityForResult(intent, REQUEST_MONTH_CODE);
	}
	
	/**
	 * Offers ten years starting with the current one, so the option index equals the year offset.
	 */
	public void onYearSelectorClick(View v){
		Intent intent = new Intent("android.intent.action.loopt.dialog");
		intent.putExtra("deal_dialog_title", "Select Year");
		ArrayList<String> years = new ArrayList<String>();
		int currentYear = getCurrentYear();
		for(int i = 0; i <10 ; i++)
		{
			years.add(String.valueOf(currentYear + i));
		}
		intent.putExtra("deal_dialog_options", years);
		// The default index is the shown year minus the current year: showing current+3 selects
		// index 3, and empty text selects 0.
		intent.putExtra("deal_dialog_default_option", mCardExpirationYear.getText().toString().length() == 0? 0: (Integer.parseInt(mCardExpirationYear.getText().toString()) - getCurrentYear()));
		startActivityForResult(intent, REQUEST_YEAR_CODE);
	}
	
	public void onCCBackClick(View v)
	{
		FlurryManager.traceEvent("Deal_Credit_Card_Detail_Cancel");
		finish();
	}

	/**
	 * Only service 7 is handled; messages 7/8 are add results, 9/10 are remove results, and null
	 * is always returned.
	 */
	@Override
	public Object handleMessage(int serviceID, int messageID, Object data) {

		switch (serviceID) {
		case 7:
			switch (messageID) {
			// add credit card: 7 = success, 8 = failure
			case 7:
			case 8:
				FlurryManager.traceEvent("Chompon_Add_CreditCard", FlurryManager.getMapTuple("Chompon_Add_CreditCard", String.valueOf(messageID)));
				// Copied into a final local so the Runnable can read it; views are touched only
				// inside runOnUiThread.
				final boolean isSuccess = (messageID == 7);
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(mDialog != null)
						{
							mDialog.dismiss();
						}
						
						if(isSuccess)
						{
							Intent data = new Intent();
							// Tells the calling screen that a card was added.
							data.putExtra("lpt_deal_new_card_added", true);
							setResult(RESULT_OK, data);
							finish();
						}else
						{
							Toast.makeText(CreditCardDetailActivity.this, R.string.failed_save_creditcards, Toast.LENGTH_LONG).show();
						}
					}
				});
				break;
			// remove credit card: 9 = success, 10 = failure
			case 9:
			case 10:
				FlurryManager.traceEvent("Chompon_Delete_CreditCard", FlurryManager.getMapTuple("Chompon_Delete_CreditCard", String.valueOf(messageID)));
				final boolean isSuccess2 = (messageID == 9);
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(mDialog != null)
						{
							mDialog.dismiss();
						}
						
						if(isSuccess2)
						{
							// After the server removal succeeds, the card is also dropped from the
							// current ChomponUser object before closing.
							ChomponUser mUser = ChomponManager.getInstance().getChomponUser();
							if(mUser != null)
								mUser.removeCreditCard(mCreditCard);
							finish();
						}else
						{
							Toast.makeText(CreditCardDetailActivity.this, R.string.failed_remove_creditcards, Toast.LENGTH_LONG).show();
						}
					}
				});
				
				break;
			}
			break;
		}
		
		return null;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker leaves the shown values and mCardExpireMonthIntValue unchanged.
		if(resultCode == RESULT_OK){
			if(requestCode == REQUEST_MONTH_CODE)
			{
				if(data != null){
					// The picker returns a zero-based index, so +1 gives the month; index 2 sets
					// March and the value 3.
					int index = data.getIntExtra("deal_dialog_selected_option", 0);
					mCardExpirationMonth.setText(LptUtil.getMonthString(index + 1));
					mCardExpireMonthIntValue = index + 1;
					validateInput();
				}
			}else if(requestCode == REQUEST_YEAR_CODE){
				if(data != null){
					// A missing extra falls back to offset 1, which means next year.
					int year_offset = data.getIntExtra("deal_dialog_selected_option", 1);
					mCardExpirationYear.setText(String.valueOf(getCurrentYear() + year_offset));
					validateInput();
				}
			}
		}
	}
	
	/**
	 * Date.getYear counts years from 1900, so adding 1900 gives the calendar year used for labels
	 * and comparisons.
	 */
	private int getCurrentYear(){
		Date now = new Date();
		return now.getYear() + 1900;
	}
	
	/**
	 * Zero-based (January is 0), which is why onCCSaveClick compares it against
	 * mCardExpireMonthIntValue - 1.
	 */
	private int getCurrentMonth(){
		Date now = new Date();
		return now.getMonth();
	}

}
