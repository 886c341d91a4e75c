/*
 * Shows an editable six-part address form and returns it to the caller. The form is filled either
 * from a "place_address" array or, when none is given, by reverse geocoding the
 * "place_location_lat" and "place_location_lon" extras on a background thread and posting the
 * first result to the fields. Save is enabled only while city, state and country are non-blank.
 * onClickSave returns the trimmed fields with RESULT_OK in the order street, city, state, zip,
 * country, phone, the same order in which onCreate prefills them. The back key closes the screen
 * without setting a result.
 */
package com.syleren.activity.places;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.syleren.R;

import java.util.List;
import java.util.Locale;

/**
 * Place Description: lets the user edit the address of a place, prefilled
 * from the given address or by reverse geocoding the given location.
 * Exit Activity: goes back to the calling activity
 * 
 */
public class PlaceAddressActivity extends Activity 
{
    private EditText mAdressField;
    private EditText mPostcodeField;
    private EditText mPhoneField;
    private EditText mCityField;
    private EditText mStateField;
    private EditText mCountryField;
    private View mSaveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_place_address);
        setUpTitleBar();
        
        mAdressField = (EditText) findViewById(R.id.place_new_address);
        mPostcodeField = (EditText) findViewById(R.id.place_new_postcode);
        mPhoneField = (EditText) findViewById(R.id.place_new_phone);
        mCityField = (EditText) findViewById(R.id.place_new_city);
        mStateField = (EditText) findViewById(R.id.place_new_state);
        mCountryField = (EditText) findViewById(R.id.place_new_country);
        mSaveButton = findViewById(R.id.place_address_save_button);
        
        // The given array is indexed 0 through 5 with no length check, so it needs at least six
        // entries in the order onClickSave writes them.
        String [] prefilledAddress = getIntent().getStringArrayExtra("place_address");
        
        if(prefilledAddress != null)
        {
            mAdressField.setText(prefilledAddress[0]);
            mCityField.setText(prefilledAddress[1]);
            mStateField.setText(prefilledAddress[2]);
            mPostcodeField.setText(prefilledAddress[3]);
            mCountryField.setText(prefilledAddress[4]);
            mPhoneField.setText(prefilledAddress[5]);
        }
        else
        {
            // -1 marks a missing extra. Geocoding runs only when both values differ from -1.
            double lat = getIntent().getDoubleExtra("place_location_lat", -1);
            double lon = getIntent().getDoubleExtra("place_location_lon", -1);
            
            if(lat != -1 && lon != -1) {
                final double lat2 = lat;
                final double lon2 = lon;
                
                // Geocoder.getFromLocation blocks, so the lookup runs on its own thread and the
                // field updates are posted back with runOnUiThread.
                Thread t = new Thread(new Runnable() {
                   public void run() {
                       try
                       {
                           Geocoder geo = new Geocoder(PlaceAddressActivity.this, Locale.getDefault());
                           setLoadingVisibility(true);
                           // Asks for at most one result. Only the first address is used, and the
                           // phone field is never filled from it.
                           final List<Address> list = geo.getFromLocation(lat2, lon2,1);
                           setLoadingVisibility(false);
                           
                           if(list!= null && list.size()>0)
                           {
                               runOnUiThread(new Runnable() {
                                    public void run() {
                                        // A part that is null is left out of the text.
                                        String feature = list.get(0).getFeatureName();
                                        String street = list.get(0).getThoroughfare();
                                        // Feature name and street are joined by a space and
                                        // trimmed. For example, feature "12" with a null street
                                        // gives "12 ", which trims to "12".
                                        mAdressField.setText(((feature != null ? feature : "") + " " + (street != null ? street : "")).trim());
                                        mCityField.setText(list.get(0).getLocality());
                                        mStateField.setText(list.get(0).getAdminArea());
                                        mCountryField.setText(list.get(0).getCountryName());
                                        mPostcodeField.setText(list.get(0).getPostalCode());                                
                                    }                                    
                               });
                           }
                       }
                       catch(Exception e)
                       {
                           // On any failure the fields stay as they were and the loading view is
                           // hidden.
                           e.printStackTrace();
                           setLoadingVisibility(false);
                       }
                   }
                });
                t.start();
            }            
        }
        
        // Sets the save button's state for the prefilled values. The watchers are attached
        // afterwards, so later edits re-run the check. Geocoder results are posted to the UI
        // thread, so they also run after onCreate and go through the watchers.
        onFormUpdated();
        
        // Only the three mandatory fields are watched, since only they affect the save button.
        mCityField.addTextChangedListener(new AddressTextWatcher());
        mStateField.addTextChangedListener(new AddressTextWatcher());
        mCountryField.addTextChangedListener(new AddressTextWatcher());
    }

    @Override
    protected void onResume() 
    {
        super.onResume();
    }

    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
    }

    private void setUpTitleBar() 
    {
        View titleBar = (View)findViewById(R.id.loopt_global_bar);

        // configure the title bar here
        View menuIcon = findViewById(R.id.main_menu);
        menuIcon.setVisibility(View.INVISIBLE);
        findViewById(R.id.left_button_separator).setVisibility(View.INVISIBLE);

        View rightSeparator = titleBar.findViewById(R.id.right_button_separator);
        rightSeparator.setVisibility(View.INVISIBLE);

        TextView screenTitle = (TextView) titleBar.findViewById(R.id.screen_title);
        screenTitle.setText(R.string.place_address_title);
    }
    
    /**
     * Posts to the UI thread, so the geocoding thread can call it.
     */
    private void setLoadingVisibility(final boolean isLoading) 
    {
        runOnUiThread(new Runnable() {
            public void run() {
                findViewById(R.id.loading).setVisibility((isLoading)?View.VISIBLE:View.GONE);
            }                
        });
    }
    
    /**
     * A field that holds only spaces counts as empty.
     */
    private void onFormUpdated()
    {
        // if all the mandatory fields are set the the button would be enabled.
        if( (mCityField.getText().toString()==null || mCityField.getText().toString().trim().equals("")) ||
            (mStateField.getText().toString()==null || mStateField.getText().toString().trim().equals("")) ||
            (mCountryField.getText().toString()==null || mCountryField.getText().toString().trim().equals("")) )
        {
            mSaveButton.setEnabled(false);
        }
        else
        {
            mSaveButton.setEnabled(true);
        }
    }
    
    private class AddressTextWatcher implements TextWatcher
    {
        public void afterTextChanged(Editable s) 
        {
            onFormUpdated();
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }
        
    }
    
    /**
     * Each field is trimmed. The order must match what CreatePlaceActivity reads by index and what
     * onCreate prefills.
     */
    public void onClickSave(View v)
    {
        // build the new array with the edited data
        String [] addressArray = 
        {
            mAdressField.getText().toString().trim(),
            mCityField.getText().toString().trim(),
            mStateField.getText().toString().trim(),
            mPostcodeField.getText().toString().trim(),
            mCountryField.getText().toString().trim(),
            mPhoneField.getText().toString().trim()
        };
        
        // Pass the data back to the calling activity
        Intent result = new Intent();
        result.putExtra("place_address", addressArray);
        setResult(RESULT_OK, result);
        hideKeyboard();
        finish();
    }
    
    /**
     *  Ensures the keyboard is hidden before leaving the activity
     *  with the back key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        // Back finishes without setResult, so the caller receives RESULT_CANCELED and
        // CreatePlaceActivity keeps its previous address.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
          hideKeyboard();
          finish();
          return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Hides the keyboard using the address field's window token, so it works whichever field has
     * focus.
     */
    private void hideKeyboard() {
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
        mgr.hideSoftInputFromWindow(mAdressField.getWindowToken(), 0);
    }
}
