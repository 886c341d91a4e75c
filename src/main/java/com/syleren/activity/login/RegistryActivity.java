/*
 * Collects the first sign-up step (name, phone, email, password and an optional photo) and hands
 * it to the birthday step. One text watcher on five fields keeps the sign-up button enabled only
 * while each of those fields has non-blank text. The phone field is prefilled from the device line
 * number when it parses, and it is not watched. Tapping sign-up copies the fields into mUser,
 * checks the password confirmation, then calls isValidLooptUser, which leaves its message in
 * mWarningMessage for the toast. A camera or gallery photo is kept as JPEG bytes in rawImageBytes
 * with an orientation in imageRotation, and both go out with the user in the next screen's intent.
 */
package com.syleren.activity.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syleren.R;
import com.syleren.data.LptUser;
import com.syleren.extension.LptImageView;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.ImageManager;
import com.syleren.util.ImageUtilities;
import com.syleren.util.LptConstants;
import com.syleren.util.LptUtil;

import java.io.ByteArrayOutputStream;

public class RegistryActivity extends Activity
{
  private LptUser mUser;
  private LptImageView mRegistryPhotoView;
  private View       mRegistryPhotoPlaceholder;
  private EditText   mFirstNameEdit;
  private EditText   mLastNameEdit;
  private EditText   mPasswordEdit;
  private EditText   mEmailEdit;
  private EditText   mPhoneField;
  private EditText   mConfirmPasswordEdit;
  private Button     mSignupButton;

  private static final int PHOTO_REQUEST_CODE = 1;
  private static final int TAKE_PHOTO_REQUEST_CODE = 2;

  private int imageRotation = -1;
  private byte[] rawImageBytes = null;
  
  private CharSequence mWarningMessage;
  
