/*
 * Resolves a requested contact URI to a Contact in the background by reading the contact's entity
 * rows, which join each raw contact with its data rows. loadInBackground groups those rows into
 * RawContact objects, gathers presence for IM rows, and turns any failure into an error result
 * instead of throwing. The last result is cached in mContact. onStartLoading delivers the cache at
 * once and reloads only when the content changed or nothing is cached. deliverResult stores every
 * result but passes it on only while the loader is started, and onReset clears the cache.
 */
package com.galtedex.coshipdialer.contacts.common.model;

import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Directory;
import android.provider.ContactsContract.RawContacts;

import com.galtedex.coshipdialer.utils.DataStatus;

/**
 * Loads a contact's entities by its lookup (or contact) URI, one RawContact for each raw contact,
 * each with its data rows.
 */
public class ContactLoader extends AsyncTaskLoader<Contact> {
    private final Uri mRequestedUri;
    /**
     * Starts as the requested URI and is replaced by the canonical lookup URI built from the first
     * entity row of a successful load.
     */
    private Uri mLookupUri;
    private Contact mContact;

    public ContactLoader(Context context, Uri lookupUri, boolean saveToCache,
            boolean loadGroupMetaData, boolean loadInvitableAccountTypes,
            boolean postViewNotification, boolean computeFormattedPhoneNumber) {
        super(context);
        mRequestedUri = lookupUri;
        mLookupUri = lookupUri;
    }

    public Uri getLookupUri() {
        return mLookupUri;
    }

    @Override
    public Contact loadInBackground() {
        final ContentResolver resolver = getContext().getContentResolver();
        try {
            // A null result means no such contact, which is reported as not found rather than as
            // an error.
            final Uri contactUri = Contacts.lookupContact(resolver, mRequestedUri);
            if (contactUri == null) {
                return Contact.forNotFound(mRequestedUri);
            }
            final Uri entityUri = Uri.withAppendedPath(contactUri, Contacts.Entity.CONTENT_DIRECTORY);
            // Sorting by raw contact id keeps each raw contact's rows adjacent, which the grouping
            // below relies on; unsorted rows would split one raw contact into several.
            final Cursor cursor = resolver.query(entityUri, null, null, null,
                    Contacts.Entity.RAW_CONTACT_ID);
            if (cursor == null) {
                return Contact.forNotFound(mRequestedUri);
            }
            try {
                if (!cursor.moveToFirst()) {
                    return Contact.forNotFound(mRequestedUri);
                }
                final long contactId = cursor.getLong(cursor.getColumnIndexOrThrow(Contacts.Entity.CONTACT_ID));
                final String lookupKey = cursor.getString(cursor.getColumnIndexOrThrow(Contacts.LOOKUP_KEY));
                mLookupUri = Contacts.getLookupUri(contactId, lookupKey);
                final Contact contact = new Contact(mRequestedUri, mLookupUri,
                        cursor.getString(cursor.getColumnIndexOrThrow(Contacts.DISPLAY_NAME)),
                        Directory.DEFAULT);
                RawContact rawContact = null;
                do {
                    final ContentValues row = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, row);
                    final long rawContactId = row.getAsLong(Contacts.Entity.RAW_CONTACT_ID);
                    // A new RawContact starts whenever the id changes: rows with raw ids 5, 5, 7
                    // yield two raw contacts, the first holding two data rows. Its account fields
                    // are copied from the first row seen for it.
                    if (rawContact == null || rawContact.getId() != rawContactId) {
                        final ContentValues raw = new ContentValues();
                        raw.put(RawContacts._ID, rawContactId);
                        raw.put(RawContacts.ACCOUNT_NAME, row.getAsString(RawContacts.ACCOUNT_NAME));
                        raw.put(RawContacts.ACCOUNT_TYPE, row.getAsString(RawContacts.ACCOUNT_TYPE));
                        raw.put(RawContacts.DATA_SET, row.getAsString(RawContacts.DATA_SET));
                        rawContact = new RawContact(raw);
                        contact.getRawContacts().add(rawContact);
                    }
                    final Long dataId = row.getAsLong(Contacts.Entity.DATA_ID);
                    // A raw contact with no data rows still appears as one entity row with a null
                    // data id. It keeps its RawContact but adds no item, and continue jumps
                    // straight to the moveToNext test.
                    if (dataId == null) {
                        continue;
                    }
                    row.put(Data._ID, dataId);
                    rawContact.addDataItemValues(row);
                    if (Im.CONTENT_ITEM_TYPE.equals(row.getAsString(Data.MIMETYPE))) {
                        // DataStatus reads the presence columns from the cursor's current row, so
                        // it must be built before the cursor moves.
                        contact.getStatuses().put(dataId, new DataStatus(cursor));
                    }
                } while (cursor.moveToNext());
                return contact;
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            // Any exception, including a missing column from getColumnIndexOrThrow, becomes an
            // error result, so callers see failure only through isError.
            return Contact.forError(mRequestedUri, e);
        }
    }

    @Override
    public void deliverResult(Contact result) {
        mContact = result;
        if (isStarted()) {
            super.deliverResult(result);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mContact != null) {
            deliverResult(mContact);
        }
        if (takeContentChanged() || mContact == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        cancelLoad();
        mContact = null;
    }
}
