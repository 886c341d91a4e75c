/*
 * Shows a reminder question as a dialog, unless the stored "loopt_is_disabled" flag is already
 * set, in which case the activity closes at once. Before the dialog appears, it reschedules the
 * next reminder from the current time. The question's text is built from the stored first login
 * time. Answering yes just closes the activity. Answering no sets the disabled flag, clears the
 * stored session id and the cell session, then shows a second dialog that either closes or opens
 * the phone dialer.
 */
package com.syleren.activity.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import com.syleren.R;
import com.syleren.data.Guid;
import com.syleren.managers.LooptPreferenceManager;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;
import com.syleren.util.ReminderUtil;

/**
 * The activity used for reminder dialog.
 */
public class ReminderActivity extends Activity {

	/**
	 * IDs passed to showDialog and switched on in onCreateDialog.
	 */
	private static final int DIALOG_LOCAL_REMINDER = 0;
	private static final int DIALOG_DISABLE_LOOPT = 1;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        boolean isDisabled = LooptPreferenceManager.getBooleanValue(this, "loopt_is_disabled");
        if(isDisabled) {
        	// The return keeps a disabled app from rescheduling reminders or showing the dialog
        	// while it finishes.
        	finish();
        	return;
        }
        //Force rescheduling of next reminder ..
        ReminderUtil.scheduleNextReminderIfAny(this, System.currentTimeMillis());
        
        // Managed dialogs are built once per id through onCreateDialog and then reused by the
        // activity.
        showDialog(DIALOG_LOCAL_REMINDER);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	switch (id) {
    	case DIALOG_LOCAL_REMINDER:
    		long firstLoginTime = LooptPreferenceManager.getLongValue(this, "first_login_time");
    		String message = ReminderUtil.getCurrentReminderMessage(this, firstLoginTime, System.currentTimeMillis());
    		dialog = new AlertDialog.Builder(this)
    		.setCustomTitle(LptUtil.getCustomDialogTitle(this, R.string.reminder_message_title))
    		.setTitle(R.string.reminder_message_title)
    		.setMessage(message)
    		.setPositiveButton(R.string.reminder_message_yes_i_did, 
    				new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    				dialog.dismiss();
    				finish();
    			}
    		}
    		)
    		.setNegativeButton(
    				R.string.reminder_message_no_i_didnt, 
    				new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int whichButton) {
    						// Setting the flag first means the next launch of this activity stops
    						// at the check in onCreate.
    						LooptPreferenceManager.setBooleanValue(ReminderActivity.this, "loopt_is_disabled", true);
    						LooptPreferenceManager.setStringValue(ReminderActivity.this, "u_session_id", null);
    						CoreServices.getUserState().setCellSession(Guid.EMPTY.getBytes());
    						dialog.dismiss();
    						// The activity stays open so the follow-up dialog can be shown; that
    						// dialog's buttons close it.
    						showDialog(DIALOG_DISABLE_LOOPT);
    					}
    				}).create();
    		break;
    	case DIALOG_DISABLE_LOOPT:
	    		dialog = new AlertDialog.Builder(this)
		    		.setCustomTitle(LptUtil.getCustomDialogTitle(this, R.string.app_name))
		    		.setMessage(R.string.reminder_message_loopt_disabled)
		    		.setPositiveButton(R.string.alert_dialog_dismiss, 
		    				new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int whichButton) {
		    				finish();
		    			}
		    		}
		    		)
		    		.setNeutralButton(
		    				R.string.alert_dialog_call, 
		    				new DialogInterface.OnClickListener() {
		    					public void onClick(DialogInterface dialog, int whichButton) {
		    						// ACTION_DIAL only opens the dialer with the number filled in;
		    						// the user still has to place the call.
		    						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:8005550100"));
		    						startActivity(intent);
		    						finish();
		    					}
		    				}).create();
				break;
    	}
    	// Any other id yields null.
    	return dialog;
    }

}
