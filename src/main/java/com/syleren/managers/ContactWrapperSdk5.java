/*
 * Fills a caller-supplied map with LptContact entries read from the Android contacts provider,
 * keyed by the digit string of a phone number or by an email address. For each contact row it may
 * run a phone query and always runs an email query. Phone numbers go through LptUtil stripping and
 * parsing before use. Values belonging to the current user are skipped, and an entry with a key
 * already in the map replaces the old one.
 */
package com.syleren.managers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.syleren.data.LptContact;
import com.syleren.data.friend.LptFriend;
import com.syleren.service.CoreServices;
import com.syleren.util.LptUtil;

import java.util.Map;

public class ContactWrapperSdk5 extends ContactWrapper {

	public String TAG = "ContactWrapperSdk5";

    @Override
    //gets all the phone contacts for the phone and populate the map passed to this method
    public void loadPhoneContacts(Map<String, LptContact> contacts, boolean getPhoneNumbers) {
        // Fetched once and reused for every row to filter out the user's own numbers and emails.
        LptFriend me = CoreServices.getFriendDataManager().getMe();
		ContentResolver cr = ctx.getContentResolver();
        Cursor dbCursor =  cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

		if (dbCursor.getCount() > 0) {
            while (dbCursor.moveToNext()) {
                String id = dbCursor.getString(dbCursor.getColumnIndex(ContactsContract.Contacts._ID));
                String name = dbCursor.getString(dbCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)); //display name

                if (getPhoneNumbers) {
                    // HAS_PHONE_NUMBER is read as a string and parsed, so the phone query runs
                    // only for contacts that report at least one number.
                    if (Integer.parseInt(dbCursor.getString(dbCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                        Cursor phoneCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                                      null,
                                                      ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ?",
                                                      new String[]{id}, null);

                        while (phoneCursor.moveToNext()) {
                            String phoneString = LptUtil.stripNonDigitsAndCountryCode(phoneCursor.getString(phoneCursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                            long phoneNumber = LptUtil.getPhoneNumberFromString(phoneString);
							// Numbers that parse to zero or less are dropped along with the user's
							// own.
							if (phoneNumber > 0 && !isMyPhoneNumber(phoneNumber, me) /* filter me */) {
								//if no name available, use phone number as the name
								String entryName = name;
								// A null or blank name becomes the formatted number, so phone
								// entries get a non-empty name; email entries keep the raw name,
								// which may be null.
								if (entryName == null || entryName.trim().length() == 0)
									entryName = LptUtil.getFormattedPhoneNumber(Long.toString(phoneNumber));
								LptContact contact = new LptContact(phoneNumber, entryName);
								// The key is the parsed number in decimal, so different raw
								// formats of one number collapse into a single entry.
								contacts.put(Long.toString(contact.phoneNumber), contact);
							}
                        }
                        phoneCursor.close();
                    }
                }

                //retrieve emails
                Cursor emailCursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                              null,
                                              ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                                              new String[]{id}, null);

                // Email rows are read for every contact, whatever getPhoneNumbers says.
                while (emailCursor.moveToNext()) {
                    String emailAddress = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    if (LptUtil.isValidEmail(emailAddress) && !isMyEmail(emailAddress, me) /* filter me */) {
                        LptContact contact = new LptContact(emailAddress, name);
						contacts.put(emailAddress, contact);
                    }
                }
                // Each nested cursor is closed inside the loop, so cursors do not pile up across
                // contacts.
                emailCursor.close();
            }
        }
        dbCursor.close();
	}
}
