/*
 * Lets the signed-in user edit their first name, last name, email and phone number, change their
 * profile photo or password, and log out. onCreate fetches the shared settings manager and the
 * user's own record, registers as the manager's listener, and wires up the fields only when that
 * record exists. Each edit runs a text watcher that compares the fields with the stored values,
 * sets three changed flags, and shows the save/discard bar while any flag is set. Save validates
 * against those flags, asks for the password when email or phone changed, then hands each changed
 * value to the manager, whose replies come back through handleMessage.
 */
package com.syleren.activity.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.syleren.R;
import com.syleren.data.friend.LptFriend;
import com.syleren.extension.LptImageView;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.LptMeSettingsManager;
import com.syleren.service.CoreServices;
import com.syleren.util.DeviceInfo;
import com.syleren.util.LptUtil;

import java.util.HashMap;

public class LptMeSettingsActivity extends Activity implements ILptServiceListener
{
	/**
	 * Request code for the picture screen; onActivityResult acts only when this code comes back
	 * together with SetProfileImageActivity.PHOTO_UPDATED.
	 */
	public static final int REQUEST_CHANGE_PICTURE = 100;
	
	
	private LptFriend me;
	private TextView mFirstNameField;
	private TextView mLastNameField;
	private TextView mEmailAddressField;
	private TextView mPhoneNumberField;
	/**
	 * Set by checkFieldsState on every text change; isValidLooptUser and processUpdatedSettings
	 * read them, so on save they describe the fields as of the last edit rather than being
	 * recomputed.
	 */
	private boolean mNameChanged;
	private boolean mEmailChanged;
	private boolean mPhoneNumberChanged;
	/**
	 * Set by isValidLooptUser just before it returns false; the save handler shows it as a toast.
	 */
	private CharSequence mWarningMessage;
	
