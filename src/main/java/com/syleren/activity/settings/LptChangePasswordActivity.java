/*
 * Lets the user change their password. The submit handler checks the three fields locally, then
 * sends the old and new passwords as a ChangePasswordPacket asynchronously and shows a loading
 * indicator. networkEvent hides the indicator, turns the outcome into a status message and, on
 * success, logs the user out. Status, error and loading views are all changed through
 * runOnUiThread, so these helpers can be called from networkEvent as well as from click handlers.
 * The title bar's menu button leaves for the main menu.
 */
package com.syleren.activity.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.syleren.R;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.managers.FlurryManager;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.ChangePasswordPacket;
import com.syleren.service.CoreServices;
import com.syleren.util.LptConstants;

/**
 *
 * Class to handle Change Password Activity.
 *
 *
 */
public class LptChangePasswordActivity extends Activity implements
		ILptNetworkListener {
	private TextView submitBtn;

	private EditText oldPassEdit;

	private EditText newPassEdit;

	private EditText confPassEdit;

	/**
	 * Custom IME action id attached to the confirm field's submit label; the editor listener
	 * matches on it.
	 */
	private final static int IME_OK_ID = (100);

	/**
	 * Local code for a failed request; it lies outside 0 to 2, so showStatusMessage shows the
	 * generic error for it.
	 */
	private static final int NETWORK_FAILURE = -10;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
        setContentView(R.layout.activity_change_password);
        
		setUpTitleBar(); 
        
		submitBtn = (TextView) findViewById(R.id.change_password_submit_button);
		submitBtn.setOnClickListener(this.mChangePasswordListener);

		oldPassEdit = ((EditText) findViewById(R.id.old_password_edit));
		newPassEdit = ((EditText) findViewById(R.id.new_password_edit));
		confPassEdit = ((EditText) findViewById(R.id.confirm_password_edit));
		
		confPassEdit.setImeActionLabel(getString(R.string.button_submit_label), IME_OK_ID);
		
		confPassEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				boolean handled = false;
				
				// IME_NULL covers the Enter key; either action only hides the keyboard and does
				// not submit the form.
				if ((actionId == IME_OK_ID) || (actionId == EditorInfo.IME_NULL))
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					
					handled = true;
				}
				return handled;
			}
		});
	
    }
    
    private void setUpTitleBar() { 
		View titleBar = (View)findViewById(R.id.loopt_global_bar);
		
		View menuIcon = findViewById(R.id.main_menu);
		
		menuIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				FlurryManager.traceEvent("Global_Main_Menu_Button",FlurryManager.getMapTuple("Calling_From", "Change_Password"));
				
				Intent intent = new Intent("android.intent.action.loopt.mainmenu");

				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				// The screen is finished before the main menu is started; with CLEAR_TOP, the
				// activities above an existing main menu instance are cleared instead of a new one
				// being stacked.
				finish();
				
				startActivity(intent);
			}
		});
		
		TextView titleText = (TextView)titleBar.findViewById(R.id.screen_title);
		titleText.setText(getString(R.string.change_password_title));
		
		View sep = titleBar.findViewById(R.id.right_button_separator);
		sep.setVisibility(View.GONE);
	} 

	
	/**
	 * Maps the reply code to a message: 0 is success, 1 an invalid password, 2 a rejected
	 * complexity; any other value, including NETWORK_FAILURE, shows the generic error.
	 */
	private void showStatusMessage(int packetResponse) {
		    
		int resId = 0;
		    
		switch(packetResponse) {
		        case 0:
		            resId = R.string.change_password_alert_success;
		            break;
		        case 1:
		            resId = R.string.change_password_alert_invalid_password;
		            break;
		        case 2:
		            resId = R.string.change_password_alert_invalid_complexity;
		            break;
		        default:
		            resId = R.string.change_password_alert_error;
		            break;
		}
		    
		showErrorMessage(resId);
	}	
	
	private void showErrorMessage(final int resId)
	{
		// runOnUiThread runs at once when already on the UI thread and otherwise posts the update
		// to it.
		runOnUiThread(new Runnable() {
            public void run() {
			((TextView) findViewById(R.id.change_password_error)).setText(resId);
            findViewById(R.id.change_password_error).setVisibility(View.VISIBLE);										
            }});   	    	
	}
	
	private void hideErrorMessage()
	{
		runOnUiThread(new Runnable() {
                public void run() {
                findViewById(R.id.change_password_error).setVisibility(View.GONE);			
            }});
    }
	
	private void setLoading(final boolean isVisible)
	{
		runOnUiThread(new Runnable() {
		    public void run() {
		    findViewById(R.id.loading).setVisibility((isVisible) ? View.VISIBLE : View.GONE);
		}});   	    	
	}

	
	
	
/**
 * Handles presses of the submit button.
 */
	private View.OnClickListener mChangePasswordListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v == submitBtn) {
				
				// Fields are trimmed first, so surrounding spaces count toward neither the length
				// nor the match.
				String oldPass = oldPassEdit.getText().toString().trim();
				String newPass = newPassEdit.getText().toString().trim();
				String confPass = confPassEdit.getText().toString().trim();
		        
		        // Checks run in field order and stop at the first failure, which sets the message
		        // and focuses that field; a too-short old password stops here even when the other
		        // fields are also wrong.
		        if( oldPass != null && oldPass.length() < LptConstants.DEFAULT_MIN_PASSWORD_LENGTH ) {
		            showErrorMessage(R.string.change_password_old_too_short);
		            oldPassEdit.requestFocus();
		            return;
		        }
		        
		        if( newPass != null && newPass.length() < LptConstants.DEFAULT_MIN_PASSWORD_LENGTH) {
		            showErrorMessage(R.string.change_password_new_too_short);
		            newPassEdit.requestFocus();
		            return;
		        }
		        
		        if( confPass != null && confPass.length() < LptConstants.DEFAULT_MIN_PASSWORD_LENGTH ) {
		            showErrorMessage(R.string.change_password_confirm_too_short);
		            confPassEdit.requestFocus();
		            return;
		        }
		        
		        // A mismatch focuses the new-password field, not the confirm field.
		        if(!(confPass.equals(newPass))) {
		            showErrorMessage(R.string.change_password_mismatch);
		            newPassEdit.requestFocus();
		            return;
		        }
		        
		        
		        ChangePasswordPacket changeRequest = new ChangePasswordPacket(
		                    oldPass, newPass);

		        CoreServices.getNetworkProvider().executeRequestAsync(changeRequest,
		                    LptChangePasswordActivity.this, true,
		                    LptChangePasswordActivity.this);
		            
		        // The loading view is shown, and any earlier error hidden, only after the request
		        // is handed off.
		        setLoading(true);
		        hideErrorMessage();
		    }
		}

		};

	public void networkEvent(int message,NetworkPacket packet)
	{
		setLoading(false);
		
		if (packet instanceof ChangePasswordPacket)
		{
			ChangePasswordPacket response = (ChangePasswordPacket)packet;
			
			int responseCode;
			
			// A non-zero message means the request itself failed, so the packet's code is ignored
			// and NETWORK_FAILURE is used.
			if(message == 0)
				responseCode = response.passwordResponseCode;
			else
			    responseCode = NETWORK_FAILURE;
			
			showStatusMessage(responseCode);
			
			// Success logs the user out through the settings manager after showing the success
			// message.
			if (responseCode == 0)
			{
		        CoreServices.getMeSettingsManager().doLogout(LptChangePasswordActivity.this);
		    }
	   }
	}
}
