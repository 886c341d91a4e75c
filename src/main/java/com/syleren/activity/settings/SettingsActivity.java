/*
 * Runs the settings screen, where each of seven alert preferences cycles among off, push, email
 * and both, next to entries for linkup, auto alerts, Facebook login and support. Edits go into the
 * setting manager's new setting state while its current state holds the loaded or saved values,
 * and a bottom bar with Save and Discard shows whenever the two differ. Save hands the activity to
 * the setting manager, which reports back through notifySaveFinished. Setting and image messages
 * arrive through handleMessage, Facebook results through onFacebookStatus and email packet results
 * through networkEvent. Photos picked or taken come back through onActivityResult and are stored
 * as JPEG bytes on the new state.
 */
package com.syleren.activity.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.handlers.FacebookManager;
import com.facebook.handlers.IFBListener;
import com.syleren.LooptApplication;
import com.syleren.R;
import com.syleren.activity.main.RootActivity;
import com.syleren.data.SettingState;
import com.syleren.data.friend.LptFriend;
import com.syleren.extension.MultipleStateButtonPreference;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.managers.DataProxy;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.ImageManager;
import com.syleren.managers.SettingDataManager;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.SetEmailAddressPacket;
import com.syleren.service.CoreServices;
import com.syleren.service.LptC2DMReceiver;
import com.syleren.util.ImageUtilities;
import com.syleren.util.LptUtil;

import java.io.ByteArrayOutputStream;

