/*
 * Second sign-up step: the user picks a birthday and the date is checked before continuing. The
 * picker starts at today, and its listener keeps pickedDate in step with every change. onClickDone
 * writes that date into the user received from the previous screen and rejects, with a toast, a
 * zero value or a birth year more than 99 below the current one. It shows a blocking dialog when
 * the date is after the age threshold, and otherwise moves on, forwarding the photo bytes and
 * rotation it was given. The dialog's OK records the time of the refusal and returns to
 * RootActivity.
 */
package com.syleren.activity.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.syleren.R;
import com.syleren.activity.main.RootActivity;
import com.syleren.data.LptUser;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.LooptPreferenceManager;
import com.syleren.util.LptConstants;
import com.syleren.util.LptUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class RegistryBirthdayActivity extends Activity {
  private static final int DIALOG_REGISTRY_ILLEGAL = 1;
  private LptUser mUser;
  /**
   * Set to today in onCreate and replaced on each picker change. Months are zero-based, as they
   * are in DatePicker.
   */
  private GregorianCalendar pickedDate = null;
  private DatePicker mBirthdayPicker;

  private DatePicker.OnDateChangedListener mDateChangedListener =  new DatePicker.OnDateChangedListener(){
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth ) {
      pickedDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_registry_birthday);
    setUpTitleBar();
    mUser = (LptUser) getIntent().getSerializableExtra("user");
    mBirthdayPicker = (DatePicker)findViewById(R.id.registry_birthday_picker);
    
    Calendar calendar = Calendar.getInstance();
    int tYear = calendar.get(Calendar.YEAR);
    int tMonth = calendar.get(Calendar.MONTH);
    int tDay = calendar.get(Calendar.DAY_OF_MONTH);
    pickedDate = new GregorianCalendar(tYear, tMonth, tDay);
    // Passing the listener here is what keeps pickedDate updated after each change to the picker.
    mBirthdayPicker.init(tYear, tMonth, tDay, mDateChangedListener);
  }
    
  private void setUpTitleBar() {
    // set up the title bar
    View titleBar = findViewById(R.id.loopt_global_bar);
   
    // get rid of the buttons that we don't need
    View menuIcon = findViewById(R.id.main_menu);
    menuIcon.setVisibility(View.INVISIBLE);
 
    View leftSeparator = findViewById(R.id.left_button_separator);
    leftSeparator.setVisibility(View.INVISIBLE);
    
    View rightSeparator = titleBar.findViewById(R.id.right_button_separator);
    rightSeparator.setVisibility(View.INVISIBLE);

    // set the title
    TextView topTitle = (TextView) titleBar.findViewById(R.id.screen_title);
    topTitle.setText(R.string.registry_birthday_title);
  }
  
  /**
   * Compares calendar years only and ignores month and day. A birth year 100 or more below the
   * current year is too old, so a birth year exactly 99 back still passes.
   */
  private boolean isTooOld() {
    boolean tooOld  = false;
    if(pickedDate != null) {
      final GregorianCalendar tooOldDate = new GregorianCalendar();
      int toOldYear = tooOldDate.get(Calendar.YEAR);
      int yearDiff = toOldYear - pickedDate.get(Calendar.YEAR);
      
      if(yearDiff > 99) {
        tooOld = true;
      }
    }
    return tooOld;
  }
  
  /**
   * Builds the date exactly REGISTRY_AGE_THRESHOLD years before today while keeping the current
   * time of day. pickedDate sits at midnight, so a birthday falling exactly on that date compares
   * earlier and counts as legal.
   */
  private boolean isUserLegal() {
    final Calendar calendar = Calendar.getInstance();
    
    int tYear = calendar.get(Calendar.YEAR);
    int tMonth = calendar.get(Calendar.MONTH);
    int tDay = calendar.get(Calendar.DAY_OF_MONTH);
    calendar.set(tYear-LptConstants.REGISTRY_AGE_THRESHOLD, tMonth, tDay);
  
    return pickedDate.compareTo(calendar)<=0;
  }  

  public void onClickDone(View v)  {   
    mBirthdayPicker.clearFocus();
    // Falls back to reading the picker directly. Months are zero-based in both the picker and
    // GregorianCalendar.
    if(pickedDate == null) {
      pickedDate = new GregorianCalendar(mBirthdayPicker.getYear(),mBirthdayPicker.getMonth(), mBirthdayPicker.getDayOfMonth());
    }
    mUser.birthdate = pickedDate.getTimeInMillis();
      
    CharSequence warningMessage = null;
    boolean isValid = true;
     
    if (mUser.birthdate == 0L)
    {
      warningMessage = getResources().getText(R.string.registry_input_warning_birthday_empty);
      isValid = false;
    }
    else if(isTooOld()) {
      warningMessage = getResources().getText(R.string.registry_input_warning_birthday_too_old);
      isValid = false;
    }
      
    // Validation failures toast and refocus the picker. The age threshold is checked only after
    // both validation checks pass.
    if(!isValid){
      Toast.makeText(this, warningMessage, Toast.LENGTH_SHORT).show();
      findViewById(R.id.registry_birthday_picker).requestFocus();
    } 
    else if (!isUserLegal()) {
      FlurryManager.traceEvent("Registration_Locked_Out_Underage_User");
      showDialog(DIALOG_REGISTRY_ILLEGAL);
    }
    else {
      Intent intent = new Intent("android.intent.action.loopt.legal");
      intent.putExtra("user", mUser);
      // The previous screen sends image_rotation only together with photo, always as 0, 90, 180 or
      // 270. The -1 default therefore marks a missing rotation, and the photo is forwarded only
      // when both extras are present.
      int imageRotation = getIntent().getIntExtra("image_rotation", -1);
      byte[] rawImageBytes = getIntent().getByteArrayExtra("photo");
      if(rawImageBytes != null && imageRotation != -1){
          intent.putExtra("photo",  rawImageBytes);
          intent.putExtra("image_rotation", imageRotation);
      }
      startActivity(intent);
      FlurryManager.traceEvent("Registration_Birthday_Done");
    }
  }
    
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id)
    {
      case DIALOG_REGISTRY_ILLEGAL:
        dialog = new AlertDialog.Builder(this)
        .setCustomTitle(LptUtil.getCustomDialogTitle(this, R.string.alert_dialog_warning))
        .setMessage(R.string.alert_dialog_registration_illegal_text)
        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() 
        {
          public void onClick(DialogInterface dialog, int whichButton)
          {
            // Stores the time of the refused attempt under last_registry_timestamp before leaving
            // sign-up.
            LooptPreferenceManager.setLongValue(RegistryBirthdayActivity.this,
                "last_registry_timestamp", System.currentTimeMillis());
            Intent unrollActivities = new Intent(RegistryBirthdayActivity.this, RootActivity.class);
            // With CLEAR_TOP, the activities above RootActivity in this task are finished and
            // RootActivity is brought forward, and finish() then closes this screen as well.
            unrollActivities.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(unrollActivities);
            finish();
          }
        }).create();
        break;
    }
    return dialog;
  }
}