  /**
   * Runs on each sign-up tap. Names and phone are stored as typed, while password and email are
   * trimmed, so a trailing space in the email does not fail validation. Any exception is printed
   * and swallowed, which leaves the user on this screen with no message.
   */
  private android.view.View.OnClickListener mRegistryListener = new android.view.View.OnClickListener() {
    public void onClick(View v) {
      try {
        mUser.firstName = mFirstNameEdit.getText().toString();
        mUser.lastName = mLastNameEdit.getText().toString();
        mUser.password = mPasswordEdit.getText().toString().trim();
        mUser.phoneNumber = mPhoneField.getText().toString();
        mUser.email = mEmailEdit.getText().toString().trim();

        // The password and the confirmation are both trimmed before they are compared.
        if (!mUser.password.equals(mConfirmPasswordEdit.getText().toString().trim()))
        {
          Toast.makeText(RegistryActivity.this, R.string.registry_input_warning_password_mismatch, Toast.LENGTH_SHORT).show();
        }
        else if (isValidLooptUser(mUser)) {
          FlurryManager.traceEvent("Registration_Basic_Done");
          forwardToBirthdayPage();
        }
        else {
          // This branch runs only after isValidLooptUser has returned false, and that call is what
          // sets mWarningMessage, so the toast always has the message for the failed check.
          Toast.makeText(RegistryActivity.this, mWarningMessage, Toast.LENGTH_SHORT).show();
        }
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView, because requesting them after
    // content is added throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    requestWindowFeature(Window.FEATURE_PROGRESS);
    // Key presses that no view handles are looked up as menu shortcuts.
    setDefaultKeyMode(Activity.DEFAULT_KEYS_SHORTCUT);
    // layout comes from xml file
    setContentView(R.layout.activity_registry);
    setUpTitleBar();
    mUser = new LptUser();
    // A single watcher instance is shared by the five watched fields. It ignores which field
    // changed and rechecks all of them.
    SettingStateMonitor formMonitor = new SettingStateMonitor();

    mPhoneField= (EditText) findViewById(R.id.registry_phone_edit);
    mFirstNameEdit = (EditText) findViewById(R.id.registry_firstname_edit);
    mLastNameEdit = (EditText) findViewById(R.id.registry_lastname_edit);
    mPasswordEdit = (EditText) findViewById(R.id.registry_password_edit);
    mConfirmPasswordEdit = (EditText) findViewById(R.id.registry_password_confirm);
    mEmailEdit = (EditText) findViewById(R.id.registry_email_address_edit);
    mRegistryPhotoView = (LptImageView) findViewById(R.id.registry_photo);
    mRegistryPhotoPlaceholder = (View) findViewById(R.id.registry_photo_placeholder);
    mSignupButton = (Button) findViewById(R.id.registry_signup);
    mSignupButton.setOnClickListener(mRegistryListener);
    
    //add change listeners to the text boxes
    mFirstNameEdit.addTextChangedListener(formMonitor);
    mLastNameEdit.addTextChangedListener(formMonitor);
    mEmailEdit.addTextChangedListener(formMonitor);
    mPasswordEdit.addTextChangedListener(formMonitor);
    mConfirmPasswordEdit.addTextChangedListener(formMonitor);
    
    // Runs after the watchers are attached, but it only fills the unwatched phone field, so it
    // never changes the button state.
    prefillFields();
  }
    
  /**
   * Hides the global bar's menu icon and both separators with INVISIBLE, which keeps the space
   * they take in the layout, and puts the sign-up title in the bar.
   */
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
    topTitle.setText(R.string.registry_title);
  }
    
  @Override
  protected void onStart()
  {
    super.onStart();
    
    // Started here and stopped in onStop, so the two calls bracket the time the screen is visible.
    FlurryManager.startFlurrySession(this);
  }
    
  @Override
  protected void onStop()
  {
    super.onStop();
    
    FlurryManager.stopFlurrySession(this);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    
    // Drops this screen's reference to the possibly large photo bytes once it is destroyed.
    rawImageBytes = null;
  }

  /**
   * Checks the trimmed password length against the minimum first and the email format second, so
   * only the first failure is reported. It stores that failure's message in mWarningMessage for
   * the caller's toast and moves focus to the failing field. The parameter shadows the field of
   * the same name, and the only caller passes that field.
   */
  public boolean isValidLooptUser(LptUser mUser){
    boolean valid = true;

    if (mUser.password.trim().length() < LptConstants.DEFAULT_MIN_PASSWORD_LENGTH) {
      mWarningMessage = getResources().getText(R.string.registry_input_warning_password_empty);
      mPasswordEdit.requestFocus();
      valid = false;
    }
    else if (!LptUtil.isValidEmail(mUser.email)){
      mWarningMessage = getResources().getText(R.string.registry_input_warning_bogus_email);
      mEmailEdit.requestFocus();
      valid = false;
    }
    return valid;
  }

  private void forwardToBirthdayPage(){
    // The birthday screen reads the user back with getSerializableExtra. Photo bytes and rotation
    // are added only when a photo is held.
    Intent intent = new Intent("android.intent.action.loopt.registry_birthday");
    //pass user info
    intent.putExtra("user", mUser);
    //also pass the image just in case we have to go the new page
    if(rawImageBytes != null)
    {
      intent.putExtra("photo",  rawImageBytes);
      // Sent only with a photo; a camera photo passes -1 here, which becomes 0.
      intent.putExtra("image_rotation", convertToCounterClockwise(imageRotation));
    }
    startActivity(intent);    
  }
  
  /**
   * Updates the state of the submit button to be either enabled or disabled
   * based on whether or not everything has a valid value
   */
  private void updateSubmitButtonState() {
    String checkString;
    
    //make sure all the fields have values in them
    checkString = mFirstNameEdit.getEditableText().toString();
    // Fields are checked in the order first name, last name, password, email, confirmation. The
    // first blank one disables the button and returns, and text made only of spaces counts as
    // blank.
    if(checkString == null || checkString.trim().equals("")) {
      mSignupButton.setEnabled(false);
      return;
    }
    
    checkString = mLastNameEdit.getEditableText().toString();
    if(checkString == null || checkString.trim().equals("")) {
      mSignupButton.setEnabled(false);
      return;
    }
    
    checkString = mPasswordEdit.getEditableText().toString();
    if(checkString == null || checkString.trim().equals("")) {
      mSignupButton.setEnabled(false);
      return;
    }
    
    checkString = mEmailEdit.getEditableText().toString();
    if(checkString == null || checkString.trim().equals("")) {
      mSignupButton.setEnabled(false);
      return;
    }
    
    checkString = mConfirmPasswordEdit.getEditableText().toString();
    if(checkString == null || checkString.trim().equals("")) {
      mSignupButton.setEnabled(false);
      return;
    }
    
    // everything was okay, so activate the button
    mSignupButton.setEnabled(true);
  }
  
  /**
   * Takes a View so it matches the click-handler signature. It hides the keyboard before the
   * chooser opens.
   */
  public void onPhotoClick(View v){
    hideKeyboard();
    addPhoto();
  }

  /**
   * Kept in a field so the item listener built with it can dismiss it. It is assigned before
   * show(), so it is set by the time an item is tapped.
   */
  private AlertDialog photoPickerDialog = null;
  
  private void addPhoto() {
    CharSequence[] items = null;

    // The delete choice is offered only while a photo is held. The item listener relies on this
    // order: index 0 is camera, 1 is gallery, and any other index is delete.
    if(rawImageBytes != null) {
      items = new CharSequence[] {getString(R.string.registry_from_camera), 
          getString(R.string.registry_from_gallery),
          getString(R.string.registry_delete_photo)};
    }
    else {
      items = new CharSequence[] {getString(R.string.registry_from_camera), 
          getString(R.string.registry_from_gallery)};
    }
    
    photoPickerDialog = new AlertDialog.Builder(this)
    .setTitle(R.string.registry_pick_photo)
    .setItems(items, new DialogInterface.OnClickListener() 
    {
      public void onClick(DialogInterface dialogInterface, int item)
      {
        photoPickerDialog.dismiss();
        
        if (item ==0) {
          Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
          startActivityForResult(takePictureIntent, TAKE_PHOTO_REQUEST_CODE);
        }
        
        else if (item==1) {
        
          Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
          photoPickerIntent.setType("image/*");
          startActivityForResult(photoPickerIntent, PHOTO_REQUEST_CODE);
        }
        else {
          // Clears both the preview and the bytes. imageRotation is left as it is, which has no
          // effect because the rotation is sent only together with bytes.
          mRegistryPhotoView.setImageBitmap(null);
          rawImageBytes = null;
          mRegistryPhotoView.setVisibility(View.GONE);
          mRegistryPhotoPlaceholder.setVisibility(View.VISIBLE);
        }
      }
    }).create();
    
    photoPickerDialog.show();
  }

  private void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    // Any view in this window supplies the needed token, and the first name field is the one used.
    imm.hideSoftInputFromWindow(mFirstNameEdit.getWindowToken(), 0);
  }

