/*
 * Lists the user's friends, each with a checkbox and a description, and lets the user set or clear
 * a proximity alert for each one. The list and its edits live in a FriendAlertsController shared
 * across activity instances, so the data built in onCreate survives recreation until the
 * controller is released in onDestroy. Tapping a friend who has an alert clears it at once;
 * tapping one without an alert shows a distance dialog, and the choice is written back by
 * position. OK hands the edits to the controller, which stores them, and returns RESULT_OK; Cancel
 * returns RESULT_CANCELED without storing them.
 */
package com.syleren.activity.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.syleren.R;
import com.syleren.activity.settings.FriendAlertsController.AlertFriend;
import com.syleren.util.LptUtil;

import java.text.DecimalFormat;

public class FriendAlertsActivity extends ListActivity {

    /**
     * Static so the dialog's item listener, created once and cached by onCreateDialog, can find
     * which friend row opened it; it is set just before the dialog is shown.
     */
    private static int mLastPositionClicked;

    private static final int DIALOG_NO_FRIENDS = 0;
    private static final int DIALOG_DISTANCE_SELECTOR = 1;
    
    /**
     * Parallel arrays: the label at index which in the dialog maps to the stored distance at the
     * same index, e.g. picking "5 miles" (index 1) stores 5000.
     */
    private static final CharSequence[] distanceLabels = 
        new CharSequence[] { "10 miles", "5 miles", "2 miles", "1 mile" };
    private static final short[] distanceValues = new short[] { 10000, 5000, 2000, 1000 };
    
    private FriendAlertsController mController;

    
    
    /**
     * The controller is fetched during construction, before onCreate, so a new instance after
     * recreation rebinds the same shared controller.
     */
    public FriendAlertsActivity() {
        mController = FriendAlertsController.getController(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mController.onActivityCreate();
        
        // An empty list only triggers an info dialog; the screen still loads with no rows.
        if (mController.mFriends.size() == 0) {
            showDialog(DIALOG_NO_FRIENDS);
        }
        
        setContentView(R.layout.item_settings_friend_alerts);
        setListAdapter(new ArrayAdapter<AlertFriend>(this, R.layout.item_friend_alerts_friend, 0, mController.mFriends) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled row when one is given, otherwise inflates a fresh row, then
                // fills it from the friend at the same position.
                View view = convertView != null ? convertView :
                        getLayoutInflater().inflate(R.layout.item_friend_alerts_friend, null);
                
                AlertFriend f = mController.mFriends.get(position);
                FriendAlertsActivity.this.bindDataToView(view, f);
                
                return view;
            }
        });
        
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(Activity.RESULT_OK, mController.getResultIntent());
                finish();
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
       
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        mController.onActivityDestroy();

    }

    
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
   
    
    
    /**
     * Fills one row. An alertDistance of -1 means no alert, which clears the checkbox and shows a
     * fixed message. Otherwise the distance is divided by 1000: below 1 it keeps one decimal (500
     * gives "0.5"), else it is truncated to a whole number (2000 gives "2"). The singular word is
     * used only when the quotient is exactly 1.0 (1000).
     */
    protected void bindDataToView(View v, AlertFriend f)
    {
        TextView name = (TextView) v.findViewById(R.id.name);
        TextView description = (TextView) v.findViewById(R.id.description);
        CheckBox toggle = (CheckBox) v.findViewById(R.id.toggle);
        
        name.setText(f.fullName);
        
        if (f.alertDistance != -1) {
        	double miles = (double) f.alertDistance / (double) 1000;

        	String distanceLabel;
        	if (miles < 1) {
        		DecimalFormat twoDecimals = new DecimalFormat("0.0");
        		distanceLabel = twoDecimals.format((double) f.alertDistance / (double) 1000);
        	} else {
        		distanceLabel = Integer.toString((int) miles);
        	}
        	
        	String mileLabel;
        	if (miles != 1.0) {
        		mileLabel = getString(R.string.settings_alerts_distance_plural);
        	} else {
        		mileLabel = getString(R.string.settings_alerts_distance_singular);
        	}
        	description.setText(getString(R.string.settings_alerts_message, 
        			f.firstName, distanceLabel, mileLabel));
        }
        else
        {
            description.setText("No alert.");
        }
        
        toggle.setChecked(f.alertDistance != -1);
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        AlertFriend friend = mController.mFriends.get(position);
        
        // Turning an alert off needs no choice, so the row is redrawn in place; turning one on
        // waits for the dialog.
        if (friend.alertDistance != -1) {
            friend.alertDistance = -1;
            bindDataToView(v, friend);
        }
        else
        {
            mLastPositionClicked = position;
            showDialog(DIALOG_DISTANCE_SELECTOR);
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            case DIALOG_NO_FRIENDS:
                dialog = new AlertDialog.Builder(this)
                    .setCustomTitle(LptUtil.getCustomDialogTitle(this, R.string.alert_dialog_info))
                    .setMessage(R.string.alert_dialog_user_has_no_friends)
                    .setCancelable(false)
                    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        // Empty listener: the button only dismisses the non-cancelable dialog.
                        public void onClick(DialogInterface dialog, int whichButton) { }
                    })
                    .create();
                break;

            case DIALOG_DISTANCE_SELECTOR:
                
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.friend_alerts_dialog_title_distance)
                    .setItems(
                        distanceLabels, 
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Writes the chosen distance into the controller's list and
                                // invalidates the adapter so every visible row is rebound.
                                mController.mFriends.get(mLastPositionClicked).alertDistance = distanceValues[which];
                                ((BaseAdapter) getListAdapter()).notifyDataSetInvalidated();
                            }
                    })
                    .setCancelable(true)
                    .create();
                
                dialog = alertDialog;
                break;

            default:
                dialog = null;
                break;
        }
        return dialog;
    }
   
}
