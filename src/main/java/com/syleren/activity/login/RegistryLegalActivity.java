/*
 * Shows legal text fetched from the setting data manager in a web view, and lets the user passed
 * in the "user" extra accept it to start registration. The activity listens to services and to the
 * network. Setting-manager messages fill the web view and enable Accept. Registration-manager
 * messages drive a fixed sequence: register, then autoLogin, then an optional profile photo
 * upload, then unrolling back to the root screen. Failures appear as toasts or as numbered
 * dialogs, whose changing messages are kept in fields and refreshed before each showing.
 */
package com.syleren.activity.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.syleren.R;
import com.syleren.activity.main.RootActivity;
import com.syleren.data.Guid;
import com.syleren.data.LptUser;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.RegistrationManagerWithEmail;
import com.syleren.managers.SettingDataManager;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.SetProfilePicturePacket;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;

import java.util.HashMap;

public class RegistryLegalActivity extends Activity implements
        ILptServiceListener, View.OnClickListener, ILptNetworkListener {

    /**
     * Dialog ids passed to showDialog and matched in both onCreateDialog and onPrepareDialog.
     */
    public static final int DIALOG_REGISTRY_AUTHENTICATION_FAILED = 2;
    public static final int DIALOG_REGISTRY_FALLBACK = 3;
    public static final int DIALOG_NO_CONNECTION = 4;

    WebView mTermWebView;
    Button mAccept;
    Button mTOS;
    Button mPrivacy;
    /**
     * User being registered, read from the intent. When it is null the Accept button is hidden, so
     * register is never started from this screen, and the success handler that reads its phone
     * number is not reached through it.
     */
    LptUser mUser;

    private static final String PRIVACY_NOTICE_URL = "http://vendor.example/legal/PrivacyNoticeLegalText.aspx";
    private static final String TERMS_OF_USE_URL = "http://vendor.example/legal/TOSLegalText.aspx";

    private RegistrationManagerWithEmail mRegistrationManager;
    /**
     * Kept in a field rather than passed along because the dialog that shows it is built once, and
     * onPrepareDialog copies this value into it each time it is shown.
     */
    private String mErrorMessage;
    private CharSequence mWarningMessage;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; requesting them afterwards
        // makes Android throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_registration_legal);
        setUpTitleBar();
        mTermWebView = (WebView) findViewById(R.id.legal_web_view);
        mTermWebView.setBackgroundColor(getResources().getInteger(
                R.color.background_pale_blue));
        mAccept = (Button) findViewById(R.id.button_accept);
        mAccept.setOnClickListener(this);
        mTOS = (Button) findViewById(R.id.button_terms);
        mTOS.setOnClickListener(this);
        mPrivacy = (Button) findViewById(R.id.button_privacy);
        mPrivacy.setOnClickListener(this);

        mUser = (LptUser) getIntent().getSerializableExtra("user");
        if (mUser == null) {
            // Without a user there is nothing to register, so only show the text
            findViewById(R.id.button_accept).setVisibility(View.GONE);
        }

        // Starts in a loading state: the web view is hidden, the loading layout is shown and
        // Accept is disabled until populateTermWebView runs.
        mTermWebView.setVisibility(View.GONE);
        findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
        mAccept.setEnabled(false);
        // The reply comes back through handleMessage, which may be called off the UI thread, so
        // the UI changes there are posted with runOnUiThread.
        CoreServices.getSettingDataManager().getLegalText(this);
        // This activity is both the context and the listener, so registration results arrive in
        // handleMessage under SERVICE_REGISTRATION_MANAGER.
        mRegistrationManager = new RegistrationManagerWithEmail(this, this,
                mUser);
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from the setting data manager so a late legal-text reply is not delivered to
        // a destroyed activity.
        CoreServices.getSettingDataManager().removeSettingDataListener(this);
    }

    private void setUpTitleBar() {
        // Hides the menu icon and both separators with INVISIBLE rather than GONE, so they still
        // take up their space and the title bar layout does not shift.
        View titleBar = findViewById(R.id.loopt_global_bar);
        View menuIcon = (View) findViewById(R.id.main_menu);
        menuIcon.setVisibility(View.INVISIBLE);
        View separator = findViewById(R.id.left_button_separator);
        separator.setVisibility(View.INVISIBLE);
        separator = titleBar.findViewById(R.id.right_button_separator);
        separator.setVisibility(View.INVISIBLE);
        TextView title = (TextView) titleBar.findViewById(R.id.screen_title);
        title.setText(R.string.registry_legal_title);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes repeated Menu key events (repeat count above 0, as from holding the key down)
        // by returning true; the first press and every other key go to the default handling.
        return keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() > 0 ? true
                : super.onKeyDown(keyCode, event);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog is built once per id and reused by the activity. The OK button of the
        // failure and no-connection dialogs finishes this screen, while the fallback OK returns to
        // RootActivity. An unknown id returns null.
        AlertDialog dialog;
        switch (id) {
        case DIALOG_REGISTRY_AUTHENTICATION_FAILED:
            dialog = new AlertDialog.Builder(this)
                    .setCustomTitle(
                            LptUtil.getCustomDialogTitle(
                                    RegistryLegalActivity.this,
                                    R.string.alert_dialog_warning))
                    .setMessage(mErrorMessage)
                    .setPositiveButton(R.string.alert_dialog_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    RegistryLegalActivity.this.finish();
                                }
                            }).create();
            break;
        case DIALOG_REGISTRY_FALLBACK:
            dialog = new AlertDialog.Builder(this)
                    .setCustomTitle(
                            LptUtil.getCustomDialogTitle(
                                    RegistryLegalActivity.this,
                                    R.string.alert_dialog_info))
                    .setMessage(mWarningMessage)
                    .setPositiveButton(R.string.alert_dialog_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    // go back to the root activity
                                    Intent i = new Intent(
                                            RegistryLegalActivity.this,
                                            RootActivity.class);
                                    // With CLEAR_TOP, if RootActivity is already in the task, the
                                    // activities above it are closed instead of a new root being
                                    // stacked on top.
                                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                    RegistryLegalActivity.this.finish();
                                }
                            }).create();
            break;
        case DIALOG_NO_CONNECTION:
            dialog = new AlertDialog.Builder(this)
                    .setCustomTitle(
                            LptUtil.getCustomDialogTitle(
                                    RegistryLegalActivity.this,
                                    R.string.alert_dialog_warning))
                    .setMessage(R.string.network_coverage)
                    .setPositiveButton(R.string.alert_dialog_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    RegistryLegalActivity.this.finish();
                                }
                            }).create();
            break;

        default:
            dialog = null;
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The messages set in onCreateDialog would go stale on later showings, so the current
        // field values are copied in here. DIALOG_NO_CONNECTION uses a fixed string resource and
        // needs no refresh.
        switch (id) {
        case DIALOG_REGISTRY_FALLBACK:
            ((AlertDialog) dialog).setMessage(mWarningMessage);
            break;
        case DIALOG_REGISTRY_AUTHENTICATION_FAILED:
            ((AlertDialog) dialog).setMessage(mErrorMessage);
            break;
        }
    }

    /**
     * Expects at least two elements. Element 0 becomes the window title. Element 1 is loaded as
     * HTML markup, not as a URL, with no base URL. An array shorter than two throws. Accept is
     * enabled only here, so it cannot be pressed before text has been shown.
     */
    private void populateTermWebView(String[] legalText) {
        setTitle(legalText[0]);

        String imgUrl = legalText[1];
        String path = imgUrl;

	    mTermWebView.loadDataWithBaseURL(null, "" + path, "text/html", "utf-8", null);
        mAccept.setEnabled(true);
    }

    @Override
    public Object handleMessage(int serviceID, int messageID, Object data) {
        // Dispatches on the service id first, then on the message id. Messages from any other
        // service, and unmatched message ids, are ignored. The method always returns null.
        if (serviceID == ServiceRegistry.SERVICE_SETTING_MANAGER) {
            switch (messageID) {
            case SettingDataManager.MSG_SETTING_UPDATE_ERROR:
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(
                                RegistryLegalActivity.this,
                                getString(R.string.registry_legal_text_error),
                                Toast.LENGTH_LONG).show();
                    }
                });
                break;

            case SettingDataManager.MSG_LEGAL_TEXT_LOADED:
            case -3:
                // Data that is not a String[] is ignored, which leaves the loading layout showing
                // and Accept disabled.
                if (data instanceof String[]) {
                    final String[] legalTextArr = (String[]) data;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            findViewById(R.id.loading_layout).setVisibility(
                                    View.GONE);
                            mTermWebView.setVisibility(View.VISIBLE);
                            populateTermWebView(legalTextArr);
                        }
                    });
                }
                break;
            }
        } else if (serviceID == ServiceRegistry.SERVICE_REGISTRATION_MANAGER) {
            switch (messageID) {
            case RegistrationManagerWithEmail.MSG_REGISTRATION_ERROR:
                showSpinner(false);
                // Non-String data leaves the previous mErrorMessage in place, which is null if
                // none was ever set.
                if (data instanceof String) {
                    mErrorMessage = (String) data;
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        showDialog(DIALOG_REGISTRY_AUTHENTICATION_FAILED);
                    }
                });
                break;

            case RegistrationManagerWithEmail.MSG_SUBMIT_REGISTRATION_SUCCESS:
                // Records an event with two flags: whether the intent carries a "photo" extra and
                // whether the phone number is non-empty. For example, no photo and a phone number
                // of "" give "false" and "false".
                HashMap<String, String> map = new HashMap<String, String>(2);
                map.put("Registration_With_Photo", Boolean.toString(getIntent()
                        .hasExtra("photo")));
                map.put("Registration_With_Phone_Number", Boolean
                        .toString(mUser.phoneNumber.length() > 0));
                FlurryManager.traceEvent("Registration_Login_And_Continue", map);
                if (data != null && data instanceof String) {
                    final String toastMessage = (String) data;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(RegistryLegalActivity.this,
                                    toastMessage, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                // Login must succeed before the photo upload, because the upload is started only
                // from the MSG_AUTO_LOGIN_SUCCESS case below.
                mRegistrationManager.autoLogin();
                break;
            case RegistrationManagerWithEmail.MSG_AUTO_LOGIN_SUCCESS:
                sendProfilePhoto();
                break;
            }
        }
        return null;
    }

    /**
     * Does nothing when RootActivity.instance is null. Otherwise it unrolls the previous screen,
     * then clears notification data. Any exception from the clearing is printed and swallowed, so
     * the navigation has already happened.
     */
    private void unrollStack() {
        // take us back to the main
        if (RootActivity.instance != null) {
            RootActivity.instance.unrollPreviousScreen();
            try {
                CoreServices.getNotificationManager().clearDataFromDatabase();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void sendProfilePhoto() {
        // -1 is the default returned when the rotation extra is absent. The upload runs only when
        // both the photo bytes and a rotation are present; otherwise the flow goes straight to
        // unrollStack.
        int rotation = getIntent().getIntExtra("image_rotation", -1);
        byte[] bytes = getIntent().getByteArrayExtra("photo");
        if (bytes != null && rotation != -1) {
            // The rotation is narrowed to short, so values outside the short range wrap around.
            SetProfilePicturePacket packet = new SetProfilePicturePacket(bytes, (short) rotation);
            // Runs asynchronously; the result comes back through networkEvent, with this activity
            // as the listener.
            CoreServices.getNetworkProvider().executeRequestAsync(packet, this);
        } else {
            unrollStack();
        }
    }

    @Override
    public void networkEvent(int iEvent, NetworkPacket eventData) {
        // Only profile-picture packets are handled. A responseCode of 0 stores the uploaded bytes
        // in the current settings and sets the picture id on the user's own friend record, if that
        // record is loaded.
        if (eventData instanceof SetProfilePicturePacket) {
            final SetProfilePicturePacket packet = (SetProfilePicturePacket) eventData;
            if (packet.responseCode == 0) {
                // The image was uploaded properly
                CoreServices.getSettingDataManager().getCurrentSettingState().profilePhotoBytes = packet.imageBytes;
                if (CoreServices.getFriendDataManager().getMe() != null) {
                    CoreServices.getFriendDataManager().getMe().setPictureId(new Guid(packet.pictureID));
                }
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(RegistryLegalActivity.this,
                                getString(R.string.registry_photo_error),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
            // Runs on both success and failure, so a failed upload only shows a toast and still
            // hides the spinner and leaves the screen.
            showSpinner(false);
            unrollStack();
        }
    }

    /**
     * Posts the visibility change to the UI thread, so it can be called from service and network
     * callbacks that run on other threads.
     */
    public void showSpinner(final boolean visible) {
        runOnUiThread(new Runnable(){           
            @Override
            public void run() {
                findViewById(R.id.loading).setVisibility(
                        visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Registration starts only when the network is reported available; otherwise the
        // no-connection dialog is shown, and its OK button finishes this screen.
        if (v == mAccept) {
            FlurryManager.traceEvent("Registration_Accept_Legal");
            if (CoreServices.getUserState().isNetworkAvailable()) {
                showSpinner(true);
                mRegistrationManager.register();
            } else {
                showDialog(DIALOG_NO_CONNECTION);
            }
        } else if (v == mPrivacy) {
            // Opens the page in an external viewer through ACTION_VIEW; FLAG_ACTIVITY_NEW_TASK
            // starts it in its own task.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(PRIVACY_NOTICE_URL));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (v == mTOS) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(TERMS_OF_USE_URL));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
    
}