  /**
   * Recomputes the sign-up button state after every edit in a watched field. The before and during
   * callbacks have no work to do.
   */
  private class SettingStateMonitor implements TextWatcher {

    public void afterTextChanged(Editable s) {
      updateSubmitButtonState();
    }

    public void beforeTextChanged(CharSequence s, int start, int count,
        int after) {
      //do nothing
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
      //do nothing
    }   
  }
  
  private void prefillFields() {
    TelephonyManager telManager = (TelephonyManager)this.getSystemService( Context.TELEPHONY_SERVICE ); 
    // getLine1Number can return null when the number is unavailable. The field is filled only when
    // LptUtil.getPhoneNumberFromString, given the number with separators stripped, returns
    // something other than -1.
    String strPhoneNumber = telManager.getLine1Number();
    if (LptUtil.getPhoneNumberFromString(PhoneNumberUtils.stripSeparators(strPhoneNumber)) != -1) {
      mPhoneField.setText(LptUtil.getFormattedPhoneNumber(strPhoneNumber)); 
    }
  }
  
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // Both branches require RESULT_OK, so a cancelled pick or capture leaves any earlier photo and
    // rotation untouched.
    if (requestCode == PHOTO_REQUEST_CODE && resultCode == RESULT_OK)
    {
      Uri _uri = intent.getData();
      
      String imagePath = null;
      int rotation = -1;
      if (_uri != null)
      {
        // Asks the media provider for the file path and its stored orientation. The column indices
        // 0 and 1 read below follow this projection order.
        String[] filePathColumn = {MediaStore.Images.Media.DATA, 
            MediaStore.Images.Media.ORIENTATION};
        Cursor cursor = getContentResolver().query(_uri, filePathColumn, null, null, null);
        
        // A null URI, a null cursor or an empty cursor leaves imagePath null, and the result is
        // then ignored. The cursor is closed in finally even if reading a column throws.
        if (cursor != null) {
          try {
            if (cursor.moveToFirst()) {
              imagePath = cursor.getString(0);
              rotation = cursor.getInt(1);
            }
          }
          finally {
            cursor.close();
          }
        }
      }
      if (imagePath != null)
      {
        //decode this at a smaller scale to limit memory usage
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        // A sample size of 4 keeps every fourth pixel in each direction. For example, a 2048x1536
        // file decodes to 512x384, a sixteenth of the memory.
        decodeOptions.inSampleSize = 4;
        decodeOptions.inScaled = true;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, decodeOptions);
        // A file that cannot be decoded returns before imageRotation or rawImageBytes change, so
        // the previous photo stays.
        if (bitmap == null) {
          return;
        }
        imageRotation = rotation;

        //get the bytes for upload later
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The stored bytes are the sampled, unrotated image at JPEG quality 90. Its orientation
        // travels separately in imageRotation, and only the on-screen preview is rotated.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
        rawImageBytes = bos.toByteArray();
        
        Bitmap tmp = ImageUtilities.scaleAndRotate(bitmap, ImageManager.DEFAULT_IMAGE_WIDTH, ImageManager.DEFAULT_IMAGE_HEIGHT, imageRotation);
        
        // If scaling returns null, the bytes and rotation are still kept but the preview is not
        // updated.
        if(tmp != null) {
          tmp = ImageUtilities.scaleAndSquareCrop(tmp, ImageManager.DEFAULT_IMAGE_WIDTH);
          mRegistryPhotoView.setImageBitmap(ImageUtilities.getRoundedCornerBitmap(tmp));
          mRegistryPhotoView.setVisibility(View.VISIBLE);
          mRegistryPhotoPlaceholder.setVisibility(View.GONE);
        }
      }
    }
    else if (requestCode == TAKE_PHOTO_REQUEST_CODE && resultCode == RESULT_OK)
    {
        try {
          // Missing extras or a missing bitmap throw before any state changes, and the catch
          // swallows the exception, so the earlier photo state stays as it was.
          Bitmap bitmap = (Bitmap) intent.getExtras().get("data");
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
          rawImageBytes = bos.toByteArray();
          imageRotation = -1;
          
          // The camera's "data" extra is the small preview bitmap, so it is compressed at quality
          // 100 and shown without rotation; imageRotation is reset so no rotation is sent with it.
          Bitmap tmp = ImageUtilities.scaleAndSquareCrop(bitmap, ImageManager.DEFAULT_IMAGE_WIDTH);
          if(tmp != null) {
          mRegistryPhotoView.setImageBitmap(ImageUtilities.getRoundedCornerBitmap(tmp));
            mRegistryPhotoView.setVisibility(View.VISIBLE);
            mRegistryPhotoPlaceholder.setVisibility(View.GONE);
          }
        }
        catch (Exception ex){/*ignore*/}
    }
  }
  
  /**
   * Turns a clockwise orientation in degrees into the matching counter-clockwise angle: 90 gives
   * 270, 180 stays 180, 270 gives 90, and 0, -1 or any other value gives 0. For example, a gallery
   * image stored with orientation 90 is forwarded with image_rotation 270.
   */
  private int convertToCounterClockwise(int clockwiseRotation) {
    int toReturn = 0;
    
    if(clockwiseRotation == 90) {
      toReturn = 270;
    }
    else if(clockwiseRotation == 180) {
      toReturn = 180;
    }
    else if(clockwiseRotation == 270 ) {
      toReturn = 90;
    }
    
    return toReturn;
  }
}
