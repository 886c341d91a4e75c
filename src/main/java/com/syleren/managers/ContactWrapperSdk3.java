/*
 * Loads device contacts through the Contacts provider API used on platforms below SDK 5. It walks
 * every person row and adds phone and email entries to the caller's map, keyed by the decimal
 * number or the address. The user's own number and email, taken from the friend data manager's
 * getMe, are skipped. A person with several numbers or addresses produces one entry per value, and
 * an equal key overwrites the earlier entry.
 */
package com.syleren.managers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.Contacts;

import com.syleren.data.LptContact;
import com.syleren.data.friend.LptFriend;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;

import java.util.Map;

/**
 * Contacts wrapper for platform < SDK 5
 */
public class ContactWrapperSdk3 extends ContactWrapper {

	 @Override
	public void loadPhoneContacts(Map<String, LptContact> contactMap,boolean getPhoneNumbers) {
	    	
	    	// Used only to exclude the user's own number and email; a null result excludes
	    	// nothing.
	    	LptFriend mine = CoreServices.getFriendDataManager().getMe();
	        ContentResolver cr = ctx.getContentResolver();
	        Cursor dbCursor = cr.query(Contacts.People.CONTENT_URI, null, null, null, null);
	        
	        if (dbCursor.getCount() > 0) {
	            while (dbCursor.moveToNext()) {
	                String id = dbCursor.getString(dbCursor.getColumnIndex(Contacts.People._ID));
	                String name = dbCursor.getString(dbCursor.getColumnIndex(Contacts.People.DISPLAY_NAME));
	                
	                // Get phone numbers.
	                if (getPhoneNumbers) {
		                // A PRIMARY_PHONE_ID above 0 is taken to mean the person has at least one
		                // phone row worth querying.
		                int hasPhone = dbCursor.getInt(dbCursor.getColumnIndex(Contacts.People.PRIMARY_PHONE_ID));
		                if (hasPhone > 0) {
		                    Cursor phoneCursor = 
		                        cr.query(
		                        		Contacts.Phones.CONTENT_URI, 
		                                null, 
		                                Contacts.Phones.PERSON_ID + " = ?", 
		                                new String[] {id}, null);
		                    
		                    while (phoneCursor.moveToNext()) {
		                        String phone = phoneCursor.getString(phoneCursor.getColumnIndex(Contacts.Phones.NUMBER));
		                        // Numbers are normalised before conversion, and only a positive
		                        // result not equal to the user's own mobile is kept.
		                        phone = LptUtil.stripNonDigitsAndCountryCode(phone);
		                        
		                        long phoneLong = LptUtil.getPhoneNumberFromString(phone);
		                        if (phoneLong > 0 && !isMyPhoneNumber(phoneLong, mine)) {
		                        	String entryName = name;
		                        	// A blank display name is replaced by the formatted number, so
		                        	// every phone entry has a visible name.
		                        	if (entryName == null || entryName.trim().length() == 0) {
		                        		entryName = LptUtil.getFormattedPhoneNumber(Long.toString(phoneLong));
		                        	}
		                        	
		                            LptContact contact = new LptContact(phoneLong, entryName);
		                            // The key is the decimal string of the number, the same form
		                            // ContactManager builds with String.valueOf when looking
		                            // contacts up.
		                            contactMap.put(Long.toString(contact.phoneNumber), contact);
		                        }
		                    }

		                    phoneCursor.close();
		                }
	                }
	                
	                // Get Email
	                Cursor emailCursor = 
	                    cr.query(Contacts.ContactMethods.CONTENT_EMAIL_URI, 
	                            null, 
	                            Contacts.ContactMethods.PERSON_ID + " = ?", 
	                            new String[] {id}, null);
	                
	                // Emails are read for every person, whether or not phone numbers were
	                // requested. Only addresses that pass isValidEmail and are not the user's own
	                // are kept, and the display name is used as it is.
	                while (emailCursor.moveToNext()) {
	                    String emailAddress = emailCursor.getString(emailCursor.getColumnIndex(Contacts.ContactMethods.DATA));
	                    if (LptUtil.isValidEmail(emailAddress) && !isMyEmail(emailAddress, mine)) {
	                        LptContact contact = new LptContact(emailAddress, name);
	                        contactMap.put(emailAddress, contact);
	                    }
	                }

	                emailCursor.close();
	            }
	        }

	        // Every cursor opened here is closed once its rows have been read.
	        dbCursor.close();
	    } 

}
