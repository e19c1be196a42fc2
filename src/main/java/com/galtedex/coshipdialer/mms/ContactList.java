package com.galtedex.coshipdialer.mms;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.galtedex.coshipdialer.DialerApplication;

import java.util.ArrayList;

/**
 * The recipients of a conversation, in order, as cached Contacts.
 */
public class ContactList extends ArrayList<Contact> {
	private static final long serialVersionUID = 1L;
	private static final String TAG = LogD.TAG_CONTACT;

	/** The phone's store of message addresses; its ids are the recipient ids of its threads. */
	private static final Uri CANONICAL_ADDRESSES_URI = Uri.parse("content://mms-sms/canonical-addresses");

	private static final String[] PHONE_PROJECTION = { ContactsContract.CommonDataKinds.Phone.NUMBER,
			ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.CONTACT_ID };

	/** Contacts for the numbers, in their order; empty numbers are skipped. */
	public static ContactList getByNumbers(Iterable<String> numbers, boolean canBlock) {
		ContactList list = new ContactList();
		if (numbers != null) {
			for (String number : numbers) {
				if (!TextUtils.isEmpty(number)) {
					list.add(Contact.get(number, canBlock));
				}
			}
		}
		return list;
	}

	/**
	 * Contacts for ";"-separated numbers, e.g. "100;200". With replaceNumber the cached contact
	 * takes the number as written here.
	 */
	public static ContactList getByNumbers(String semiSepNumbers, boolean canBlock, boolean replaceNumber) {
		ContactList list = new ContactList();
		if (semiSepNumbers == null) {
			return list;
		}
		for (String number : semiSepNumbers.split(";")) {
			if (!TextUtils.isEmpty(number)) {
				Contact c = Contact.get(number, canBlock);
				if (replaceNumber) {
					c.setNumber(number);
				}
				list.add(c);
			}
		}
		return list;
	}

	/**
	 * Contacts for recipient ids of the phone's threads, separated by spaces, e.g. "3 7". Ids with
	 * no address are skipped.
	 */
	public static ContactList getByIds(String spaceSepIds, boolean canBlock) {
		ContactList list = new ContactList();
		if (TextUtils.isEmpty(spaceSepIds)) {
			return list;
		}
		Context ctx = DialerApplication.getApplication();
		for (String id : spaceSepIds.trim().split("\\s+")) {
			if (TextUtils.isEmpty(id)) {
				continue;
			}
			Cursor c = null;
			try {
				c = ctx.getContentResolver().query(CANONICAL_ADDRESSES_URI, new String[] { "_id", "address" },
						"_id=?", new String[] { id }, null);
				if (c != null && c.moveToFirst() && !TextUtils.isEmpty(c.getString(1))) {
					list.add(Contact.get(c.getString(1), canBlock));
				}
			} catch (Exception e) {
				Log.w(TAG, "getByIds: cannot read recipient " + id + ": " + e);
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return list;
	}

	/**
	 * Contacts for rows of the phone's phone-number data (e.g. Phone.CONTENT_URI/12), read at
	 * once with their names.
	 */
	public static ContactList blockingGetByUris(Uri[] uris) {
		ContactList list = new ContactList();
		if (uris == null) {
			return list;
		}
		Context ctx = DialerApplication.getApplication();
		for (Uri uri : uris) {
			if (uri == null) {
				continue;
			}
			Cursor c = null;
			try {
				c = ctx.getContentResolver().query(uri, PHONE_PROJECTION, null, null, null);
				if (c != null && c.moveToFirst() && !TextUtils.isEmpty(c.getString(0))) {
					list.add(Contact.getFromPhoneRow(c.getString(0), c.getString(1), c.getLong(2)));
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return list;
	}

	public String[] getNumbers() {
		String[] numbers = new String[size()];
		for (int i = 0; i < size(); i++) {
			numbers[i] = get(i).getNumber();
		}
		return numbers;
	}

	/** The numbers joined by ";", the form threads and drafts store. */
	public String serialize() {
		return TextUtils.join(";", getNumbers());
	}

	/** Names (or numbers for strangers) joined by the separator, e.g. "Ann;Bob". */
	public String formatNames(String separator) {
		String[] names = new String[size()];
		for (int i = 0; i < size(); i++) {
			names[i] = get(i).getName();
		}
		return TextUtils.join(separator, names);
	}

	/** Like formatNames, but a contact that appears twice is named once. */
	public String formatNames2(String separator) {
		ArrayList<String> names = new ArrayList<String>();
		for (Contact c : this) {
			String name = c.getName();
			if (!names.contains(name)) {
				names.add(name);
			}
		}
		return TextUtils.join(separator, names);
	}
}
