/*
 * Runs the Add Friends screen: it sends one invitation by phone number or email address to the
 * server, and opens other screens for contacts, friends of friends and Facebook friends. A send
 * button checks its field, shows a progress dialog and queues an async request packet with this
 * activity as the listener. The reply comes back through networkEvent, which hides the progress
 * dialog, turns the reply into statusMessage and shows a status dialog whose OK button closes the
 * screen. statusMessage is the state shared by networkEvent, onCreateDialog, onPrepareDialog and
 * the saved-instance bundle. networkEvent also handles replies to email-address and mobile-number
 * packets by hiding the title-bar spinner and showing a toast.
 */
package com.syleren.activity.invitation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syleren.R;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.managers.FlurryManager;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.InviteFriendsByEmailPacket;
import com.syleren.network.packets.InviteFriendsByNumberPacket;
import com.syleren.network.packets.SetEmailAddressPacket;
import com.syleren.network.packets.SetMobileNumberPacket;
import com.syleren.service.CoreServices;
import com.syleren.util.DeviceInfo;
import com.syleren.util.LptConstants;
import com.syleren.util.LptUtil;

/**
 * Implements ILptNetworkListener so that it can pass itself as the listener to every request it
 * queues; the replies come back in networkEvent.
 */
public class InvitationActivity extends Activity implements
        ILptNetworkListener
{
    private static final String TAG = InvitationActivity.class.getSimpleName();

    /**
     * Request code for the contact screen started from mContactListener.
     */
    private static final int REQUEST_INVITE_FROM_CONTACTS = 1;

    /**
     * Bundle key that keeps statusMessage across a recreation of the activity, so a restored
     * status dialog still shows the same text.
     */
    private static final String BUNDLE_KEY_STATUS_MESSAGE = "statusMessage";

    /**
     * This dialogue is shown to assure a user that their request is being
     * processed
     */
    private static final int DIALOG_SENDING_INVITATION = 1;

    /**
     * Id of the alert that reports how the invitation went; its OK button finishes the activity.
     */
    private static final int DIALOG_INVITATION_SEND_STATUS = 2;

    /**
     * Written by networkEvent and read by onCreateDialog and onPrepareDialog. It stays empty until
     * a reply arrives or a saved value is restored.
     */
    private String statusMessage = "";

    private Button inviteContactBtn;

    private Button facebookFriendsInviteBtn;

    private Button inviteFoFBtn;

    private Button phoneSendBtn;

    private Button emailSendBtn;

    private EditText phoneEdit;

    private EditText emailEdit;

    /**
     * The same object as this, kept so that the anonymous click listeners can pass the activity as
     * a Toast context without writing InvitationActivity.this.
     */
    private Activity instance = this;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView; Android throws if a feature is
        // requested after the content is set.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_invitation_main);
        populateGlobalTitleBar();
        // Managed dialogs are rebuilt after a recreation through onCreateDialog and
        // onPrepareDialog, and both read statusMessage, so it is restored here before any dialog
        // can be shown.
        if (savedInstanceState != null)
        {
            statusMessage = savedInstanceState
                    .getString(BUNDLE_KEY_STATUS_MESSAGE);
        }

        if (DeviceInfo.isInternationalDevice(getApplicationContext()))
        {
            // hide the phone invitation row on international devices
            findViewById(R.id.invitation_phone_row).setVisibility(View.GONE);
        }

        // format the phone number as it is typed
        phoneEdit = (EditText) findViewById(R.id.invitation_phone_number);
        phoneEdit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        emailEdit = (EditText) findViewById(R.id.invitation_email);

        inviteContactBtn = (Button) findViewById(R.id.button_check_contact);
        inviteContactBtn.setOnClickListener(mContactListener);

        phoneSendBtn = (Button) findViewById(R.id.button_send_phone_invitation);
        phoneSendBtn.setOnClickListener(mSendPhoneInviteListener);

        emailSendBtn = (Button) findViewById(R.id.button_send_email_invitation);
        emailSendBtn.setOnClickListener(mSendEmailInviteListener);

        inviteFoFBtn = (Button) findViewById(R.id.button_fof_invite);
        inviteFoFBtn.setOnClickListener(mFoFListener);

        facebookFriendsInviteBtn = (Button) findViewById(R.id.button_facebook_invite);
        facebookFriendsInviteBtn.setOnClickListener(mFacebookListener);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Each Flurry session opened here is closed in onStop, so sessions follow the visible
        // lifetime of the screen.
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
        View globalBar = findViewById(R.id.loopt_global_bar);
        TextView titleTxt = (TextView) findViewById(R.id.screen_title);

        titleTxt.setText("Add Friends");

        // handles click of 'Main' screen button
        final View menuContainer = globalBar.findViewById(R.id.main_menu);
        // The main menu control in the shared title bar logs which screen it was tapped from and
        // then opens the main menu.
        menuContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FlurryManager.traceEvent("Global_Main_Menu_Button",
                        FlurryManager.getMapTuple("Calling_From",
                                "Invitation_Screen"));

                Intent intent = new Intent("android.intent.action.loopt.mainmenu");
                // With CLEAR_TOP, if the main menu is already on the back stack, every activity
                // above it, this one included, is closed instead of a new main menu being stacked
                // on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    /**
     * Shows or hides the spinner in the global title bar. It touches views, so it must run on the
     * UI thread; its callers in networkEvent wrap it in runOnUiThread.
     */
    private void setLoadingVisibility(boolean visibility)
    {
        ProgressBar loadingIcon = (ProgressBar) findViewById(R.id.loopt_global_bar)
                .findViewById(R.id.loading);
        loadingIcon.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    // ----------- Button handlers --------------------------------------------------//

    /**
     * Start contact invitation activity
     */
    private View.OnClickListener mContactListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            Intent intent = new Intent("android.intent.action.loopt.contact");
            // Starts the contact screen and asks for a result under REQUEST_INVITE_FROM_CONTACTS.
            startActivityForResult(intent, REQUEST_INVITE_FROM_CONTACTS);
        }
    };

    /**
     * Start FoF activity
     */
    private View.OnClickListener mFoFListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            Intent intent = new Intent("android.intent.action.loopt.fof");
            // Tells the friends-of-friends screen to list the friends of all the user's friends.
            intent.putExtra("ListViewDisplayMode", LptConstants.DISPLAY_FRIENDS_OF_ALL_FRIENDS);
            startActivity(intent);
        }
    };

    /**
     * start the facebook friends invitation activity
     */
    private View.OnClickListener mFacebookListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            FlurryManager.traceEvent("Add_Friends_Facebook_Friends");
            Intent intent = new Intent("android.intent.action.loopt.facebookinvite");
            startActivity(intent);
        }
    };

    /**
     * Send a phone number friend invitation
     */
    private View.OnClickListener mSendPhoneInviteListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            /* Alert the user if their entry is invalid */
            String phoneStr = phoneEdit.getText().toString().trim();
            // Returns -1 when the text does not give a usable number; the toast below treats that
            // case as a number that is too short.
            long phone = LptUtil.getPhoneNumberFromString(phoneStr);

            // Invalid input shakes the field, shows a toast and moves focus back to it, and no
            // request is sent.
            if (phone == -1)
            {
                Animation shake = AnimationUtils.loadAnimation(
                        InvitationActivity.this, R.anim.shake);
                phoneEdit.startAnimation(shake);
                Toast
                        .makeText(instance,
                                R.string.invitation_error_phone_number_too_short,
                                Toast.LENGTH_SHORT).show();
                phoneEdit.requestFocus();
            }
            else if (phone == CoreServices.getUserState().getLongPhoneNumber())
            {
                Toast.makeText(instance, R.string.invitation_error_same,
                        Toast.LENGTH_SHORT).show();
            }
            else
            {
                FlurryManager.traceEvent("Add_Friends_Mobile_Send_Invite_Button");
                showDialog(DIALOG_SENDING_INVITATION);
                // The packet takes an array of recipients, but this screen always sends exactly
                // one: the parsed number as a decimal string.
                InviteFriendsByNumberPacket request = new InviteFriendsByNumberPacket(
                        new String[]
                        { String.valueOf(phone) });
                // The request runs in the background, and the progress dialog shown above stays up
                // until networkEvent hides it.
                CoreServices.getNetworkProvider()
                        .executeRequestAsync(request, InvitationActivity.this,
                                true, InvitationActivity.this);
            }
        }
    };

    /**
     * Send an email address friend invitation
     */
    private View.OnClickListener mSendEmailInviteListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            String emailStr = emailEdit.getText().toString().trim();
            // The same checks as the phone path: the email must be well formed and must not equal
            // the user's own address.
            if (LptUtil.isValidEmail(emailStr) == false)
            {
                Animation shake = AnimationUtils.loadAnimation(
                        InvitationActivity.this, R.anim.shake);
                emailEdit.startAnimation(shake);
                Toast.makeText(instance, R.string.invitation_error_email_malformed,
                        Toast.LENGTH_SHORT).show();
                emailEdit.requestFocus();
            }
            else if (emailStr.equals(CoreServices.getUserState().getEmail()))
            {
                Toast.makeText(instance, R.string.invitation_error_same,
                        Toast.LENGTH_SHORT).show();
            }
            else
            {
                FlurryManager.traceEvent("Add_Friends_Email_Send_Invite_Button");
                showDialog(DIALOG_SENDING_INVITATION);
                InviteFriendsByEmailPacket request = new InviteFriendsByEmailPacket(
                        new String[]
                        { emailStr });
                CoreServices.getNetworkProvider()
                        .executeRequestAsync(request, InvitationActivity.this,
                                true, InvitationActivity.this);
            }

        }
    };

    /**
     * Ignore repeated menu key presses.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Consumes the repeat events of a held menu key, so only the first press reaches the
        // default handling; every other key goes to super unchanged.
        return (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() > 0) ? true
                : super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the current status text under BUNDLE_KEY_STATUS_MESSAGE; onCreate reads it back.
        outState.putString(BUNDLE_KEY_STATUS_MESSAGE, statusMessage);
    }

    /**
     * Moves showDialog onto the UI thread, because networkEvent uses runOnUiThread for all of its
     * UI work.
     */
    private void showConfirmDialog(final int dialogId)
    {
        this.runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                showDialog(dialogId);
            }
        });
    }

    /**
     * Moves dismissDialog onto the UI thread. dismissDialog throws if the dialog was never shown,
     * and that exception is caught and ignored here, so calling this when no progress dialog is up
     * has no effect.
     */
    private void hideDialog(final int dialogId)
    {
        this.runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    dismissDialog(dialogId);
                }
                catch (Exception e)
                {

                }
            }
        });
    }

    @Override
    public void networkEvent(int event, NetworkPacket packet)
    {
        // Runs first for every packet type, so the progress dialog is closed whatever the reply
        // and whether or not it was showing.
        hideDialog(DIALOG_SENDING_INVITATION);

        if ((packet instanceof InviteFriendsByNumberPacket)
                || (packet instanceof InviteFriendsByEmailPacket))
        {
            Log.v(TAG, "response code is " + packet.responseCode);
            // A code of -1 gives a generic error dialog and 0 goes on to read the status of the
            // single recipient. Any other code returns at once, with the progress dialog closed
            // and no message shown.
            switch (packet.responseCode)
            {
                case -1:
                    // The -1 case shows the dialog here and returns without reading the
                    // per-recipient status below.
                    statusMessage = "Oops!  Something went wrong.  Try again Later.";
                    showConfirmDialog(DIALOG_INVITATION_SEND_STATUS);
                    return;
                case 0:
                    break;
                default:
                    return;
            }

            // We are here because the response code is success

            byte status = -1;

            if (packet instanceof InviteFriendsByNumberPacket)
            {
                InviteFriendsByNumberPacket response = (InviteFriendsByNumberPacket) packet;
                if (response.responseCodes != null
                        && response.responseCodes.length > 0)
                {
                    // Only the first code is read, because each request carries one recipient.
                    status = response.responseCodes[0];
                }
            }
            if (packet instanceof InviteFriendsByEmailPacket)
            {
                InviteFriendsByEmailPacket response = (InviteFriendsByEmailPacket) packet;
                if (response.responseCodes != null
                        && response.responseCodes.length > 0)
                {
                    status = response.responseCodes[0];
                }
            }

            // For example, a recipient status of 2 selects the code_3 string, and a status of 4
            // selects the generic error.
            statusMessage = getStatusMessageForReponseStatus(status);
            showConfirmDialog(DIALOG_INVITATION_SEND_STATUS);

        }
        else if (packet instanceof SetEmailAddressPacket)
        {
            // A successful email-address update shows a toast and closes the screen. A failure
            // shows an error toast and keeps the screen open. Both paths hide the title-bar
            // spinner.
            if (packet.responseCode == 0)
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        setLoadingVisibility(false);
                        Toast
                                .makeText(
                                        InvitationActivity.this,
                                        getString(R.string.invitation_verification_email_resent),
                                        Toast.LENGTH_LONG).show();
                        InvitationActivity.this.finish();
                    }
                });
            }
            else
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        setLoadingVisibility(false);
                        Toast
                                .makeText(
                                        InvitationActivity.this,
                                        getString(R.string.invitation_verification_error),
                                        Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
        else if (packet instanceof SetMobileNumberPacket)
        {

            // Follows the same pattern as the email-address branch, with the SMS message on
            // success.
            if (packet.responseCode == 0)
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        setLoadingVisibility(false);
                        Toast
                                .makeText(
                                        InvitationActivity.this,
                                        getString(R.string.invitation_verification_sms_resent),
                                        Toast.LENGTH_LONG).show();
                        InvitationActivity.this.finish();
                    }
                });
            }
            else
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        setLoadingVisibility(false);
                        Toast
                                .makeText(
                                        InvitationActivity.this,
                                        getString(R.string.invitation_verification_error),
                                        Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Stays null for any id that is not handled here, and a null dialog is then returned.
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_SENDING_INVITATION:
                // Android creates a managed dialog once per id and reuses it for later showDialog
                // calls with the same id.
                ProgressDialog mProgressDialog = new ProgressDialog(this);
                mProgressDialog
                        .setMessage(getString(R.string.invitation_fof_dialog_sending));
                mProgressDialog.setIndeterminate(true);
                // The dialog can still be cancelled with the back key, but the listener is empty,
                // so cancelling only closes the dialog and nothing here stops the request.
                mProgressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {

                            @Override
                            public void onCancel(DialogInterface di)
                            {
                            }
                        });

                dialog = mProgressDialog;

                break;
            case DIALOG_INVITATION_SEND_STATUS:

                // The message set here applies only when the dialog is first built; later showings
                // get their text from onPrepareDialog.
                dialog = new AlertDialog.Builder(this)
                        .setMessage(statusMessage)
                        .setCustomTitle(
                                LptUtil
                                        .getCustomDialogTitle(this,
                                                R.string.invitation_fof_status_dialog_title))
                        .setPositiveButton(R.string.alert_dialog_ok,
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton)
                                    {
                                        // Closing the screen after the user reads the result
                                        // returns them to the previous screen.
                                        finish();
                                    }
                                }).create();

                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        switch (id)
        {
            case DIALOG_INVITATION_SEND_STATUS:
                AlertDialog ad = (AlertDialog) dialog;
                // The AlertDialog is cached after the first showing, so without this line a second
                // invitation would show the first invitation's text.
                ad.setMessage(statusMessage);
                break;
            default:
                break;
        }
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Turns the status of the first recipient into text shown to the user. Codes 1, 2 and 3 share
     * the code_3 string. Codes 0, 5, 6 and 7 each have their own string, and every other value,
     * including 4 and -1, falls to the generic error.
     */
    private String getStatusMessageForReponseStatus(byte status)
    {
        String message = null;
        // maps the server's result code for the invitation to a user message
        switch (status)
        {
            case 0:
                message = getString(R.string.invitation_status_message_code_0);
                break;
            case 1:
            case 2:
            case 3:
                message = getString(R.string.invitation_status_message_code_3);
                break;
            case 5:
                message = getString(R.string.invitation_status_message_code_5);
                break;
            case 6:
                message = getString(R.string.invitation_status_message_code_6);
                break;
            case 7:
                message = getString(R.string.invitation_status_message_code_7);
                break;
            default:
                message = getString(R.string.invitation_error_fof_generic);
        }
        return message;
    }
}
