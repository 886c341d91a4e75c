/*
 * Collects an email address, asks ChomponManager to create a Chompon user with it, and on success
 * opens the deal checkout screen. onCreate registers the activity as a ChomponManager listener,
 * which onDestroy removes. It pre-fills the email from the stored ChomponUser or the current
 * friend, and a text watcher enables the continue button only while the address passes
 * LptUtil.isValidEmail. onChomponUserCreation starts the request, and the manager answers through
 * handleMessage, which either forwards to checkout or shows a toast. A RESULT_OK from checkout is
 * passed back as this activity's own RESULT_OK before it finishes.
 */
package com.syleren.activity.deal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syleren.R;
import com.syleren.chompon.ChomponManager;
import com.syleren.chompon.ChomponUser;
import com.syleren.data.deal.LptDeal;
import com.syleren.data.friend.LptFriend;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.managers.FlurryManager;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;

import java.io.Serializable;

public class ChomponUserCreationActivity extends Activity implements ILptServiceListener
{
	protected EditText mEmailEdit;
	protected Button mContinueBtn;

	protected ChomponUser mChomponUser;
	protected ChomponManager mChomponManager;
	private LptFriend me;
	/**
	 * Identifies the checkout launch when its result returns in onActivityResult.
	 */
	private static final int REQUEST_CHECKOUT_CODE = 55;

	/**
	 * Set only when the launching intent carries an LptDeal under "lpt_deal"; while null, titles
	 * keep their layout text and a successful creation does not open checkout.
	 */
	protected LptDeal mDeal;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_chompon_usercreation);
		me = CoreServices.getFriendDataManager().getMe();
		mChomponManager = ChomponManager.getInstance();
		// Must be registered before createChomponUser is called so the creation result reaches
		// handleMessage.
		mChomponManager.addListener(this);
		//init UI components here
		mContinueBtn = (Button) findViewById(R.id.continue_button);
		mEmailEdit = (EditText) findViewById(R.id.email_edit);
		// Re-validates on every edit, and also fires for the setText calls below, so the button
		// state matches the pre-filled email from the start.
		mEmailEdit.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}

			public void afterTextChanged(Editable s)
			{
				String email = mEmailEdit.getText().toString();
				if (LptUtil.isValidEmail(email))
				{
					mContinueBtn.setEnabled(true);
				}
				else
				{
					mContinueBtn.setEnabled(false);
				}

			}
		});
		
		//get deal from extra if there is
		Serializable obj = this.getIntent().getSerializableExtra("lpt_deal");
		if (obj instanceof LptDeal)
		{
			mDeal = (LptDeal) obj;
		}

		mChomponUser = mChomponManager.getChomponUser();
		// A stored email counts only when non-null and non-empty; otherwise the current friend's
		// email from getMe() is used.
		if (mChomponUser != null && mChomponUser.getEmail() != null && mChomponUser.getEmail().length() != 0)
		{
			mEmailEdit.setText(mChomponUser.getEmail());
		}
		else
		{
			mEmailEdit.setText(me.getEmail());
		}
		if (mDeal != null)
		{
			// State 1 shows the signup confirmation text and state 2 the purchase text; any other
			// state leaves the layout's default text.
			if (mDeal.getDealState() == 1)
			{
				((TextView) findViewById(R.id.deal_email_confirm)).setText(R.string.deal_signup_email_confirm);
			}
			else if (mDeal.getDealState() == 2)
			{
				((TextView) findViewById(R.id.deal_email_confirm)).setText(R.string.deal_purchase_email_confirm);
			}
		}
		
		populateGlobalTitleBar();
	}
	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (mChomponManager != null)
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


	/**
	 * Posts to the UI thread so it can be called from handleMessage; showing the spinner disables
	 * continue so the request cannot be sent twice, and hiding it enables the button again.
	 */
	public void showSpinner(final boolean show)
	{
		runOnUiThread(new Runnable() {
			public void run()
			{
				findViewById(R.id.loading).setVisibility(show ? View.VISIBLE : View.GONE);
				mContinueBtn.setEnabled(!show);
			}
		});
	}

	private void populateGlobalTitleBar()
	{
		View globalBar = findViewById(R.id.loopt_global_bar);

		if (mDeal != null)
		{
			if (mDeal.getDealState() == 1)
			{
				((TextView) findViewById(R.id.screen_title)).setText(R.string.title_reserve_a_deal);
			}
			else if (mDeal.getDealState() == 2)
			{
				((TextView) findViewById(R.id.screen_title)).setText(R.string.title_deal_purchase);
			}
		}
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

	/**
	 * Takes the current field text as the email and disables the button until handleMessage
	 * reports back.
	 */
	public void onChomponUserCreation(View v)
	{
		String email = mEmailEdit.getText().toString();
		FlurryManager.traceEvent("Deal_Chompon_User_Screen_Continue_Click");

		showSpinner(true);
		mContinueBtn.setEnabled(false);
		mChomponManager.createChomponUser(email);

	}
	
	
	/**
	 * Opens checkout only for a deal; CLEAR_TOP is set, and the result is awaited under
	 * REQUEST_CHECKOUT_CODE.
	 */
	private void forwardToNextScreen(){
		if (mDeal!=null)
		{
			FlurryManager.traceEvent("Deal_Chompon_User_Screen_Forward_To_Checkout");
			Intent intent = new Intent("android.intent.action.loopt.deal.checkout");
			intent.putExtra("lpt_deal", mDeal);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, REQUEST_CHECKOUT_CODE);
		}
	}

	public Object handleMessage(int serviceID, int messageID, Object data)
	{
		// Only service 7 is handled: message 1 is success, and message 2 is failure, with data as
		// a Boolean telling whether the email is already in use. Every path returns null.
		if (serviceID == 7)
		{
			showSpinner(false);
			if (messageID == 1){//Create ChomponUser Success
				forwardToNextScreen();
			}else if (messageID == 2){//Create ChomponUser Fail
				final boolean emailUsed = (Boolean) data;
				runOnUiThread(new Runnable() {
					public void run()
					{
						if (emailUsed)
						{
							Toast.makeText(ChomponUserCreationActivity.this, R.string.deal_request_email_used_message, Toast.LENGTH_LONG).show();
						}
						else
						{
							Toast.makeText(ChomponUserCreationActivity.this, R.string.create_deal_user_failure_prompt, Toast.LENGTH_LONG).show();
						}
						showSpinner(false);
					}
				});
			}

		}
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a successful checkout closes this screen and reports RESULT_OK upward; any other
		// result leaves it open.
		if (resultCode == Activity.RESULT_OK)
		{
			if (requestCode == REQUEST_CHECKOUT_CODE)
			{
				setResult(Activity.RESULT_OK);
				finish();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
