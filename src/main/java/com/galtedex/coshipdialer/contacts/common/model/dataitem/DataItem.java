/*
 * Wraps one data row's stored values, and createFrom picks a subclass by the row's MIME type. The
 * values are held by reference, so setters write straight into the row that was passed in. A
 * DataKind from AccountType tells buildDataString and the type accessors which columns to read.
 */
package com.galtedex.coshipdialer.contacts.common.model.dataitem;

import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;

import com.galtedex.coshipdialer.contacts.common.model.DataKind;

/** One data row of a raw contact, kept as the row's values. */
public class DataItem {
    private final ContentValues mContentValues;

    protected DataItem(ContentValues values) {
        mContentValues = values;
    }

    /** The item of the class that fits the row's MIME type. */
    public static DataItem createFrom(ContentValues values) {
        // Eight MIME types have their own subclass; any other MIME type, or a missing one, gives a
        // plain DataItem.
        final String mimeType = values.getAsString(Data.MIMETYPE);
        if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
            return new PhoneDataItem(values);
        } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
            return new EmailDataItem(values);
        } else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
            return new StructuredPostalDataItem(values);
        } else if (Im.CONTENT_ITEM_TYPE.equals(mimeType)) {
            return new ImDataItem(values);
        } else if (Note.CONTENT_ITEM_TYPE.equals(mimeType)) {
            return new NoteDataItem(values);
        } else if (Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
            return new WebsiteDataItem(values);
        } else if (SipAddress.CONTENT_ITEM_TYPE.equals(mimeType)) {
            return new SipAddressDataItem(values);
        } else if (Relation.CONTENT_ITEM_TYPE.equals(mimeType)) {
            return new RelationDataItem(values);
        }
        return new DataItem(values);
    }

    public ContentValues getContentValues() {
        return mContentValues;
    }

    public void setRawContactId(long rawContactId) {
        mContentValues.put(Data.RAW_CONTACT_ID, rawContactId);
    }

    public long getId() {
        Long id = mContentValues.getAsLong(Data._ID);
        // A row without an id reads as 0.
        return id == null ? 0 : id;
    }

    public String getMimeType() {
        return mContentValues.getAsString(Data.MIMETYPE);
    }

    public boolean isSuperPrimary() {
        Integer superPrimary = mContentValues.getAsInteger(Data.IS_SUPER_PRIMARY);
        // Missing or 0 means not super primary; any other value counts as super primary.
        return superPrimary != null && superPrimary != 0;
    }

    /** The row's text as the kind shows it. */
    public String buildDataString(Context context, DataKind kind) {
        // A null kind, which getKindForMimetype returns for data that is not shown, gives null;
        // otherwise this returns the value of the kind's text column.
        return kind == null ? null : mContentValues.getAsString(kind.dataColumn);
    }

    public boolean hasKindTypeColumn(DataKind kind) {
        // False for kinds without a type column, such as notes, and for rows where the column is
        // absent or null.
        return kind.typeColumn != null && mContentValues.containsKey(kind.typeColumn)
                && mContentValues.getAsInteger(kind.typeColumn) != null;
    }

    public int getKindTypeColumn(DataKind kind) {
        // Unboxes the value, so a null there throws; call hasKindTypeColumn first.
        return mContentValues.getAsInteger(kind.typeColumn);
    }
}
