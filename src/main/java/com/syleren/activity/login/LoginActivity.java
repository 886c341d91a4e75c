/*
 * Runs the sign-in screen: the user enters a phone number or email plus a password, the input is
 * checked locally, and a LoginPacket is sent through the CoreServices network provider. Replies
 * for login, password reset and upgrade checks all come back through networkEvent, which branches
 * on the packet type and either moves on to the main screens or shows feedback. The static fields
 * instance and state are shared with the static click and animation listeners, so onCreate must
 * assign them before any of those listeners fire. Server status messages arrive separately through
 * handleMessage after onCreate registers the activity with the service delegator.
 */
package com.syleren.activity.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.syleren.R;
import com.syleren.activity.main.MainControllerActivity;
import com.syleren.activity.main.RootActivity;
import com.syleren.data.LptServerMessage;
import com.syleren.data.UserState;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.LooptPreferenceManager;
import com.syleren.network.NetworkPacket;
import com.syleren.network.ServerConfig;
import com.syleren.network.packets.CheckUpgradePacket;
import com.syleren.network.packets.LoginPacket;
import com.syleren.network.packets.ResetPassword2Packet;
import com.syleren.service.CoreServices;
import com.syleren.util.DeviceInfo;
import com.syleren.util.LptConstants;
import com.syleren.util.LptUtil;
import com.syleren.util.ReminderUtil;

import java.util.GregorianCalendar;

/**
 * Receives network replies (ILptNetworkListener), login-mode spinner changes
 * (OnItemSelectedListener) and service messages (ILptServiceListener).
 */
public class LoginActivity extends Activity implements ILptNetworkListener, OnItemSelectedListener, ILptServiceListener {
    
    /**
     * Holds the values read for the last login attempt. It lives in a static field, so it outlives
     * a single activity object.
     */
    static class InternalState {
        /**
         * Kept so that cancelling the progress dialog can cancel this same request.
         */
        private LoginPacket mLoginRequest;

        private String email;
        /**
         * The login listener treats -1 here as an unparseable phone number.
         */
        private long phone;
        private String password;
    }

    /**
     * Positions in the loginOptions spinner array. onCreate builds that array in this same order.
     */
    private static final int LOGIN_WITH_EMAIL = 0;
    private static final int LOGIN_WITH_PHONE = 1;
    
    /**
     * Ids passed to showDialog. Each one is built in onCreateDialog.
     */
    private static final int DIALOG_LOGGING_IN = 0;
    private static final int DIALOG_ACCOUNT_SUSPENDED = 1;
    private static final int DIALOG_NETWORK_ERROR = 2;
    private static final int DIALOG_INVALID_DEVICE_KEY = 3;
    private static final int DIALOG_FORGOT_PASSWORD_EMAIL_OR_MOBILE = 4;
    private static final int DIALOG_BLOCK_ALERT = 5;
        
    private static final int MENU_GROUP_ID = 1;
    /**
     * Item ids checked in onOptionsItemSelected.
     */
    private static final int MENU_ID_RESET = 1;
    private static final int MENU_ID_SERVICE = 2;

    /**
     * Custom IME action id for the password field. The editor listener in onCreate treats it as a
     * login request.
     */
    private static final int IME_LOGIN_ID = 100;
    
    /**
     * Shared by every LoginActivity object. onCreate keeps the existing value when restoring and
     * replaces it otherwise.
     */
    private static InternalState state;

    private EditText phoneEdit;
    private EditText emailEdit;
    private EditText passwordEdit;
    /**
     * Static so that the static getFormattedPhoneNumber can reach it. It is null until onCreate
     * has run.
     */
    private static TelephonyManager mTelephonyManager;
    /**
     * The most recently created activity. The static listeners act on it, and it is set at the
     * very start of onCreate.
     */
    private static LoginActivity instance;
    private TextView emailText;

    private Spinner loginOptionsSpinner;
    private String[] loginOptions;
    
    private Button loginButton;
    private TextView forgotPasswordButton;

    /**
     * Keys for the values written in onSaveInstanceState and read back in onCreate.
     */
    private static final String BUNDLE_KEY_PHONE_NUMBER = "phone_number";
    private static final String BUNDLE_KEY_PASSWORD = "password";
    private static final String BUNDLE_KEY_LOGIN_BUTTON = "login_button";
    private static final String BUNDLE_KEY_SERVER_MESSAGE_VISIBLE = "server_message_visible";
    private static final String BUNDLE_KEY_REQUEST_PASSWORD_INFO = "request_password";
    