public class SettingsActivity extends PreferenceActivity implements ILptServiceListener, IFBListener,
		ILptNetworkListener
{
	private static final String TAG = SettingsActivity.class.getSimpleName();

	/**
	 * Request codes for startActivityForResult and dialog ids for onCreateDialog are separate
	 * number spaces, so a request code and a dialog id may share a value, as 3 does here.
	 */
	private static final int TAKE_PHOTO_REQUEST_CODE = 2;
	private static final int PHOTO_REQUEST_CODE = 1;
	private static final int REQUEST_LINK_REQUEST_CODE = 6;

	private static final int DIALOG_ALERT_NO_LOCATION_PROVIDER = 3;
	private static final int DIALOG_LOGOUT_CONFIRMATION = 1;
	private static final int REQUEST_SET_AUTO_ALERTS = 3;
	private static final int REQUEST_SET_BLOCKED_FRIENDS = 4;
	private static final String ADDITIONAL_SUPPORT_URL = "http://www.appsite.example/help";

	/**
	 * One button per alert type; each maps to a fixed index of SettingState#textAlerts in
	 * onPreferenceTreeClick and applyStateToUI, which must agree.
	 */
	private MultipleStateButtonPreference tbSmsComment;
	private MultipleStateButtonPreference tbSmsInvite;
	private MultipleStateButtonPreference tbSmsPing;
	private MultipleStateButtonPreference tbSmsFriendAlerts;
	private MultipleStateButtonPreference tbSmsCheckin;
	private MultipleStateButtonPreference tbSmsInviteAccepted;
	private MultipleStateButtonPreference tbSmsRewardAlerts;

	private Preference mFBLoginPreference;
	private FacebookManager mFacebookManager;
	private Preference mAutoAlertsPreference;
	private Preference mLooptLinkup;

	private Preference mAdditionalSupportPreference;

	private SettingDataManager mSettingManager;
	private View mBottomBarView;
	private Button mSaveButton;
	private Button mDiscardButton;
	private View mSavingSpinnerView;
	/**
	 * True from saveSettings until the setting manager calls notifySaveFinished.
	 */
	private boolean isSavingRightNow;

	/**
	 * Read once and cleared by shouldFocusOnSetPhoto(), so each time it is set only the first
	 * check sees true.
	 */
	public static boolean shouldFocusOnSetPhoto = false;

	/**
	 * These values equal both the button state index and the value stored in textAlerts, so 2
	 * means email on the button and 2 in the array.
	 */
	private static final int ALERT_STATE_OFF = 0;
	private static final int ALERT_STATE_PNS = 1;
	private static final int ALERT_STATE_EMAIL = 2;
	private static final int ALERT_STATE_BOTH = 3;

	// Labels of the alert button states, indexed by ALERT_STATE_*
	private static final String[] mAlertStates = new String[]
	{ "OFF", "PUSH", "EMAIL", "BOTH" };

	/**
	 * Preference keys resolved from string resources in onCreate and used to look up the buttons.
	 */
	private CharSequence keySmsComment;
	private CharSequence keySmsInvite;
	private CharSequence keySmsPing;
	private CharSequence keySmsFriendAlerts;
	private CharSequence keySmsCheckin;
	private CharSequence keySmsInviteAccepted;
	private CharSequence keyRewardAlert;
	private CharSequence keyLooptLinkup;

	/**
	 * This function is to check and warn the user to input email preference in order to turn on the
	 * corresponding email alerts.
	 * 
	 * @param isEmailOnly
	 *            whether it's an email only setting
	 */
	private void checkAndWarnAlerts(boolean isEmailOnly)
	{
		// The toast shows only when the stored email is empty and the caller passed true; with
		// false it never shows.
		if (CoreServices.getUserState().getEmail().equals("") && isEmailOnly)
		{
			// No user email available, so email alerts can't be turned on
			Toast.makeText(this, R.string.alert_toast_needs_email, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shared by all seven alert buttons; returning false vetoes the new state, and the listener
	 * then forces the button back to OFF itself.
	 */
	private Preference.OnPreferenceChangeListener alertsListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			boolean emailAvailable = !CoreServices.getUserState().getEmail().equals("");
			boolean allowChange = true;

			if (newValue instanceof Integer)
			{
				Integer newValueInt = (Integer) newValue;

				if (preference instanceof MultipleStateButtonPreference)
				{
					MultipleStateButtonPreference multiPreference;
					multiPreference = (MultipleStateButtonPreference) preference;
					// Email alone needs an address; with none the button is reset to OFF and the
					// change is refused.
					if ((newValueInt == ALERT_STATE_EMAIL) && !emailAvailable)
					{
						multiPreference.setState(ALERT_STATE_OFF);
						allowChange = false;
					}
					else
					{
						// Catch specific requests for notifications, then refresh (or possibly
						// disable) service
						if (newValueInt == ALERT_STATE_BOTH || newValueInt == ALERT_STATE_PNS)
						{
							// THIS WILL REFRESH ALL C2DM REGISTRATIONS
							LptC2DMReceiver.refreshAppC2DMRegistrationState(LooptApplication.getApplication(), true);
						}
						// Both PNS and Email needs an email address as well
						if (newValueInt == ALERT_STATE_BOTH)
						{
							if (!emailAvailable)
							{
								multiPreference.setState(ALERT_STATE_OFF);
								allowChange = false;
							}
						}
					}
				}
			}
			return allowChange;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before content is set, so this comes before
		// super.onCreate and setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		mSettingManager = CoreServices.getSettingDataManager();
		// Settings are loaded before any state is read, since the photo binding and the bar check
		// below both compare the new and current states.
		mSettingManager.loadSettings();

		setContentView(R.layout.activity_settings);
		addPreferencesFromResource(R.xml.loopt_preferences);

		populateGlobalTitleBar();

		mSavingSpinnerView = findViewById(R.id.saving_spinner);

		// Set up the changes alert bar
		mBottomBarView = findViewById(R.id.bottom_bar);
		mSaveButton = (Button) findViewById(R.id.save);
		mDiscardButton = (Button) findViewById(R.id.discard);
		mSaveButton.setOnClickListener(mSaveClickListener);
		mDiscardButton.setOnClickListener(mDiscardClickListener);

		keySmsComment = getResources().getText(R.string.setting_sms_comment_key);
		keySmsInvite = getResources().getText(R.string.setting_sms_invitation_key);
		keySmsPing = getResources().getText(R.string.setting_sms_pingpong_key);
		keySmsFriendAlerts = getResources().getText(R.string.setting_sms_friendalerts_key);
		keySmsCheckin = getResources().getText(R.string.setting_sms_checkin_key);
		keySmsInviteAccepted = getResources().getText(R.string.setting_sms_invitation_accepted_key);
		keyRewardAlert = getResources().getText(R.string.setting_sms_rewardalerts_key);
		keyLooptLinkup = getResources().getText(R.string.setting_linkup_preference_key);

		mLooptLinkup = findPreference(keyLooptLinkup);

		tbSmsComment = (MultipleStateButtonPreference) findPreference(keySmsComment);
		tbSmsInvite = (MultipleStateButtonPreference) findPreference(keySmsInvite);
		tbSmsPing = (MultipleStateButtonPreference) findPreference(keySmsPing);
		tbSmsFriendAlerts = (MultipleStateButtonPreference) findPreference(keySmsFriendAlerts);
		tbSmsCheckin = (MultipleStateButtonPreference) findPreference(keySmsCheckin);
		tbSmsInviteAccepted = (MultipleStateButtonPreference) findPreference(keySmsInviteAccepted);
		tbSmsRewardAlerts = (MultipleStateButtonPreference) findPreference(keyRewardAlert);

		tbSmsComment.setOnPreferenceChangeListener(alertsListener);
		tbSmsInvite.setOnPreferenceChangeListener(alertsListener);
		tbSmsPing.setOnPreferenceChangeListener(alertsListener);
		tbSmsFriendAlerts.setOnPreferenceChangeListener(alertsListener);
		tbSmsCheckin.setOnPreferenceChangeListener(alertsListener);
		tbSmsInviteAccepted.setOnPreferenceChangeListener(alertsListener);
		tbSmsRewardAlerts.setOnPreferenceChangeListener(alertsListener);

		// Every button starts at index 0 (OFF); the stored values are applied later by
		// applyStateToUI, which onResume calls.
		tbSmsComment.setStates(mAlertStates, 0);
		tbSmsInvite.setStates(mAlertStates, 0);
		tbSmsPing.setStates(mAlertStates, 0);
		tbSmsFriendAlerts.setStates(mAlertStates, 0);
		tbSmsCheckin.setStates(mAlertStates, 0);
		tbSmsInviteAccepted.setStates(mAlertStates, 0);
		tbSmsRewardAlerts.setStates(mAlertStates, 0);

		mFacebookManager = CoreServices.getCoreService().getFacebookManager();
		mFacebookManager.addFBListener(this);
		mFBLoginPreference = (Preference) findPreference("login_facebook");

		// The title reflects the session at creation time; onFacebookStatus flips it later on
		// logout or server link.
		if (false == mFacebookManager.isFacebookSessionValid(this))
		// isFacebookSessionValid will check if we have a session now
		{
			mFBLoginPreference.setTitle(getString(R.string.settings_login_fb_title));
		}
		else
		{
			mFBLoginPreference.setTitle(getString(R.string.settings_logout_fb_title));
		}
		mAutoAlertsPreference = (Preference) findPreference("auto-alerts");

		LptFriend me = CoreServices.getFriendDataManager().getMe();

		if (null != me)
		{
			// If the picture is already ready it is bound now; otherwise this activity, passed as
			// listener, gets MSG_IMAGE_LOADED in handleMessage and stores it there.
			DataProxy dp = CoreServices.getImageManager().getImage(me.getPictureId().getBytes(),
					(byte) 0, this);
			if (dp.getStatus() == DataProxy.STATUS_READY
					|| dp.getStatus() == DataProxy.STATUS_CACHE_DATA_READY)
			{
				bindBmpToSettingState((Bitmap) dp.data, mSettingManager.getNewSettingState());
				// The photo is copied into the current state too, so loading the existing picture
				// is not counted as an unsaved change.
				mSettingManager.getCurrentSettingState().mergePhotoSettingsFrom(
						mSettingManager.getNewSettingState());
			}
			String myEmail = me.getEmail();
			// The server record wins: its email and phone overwrite the locally stored values when
			// they differ.
			if (null != myEmail && !myEmail.equals(CoreServices.getUserState().getEmail()))
			{
				// Save server email to prefs if local differs
				CoreServices.getUserState().setEmail(myEmail);
			}
			String myPhone = me.getMobile();
			if (!CoreServices.getUserState().getPhoneNumber().equals(myPhone))
			{
				CoreServices.getUserState().setPhoneNumber(myPhone);
			}
		}

		// Makes the two states match before the bar is checked, so the bar starts hidden when
		// nothing has been edited.
		mSettingManager.syncNewStateToOld();
		showOrHideChangesBar();

		// Registers for setting manager messages delivered to handleMessage; onDestroy removes it.
		mSettingManager.addSettingDataListener(this);
		mAdditionalSupportPreference = (Preference) findPreference("additional_support");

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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Held-down menu key repeats (repeat count above 0) are consumed; only the first press
		// reaches the superclass.
		if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.getRepeatCount() > 0))
		{
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Drops the listeners registered in onCreate and onResume so the managers stop calling
		// back into a destroyed activity.
		mSettingManager.removeSettingDataListener(this);
		mFacebookManager.removeFBListener(this);
		CoreServices.getFriendDataManager().removeFriendDataListener(this);
	}

	private void populateGlobalTitleBar()
	{
		// Set the global title bar
		View globalBar = findViewById(R.id.loopt_global_bar);
		TextView view = (TextView) findViewById(R.id.screen_title);
		view.setText("Settings");

		// Set the main menu button
		View mainMenu = globalBar.findViewById(R.id.main_menu);
		mainMenu.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FlurryManager.traceEvent("Global_Main_Menu_Button", FlurryManager.getMapTuple("Calling_From",
						"Settings"));
				Intent intent = new Intent("android.intent.action.loopt.mainmenu");
				// CLEAR_TOP brings an existing main menu to the front and removes activities above
				// it instead of stacking a new copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
	}

	/**
	 * Compresses the bitmap as JPEG at quality 90 into the state's photo bytes; any exception,
	 * such as a null bitmap, is swallowed and leaves the old bytes in place.
	 */
	private void bindBmpToSettingState(Bitmap bmp, SettingState state)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
			state.profilePhotoBytes = bytes.toByteArray();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Update the alert buttons from the new settings values.
	 */
	private void applyStateToUI()
	{
		// Indices: 0 invite, 1 invite accepted, 2 comment, 4 ping, 5 friend alerts, 6 check-in, 7
		// reward alerts; these must match onPreferenceTreeClick.
		tbSmsComment.setState(getButtonStateFromSettingsState(2));
		tbSmsPing.setState(getButtonStateFromSettingsState(4));
		tbSmsInvite.setState(getButtonStateFromSettingsState(0));
		tbSmsCheckin.setState(getButtonStateFromSettingsState(6));
		tbSmsInviteAccepted.setState(getButtonStateFromSettingsState(1));
		tbSmsFriendAlerts.setState(getButtonStateFromSettingsState(5));
		tbSmsRewardAlerts.setState(getButtonStateFromSettingsState(7));
	}

	/**
	 * Update the nothing changes bar according to whether the hard disk settings and in-memory
	 * settings are the same.
	 */
	private void showOrHideChangesBar()
	{

		// Visible only while the new state differs from the current one, for example after a
		// button moves from OFF to PUSH without saving.
		if (mSettingManager.getNewSettingState().isEqualTo(mSettingManager.getCurrentSettingState()))
		{
			mBottomBarView.setVisibility(View.GONE);
		}
		else
		{
			mBottomBarView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Read the alert status from settings in memory and translate it to be a button state.
	 * 
	 * @param alertType
	 *            the alert type, an index into SettingState#textAlerts.
	 */
	private int getButtonStateFromSettingsState(int alertType)
	{
		int alertStatus = mSettingManager.getNewSettingState().textAlerts[alertType];
		int buttonState = 0;

		// Values 0 to 3 map to the same button state; any other value, for example 5, shows as
		// OFF.
		switch (alertStatus)
		{
		case 0:
			buttonState = ALERT_STATE_OFF;
			break;
		case 1:
			buttonState = ALERT_STATE_PNS;
			break;
		case 2:
			buttonState = ALERT_STATE_EMAIL;
			break;
		case 3:
			buttonState = ALERT_STATE_BOTH;
			break;
		default:
			buttonState = 0;
			break;
		}
		return buttonState;

	}

	/**
	 * Apply a single button state to the SettingState object in memory. The SettingState object can then
	 * be saved to disk and/or run to network, and the UI can use it.
	 * 
	 * @param alertType
	 *            the alert type, an index into SettingState#textAlerts.
	 * @param buttonState
	 *            the multi-button preference button number
	 */
	private void applyChangeToAlertFlags(int alertType, int buttonState)
	{
		// Cleared first so every branch leaves exactly one value; OFF relies on this reset to
		// store 0.
		mSettingManager.getNewSettingState().textAlerts[alertType] = 0;
		if (buttonState == ALERT_STATE_OFF)
		{
			// do nothing
		}
		else if (buttonState == ALERT_STATE_PNS)
		{
			mSettingManager.getNewSettingState().textAlerts[alertType] = 1;
		}
		else if (buttonState == ALERT_STATE_EMAIL)
		{
			mSettingManager.getNewSettingState().textAlerts[alertType] = 2;
		}
		else
		{
			// Any button state outside 0 to 3 throws, so a button with more than four states would
			// crash here.
			if (buttonState == ALERT_STATE_BOTH)
			{
				mSettingManager.getNewSettingState().textAlerts[alertType] = 3;
			}
			else
				// Master has, SOMEHOW, pressed a button we can't parse
				throw new RuntimeException("How could this happen?!");
		}

	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		// Each alert branch reads the button's state after the click and writes it into the new
		// state at that alert's index.
		if (preference == tbSmsComment)
		{
			checkAndWarnAlerts(false);

			applyChangeToAlertFlags(2, tbSmsComment.getState());
		}
		else if (preference == tbSmsInvite)
		{
			checkAndWarnAlerts(false);
			applyChangeToAlertFlags(0, tbSmsInvite.getState());
		}
		else if (preference == tbSmsPing)
		{
			checkAndWarnAlerts(false);

			applyChangeToAlertFlags(4, tbSmsPing.getState());
		}
		else if (preference == tbSmsCheckin)
		{
			checkAndWarnAlerts(false);
			applyChangeToAlertFlags(6, tbSmsCheckin.getState());

		}
		else if (preference == tbSmsInviteAccepted)
		{
			checkAndWarnAlerts(false);
			applyChangeToAlertFlags(1, tbSmsInviteAccepted.getState());
		}
		else if (preference == tbSmsFriendAlerts)
		{
			checkAndWarnAlerts(false);
			applyChangeToAlertFlags(5, tbSmsFriendAlerts.getState());
		}
		else if (preference == tbSmsRewardAlerts)
		{
			checkAndWarnAlerts(false);
			applyChangeToAlertFlags(7, tbSmsRewardAlerts.getState());
		}
		else if (preference == mLooptLinkup)
		{
			// Open the linkup settings screen
			Intent intent_linkup_setting = new Intent("android.intent.action.loopt.setting.twitter");
			intent_linkup_setting.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent_linkup_setting);
		}
		else if (preference == mAutoAlertsPreference)
		{
			// More than one friend is needed, so with exactly one friend the toast is shown
			// instead of the alerts screen.
			int numFriends = CoreServices.getFriendDataManager().getLooptFriendSize();
			if (numFriends > 1)
			{
				Intent intent = new Intent("android.intent.action.loopt.friendsalertsactivity");
				startActivityForResult(intent, REQUEST_SET_AUTO_ALERTS);
				// This early return skips the bar update, the UI refresh and the superclass call
				// below.
				return true; // Return immediately, and button enablements will occur within the
								// REQUEST_SET_AUTO_ALERTS intent handler
			}
			else
				Toast.makeText(this, R.string.alert_dialog_user_has_no_friends, Toast.LENGTH_LONG).show();
		}
		else if (preference == mFBLoginPreference)
		{
			// Logging out also clears the stored Facebook friends and releases the manager's
			// resources; the title changes later in onFacebookStatus.
			if (!mFacebookManager.isFacebookSessionValid(this))
				mFacebookManager.login(this);
			else
			{
				mFacebookManager.logout(this);
				CoreServices.getFriendDataManager().setFacebookFriends(null);
				CoreServices.getCoreService().getFacebookManager().releaseResource();
			}
		}
		else if (preference == mAdditionalSupportPreference)
		{
			CoreServices.getPlatformInvoker().browser(ADDITIONAL_SUPPORT_URL);
		}

		// Runs after every click, including non-alert entries, so the bar always reflects the
		// latest edit.
		if (mSettingManager.getNewSettingState().isEqualTo(mSettingManager.getCurrentSettingState()))
		{
			mBottomBarView.setVisibility(View.GONE);
		}
		else
		{
			mBottomBarView.setVisibility(View.VISIBLE);
		}

		// Resets every button from the new state, so the buttons always show what is stored rather
		// than their own state.
		applyStateToUI();

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	private View.OnClickListener mSaveClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int emailAlertsFlagsWithoutEvents = 0;
			// Counts alerts set to email only (value 2) before the save starts.
			for (int i = 0; i < mSettingManager.getNewSettingState().textAlerts.length; i++)
			{
				if (mSettingManager.getNewSettingState().textAlerts[i] == 2)
					emailAlertsFlagsWithoutEvents++;
			}

			saveSettings();
		}
	};

	private View.OnClickListener mDiscardClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Reverts pending edits, then hides the bar directly because afterwards the states are
			// expected to match.
			mSettingManager.syncNewStateToOld();
			applyStateToUI();
			mBottomBarView.setVisibility(View.GONE);
		}
	};

	private void saveSettings()
	{
		// The spinner stays until notifySaveFinished hides it; the manager is given this activity
		// to report the result.
		mSavingSpinnerView.setVisibility(View.VISIBLE);
		isSavingRightNow = true;
		mSettingManager.saveSettings(this);
	}

	/**
	 * Callback from the setting manager for whether the net save worked or not
	 * 
	 * @param wasCompleteSuccess
	 * @param failureMessage
	 */
	public void notifySaveFinished(boolean wasCompleteSuccess, String failureMessage)
	{
		isSavingRightNow = false;
		// Posted with runOnUiThread so views are touched on the main thread whichever thread
		// delivers the callback.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				applyStateToUI();
				mSavingSpinnerView.setVisibility(View.GONE);
				// A failure shows a non-cancelable dialog with the manager's message; the bar is
				// then re-checked, since a failed save may leave the states different.
				if (!wasCompleteSuccess)
				{
					AlertDialog acceptDialog = new AlertDialog.Builder(SettingsActivity.this)
							.setCustomTitle(
									LptUtil.getCustomDialogTitle(SettingsActivity.this,
											R.string.network_error_dialog_title)).setMessage(failureMessage)
							.setCancelable(false)
							.setPositiveButton(R.string.alert_dialog_dismiss, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
								}
							}).create();
					acceptDialog.show();
				}
				if (mSettingManager.getNewSettingState()
						.isEqualTo(mSettingManager.getCurrentSettingState()))
				{
					mBottomBarView.setVisibility(View.GONE);
				}
				else
				{
					mBottomBarView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Counts setting manager messages that merged server alert settings into the new state.
	 */
	private int successPackets;

	@Override
	protected void onResume()
	{
		super.onResume();
		// Asks the friend data manager to refresh friend info with this activity as listener, then
		// re-applies stored alert states to the buttons.
		CoreServices.getFriendDataManager().getFriendsInfo(this, false);
		applyStateToUI();
	}

	public boolean shouldFocusOnSetPhoto()
	{
		if (shouldFocusOnSetPhoto)
		{
			shouldFocusOnSetPhoto = false;
			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == PHOTO_REQUEST_CODE && resultCode == RESULT_OK)
		{
			Uri photoUri = intent.getData();
			String imageFilePath = null;
			int imageRotation = 0;

			// Try to find the image_proxy path
			if (photoUri != null)
			{
				// Looks up the file path and EXIF orientation of the chosen image; if the query
				// finds no row, the path stays null and nothing is stored.
				Cursor cursor = getContentResolver().query(photoUri,
						new String[]
						{ android.provider.MediaStore.Images.ImageColumns.DATA,
								android.provider.MediaStore.Images.ImageColumns.ORIENTATION }, null, null,
						null);
				if (cursor != null)
				{
					if (cursor.moveToFirst())
					{
						imageFilePath = cursor.getString(0);
						imageRotation = cursor.getInt(1);
					}
					cursor.close();
				}
			}

			if (imageFilePath != null)
			{
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// The decoder rounds a sample size down to a power of two, so 5 acts as 4: a 2000
				// by 1600 photo decodes to 500 by 400 before scaling.
				opt.inSampleSize = 5;
				opt.inScaled = true;
				Bitmap bitmap = BitmapFactory.decodeFile(imageFilePath, opt);
				// Explicitly pass the width and height for the MAX photo candidate container
				bitmap = ImageUtilities.scaleAndRotate(bitmap, ImageManager.DEFAULT_IMAGE_WIDTH,
						ImageManager.DEFAULT_IMAGE_HEIGHT, imageRotation);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
				mSettingManager.getNewSettingState().profilePhotoBytes = bytes.toByteArray();
			}
		}
		else if (requestCode == TAKE_PHOTO_REQUEST_CODE && resultCode == RESULT_OK)
		{
			// The camera returns a small bitmap in the "data" extra; it is stored at JPEG quality
			// 100, and any failure leaves the photo bytes unchanged.
			Bitmap thumbnail = (Bitmap) intent.getExtras().get("data");
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
				mSettingManager.getNewSettingState().profilePhotoBytes = bytes.toByteArray();
			}
			catch (Exception e)
			{
			}
		}
		else if (requestCode == REQUEST_LINK_REQUEST_CODE)
		{
			if (resultCode == RESULT_OK)
			{
				// A successful link result refetches the link setting from the setting manager.
				CoreServices.getSettingDataManager().getLooptLinkSetting(this, true);
			}
			else
			{
				Toast.makeText(this, "Network Error.  Ensure that you have network coverage and try again.",
						Toast.LENGTH_LONG).show();
			}
		}
		// Handle auto-alert settings changing, and blocked friend changes
		else if ((requestCode == REQUEST_SET_AUTO_ALERTS && resultCode == RESULT_OK)
				|| (requestCode == REQUEST_SET_BLOCKED_FRIENDS && resultCode == RESULT_OK))
		{
			// Nothing to do here; the UI is refreshed below
		}
		else
		{
			// Every other result, including a canceled photo request, is handed to the Facebook
			// session so its login flow can finish.
			mFacebookManager.getFacebook().authorizeCallback(requestCode, resultCode, intent);
		}

		// Runs for every result so the buttons and the bar reflect a new photo or changed
		// settings.
		applyStateToUI();
		if (mSettingManager.getNewSettingState().isEqualTo(mSettingManager.getCurrentSettingState()))
		{
			mBottomBarView.setVisibility(View.GONE);
		}
		else
		{
			mBottomBarView.setVisibility(View.VISIBLE);
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog dialog;
		switch (id)
		{
		case DIALOG_LOGOUT_CONFIRMATION:
			dialog = new AlertDialog.Builder(this).setCustomTitle(LptUtil.getCustomDialogTitle(this,
					R.string.settings_logout_title)).setMessage(getString(R.string.settings_logout_message))
					.setCancelable(false).setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener()
					{
						// The dialog is dismissed first, then logout work is posted to the UI
						// thread: end the Facebook session, release services, blank the password,
						// clear Facebook friends and pending invitations, then log out through
						// RootActivity.
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();

							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									CoreServices.getCoreService().getFacebookManager()
											.invalidFacebookSession(getApplication());
									CoreServices.getCoreService().releaseResource();
									CoreServices.getCoreService().getFacebookManager().releaseResource();

									CoreServices.getUserState().setPassword("");
									CoreServices.getFriendDataManager().setFacebookFriends(null);
									CoreServices.getFriendDataManager().clearPendingInvitation();
									RootActivity.instance.logoutFromLoopt();
								}
							});

						}
					}).setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					}).create();
			break;
		case DIALOG_ALERT_NO_LOCATION_PROVIDER:
			dialog = new AlertDialog.Builder(this).setCustomTitle(
					LptUtil.getCustomDialogTitle(this, R.string.alert_no_location_provider_title)).setMessage(
					R.string.alert_no_location_provider).setCancelable(false).setPositiveButton(
					R.string.alert_dialog_yes, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dialog.dismiss();
							// Opens the system location source settings screen so the user can
							// turn on a provider.
							startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}
					}).setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.dismiss();
				}
			}).create();
			break;
		default:
			// Unknown ids return null, which tells the framework no dialog exists for that id.
			dialog = null;
		}
		return dialog;
	}

	@Override
	public Object handleMessage(int serviceID, int messageID, Object data)
	{
		// Server updates for text alerts are merged from the current state into the new state, so
		// pending edits pick up what the server now holds.
		if (serviceID == ServiceRegistry.SERVICE_SETTING_MANAGER)
		{
			switch (messageID)
			{
			case SettingDataManager.MSG_ALERTS_SETTING_CHANGED:
			{
				mSettingManager.getNewSettingState().mergeTextAlertsSettingsFrom(
						mSettingManager.getCurrentSettingState());
				successPackets++;
				break;
			}
			case SettingDataManager.MSG_FRIEND_ALERTS_SETTING_CHANGED:
			{
				// Friend alert settings are merged only when the new state has no auto-alert ids
				// yet, so ids already set are not overwritten.
				if (mSettingManager.getNewSettingState().autoAlertsIds == null)
				{
					mSettingManager.getNewSettingState().mergeFriendAlertSettingsFrom(
							mSettingManager.getCurrentSettingState());
					successPackets++;
				}
				break;
			}
			default:
				break;
			}
		}
		if (serviceID == ServiceRegistry.SERVICE_IMAGE_MANAGER)
		{
			switch (messageID)
			{
			case ImageManager.MSG_IMAGE_LOADED:
			{
				ImageManager.LooptCallbackImage backImage = (ImageManager.LooptCallbackImage) data;
				// A missing image or missing bytes leaves the photo unchanged.
				if (backImage == null || backImage.imageByte == null)
				{
					break;
				}
				mSettingManager.getNewSettingState().profilePhotoBytes = backImage.imageByte;
				// The loaded photo is copied into the current state as well, so it does not count
				// as an unsaved change.
				mSettingManager.getCurrentSettingState().mergePhotoSettingsFrom(
						mSettingManager.getNewSettingState());

				break;
			}
			default:
				break;
			}
		}
		// Every message, from any service, ends with a UI refresh on the main thread; the return
		// value is always null.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				applyStateToUI();
			}
		});
		return null;
	}

	@Override
	public void onFacebookStatus(final int serviceId, int statusCode, String message, Object data)
	{
		// handle all login/logout and invite friends
		if (statusCode == IFBListener.FB_STATUS_SUCCESS)
		{
			switch (serviceId)
			{
			case IFBListener.FB_SERVICE_LOGOUT:
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// After logout the entry offers login again and the stored Facebook
						// friends are cleared.
						mFBLoginPreference.setTitle(getString(R.string.settings_login_fb_title));
						CoreServices.getFriendDataManager().setFacebookFriends(null);
					}
				});
				break;
			}
			case IFBListener.FB_SERVICE_SERVER_LINKED:
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Once the account is linked on the server the entry offers logout.
						mFBLoginPreference.setTitle(getString(R.string.settings_logout_fb_title));
					}
				});
				break;
			}
			default:
				break;

			}
		}
		else if (statusCode == IFBListener.FB_STATUS_ERROR)
		{
			// Any error status shows the same toast, whichever Facebook service reported it.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(SettingsActivity.this,
							getString(R.string.invitation_status_message_code_4), Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	@Override
	public void networkEvent(int message, NetworkPacket packet)
	{
		// Only email packets are handled; message 0 is taken as success and any other value as
		// failure.
		if (packet instanceof SetEmailAddressPacket)
		{
			if (message == 0)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(SettingsActivity.this, R.string.setting_email_success,
								Toast.LENGTH_LONG).show();
					}
				});
			}
			else
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(SettingsActivity.this, R.string.setting_email_error,
								Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}
}
