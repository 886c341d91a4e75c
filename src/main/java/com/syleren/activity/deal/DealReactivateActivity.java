/*
 * Screen for asking that an existing deal be reactivated. The deal arrives in the "lpt_deal"
 * intent extra, and the form is prefilled with the current user's name, email and photo. On the
 * reactivate click a ReactivateDealPacket goes out through the deal manager. The activity
 * registers as a deal-manager listener in onCreate and unregisters in onDestroy. Replies arrive
 * through handleMessage, which closes the sending dialog and then either opens the
 * request-finished screen or shows one of two failure dialogs. All dialogs are managed dialogs,
 * built on first use in onCreateDialog from three integer ids.
 */
package com.syleren.activity.deal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syleren.R;
import com.syleren.data.deal.LptDeal;
import com.syleren.data.friend.LptFriend;
import com.syleren.extension.LptImageView;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.LptDealDataManager;
import com.syleren.network.packets.deals.ReactivateDealPacket;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;

import java.io.Serializable;

/**
 * Implements ILptServiceListener so the deal manager can report the outcome of the reactivate
 * request back through handleMessage.
 */
public class DealReactivateActivity extends Activity implements
        ILptServiceListener
{

    /**
     * Managed-dialog ids passed to showDialog and dismissDialog; onCreateDialog switches on these
     * same values, so each must stay distinct.
     */
    private static final int DIALOG_DEAL_SENDING = 0;

    private static final int DIALOG_DEAL_REACTIVATE_FAILED = 1;

    private static final int DIALOG_DEAL_EMAIL_USED = 2;

    /**
     * Holds the indeterminate progress dialog built for DIALOG_DEAL_SENDING; it is reassigned only
     * when onCreateDialog builds that dialog.
     */
    private ProgressDialog mProgressDialog;

    private EditText mDealDecription;

    private EditText mEmailField;

    private EditText mCommentField;

    private LptDealDataManager mDealManager;

    /**
     * Deal being reactivated; it stays null unless the intent extra really is an LptDeal, and
     * onReactivateClick reads its id.
     */
    private LptDeal mDeal;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because the platform rejects window feature requests
        // once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_deal_reactivate);
        populateGlobalTitleBar();

        mEmailField = (EditText) findViewById(R.id.deal_requester_email_edit);
        mDealDecription = (EditText) findViewById(R.id.deal_description_edit);
        mCommentField = (EditText) findViewById(R.id.extra_comments_edit);

        // The instanceof test filters out a missing extra (null) or one of another type, so the
        // cast cannot throw.
        Serializable obj = getIntent().getSerializableExtra("lpt_deal");
        if (obj instanceof LptDeal)
        {
            mDeal = (LptDeal) obj;
        }

        mDealManager = CoreServices.getDealManager();
        // Registering here, before any request can be sent, means the reply to onReactivateClick
        // always has a listener to reach; onDestroy removes it again.
        mDealManager.addListener(this);
        this.setUpMainUI();
    }

    /**
     * Fills the requester name, email and photo from the current user; with no current user every
     * field keeps its layout content, and the user can still type an email.
     */
    private void setUpMainUI()
    {
        LptFriend me = CoreServices.getFriendDataManager().getMe();
        if (me != null)
        {
            //populate the name and email fields
            String myName = me.getDisplayName();
            TextView displayName = (TextView) findViewById(R.id.deal_requester_name);
            displayName.setText(myName);

            String myEmail = me.getEmail();
            mEmailField.setText(myEmail);

            // The photo is only loaded when a picture id exists, so getBytes is never called on
            // null; otherwise the view is left untouched.
            if (me.getPictureId() != null)
            {
                LptImageView pictureView = (LptImageView) findViewById(R.id.deal_requester_photo);

                pictureView.loadImage(me.getPictureId().getBytes(), (byte) 0);
            }
        }
    }

    /**
     * Sets the screen title and wires the global bar's main-menu button to open the main-menu
     * action.
     */
    private void populateGlobalTitleBar()
    {
        View globalBar = findViewById(R.id.loopt_global_bar);
        TextView screenTitle = (TextView) findViewById(R.id.screen_title);
        screenTitle.setText(R.string.btn_reactivate_a_deal);

        View mainMenu = globalBar.findViewById(R.id.main_menu);
        mainMenu.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                FlurryManager.traceEvent("Global_Main_Menu_Button",
                        FlurryManager.getMapTuple("Calling_From",
                                "Friend_Tabs"));

                Intent mainMenuIntent = new Intent(
                        "android.intent.action.loopt.mainmenu");
                // CLEAR_TOP makes an existing main-menu activity in the task come forward, with
                // the activities above it finished, instead of stacking a new copy.
                mainMenuIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainMenuIntent);
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (mDealManager != null)
        {
            // The null check covers an onCreate that failed before mDealManager was assigned.
            mDealManager.removeListener(this);
        }
    }

    /**
     * Runs from the layout's click handler. An email failing LptUtil.isValidEmail only focuses the
     * field and shows a toast, so nothing is sent until the email passes.
     */
    public void onReactivateClick(View v)
    {
        String dealRequesterEmail = mEmailField.getEditableText().toString();
        if (!LptUtil.isValidEmail(dealRequesterEmail))
        {
            mEmailField.requestFocus();
            Toast.makeText(
                    this,
                    getResources().getText(
                            R.string.registry_input_warning_bogus_email),
                    Toast.LENGTH_SHORT).show();
        }
        else
        {
            // Builds the request from the deal id, a fixed false flag, the extra comment, the
            // description and the validated email.
            ReactivateDealPacket reactivateDealPkt = new ReactivateDealPacket(
                    mDeal.getId(), false, mCommentField.getText().toString(),
                    mDealDecription.getText().toString(), dealRequesterEmail);
            // The progress dialog is shown before the request is handed over, so that the reply's
            // dismissDialog in handleMessage finds a dialog to close.
            this.showDialog(DIALOG_DEAL_SENDING);
            mDealManager.reactivateDeal(reactivateDealPkt);
        }
    }

    /**
     * Callback for every service this listener hears from. It first closes the sending dialog no
     * matter which service or message arrived, then acts only on deal-manager messages. It always
     * returns null.
     */
    public Object handleMessage(int serviceID, int messageID, Object data)
    {
        try
        {
            // dismissDialog throws IllegalArgumentException when the dialog was never shown
            // through showDialog. Such a throw is swallowed, so a stray message cannot crash the
            // screen.
            dismissDialog(DIALOG_DEAL_SENDING);
        }
        catch (IllegalArgumentException e)
        {
            // Do Nothing.
        }
        catch (Exception e)
        {
            // Do Nothing
        }

        // deal service
        if (serviceID == ServiceRegistry.SERVICE_DEAL_MANAGER)
        {
            // Message ids other than the two handled here fall through with no effect beyond the
            // dismissed dialog.
            switch (messageID)
            {
            // reactivate request succeeded
            case LptDealDataManager.MSG_DEAL_REACTIVATE_SUCCESS:
            {
                // switch to the request finished page
                this.setResult(Activity.RESULT_OK);
                // The activity finishes first and then launches the finish screen; RESULT_OK lets
                // a caller that started this screen for a result see the success.
                this.finish();

                Intent mainMenuIntent = new Intent(
                        "android.intent.action.loopt.deal.request.finish");
                mainMenuIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainMenuIntent);
                break;
            }

            // reactivate request failed
            case LptDealDataManager.MSG_DEAL_REACTIVATE_FAILED:
            {
                // For a failure, data is expected to be a Boolean saying whether the email is
                // already in use. The dialog is posted with runOnUiThread so it is shown on the UI
                // thread whichever thread delivered the message.
                final boolean emailUsed = (Boolean) data;
                this.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        if (emailUsed)
                            DealReactivateActivity.this.showDialog(DIALOG_DEAL_EMAIL_USED);
                        else
                            DealReactivateActivity.this.showDialog(DIALOG_DEAL_REACTIVATE_FAILED);
                    }
                });

                break;
            }
            }
        }

        return null;
    }

    /**
     * The activity caches managed dialogs, so each id is built here only the first time it is
     * shown. An unknown id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
        case DIALOG_DEAL_SENDING:

            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(this.getResources().getString(
                    R.string.invitation_contacts_sending));
            mProgressDialog.setIndeterminate(true);
            // Cancelable, so the user can close the spinner with back before any reply arrives;
            // the request itself is not withdrawn.
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface di)
                {
                    di.dismiss();
                }
            });
            dialog = mProgressDialog;
            break;

        case DIALOG_DEAL_REACTIVATE_FAILED:
            dialog = new AlertDialog.Builder(this).setView(
                    LptUtil.getCustomDialogView(this,
                            R.drawable.ic_deal_unavailable_white,
                            R.string.deal_request_failed_message)).setPositiveButton(
                    R.string.alert_dialog_ok,
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog,
                                int whichButton)
                        {
                            dialog.dismiss();
                        }
                    })

            .create();
            break;

        case DIALOG_DEAL_EMAIL_USED:
            dialog = new AlertDialog.Builder(this).setView(
                    LptUtil.getCustomDialogView(this,
                            R.drawable.ic_deal_unavailable_white,
                            R.string.deal_request_email_used_message)).setPositiveButton(
                    R.string.alert_dialog_ok,
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog,
                                int whichButton)
                        {
                            dialog.dismiss();
                        }
                    })

            .create();
            break;
        }

        return dialog;
    }
}