	private SettingTextWatcher textWatcher = new SettingTextWatcher();
	/**
	 * Static, so it is shared by every instance of this screen; each onCreate overwrites it.
	 */
	private static LptMeSettingsManager settingsManager;
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);  
		setContentView(R.layout.activity_me_settings);
		
		// Registering here pairs with removeListener in onDestroy; without it handleMessage would
		// never receive the manager's failure or completion messages.
		settingsManager = CoreServices.getMeSettingsManager();
		settingsManager.addListener(this);
		// me may be null; then only a toast is shown, no listeners are attached and the fields
		// stay empty.
		me = CoreServices.getFriendDataManager().getMe();
		
		mFirstNameField = (TextView)findViewById(R.id.me_settings_first_name);
		mLastNameField = (TextView)findViewById(R.id.me_settings_last_name);
		mEmailAddressField = (TextView)findViewById(R.id.me_settings_email);
		mPhoneNumberField = (TextView)findViewById(R.id.me_settings_phone_number);		
		// checkFieldsState compares the phone text exactly as this formatter leaves it, character
		// for character, with the manager's stored number.
		mPhoneNumberField.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		
		
		if(me != null)
		{
			initializeScreen();
		}
		else
		{
			Toast.makeText(this, R.string.generic_error_no_information, Toast.LENGTH_LONG).show();
		}
	}
	
	//Display screen if there is all data available 
	private void initializeScreen()
	{
		// Fields are filled before the watchers below are attached, so the initial setText calls
		// do not run onFieldChanged.
		setUpTitleBar();
    	populateUserFields();
    	populatePhotoField();
    	populateActionPanel();
    	populateButtons();
    	
		// One watcher instance serves all four fields; any edit re-runs the full comparison of
		// every field.
		mFirstNameField.addTextChangedListener(textWatcher);
		mLastNameField.addTextChangedListener(textWatcher);
		mEmailAddressField.addTextChangedListener(textWatcher);
		mPhoneNumberField.addTextChangedListener(textWatcher);		
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		hideKeyboard();		
		
		//Request focus on any other fields besides editText so prevent keyboard poping up automatically 
		//at the first time entering the screen 
		findViewById(R.id.me_settings_choose_picture).requestFocus();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Assumes onCreate ran; settingsManager is static and may have been replaced by a newer
		// instance of this screen. Only this screen's listener goes: the Me tab registers once.
		settingsManager.removeListener(this);
	}
	
	private void setUpTitleBar()
	{
    	View titleBar = findViewById(R.id.loopt_global_bar);
    	View menuIcon = findViewById(R.id.main_menu);
    	menuIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				FlurryManager.traceEvent("Global_Main_Menu_Button", 
						FlurryManager.getMapTuple("Calling_From", 
								"My_Settings"));
				
				Intent intent = new Intent("android.intent.action.loopt.mainmenu");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);						
				// finish only schedules the close, so startActivity on the next line still runs.
				finish();
				startActivity(intent);
			}
		});
    	
    	TextView titleText = (TextView)titleBar.findViewById(R.id.screen_title);
    	titleText.setText(getString(R.string.settings_me_screen_title));
        titleBar.findViewById(R.id.right_button_separator).setVisibility(View.GONE);     	
	}

	/**
	 * Recomputes the three flags through haveFieldsChanged and shows the save/discard bar only
	 * while at least one differs; e.g. typing a letter into the last name shows it, deleting that
	 * letter hides it again.
	 */
	protected void onFieldChanged()
	{
		if(haveFieldsChanged())
		{
			findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.bottom_bar).setVisibility(View.GONE);
		}		
	}
    
    private void populateButtons()
    {
    	findViewById(R.id.me_settings_choose_picture).setOnClickListener(new View.OnClickListener() 
    	{
			public void onClick(View v) 
			{
				// The result comes back in onActivityResult under REQUEST_CHANGE_PICTURE.
				startActivityForResult(new Intent("android.intent.action.loopt.setprofile"), REQUEST_CHANGE_PICTURE);
			}
		});
    	findViewById(R.id.me_settings_log_out).setOnClickListener(new View.OnClickListener() 
    	{
			public void onClick(View v) 
			{
				showLogoutWarning();
			}
		});
    	findViewById(R.id.me_settings_password).setOnClickListener(new View.OnClickListener() 
    	{
			public void onClick(View v) 
			{
				startActivity(new Intent("android.intent.action.loopt.setting.changepassword"));
			}
		});    	
    }
    
    private void populateActionPanel()
    {
    	findViewById(R.id.save).setOnClickListener(new View.OnClickListener() 
    	{
			public void onClick(View v) 
			{
				// Validation uses the flags from the last text change; fields that did not change
				// are not checked at all.
				if(isValidLooptUser())
				{
					// Only the password path calls showSpinner(true); ALL_CHANGES_DEQUEUED hides
					// the spinner in either case.
					if(!mEmailChanged && !mPhoneNumberChanged)
					{
						//If only name is changed or nothing is changed, update without asking for password confirm
						processUpdatedSettings();						
					}
					else
					{
						//if email address or phone number is changed, require the user to enter password to confirm 
						showPasswordPrompt(false);
					}
				}
				else
				{
					Toast.makeText(LptMeSettingsActivity.this, mWarningMessage, Toast.LENGTH_SHORT).show();
				}	
			}
		});
    	findViewById(R.id.discard).setOnClickListener(new View.OnClickListener() 
    	{
			public void onClick(View v) 
			{
				// Resetting the text also fires the watchers; the explicit onFieldChanged then
				// re-evaluates the bar after the reset.
				populateUserFields();
				onFieldChanged();
			}
		});    	
    }
    
    /**
     * Checks only the groups whose flag is set and stops at the first problem, storing the warning
     * in mWarningMessage and moving focus to that field; e.g. with only the email changed, the
     * name and phone checks are skipped.
     */
    public boolean isValidLooptUser()
    {
    	String firstName = mFirstNameField.getText().toString();
    	String lastName = mLastNameField.getText().toString();
    	String email = mEmailAddressField.getText().toString();
    	String phoneString = mPhoneNumberField.getText().toString();
    	// The parsed number feeds the phone checks below, where -1 is treated as no number parsed.
    	long phoneNumber = LptUtil.getPhoneNumberFromString(phoneString);  	
    	
    	if(mNameChanged)//first name or last name is changed 
    	{
    		if(firstName == null || firstName.trim().length() == 0)//Empty first name
    		{
    			mWarningMessage = getResources().getText(R.string.registry_input_warning_firstname_empty);
    			mFirstNameField.requestFocus();
    			return false;
    		}   		
    		if(lastName == null || lastName.trim().length() == 0)//Empty last name
    		{
    			mWarningMessage = getResources().getText(R.string.registry_input_warning_lastname_empty);
    			mLastNameField.requestFocus();
    			return false;
    		}    		
    	}    	
    	
    	if(mEmailChanged)
    	{
	    	//Invalid email
	    	if(email == null || email.trim().length() == 0)
	    	{
	    		mWarningMessage = getResources().getText(R.string.registry_input_warning_email_empty);
	    		mEmailAddressField.requestFocus();
	    		return false;
	    	}
	    	if(!LptUtil.isValidEmail(email))
	    	{
	    		mWarningMessage = getResources().getText(R.string.registry_input_warning_bogus_email);
	    		mEmailAddressField.requestFocus();
	    		return false;
	    	}    	
    	}
    	
    	if(mPhoneNumberChanged)
    	{
	    	//Invalid mobile number
	    	if(!LptUtil.isValidPhoneNumber(phoneNumber, DeviceInfo.isInternationalDevice(this)) 
	    			&& phoneNumber != -1) 
			{
				// The warning text depends on whether the device counts as international, the same
				// test passed to isValidPhoneNumber.
				mWarningMessage = getResources().getText(DeviceInfo.isInternationalDevice(this) 
						? R.string.registry_input_warning_phone_invalid_itl 
						: R.string.registry_input_warning_phone_invalid);
	    		mPhoneNumberField.requestFocus();
				return false;
			}
			
			// Text that parses to -1 is rejected unless the field is empty, so a cleared phone
			// field passes both checks while non-empty text that yields -1 does not.
			if(phoneString.length() > 0 && phoneNumber == -1)
	    	{
				mWarningMessage = getResources().getText(DeviceInfo.isInternationalDevice(this) 
						? R.string.registry_input_warning_phone_invalid_itl 
						: R.string.registry_input_warning_phone_invalid);
	    		mPhoneNumberField.requestFocus();
				return false;	
	    	}
    	}
    	
    	return true;
    }
    
    /**
     * Resets all three flags, then compares each field with its stored value: names and email with
     * the me record, phone with the manager's number. The comparison is exact, so an added space
     * counts as a change.
     */
    private void checkFieldsState()
    {
    	mNameChanged = false;
    	mEmailChanged = false;
    	mPhoneNumberChanged = false;
    	
    	if(!mFirstNameField.getText().toString().equals(me.getFirstName()))
    	{
    		mNameChanged = true;
    	}   	
    	else if(!mLastNameField.getText().toString().equals(me.getLastName()))
    	{
    		mNameChanged = true;
    	}
    	if(!mEmailAddressField.getText().toString().equals(me.getEmail()))
    	{
    		mEmailChanged = true;
    	}
		String phoneNumber = mPhoneNumberField.getText().toString();
		if(!phoneNumber.equals(settingsManager.getPhoneNumber()))
		{
			mPhoneNumberChanged = true;
		}
    }
    
    protected boolean haveFieldsChanged()
    {
    	checkFieldsState();
		return mNameChanged || mEmailChanged || mPhoneNumberChanged; 
    }
    
    /**
     * Builds a new dialog on every call; a wrong password reopens it with isRetry true, which
     * swaps the label text, and this repeats until the password matches or the user cancels.
     */
    private void showPasswordPrompt(boolean isRetry)
    {		
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		View dialogTitle = LayoutInflater.from(this).inflate(R.layout.dialog_title, null);
		((TextView)dialogTitle.findViewById(R.id.dialog_title_text)).setText(R.string.confirm_password_dialog_title);
		builder.setCustomTitle(dialogTitle);		
		
		final View body = LayoutInflater.from(this).inflate(R.layout.item_me_settings_password_confirm, null);		
    	
		if(isRetry)
    	{
    		((TextView)body.findViewById(R.id.me_settings_dialog_password_label)).setText(R.string.setting_password_prompt_invalid);
    	}
    	builder.setView(body);
    	
    	builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() 
    	{					
			public void onClick(DialogInterface dialog, int which) 
			{
				// The entered text is compared locally with the password held in the user state;
				// only an exact match shows the spinner and saves.
				if(((TextView)body.findViewById(R.id.me_settings_dialog_password_confirm)).getText().toString()
						.equals(CoreServices.getUserState().getPassword()))
				{
					showSpinner(true);
					processUpdatedSettings();						
				}	
				else
				{
					showPasswordPrompt(true);
				}
			}
		});
    	// Cancel just closes the dialog; nothing is saved and the flags and bar stay as they were.
    	builder.setNegativeButton("Cancel", null);
    	builder.create().show();    	
    }
    
	private void showLogoutWarning()
	{
		new AlertDialog.Builder(this)
		.setCustomTitle(LptUtil.getCustomDialogTitle(this, R.string.settings_logout_title))
		.setMessage(getString(R.string.settings_logout_message))
		.setCancelable(false)
		.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				settingsManager.doLogout(LptMeSettingsActivity.this);					
			}
		})
		.setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		})
		.create().show();
	}
    
    /**
     * Sends only the changed groups to the manager, both names together when either changed, then
     * logs one analytics event with a True or False entry per group. Results arrive later through
     * handleMessage.
     */
    protected void processUpdatedSettings()
    {	
    	if(mNameChanged)
    	{
    		settingsManager.updateUsername(mFirstNameField.getText().toString(), mLastNameField.getText().toString());
    	}
    	if(mEmailChanged)
    	{
    		settingsManager.updateEmailAddress(mEmailAddressField.getText().toString());
    	}
    	
    	if(mPhoneNumberChanged)
    	{
    		settingsManager.updateMobileNumber(mPhoneNumberField.getText().toString());    		
    	}
    	
    	HashMap<String, String> flurryMap = new HashMap<String, String>(5);
    	flurryMap.put("Me_Settings_Name_Updated", mNameChanged ? "True" : "False");
    	flurryMap.put("Me_Settings_Email_Updated", mEmailChanged ? "True" : "False");
    	flurryMap.put("Me_Settings_Phone_Updated", mPhoneNumberChanged ? "True" : "False");
    	
    	FlurryManager.traceEvent("Me_Settings_Updated", flurryMap);
    }
    
    public void showSpinner(final boolean visible)
    {
    	// Posts to the UI thread so callers on any thread can use it.
    	runOnUiThread(new Runnable() 
    	{
			public void run() 
			{
				findViewById(R.id.loading).setVisibility(visible ? View.VISIBLE : View.GONE);		
			}
		});
    	
    }
    
    /**
     * Reloads all four fields from the stored values, dropping unsaved edits; once the watchers
     * are attached, each setText also triggers onFieldChanged.
     */
    private void populateUserFields()
    {
    	mEmailAddressField.setText(me.getEmail());
    	mFirstNameField.setText(me.getFirstName());
    	mLastNameField.setText(me.getLastName());
    	mPhoneNumberField.setText(settingsManager.getPhoneNumber());
    }
    
    protected void populatePhotoField()
    {
    	LptImageView photoView = (LptImageView)findViewById(R.id.me_settings_profile_icon);
    	if(me != null)
    	{
    		photoView.loadImage(me.getPictureId().getBytes(), (byte)0);	
    	}
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) 
	{
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);  

		// Only a successful upload, signalled by PHOTO_UPDATED, refreshes the photo; a cancel or
		// any other result is ignored.
		if(requestCode == REQUEST_CHANGE_PICTURE && resultCode == SetProfileImageActivity.PHOTO_UPDATED)
		{
			// The view then reloads from me's picture id, which SetProfileImageActivity sets on
			// the user's record before returning PHOTO_UPDATED.
			settingsManager.notifyPhotoChanged();
			
			runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					//Refresh the profile photo shown on this screen
					populatePhotoField();
				}
			});
			
		}
	}

	@Override
	public Object handleMessage(int serviceID, int messageID, Object data) 
	{
		if(serviceID == ServiceRegistry.SERVICE_ME_SETTING_MANAGER)
		{
			if(messageID == LptMeSettingsManager.NAME_UPDATE_FAILURE)
			{
				showToast(LptMeSettingsManager.NAME_UPDATE_FAILURE);
			}

			if(messageID == LptMeSettingsManager.EMAIL_UPDATE_FAILURE)
			{
				showToast(LptMeSettingsManager.EMAIL_UPDATE_FAILURE);
			}
						
			if(messageID == LptMeSettingsManager.PHONE_UPDATE_FAILURE)
			{
				showToast(LptMeSettingsManager.PHONE_UPDATE_FAILURE);
			}
			
			// The spinner is cleared here; the manager sends 10 after failures too, once no change
			// is pending.
			if(messageID == LptMeSettingsManager.ALL_CHANGES_DEQUEUED)
			{	
				// UI work is posted to the main thread whatever thread delivers the message; the
				// fields are reloaded from the stored values, dropping whatever was typed, and the
				// bar is re-evaluated.
				runOnUiThread(new Runnable() 
				{
					public void run() 
					{
						showSpinner(false);	
						populateUserFields();
						onFieldChanged();
						hideKeyboard();
					}
				});						
			}
		}
		
		return null;
	}

	/**
	 * Callers pass one of the three failure codes; any other value would leave the toast text
	 * empty.
	 */
	private void showToast(int errorCode)
	{
		String toastText = "";
		switch(errorCode)
		{
			case  LptMeSettingsManager.NAME_UPDATE_FAILURE:
				toastText = getString(R.string.settings_me_name_update_failure);
				break;
			case  LptMeSettingsManager.EMAIL_UPDATE_FAILURE:
				toastText = getString(R.string.settings_me_email_update_failure);
				break;
			case  LptMeSettingsManager.PHONE_UPDATE_FAILURE:
				toastText = getString(R.string.settings_me_phone_update_failure);
				break;
		}
		
		final String toast = toastText;
		runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				Toast.makeText(LptMeSettingsActivity.this, toast, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	private void hideKeyboard()
	{
		//Hide the soft keyboard
	    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    // Uses the first-name field's window token, which belongs to this screen's window
	    // whichever field has focus.
	    imm.hideSoftInputFromWindow(mFirstNameField.getWindowToken(), 0);
	}
	
	/**
	 * Only afterTextChanged does work, so every edit, paste or setText re-evaluates the bar after
	 * the text has settled.
	 */
	private class SettingTextWatcher implements TextWatcher
	{

		@Override
		public void afterTextChanged(Editable s) 
		{
			onFieldChanged();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) 
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) 
		{
		}		
	}
}