    /**
     * True while a server message dialog is open. It is saved so the message can be shown again
     * after recreation.
     */
    private boolean mServerMessageVisible;
    
    /**
     * Reused each time the reset dialog is built. onCreate may recreate it from saved state, so
     * typed text survives a restart.
     */
    private EditText mRequestPasswordEditText;

    /**
     * Assigned the first time DIALOG_LOGGING_IN is created. networkEvent dismisses it when a login
     * reply arrives.
     */
    private ProgressDialog mProgressDialog;

    private static InputMethodManager mInputManager;

    /**
     * Starts an analytics session each time the screen becomes visible. onStop ends it.
     */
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
     * Activity calls this only the first time each id is shown and then reuses the result, so each
     * dialog is built once per activity object.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_LOGGING_IN:
                dialog = mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage(getResources().getString(R.string.login_logging_in_dialog_message));
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setCancelable(true);
                // Cancelling (back key) aborts the request stored in state. The login listener
                // stores that request just after showDialog.
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface arg0) {
                        CoreServices.getNetworkProvider().cancelRequest(state.mLoginRequest);
                    }
                });
                break;
            case DIALOG_ACCOUNT_SUSPENDED:
                dialog = new AlertDialog.Builder(this)
                        .setView(LptUtil.getCustomDialogView(this, R.drawable.ic_deal_unavailable_white, R.string.login_account_suspended_message))
                        .setCancelable(false)
                        .setPositiveButton(R.string.login_account_suspended_call_now_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // ACTION_DIAL opens the dialer with the support number filled in;
                                // the user still has to place the call.
                                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + LoginActivity.this.getResources().getString(R.string.customer_support_number)));
                                LoginActivity.instance.startActivity(dialIntent);
                            }
                        }
                ).setNegativeButton(R.string.login_account_suspended_call_later_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create();
                break;
            case DIALOG_NETWORK_ERROR:
                dialog = new AlertDialog.Builder(this)
                        .setView(LptUtil.getCustomDialogView(this, R.drawable.ic_deal_unavailable_white, R.string.network_error_dialog_message))
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).create();
            break;
            case DIALOG_INVALID_DEVICE_KEY:
                dialog = new AlertDialog.Builder(this)
                .setCustomTitle(LptUtil.getCustomDialogTitle(this, R.string.invalid_device_key))
                .setMessage(R.string.invalid_device_key_dialog_message)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
                break;
            case DIALOG_FORGOT_PASSWORD_EMAIL_OR_MOBILE:
                dialog = getEmailOrMobileAlertDialog();
                break;
            case DIALOG_BLOCK_ALERT:
                // Its OK handler is empty; the AlertDialog closes on any button press anyway.
                dialog = new AlertDialog.Builder(this)
                       .setView(LptUtil.getCustomDialogView(this, R.drawable.ic_deal_unavailable_white, R.string.login_dialog_registry_block_text))
                       .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                           
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).create();
            default:
                break;
        }
        return dialog;
    }
    
    
    /**
     * Builds the forgot-password dialog around one EditText. On OK it turns the input into a
     * ResetPassword2Packet; networkEvent handles the reply. The prompt text depends on whether
     * DeviceInfo reports an international device.
     */
    private Dialog getEmailOrMobileAlertDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        
        alert.setCustomTitle(LptUtil.getCustomDialogTitle(this, R.string.login_forgot_password_title));
        
        if (DeviceInfo.isInternationalDevice(this)) {
            alert.setMessage(this.getString(R.string.login_forgot_password_email_message));
        } else {
            alert.setMessage(this.getString(R.string.login_forgot_password_phone_email_message));
        }
        
        // Reuse the field if it exists, including one onCreate restored with saved text.
        if (mRequestPasswordEditText == null) {
            mRequestPasswordEditText = new EditText(this);
        }
        alert.setView(mRequestPasswordEditText);
        
        alert.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String resetMobileOrEmail = mRequestPasswordEditText.getText().toString();
                // Every reset request carries this same fixed birthday, sent as epoch
                // milliseconds.
                final GregorianCalendar birthday = new GregorianCalendar(1977, 0, 1);
                if(DeviceInfo.isInternationalDevice(LoginActivity.this))
                {
                    // International devices send the raw input as the email, with 0 as the phone.
                    ResetPassword2Packet request = new ResetPassword2Packet(0, resetMobileOrEmail, birthday.getTime().getTime());
                    CoreServices.getNetworkProvider()
                    .executeRequestAsync(request, LoginActivity.this);
                }
                else
                {
                    String email = "";
                    if (resetMobileOrEmail.indexOf('@') != -1) {
                        email = resetMobileOrEmail;
                    }
                    long phone = LptUtil.getPhoneNumberFromString(resetMobileOrEmail);
                    ResetPassword2Packet request = new ResetPassword2Packet(phone, email, birthday.getTime().getTime());
                    CoreServices.getNetworkProvider()
                    .executeRequestAsync(request, LoginActivity.this);                    
                }

                // Cleared after sending because the field is reused the next time the dialog is
                // shown.
                mRequestPasswordEditText.setText("");
            }
        });

        alert.setOnCancelListener(new OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Cancelling also clears the field, so the next opening starts empty.
                mRequestPasswordEditText.setText("");
            }
        });

        return alert.create();
    }
    
    /**
     * Trims the formatted field text and parses it with the US parser. The login listener rejects
     * a result of -1.
     */
    protected long getPhoneFieldAsLong() {
        String phoneStr = phoneEdit.getText().toString().trim();
        return LptUtil.getUSPhoneNumberFromString(phoneStr);
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first: the static listeners and the dialogs use it as their context.
        instance = this;
        // Window features have to be requested before setContentView is called below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);

        // Fresh state on a first launch. When restoring and the static state still exists, the old
        // values are kept.
        if (savedInstanceState == null || state == null) {
            state = new InternalState();
        }
        
        // Registers for handleMessage callbacks. onDestroy removes the registration.
        CoreServices.getServiceDelegator().addListener(this);
        LptServerMessage.fetchServerStatus();
        
        setContentView(R.layout.activity_login);
        phoneEdit = (EditText)findViewById(R.id.phone_edit);
        
        passwordEdit = (EditText)findViewById(R.id.password_edit);
        passwordEdit.setImeActionLabel(this.getString(R.string.login_login_button), IME_LOGIN_ID);
        // Lets the keyboard's action key submit the form.
        passwordEdit.setOnEditorActionListener(new OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL is what a hardware enter key reports. Returning false lets default
                // handling run as well.
                if (actionId == IME_LOGIN_ID || actionId == EditorInfo.IME_NULL) {
                    mLoginButtonListener.onClick(v);
                }
                return false;
            }
        });
        
        emailEdit = (EditText)findViewById(R.id.email_edit);
        loginButton = (Button)findViewById(R.id.login_login_button);
        
        forgotPasswordButton = (TextView)findViewById(R.id.login_forgot_password_button);
        // Underlines the whole label so the text view looks like a link.
        SpannableString forgotPasswordText = new SpannableString(this.getString(R.string.login_forgot_password_button));
        forgotPasswordText.setSpan(new UnderlineSpan(), 0, forgotPasswordText.length(), 0);
        forgotPasswordButton.setText(forgotPasswordText);
        
        // Both services go into static fields that getFormattedPhoneNumber and other code read
        // later.
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
        
        loginButton.setOnClickListener(mLoginButtonListener);
        forgotPasswordButton.setOnClickListener(mForgotPasswordListener);
        
        emailText = (TextView)findViewById(R.id.login_email_label);
        loginOptionsSpinner = (Spinner)findViewById(R.id.login_options_spinner);

        // Index 0 is email and index 1 is phone, matching LOGIN_WITH_EMAIL and LOGIN_WITH_PHONE.
        loginOptions = new String[] {this.getString(R.string.login_email_spinner),
                this.getString(R.string.login_phone_number_spinner)};
        
        ArrayAdapter<String> optionsAdapter = new ArrayAdapter<String>(this, R.layout.item_spinner_entry, loginOptions);
        loginOptionsSpinner.setAdapter(optionsAdapter);
        // Email is the default. A stored phone number below switches the selection to phone.
        loginOptionsSpinner.setSelection(0);
        loginOptionsSpinner.setOnItemSelectedListener(this);

        // Formats the number as it is typed, so parsing must strip the formatting again.
        phoneEdit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        // Restores the field text and the button label, which may read "try again".
        if (savedInstanceState != null) {
            phoneEdit.setText(savedInstanceState.getCharSequence(BUNDLE_KEY_PHONE_NUMBER));
            passwordEdit.setText(savedInstanceState.getCharSequence(BUNDLE_KEY_PASSWORD));
            loginButton.setText(savedInstanceState.getCharSequence(BUNDLE_KEY_LOGIN_BUTTON));
            // The message is rebuilt from the last received instance rather than from the bundle.
            if (savedInstanceState.getBoolean(BUNDLE_KEY_SERVER_MESSAGE_VISIBLE)) {
                LptServerMessage message = LptServerMessage.getLastInstance();
                showServerMessage(message);
            }
            // This key is present only if the reset field existed when the state was saved.
            CharSequence requestPasswordInfo = savedInstanceState.getCharSequence(BUNDLE_KEY_REQUEST_PASSWORD_INFO);
            if (requestPasswordInfo != null) {
                mRequestPasswordEditText = new EditText(this);
                mRequestPasswordEditText.setText(requestPasswordInfo);
            }
        } else {
            // A phone number saved by a past successful login takes priority. The spinner then
            // switches to phone mode and focus moves to the password.
            String existingPhoneNumber = LooptPreferenceManager.getStringValue(this, "username_str");
            if (existingPhoneNumber != null && existingPhoneNumber.length() > 0) {
                phoneEdit.setText(LptUtil.getFormattedPhoneNumber(existingPhoneNumber));
                passwordEdit.requestFocus(); 
                showVirtualKeyboard(passwordEdit);
                loginOptionsSpinner.setSelection(LOGIN_WITH_PHONE);
            }
            else {
                // Otherwise fall back to the SIM line number. Focus the password if a number was
                // found, or else show the keyboard for the phone field.
                String formattedPhoneNumber = getFormattedPhoneNumber();
                phoneEdit.setText(formattedPhoneNumber);
                if(formattedPhoneNumber.trim().length() > 0) {
                    passwordEdit.requestFocus();
                    showVirtualKeyboard(passwordEdit);
                } 
                else {
                    showVirtualKeyboard(phoneEdit);
                }
            }
            
            // A saved email is filled in independently of the phone number.
            String existingEmail = LooptPreferenceManager.getStringValue(this, "email");
            if (existingEmail != null && existingEmail.length() > 0) {
                emailEdit.setText(existingEmail);
            }
        }

        // International devices get the email field only and no mode spinner. Elsewhere,
        // onItemSelected decides which field is visible.
        if (DeviceInfo.isInternationalDevice(this)) {
            emailText.setVisibility(View.VISIBLE);
            loginOptionsSpinner.setVisibility(View.GONE);
            emailEdit.setVisibility(View.VISIBLE);
            phoneEdit.setVisibility(View.GONE);
        } else {
            emailText.setVisibility(View.GONE);
            loginOptionsSpinner.setVisibility(View.VISIBLE);
        }
                
        // Runs an upgrade check on every creation; the reply is handled in networkEvent.
        checkUpgrade();
    }
    
    /**
     * Sends the hash stored by the previous upgrade reply, decoded from hex, or null if none is
     * stored. networkEvent saves the new hash from each successful reply.
     */
    private void checkUpgrade() {

        byte[] hash = null;
        String hashString = LooptPreferenceManager.getStringValue(this, "upgrade_hash");
        if (hashString != null) {
            hash = LptUtil.hexStringToByteArray(hashString);
        }
        
        CheckUpgradePacket upgradePacket = new CheckUpgradePacket(hash, System.currentTimeMillis());
        CoreServices.getNetworkProvider().executeRequestAsync(upgradePacket, this);
    }
    
    /**
     * Static, so it works through instance rather than an enclosing activity.
     */
    private static OnClickListener mLoginButtonListener = new OnClickListener() {

        public void onClick(View v) {
            
            // The shake's end listener shows the invalid-password toast for every failed check
            // here, including a bad phone or email.
            Animation shake = AnimationUtils.loadAnimation(instance, R.anim.shake);
            shake.setAnimationListener(mInvalidPasswordAnimationListener);
            
            // All three fields are read whichever mode is active.
            state.phone = instance.getPhoneFieldAsLong();
            state.email = instance.emailEdit.getText().toString().trim();
            state.password = instance.passwordEdit.getText().toString().trim();
            
            boolean isInternationalDevice = DeviceInfo.isInternationalDevice(instance);

            // Phone mode applies only to non-international devices with phone selected. Every
            // other case validates the email.
            if (isInternationalDevice == false && instance.loginOptionsSpinner.getSelectedItemPosition() != LOGIN_WITH_EMAIL) {
                if (instance.loginOptionsSpinner.getSelectedItemPosition() == LOGIN_WITH_PHONE && state.phone == -1) {
                    instance.findViewById(R.id.phone_edit).startAnimation(shake);
                    return;
                }
            } else {
                if (!LptUtil.isValidEmail(state.email)) {
                    instance.findViewById(R.id.email_edit).startAnimation(shake);
                    return;
                }
            }
            
            // A password shorter than DEFAULT_MIN_PASSWORD_LENGTH shakes the password block,
            // relabels the button and sends nothing.
            if (state.password.length() < LptConstants.DEFAULT_MIN_PASSWORD_LENGTH) {
              instance.findViewById(R.id.login_password_layout).startAnimation(shake);
              ((Button)instance.findViewById(R.id.login_login_button)).setText(R.string.login_login_button_try_again);
            } else {
                // The dialog is shown before the request is sent, so cancelling it can reach the
                // request.
                instance.showDialog(DIALOG_LOGGING_IN);
                if (isInternationalDevice == false && instance.loginOptionsSpinner.getSelectedItemPosition() != LOGIN_WITH_EMAIL) {
                    if (instance.loginOptionsSpinner.getSelectedItemPosition() == LOGIN_WITH_PHONE) {
                        // The phone is sent as its decimal string. This is the same form
                        // networkEvent compares against the stored phone number.
                        state.mLoginRequest = new LoginPacket(String.valueOf(state.phone), state.password);
                    }
                } else {
                    state.mLoginRequest = new LoginPacket(state.email, state.password);
                }

                CoreServices.getNetworkProvider().executeRequestAsync(state.mLoginRequest,
                        instance, true, instance);
            }        
        }
    };
    
    /**
     * Asks the window to show the soft keyboard. The view argument is not read.
     */
    private void showVirtualKeyboard(View view) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
    
    /**
     * Runs after a shake finishes and shows the invalid-password toast.
     */
    private static AnimationListener mInvalidPasswordAnimationListener = new AnimationListener() {

        public void onAnimationEnd(Animation animation) {
            Toast.makeText(instance, R.string.login_invalid_password, Toast.LENGTH_SHORT).show();
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    };
    
    private static OnClickListener mForgotPasswordListener = new OnClickListener() {
        // Logs an analytics event, then shows the reset dialog. That dialog is built once and
        // reused.
        public void onClick(View v) {
            FlurryManager.traceEvent("Splash_Page_Forgot_PW");
            instance.showDialog(DIALOG_FORGOT_PASSWORD_EMAIL_OR_MOBILE);
        }
    };
    
    /**
     * The reset text is stored only when its field exists. onCreate uses that key's presence to
     * decide whether to recreate the field.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence(BUNDLE_KEY_PHONE_NUMBER, phoneEdit.getText());
        outState.putCharSequence(BUNDLE_KEY_PASSWORD, passwordEdit.getText());
        outState.putCharSequence(BUNDLE_KEY_LOGIN_BUTTON, loginButton.getText());
        outState.putBoolean(BUNDLE_KEY_SERVER_MESSAGE_VISIBLE, mServerMessageVisible);
        if (mRequestPasswordEditText != null) {
            outState.putCharSequence(BUNDLE_KEY_REQUEST_PASSWORD_INFO, mRequestPasswordEditText.getText());
        }
    }
    
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the addListener call in onCreate, so a destroyed screen stops getting messages.
        CoreServices.getServiceDelegator().removeListener(this);
    }

    /**
     * Reads the SIM line number, drops one leading "1" and formats the rest. For example,
     * "15551234567" becomes "5551234567" before PhoneNumberUtils formats it. Returns "" when no
     * number is available. It needs onCreate to have set mTelephonyManager.
     */
    public static String getFormattedPhoneNumber() {
        String phoneNumber = mTelephonyManager.getLine1Number();
        if (phoneNumber != null && phoneNumber.length() != 0) {
            if (phoneNumber.startsWith("1")) {
                phoneNumber = phoneNumber.substring(1);
            }
            return PhoneNumberUtils.formatNumber(phoneNumber);        
        } else {
            return "";
        }
    }
    
    /**
     * Handles every network reply. A networkService of 0 is the condition each branch checks
     * before taking its success path.
     */
    public void networkEvent(int networkService, NetworkPacket response) {

        if (response instanceof LoginPacket) {
            
            LoginPacket loginResponse = (LoginPacket) response;
            // The progress dialog is dismissed for every login reply before it is examined.
            instance.mProgressDialog.dismiss();

            // A responseCode of -1 or -3 shows the network error dialog on the UI thread.
            if (loginResponse.responseCode == -1 ||
                loginResponse.responseCode == -3) {

                runOnUiThread(new Runnable() {
                    public void run() {
                        instance.showDialog(DIALOG_NETWORK_ERROR);
                    }
                });
            }
            else if (networkService == 0 && loginResponse.loginResult == 0) {
                UserState userState = CoreServices.getUserState();
                // When the login matches neither the stored email nor the stored phone string,
                // stored notifications are cleared from the database and from memory. Exceptions
                // are only printed, so the login still completes.
                if(!loginResponse.login.equals(userState.getEmail()) && !loginResponse.login.equals(String.valueOf(userState.getPhoneNumber())))
                {
                    try
                    {
                        CoreServices.getNotificationManager().clearDataFromDatabase();
                        CoreServices.getNotificationManager().getNotifications().clear();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                // The login string is stored as either email or phone and the other is blanked, so
                // only one identity is kept.
                if(LptUtil.isValidEmail(loginResponse.login))
                {
                    userState.setEmail(loginResponse.login);
                    userState.setPhoneNumber("");
                }
                else
                {
                    userState.setPhoneNumber(loginResponse.login);
                    userState.setEmail("");
                }
                userState.setPassword(loginResponse.password);
                userState.setLastValidSessionTimeStamp(System.currentTimeMillis());
                userState.setCellSession(loginResponse.cellSession.getBytes());
                userState.setMyID(loginResponse.myID.getBytes());
                // Persisted after the credentials and session bytes are set. The flags below are
                // set after this call.
                userState.saveToSharedPreferences();
                userState.setLogined(true);
                userState.setFirstRunEver(true);
                userState.setManualReminderShown(false);
                
                // The cell session is also written to shared preferences directly, through the
                // application context.
                UserState.saveCellSessionToSharedPreference(CoreServices.get_app(), loginResponse.cellSession.getBytes());
                
                // Counts successful logins. The saved username and email are what onCreate fills
                // in next time.
                long loginCount = LooptPreferenceManager.getLongValue(CoreServices.get_app(), "login_count");
                loginCount++;
                LooptPreferenceManager.setLongValue(CoreServices.get_app(), "login_count", loginCount);
                LooptPreferenceManager.setStringValue(CoreServices.get_app(), "username_str", userState.getPhoneNumber());
                LooptPreferenceManager.setStringValue(CoreServices.get_app(), "email", userState.getEmail());

                long firstLoginTime = LooptPreferenceManager.getLongValue(CoreServices.get_app(), "first_login_time");
                // A stored value of 0 means no first login is recorded yet. Only then is the time
                // saved and the reminder scheduled, so this runs once while the value stays
                // stored.
                if (firstLoginTime == 0) {
                    firstLoginTime = System.currentTimeMillis();
                    LooptPreferenceManager.setLongValue(CoreServices.get_app(), "first_login_time", firstLoginTime);
                    ReminderUtil.scheduleNextReminderIfAny(CoreServices.get_app(), firstLoginTime);
                }

               
                // CLEAR_TOP brings RootActivity forward and removes anything above it.
                // MainControllerActivity is then opened on top of it, and the login screen
                // finishes.
                Intent intent = new Intent(instance, RootActivity.class);                
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                instance.startActivity(intent);
                instance.startActivity(new Intent(instance, MainControllerActivity.class));
                instance.finish();
            } else if (loginResponse.loginResult == 10) {
                Animation shake = AnimationUtils.loadAnimation(instance, R.anim.shake);
                shake.setAnimationListener(mInvalidPasswordAnimationListener);
                if (instance.loginOptionsSpinner.getSelectedItemPosition() == LOGIN_WITH_EMAIL) {
                    instance.findViewById(R.id.email_edit).startAnimation(shake);
                } else {
                    instance.findViewById(R.id.phone_edit).startAnimation(shake);
                }
                instance.findViewById(R.id.login_password_layout).startAnimation(shake);
                ((Button)instance.findViewById(R.id.login_login_button)).setText(R.string.login_login_button_try_again);                
            } else if (loginResponse.loginResult == 20) {
                // For loginResult 20, show the suspended-account dialog with its call option.
                instance.showDialog(DIALOG_ACCOUNT_SUSPENDED);
            }
        } else if (response instanceof ResetPassword2Packet) {
            // Reset reply: success and failure show different messages, and the failure text
            // differs for international devices.
            if (networkService == 0) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        new AlertDialog.Builder(LoginActivity.this)
                        .setPositiveButton(R.string.button_ok_label, null)
                        .setMessage(getString(R.string.login_forgot_password_success)).show();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        new AlertDialog.Builder(LoginActivity.this)
                        .setPositiveButton(R.string.button_ok_label, null)
                        .setMessage(getString(DeviceInfo.isInternationalDevice(instance) ? R.string.login_forgot_password_failure_itl : R.string.login_forgot_password_failure)).show();
                    }
                });
            }
        } else if (response instanceof CheckUpgradePacket) {
            // Upgrade reply: only networkService 0 is handled. Its hash is saved as hex so the
            // next checkUpgrade sends it back.
            if (networkService == 0) {
                CheckUpgradePacket upgradeResponse = (CheckUpgradePacket) response;
                LooptPreferenceManager.setStringValue(this, "upgrade_hash", LptUtil.byteArrayToHexString(upgradeResponse.hash));
                
                // Status 2 shows a dialog that cannot be cancelled. Both buttons finish the
                // activity, and the upgrade button opens the store first.
                if (upgradeResponse.upgradeStatus == 2) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            new AlertDialog.Builder(LoginActivity.this)
                            .setCustomTitle(LptUtil.getCustomDialogTitle(LoginActivity.this, R.string.alert_dialog_force_upgrade_title))
                            .setMessage(R.string.login_upgrade_required)
                            .setCancelable(false)
                            .setPositiveButton(R.string.alert_dialog_quit, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    FlurryManager.traceEvent("Forced_Upgrade_Quit");
                                    LoginActivity.this.finish();
                                }
                            })
                            .setNegativeButton(R.string.alert_dialog_upgrade, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    launchAndroidMarket();
                                    FlurryManager.traceEvent("Forced_Upgrade_Upgrade_Now");
                                    LoginActivity.this.finish();
                                }
                            }).show();
                        }
                    });
                } else if (upgradeResponse.upgradeStatus == 1) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            new AlertDialog.Builder(LoginActivity.this)
                            .setCustomTitle(LptUtil.getCustomDialogTitle(LoginActivity.this, R.string.alert_dialog_optional_upgrade_title))
                            .setMessage(R.string.login_upgrade_suggested)
                            .setCancelable(false)
                            .setPositiveButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    FlurryManager.traceEvent("Suggested_Upgrade_Cancel");
                                }
                            })
                            .setNegativeButton(R.string.alert_dialog_upgrade, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    launchAndroidMarket();
                                    FlurryManager.traceEvent("Suggested_Upgrade_Update");
                                    LoginActivity.this.finish();
                                }
                            }).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Defers entirely to the default menu.
        return super.onCreateOptionsMenu(menu);
    }

    public void launchAndroidMarket() {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=com.syleren"));
        // NEW_TASK starts the store in its own task; the calling dialog finishes this activity
        // immediately afterwards.
        marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(marketIntent);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Releases core resources and clears the user state, then asks RootActivity's static
            // instance to go back a screen.
            case MENU_ID_RESET:
                CoreServices.getCoreService().releaseResource();
                CoreServices.getCoreService().clearUserState();
                RootActivity.instance.unrollPreviousScreen();
                return true;
            case MENU_ID_SERVICE:
                changeServerDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Builds a radio list whose button ids equal the server config bytes 0 to 3, with the current
     * server preselected. OK switches the server and pushes the new config to the network
     * provider. It returns true in every case.
     */
    private boolean changeServerDialog(){
        
        
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
         
        alert.setTitle("Server Parameters");
        
        final RadioGroup radioBox = new RadioGroup(this);
        radioBox.setLayoutParams (new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        radioBox.setOrientation(RadioGroup.VERTICAL);
        radioBox.setBackgroundColor(getResources().getInteger(R.color.transparent_white));

        RadioButton rb = new RadioButton(this);
        rb.setLayoutParams (new RadioGroup.LayoutParams(RadioGroup.LayoutParams.FILL_PARENT,
                RadioGroup.LayoutParams.FILL_PARENT));
        rb.setText("Genius");
        rb.setId(3);
        radioBox.addView(rb);

        rb = new RadioButton(this);
        rb.setLayoutParams (new RadioGroup.LayoutParams(RadioGroup.LayoutParams.FILL_PARENT,
                RadioGroup.LayoutParams.FILL_PARENT));
        rb.setText("Dev");
        rb.setId(2);
        radioBox.addView(rb);

        rb = new RadioButton(this);
        rb.setLayoutParams (new RadioGroup.LayoutParams(RadioGroup.LayoutParams.FILL_PARENT,
                RadioGroup.LayoutParams.FILL_PARENT));
        rb.setText("Staging");
        rb.setId(1);
        radioBox.addView(rb);

        rb = new RadioButton(this);
        rb.setLayoutParams (new RadioGroup.LayoutParams(RadioGroup.LayoutParams.FILL_PARENT,
                RadioGroup.LayoutParams.FILL_PARENT));
        rb.setText("Production");
        rb.setId(0);
        radioBox.addView(rb);

        // A value outside 0 to 3 shows no toast and leaves no button checked.
        byte value = ServerConfig.getCurrentServerConfig().server;
        if (value == 2) {
            Toast.makeText(this, "Current Server is DEV.", Toast.LENGTH_LONG).show();
            radioBox.check(2);
        } else if (value == 1) {
            Toast.makeText(this, "Current Server is STAGING.", Toast.LENGTH_LONG).show();
            radioBox.check(1);
        } else if (value == 0) {
            Toast.makeText(this, "Current Server is PRODUCTION.", Toast.LENGTH_LONG).show();
            radioBox.check(0);
        } else if (value == 3) {
            Toast.makeText(this, "Current Server is GENIUS.", Toast.LENGTH_LONG).show();
            radioBox.check(3);
        }

        alert.setView(radioBox);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
             // With nothing checked the id is -1, so no switch happens, but the current config is
             // still pushed again below.
             final int id = radioBox.getCheckedRadioButtonId();
             if (id == 2) {
                 ServerConfig.switchServer((byte) 2);
                 Toast.makeText(LoginActivity.this, "Server set to DEV.", Toast.LENGTH_LONG).show();
             } else if (id == 1) {
                 ServerConfig.switchServer((byte) 1);
                 Toast.makeText(LoginActivity.this, "Server set to STAGING.", Toast.LENGTH_LONG).show();
             } else if (id == 0) {
                 ServerConfig.switchServer((byte) 0);
                 Toast.makeText(LoginActivity.this, "Server set to PRODUCTION.", Toast.LENGTH_LONG).show();
             } else if (id == 3){
                 ServerConfig.switchServer((byte) 3);
                 Toast.makeText(LoginActivity.this, "Server set to GENIUS.", Toast.LENGTH_LONG).show();
             }
             CoreServices.getNetworkProvider().updateServerConfig(ServerConfig.getCurrentServerConfig());
             
           }
         });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
           // Canceled.
         }
        });

        alert.show();
        
        
        return true;
    }

    // Shows the input field that matches the selected login option
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        
        // Positions other than 0 and 1 change nothing. The initial setSelection calls also reach
        // this method.
        if (pos == LOGIN_WITH_EMAIL) {
            phoneEdit.setVisibility(View.GONE);
            emailEdit.setVisibility(View.VISIBLE);        
        } else if (pos == LOGIN_WITH_PHONE){
            emailEdit.setVisibility(View.GONE);        
            phoneEdit.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Leaves the current field visibility unchanged.
     */
    public void onNothingSelected(AdapterView<?> arg0) {
    }
    
    /**
     * Acts only on system-status updates that arrive while the window has focus; any others are
     * ignored. The message is shown on the UI thread and then marked as shown. Returns null in
     * every case.
     */
    public Object handleMessage(int sourceID, int messageID, Object arg) {
        
        if (sourceID == ServiceRegistry.SERVICE_SYSTEM_STATUS) {
            if (messageID == LptServerMessage.MESSAGE_SERVICE_UPDATE_RECEIVED && hasWindowFocus()) {
                final LptServerMessage message = (LptServerMessage) arg;
                runOnUiThread( new Runnable() {                    
                    @Override
                    public void run() {
                        showServerMessage(message);
                        message.onShown();
                    }
                });
            }
        }
        return null;
    }
    
    /**
     * Both cancel and OK clear the visibility flag. The flag is set only after show, and
     * onSaveInstanceState saves it.
     */
    private void showServerMessage(LptServerMessage message) {
        AlertDialog.Builder dialogBuilder = message.getDialogBuilder(this);
        dialogBuilder.setOnCancelListener(new OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                mServerMessageVisible = false;
            }
        });
        dialogBuilder.setPositiveButton(this.getString(R.string.button_ok_label), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mServerMessageVisible = false;
            }
        });
        
        AlertDialog ad = dialogBuilder.create();
        ad.show();
        mServerMessageVisible = true;
    }
    
    /**
     * Opens the registry screen unless isBlocked reports a recent attempt, in which case the block
     * alert is shown instead.
     */
    public void onRegistryClick(View v) {
        if (isBlocked()) {
            showDialog(DIALOG_BLOCK_ALERT);
        } else {
            Intent intent = new Intent("android.intent.action.loopt.registry");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * 86400000 ms is 24 hours, and a stored 0 means no attempt was recorded. For example, a last
     * attempt one hour ago gives 3600000 < 86400000, so the screen is blocked.
     */
    private boolean isBlocked() {
        long lastTrialTime = LooptPreferenceManager.getLongValue(this, "last_registry_timestamp");
        if (lastTrialTime != 0 && System.currentTimeMillis() - lastTrialTime < 86400000) {
            return true;
        } else {
            return false;
        }
    }
 }
