package com.syleren.managers;

import android.content.Context;
import android.os.Build;

import com.syleren.data.LptContact;
import com.syleren.data.friend.LptFriend;

import java.util.Map;

/**
 * An API to work against Android SDK 5 ContactsContract and 
 * SDK 3 Contacts. 
 */
public abstract class ContactWrapper {
    
    /**
     * Built once and shared; the static ctx is replaced by each setContext call, so the last
     * caller's Context wins.
     */
    protected static ContactWrapper api = null;
    public static Context ctx;
    
    /**
     * Get the correct Contact API based on the Android platform
     * we are running on.
     * 
     * @return ContactWrapper object
     */
    public static ContactWrapper getAPI() {
        
        if (api == null) {
            String wrapperClass = 
                "com.syleren.managers.ContactWrapperSdk5";
            
            // Build.VERSION.SDK is a string; below level 5 the older Contacts provider must be
            // used because ContactsContract does not exist.
            if (Integer.parseInt(Build.VERSION.SDK) < 5)
                wrapperClass = 
                    "com.syleren.managers.ContactWrapperSdk3";
    
            try {
                // Loaded by name so the SDK 5 class, which refers to APIs missing on older
                // platforms, is never linked there.
                Class<? extends ContactWrapper> wrapperClazz = 
                    Class.forName(wrapperClass).asSubclass(ContactWrapper.class);
                api = wrapperClazz.newInstance();
            }
            catch (Exception e) {
                // A missing or non-instantiable wrapper is a build error, so it fails hard instead
                // of returning null.
                throw new IllegalStateException(e);
            }
        }
        
        return api;
    }
    
    public void setContext(Context context) {
        ctx = context;
    }

    /**
     * Check against the current subscriber to ensure we are not 
     * inviting ourselves!
     * 
     * @param phoneNumber
     * @return whether this is you
     */
    protected boolean isMyPhoneNumber(long phoneNumber, LptFriend me) {
    	// Compares the decimal digits with getMobile() exactly; a stored number with formatting or
    	// a country code will not match.
    	if (me != null && phoneNumber != 0) 
    		return String.valueOf(phoneNumber).equals(me.getMobile());
    	else
    		return false;
    }
    
    /**
     * Check against the current subscriber to ensure we are not 
     * inviting ourselves!
     * 
     * @param emailAddress
     * @return whether this is your email
     */
    protected boolean isMyEmail(String emailAddress, LptFriend me) {
    	if (me != null && emailAddress != null)
    		return emailAddress.equals(me.getEmail());
    	
    	return false;    	
    }
    
    /**
     * Load Contacts from Phonebook
     * 
     * @param contactMap Phone contacts map
     * @param getPhoneNumbers true to also load phone numbers
     */
    public abstract void loadPhoneContacts(Map<String, LptContact> contactMap, boolean getPhoneNumbers);
}
