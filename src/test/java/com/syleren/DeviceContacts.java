package com.syleren;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part: the phone book, which Robolectric lacks. Answers the contacts provider's
 * queries for contacts and for one contact's phone numbers and e-mail addresses.
 */
public class DeviceContacts extends ContentProvider {
	/** One contact: name, phone numbers and e-mail addresses. */
	public static class Contact {
		final String name;
		final List<String> phones, emails;

		public Contact(String name, List<String> phones, List<String> emails) {
			this.name = name;
			this.phones = phones;
			this.emails = emails;
		}
	}

	private static final List<Contact> CONTACTS = new ArrayList<>();

	/** Puts a contact in the device's phone book (and the phone book in place, the first time). */
	public static void add(Contact contact) {
		if (CONTACTS.isEmpty()) {
			Robolectric.buildContentProvider(DeviceContacts.class).create(ContactsContract.AUTHORITY);
		}
		CONTACTS.add(contact);
	}

	/** Empties the phone book; each app starts with none. */
	public static void clear() {
		CONTACTS.clear();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
			MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER });
			for (int i = 0; i < CONTACTS.size(); i++) {
				cursor.addRow(new Object[] { String.valueOf(i), CONTACTS.get(i).name, CONTACTS.get(i).phones.isEmpty() ? "0" : "1" });
			}
			return cursor;
		}
		Contact contact = CONTACTS.get(Integer.parseInt(args[0]));
		boolean phones = uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
		MatrixCursor cursor = new MatrixCursor(new String[] { phones ? ContactsContract.CommonDataKinds.Phone.NUMBER
				: ContactsContract.CommonDataKinds.Email.DATA });
		for (String value : phones ? contact.phones : contact.emails) {
			cursor.addRow(new Object[] { value });
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}
}
