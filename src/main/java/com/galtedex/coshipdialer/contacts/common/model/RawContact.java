/*
 * Groups the values of one raw contact with its data rows, which ContactLoader adds in order. Rows
 * are kept as stored values paired with a URI, and getDataItems wraps each one in the DataItem
 * subclass for its MIME type on every call.
 */
package com.galtedex.coshipdialer.contacts.common.model;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract.RawContacts;

import com.galtedex.coshipdialer.contacts.common.model.account.AccountType;
import com.galtedex.coshipdialer.contacts.common.model.dataitem.DataItem;

import java.util.ArrayList;
import java.util.List;

/** One raw contact of a contact: its own values and its data rows. */
public class RawContact {
    private final ContentValues mValues;
    private final ArrayList<NamedDataItem> mDataItems = new ArrayList<NamedDataItem>();

    public RawContact(ContentValues values) {
        mValues = values;
    }

    public ContentValues getValues() {
        return mValues;
    }

    public long getId() {
        Long id = mValues.getAsLong(RawContacts._ID);
        // A missing id reads as 0.
        return id == null ? 0 : id;
    }

    public AccountType getAccountType(Context context) {
        // Builds a new AccountType on each call; instances compare equal when their account type
        // and data set match.
        return new AccountType(mValues.getAsString(RawContacts.ACCOUNT_TYPE),
                mValues.getAsString(RawContacts.DATA_SET));
    }

    public void addDataItemValues(ContentValues values) {
        mDataItems.add(new NamedDataItem(RawContacts.CONTENT_URI, values));
    }

    public List<NamedDataItem> getNamedDataItems() {
        return mDataItems;
    }

    public List<DataItem> getDataItems() {
        // The new items wrap the stored values themselves, so changes made through a DataItem,
        // such as setRawContactId, show up in this raw contact's rows.
        final List<DataItem> items = new ArrayList<DataItem>(mDataItems.size());
        for (NamedDataItem named : mDataItems) {
            items.add(DataItem.createFrom(named.mContentValues));
        }
        return items;
    }

    /** A data row's values with the URI they belong to. */
    public static class NamedDataItem {
        public final Uri mUri;
        public final ContentValues mContentValues;

        public NamedDataItem(Uri uri, ContentValues values) {
            mUri = uri;
            mContentValues = values;
        }
    }
}
