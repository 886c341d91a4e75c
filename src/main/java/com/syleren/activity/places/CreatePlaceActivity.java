/*
 * Lets the user create a place from a map screen. The map centers on the first location fix, and
 * the category and address rows open other screens for a result. The chosen category, the address
 * array and the checkbox state are kept in fields until onClickAdd copies them into an
 * AddUserGeneratedPlacePacket and sends it asynchronously through the network provider.
 * networkEvent handles the reply: it either reports an error or stores the new place, and
 * onFinishPlaceCreation then returns the place id to the caller or opens the place detail screen.
 * Each request code ties a started screen to its branch in onActivityResult.
 */
package com.syleren.activity.places;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.syleren.R;
import com.syleren.data.QualifiedCoordinate;
import com.syleren.data.places.R2PlaceItem;
import com.syleren.framework.inf.ILptNetworkListener;
import com.syleren.managers.FlurryManager;
import com.syleren.network.NetworkPacket;
import com.syleren.network.packets.places.AddUserGeneratedPlacePacket;
import com.syleren.service.CoreServices;
import com.syleren.util.LptConstants;
import com.syleren.util.LptUtil;

/**
 * Place Description: allows the user to create a user-generated place. 
 * Requirements: geolocation of the user.
 * 
 */
public class CreatePlaceActivity extends MapActivity implements
        ILptNetworkListener {
    /**
     * Key under which onSaveInstanceState stores the map zoom, which onCreate reads back when the
     * activity is recreated.
     */
    private static final String KEY_BUNDLE_MAP_ZOOM_LEVEL = "zoomLevel";
    /**
     * The three request codes tell onActivityResult which started screen is returning.
     */
    private static final int ADDRESS_REQUEST_CODE = 1;
    private static final int CATEGORY_REQUEST_CODE = 2;
    private static final int SHOW_PLACE_DETAILS_REQUEST_CODE = 3;

    /**
     * Zoom applied when the first fix arrives. It is replaced by the saved value on recreation.
     */
    private int currentZoomLevel = LptConstants.DEFAULT_MAP_ZOOM_LEVEL;
    /**
     * -1 means no category has been picked. onActivityResult sets it, and the category row and
     * onClickAdd read it.
     */
    private byte mSelectedCategory = -1;

    /**
     * Bound in meters, the unit of Location.getAccuracy. A fix from the overlay only seeds the
     * address screen when its accuracy is below this; a fix at 500 m or worse falls through to the
     * location manager.
     */
    private static final float LOCATION_ACCURACY_THRESHOLD = 500;

    private MapView mMapView;
    private MyLocationOverlay mMyOverLay;
    private EditText mNameField;
    private TextView mCategoryField;
    private CheckBox mPrivateCheckBox;
    private CheckBox mAddressCheckBox;

    /**
     * Six strings in the order street, city, state, zip, country, phone, as returned by
     * PlaceAddressActivity. It stays null until an address is saved there.
     */
    private String[] mSelectedAddressData = null;

    private View mAddButton;
    private View mProgressBar;

    /**
     * Taken from the "do_checkin" extra. It decides whether a created place is returned to the
     * caller or opened in the detail screen, and which duplicate message is shown.
     */
    private boolean mGoToCheckin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_place_new);

        setUpTitleBar();

        mProgressBar = findViewById(R.id.place_new_loading);
        mAddressCheckBox = (CheckBox) findViewById(R.id.place_new_address_checkbox);
        mCategoryField = (TextView) findViewById(R.id.place_new_category);

        findViewById(R.id.place_new_category_row).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(
                                "android.intent.action.loopt.place_category_list");
                        intent
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        // Passes the current pick so the category list can show it. The choice
                        // comes back under CATEGORY_REQUEST_CODE.
                        if (mSelectedCategory != -1) {
                            intent.putExtra("place_selected_category",
                                    mSelectedCategory);
                        }

                        startActivityForResult(intent, CATEGORY_REQUEST_CODE);
                    }
                }
        );

        findViewById(R.id.place_new_address_row).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(
                                "android.intent.action.loopt.place_address");

                        // The address screen is seeded with the first available of: the saved
                        // address, an overlay fix under the accuracy threshold, or the location
                        // manager's position. A saved address wins, so reopening the screen edits
                        // it instead of geocoding again.
                        if (mSelectedAddressData != null) {
                            intent.putExtra("place_address",
                                    mSelectedAddressData);
                        } else if (mMyOverLay != null &&
                                mMyOverLay.getLastFix() != null &&
                                mMyOverLay.getLastFix().hasAccuracy() &&
                                mMyOverLay.getLastFix().getAccuracy() < LOCATION_ACCURACY_THRESHOLD) {
                            Location l = mMyOverLay.getLastFix(); 
                            intent.putExtra("place_location_lat",
                                    l.getLatitude());
                            intent.putExtra("place_location_lon",
                                    l.getLongitude());
                        } else {
                            // If this returns null, no location extras are sent.
                            // PlaceAddressActivity then sees its -1 defaults and skips reverse
                            // geocoding, so the form opens empty.
                            QualifiedCoordinate coords = CoreServices
                                    .getLocationManager().getMyLocation(
                                            false);
                            if (coords != null) {
                                intent.putExtra("place_location_lat", coords
                                        .getDoubleLatitude());
                                intent.putExtra("place_location_lon", coords
                                        .getDoubleLongitude());
                            }
                        }

                        intent
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(intent, ADDRESS_REQUEST_CODE);
                    }
                }
        );

        mPrivateCheckBox = (CheckBox) findViewById(R.id.place_new_private_checkbox);
        // New places start with the box checked. Note that onClickAdd sends the negation of this
        // checked state as isPublic.
        mPrivateCheckBox.setChecked(true);

        mAddButton = findViewById(R.id.place_new_add_button);

        mNameField = (EditText) findViewById(R.id.place_new_name);
        // The watcher is attached before the suggested name is set, so that setText runs it and
        // enables the add button.
        mNameField.addTextChangedListener(new NewPlaceTextWatcher());

        // use the name suggested by the search results
        String newPlaceName = getIntent().getStringExtra("new_place_name");
        // A blank or whitespace-only suggested name is ignored and the field keeps its layout
        // text.
        if (newPlaceName != null && !newPlaceName.trim().equals("")) {
            mNameField.setText(newPlaceName);
        }

        // check if we will go to the check in afterwards
        mGoToCheckin = getIntent().getBooleanExtra("do_checkin", false);

        // The zoom saved by onSaveInstanceState overrides the default. It is applied only when the
        // first fix arrives.
        if (savedInstanceState != null) {
            currentZoomLevel = savedInstanceState
                    .getInt(KEY_BUNDLE_MAP_ZOOM_LEVEL);
        }

        // configure the map view here
        mMapView = (MapView) findViewById(R.id.place_new_mv);
        mMapView.setBuiltInZoomControls(true);

        // The overlay draws the user's position on the map and supplies the last fix read by the
        // address row and onClickAdd. onResume and onPause turn its updates on and off.
        mMyOverLay = new MyLocationOverlay(this, mMapView);
        mMapView.getOverlays().add(mMyOverLay);
        mMapView.invalidate();

        // Until the first fix, the add button is hidden behind the spinner. The first-fix action
        // queued in onResume reverses this.
        showLocSpinnerAndButton(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume re-enables location updates and queues a new first-fix action, so the map
        // recenters after every return to this screen.
        mMyOverLay.enableMyLocation();
        mMyOverLay.runOnFirstFix(new Runnable() {
            public void run() {
                GeoPoint myPoint = mMyOverLay.getMyLocation();

                // update the UI
                showLocSpinnerAndButton(false);

                // focus the map on the current user location
                mMapView.getController().animateTo(myPoint);
                mMapView.getController().setZoom(currentZoomLevel);

                // Update the map search based on clients new location
                QualifiedCoordinate newFix = new QualifiedCoordinate(myPoint
                        .getLatitudeE6() / 10, myPoint.getLongitudeE6() / 10, 0);
                CoreServices.getLocationManager().syncMyLocationWithMap(newFix);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops location updates while the activity is paused. onResume starts them again.
        mMyOverLay.disableMyLocation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the location overlay and any others from the map when the activity is destroyed.
        mMapView.getOverlays().clear();
    }

    /**
     * Posts to the UI thread, so both onCreate and the first-fix action can call it. true shows
     * the spinner and takes the add button out of the layout; false does the reverse.
     */
    private void showLocSpinnerAndButton(final boolean visible) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (visible) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mAddButton.setVisibility(View.GONE);
                } else {
                    mProgressBar.setVisibility(View.GONE);
                    mAddButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected boolean isRouteDisplayed() {
        // Required by MapActivity. No route is drawn on this map.
        return false;
    }

    /**
     * Hides the menu icon and both separators in the shared title bar, and sets this screen's
     * title.
     */
    private void setUpTitleBar() {
        View titleBar = (View) findViewById(R.id.loopt_global_bar);
        View menuIcon = findViewById(R.id.main_menu);
        menuIcon.setVisibility(View.INVISIBLE);
        findViewById(R.id.left_button_separator).setVisibility(View.INVISIBLE);
        View rightSeparator = titleBar
                .findViewById(R.id.right_button_separator);
        rightSeparator.setVisibility(View.INVISIBLE);

        TextView screenTitle = (TextView) titleBar
                .findViewById(R.id.screen_title);
        screenTitle.setText(R.string.place_new_title);
    }

    /**
     * Builds the add request from the form state and sends it. The form stays disabled until
     * networkEvent receives the reply.
     */
    public void onClickAdd(View v) {
        AddUserGeneratedPlacePacket addPlacePacket = new AddUserGeneratedPlacePacket();
        addPlacePacket.name = mNameField.getText().toString();

        // Add the address to the place
        if (mSelectedAddressData != null && mSelectedAddressData.length == 6) {
            addPlacePacket.street = mSelectedAddressData[0];
            addPlacePacket.city = mSelectedAddressData[1];
            addPlacePacket.state = mSelectedAddressData[2];
            addPlacePacket.zip = mSelectedAddressData[3];
            addPlacePacket.country = mSelectedAddressData[4];
            addPlacePacket.phone = mSelectedAddressData[5];
        } else {
            addPlacePacket.street = "";
            addPlacePacket.city = "";
            addPlacePacket.state = "";
            addPlacePacket.zip = "";
            addPlacePacket.country = "";
            addPlacePacket.phone = "";
        }

        // The checkbox marks the place as private, so isPublic is its negation.
        addPlacePacket.isPublic = !mPrivateCheckBox.isChecked();

        // if none (or category 27) is selected, fall back to category 0
        addPlacePacket.category = (mSelectedCategory != -1 && mSelectedCategory != 27) ? mSelectedCategory
                : (byte) 0;
        
        // Uses the overlay's last fix with its own accuracy, whether or not it is under
        // LOCATION_ACCURACY_THRESHOLD. Only when there is no fix does it fall back to the location
        // manager.
        Location l = mMyOverLay.getLastFix();
        if (l != null) {
            addPlacePacket.coordinates = new QualifiedCoordinate(l.getLatitude(), 
                    l.getLongitude(), l.getAccuracy());
        } else {
            addPlacePacket.coordinates = CoreServices.getLocationManager().getMyLocation(false);
        }
        
        // Shows the loading view and disables the inputs before the request goes out, so the add
        // button cannot send a second request while one is pending.
        setLoadingVisibility(true);

        CoreServices.getNetworkProvider().executeRequestAsync(addPlacePacket,
                this);

        FlurryManager.traceEvent("Add_User_Place_Click_Add");
    }

    /**
     * Lets a tap on the private option row toggle the checkbox.
     */
    public void onClickPrivateOption(View v) {
        mPrivateCheckBox.setChecked(!mPrivateCheckBox.isChecked());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the map's current zoom, including any zoom the user made, for onCreate to
        // restore.
        outState.putInt(KEY_BUNDLE_MAP_ZOOM_LEVEL, mMapView.getZoomLevel());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A result other than OK, such as backing out of the address screen, leaves the previous
        // address and the checkbox as they were.
        if (requestCode == ADDRESS_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                String[] tempData = intent
                        .getStringArrayExtra("place_address");

                if (tempData != null) {
                    // Once an address is saved, the address checkbox is shown checked and the
                    // "optional" label is hidden.
                    mSelectedAddressData = tempData;
                    mAddressCheckBox.setChecked(true);
                    mAddressCheckBox.setVisibility(View.VISIBLE);
                    findViewById(R.id.place_new_address_optional).setVisibility(
                            View.GONE);
                }
            }
        } else if (requestCode == CATEGORY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // The id arrives as an int and is cast to a byte, which keeps only its low 8 bits.
                // The -1 default means nothing was chosen.
                int categoryId = intent
                        .getIntExtra("place_category", -1);

                if (categoryId != -1) {
                    mSelectedCategory = (byte) categoryId;
                    // Category 27 is stored but shows an empty label. onClickAdd sends 0 for it,
                    // the same as sending with no pick.
                    if (mSelectedCategory != 27) {

                        if(mSelectedCategory == 0) {
                            //the zero category is the UI Other category
                            //which is actually 0x7F
                            mCategoryField.setText(R2PlaceItem.getCategoryAsString(
                                     (byte)127
                            ));
                        } else {
                            mCategoryField.setText(R2PlaceItem
                                   .getCategoryAsString(mSelectedCategory)
                            );
                        }
                    } else {
                        mCategoryField.setText("");
                    }
                }
            }
        } else if (requestCode == SHOW_PLACE_DETAILS_REQUEST_CODE) {
            // When the detail screen returns, whatever its result, this screen reports a created
            // place to its own caller and closes.
            setResult(LptBasePlaceListActivity.RESULT_CODE_NEW_PLACE_CREATED);
            finish();
        }
    }

    /**
     * Receives the reply to the add request, and first re-enables the form for every event. A
     * responseCode of 0 means the request went through. placeResponseCode then decides the
     * outcome: 1 shows the invalid-entry toast, 4 shows the profanity dialog, and any other value
     * counts as a created place.
     */
    public void networkEvent(int message, NetworkPacket packet) {
        setLoadingVisibility(false);

        if (packet instanceof AddUserGeneratedPlacePacket) {
            if (packet.responseCode == 0) {
                final AddUserGeneratedPlacePacket addUserPlacePacket = (AddUserGeneratedPlacePacket) packet;
                if (addUserPlacePacket.placeResponseCode == 1) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(CreatePlaceActivity.this,
                                    R.string.place_new_invalid_entry,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                } 
                else if (addUserPlacePacket.placeResponseCode == 4) {
                    // Show a dialog with the profanity message
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            // The message includes the packet's substituteString. Both OK and
                            // cancel put focus back on the name field and open the keyboard so the
                            // user can edit the name.
                            builder.setMessage(getString(R.string.place_new_profanity_message, addUserPlacePacket.substituteString));

                            builder.setPositiveButton(R.string.button_ok_label, 
                                    new DialogInterface.OnClickListener() {
                                        // after pressing the ok message, make the keyboard show up
                                        public void onClick(DialogInterface dialog, int which) {
                                            mNameField.requestFocus();
                                            showKeyboard();
                                        }
                                    }
                            );
                            
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                // after cancelling the dialog, make the keyboard show up
                                public void onCancel(DialogInterface dialog) {
                                    mNameField.requestFocus();
                                    showKeyboard();
                                }
                            });                            
                            
                            // Copied to a final variable so the runnable can build and show the
                            // dialog on the UI thread.
                            final AlertDialog.Builder builder1 = builder;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    builder1.create().show();                                    
                                }
                            });                            
                } else {
                    // The new place is stored before the focus check, so it is recorded even when
                    // no dialog or navigation follows.
                    CoreServices.getPlaceDataManager().setNewCreatedPlace(addUserPlacePacket.placeData);
                    
                    // If the window has no focus, a successful reply ends here, with no dialog and
                    // no navigation.
                    if (hasWindowFocus()) {
                        // Code 2 means a duplicate was found. In check-in mode the dialog has only
                        // the cancel button, so the user stays on this screen. Otherwise OK
                        // continues to onFinishPlaceCreation with the returned place.
                        if (addUserPlacePacket.placeResponseCode == 2) {

                            // Show a dialog informing about duplicate found
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setCustomTitle(LptUtil.getCustomDialogTitle(this, R.string.place_new_title));

                            if(mGoToCheckin) {
                                builder.setMessage(R.string.place_new_duplicate_found_oncheckin);
                            } else {
                                builder.setMessage(R.string.place_new_duplicate_found_message);
                                builder.setPositiveButton(R.string.place_new_duplicate_ok_button, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        // After creating it, go directly to place details
                                        onFinishPlaceCreation(addUserPlacePacket);
                                    }
                                });
                            }
                            // Cancel only dismisses the dialog and leaves the form open for edits.
                            builder.setNegativeButton(R.string.place_new_duplicate_cancel_button, null);

                            final AlertDialog.Builder builder1 = builder;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    builder1.create().show();
                                }
                            });
                        } else {
                            // Done with place creation, 
                            onFinishPlaceCreation(addUserPlacePacket);
                        }
                    }
                }
            } else {
                // A non-zero responseCode shows the generic network error toast. The form was
                // already re-enabled at the top of this method.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(CreatePlaceActivity.this,
                                R.string.network_error_dialog_message,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
    
    /**
     * Ends creation using the place id bytes from the reply. In check-in mode it returns them to
     * the caller with RESULT_CODE_NEW_PLACE_CREATED. Otherwise it opens the detail screen, and
     * that screen's return closes this one with the same result code.
     */
    private void onFinishPlaceCreation(AddUserGeneratedPlacePacket addUserPlacePacket)
    {
        if(mGoToCheckin) {
            // we have selected a place to check in, so finish this activity and tell the other to 
            // go to checkin
            Intent resultExtra = new Intent();
            resultExtra.putExtra("place_id", 
                    addUserPlacePacket.placeData.Id.getBytes());
            setResult(LptBasePlaceListActivity.RESULT_CODE_NEW_PLACE_CREATED,
                    resultExtra);
            finish();
        } else {
            // once the place was created successfully go to the place detail activity
            Intent intent = new Intent(
            "android.intent.action.loopt.place_detail");
            intent.putExtra("place_id", 
                    addUserPlacePacket.placeData.Id.getBytes());
            startActivityForResult(intent, SHOW_PLACE_DETAILS_REQUEST_CODE);                    
        }
        
        // tag user generated places with their type in flurry analytics
        FlurryManager.traceEvent("Add_User_Place_Success", 
                FlurryManager.getMapTuple("Type", R2PlaceItem.getCategoryAsString(addUserPlacePacket.category)));
    }

    /**
     * Separate from showLocSpinnerAndButton. It toggles the R.id.loading view and sets the enabled
     * state of the add button, the name field, the category and address rows and the private
     * option.
     */
    private void setLoadingVisibility(final boolean isLoading) {
        // set as visible or not the loading of adding the place
        runOnUiThread(new Runnable() {
            public void run() {
                findViewById(R.id.loading).setVisibility(
                        isLoading ? View.VISIBLE : View.GONE);
                findViewById(R.id.place_new_add_button).setEnabled(!isLoading);
                findViewById(R.id.place_new_name).setEnabled(!isLoading);
                findViewById(R.id.place_new_category_row).setEnabled(!isLoading);
                findViewById(R.id.place_new_address_row).setEnabled(!isLoading);
                findViewById(R.id.place_new_private_option).setEnabled(!isLoading);
            }
        });
    }
    

    /**
     * Opens the soft keyboard for the name field. It runs after the profanity dialog is answered
     * or cancelled.
     */
    private void showKeyboard()
    {
        InputMethodManager keyboard = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(mNameField,0);
    }

    /**
     * Enables the add button only while the name field is non-empty. A name of only spaces counts
     * as text here.
     */
    private class NewPlaceTextWatcher implements TextWatcher {
        public void afterTextChanged(Editable s) {

            if (mNameField.getText().toString() == null
                    || mNameField.getText().toString().equals(""))
                mAddButton.setEnabled(false);
            else
                mAddButton.setEnabled(true);
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }
    }
}
