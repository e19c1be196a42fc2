/*
 * Holds the outcome of loading one contact. A loaded result has a lookup URI, a display name, a
 * directory id, and live lists of raw contacts and IM statuses that the loader fills after
 * construction. An error or not-found result keeps only the requested URI. The status decides
 * which getters mean anything: failed results have a null lookup URI and name and directory id -1.
 */
package com.galtedex.coshipdialer.contacts.common.model;

import android.net.Uri;
import android.provider.ContactsContract.Directory;

import com.galtedex.coshipdialer.utils.DataStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A contact as ContactLoader loads it: its raw contacts, or why it could not be loaded. */
public class Contact {
    private enum Status { LOADED, ERROR, NOT_FOUND }

    private final Uri mRequestedUri;
    private final Uri mLookupUri;
    private final Status mStatus;
    private final Exception mException;
    private final String mDisplayName;
    private final long mDirectoryId;
    private final List<RawContact> mRawContacts = new ArrayList<RawContact>();
    private final Map<Long, DataStatus> mStatuses = new HashMap<Long, DataStatus>();

    public Contact(Uri requestedUri, Uri lookupUri, String displayName, long directoryId) {
        mRequestedUri = requestedUri;
        mLookupUri = lookupUri;
        mStatus = Status.LOADED;
        mException = null;
        mDisplayName = displayName;
        mDirectoryId = directoryId;
    }

    /**
     * Shared by forError and forNotFound; nothing else can build a result that is not loaded.
     */
    private Contact(Uri requestedUri, Status status, Exception exception) {
        mRequestedUri = requestedUri;
        mLookupUri = null;
        mStatus = status;
        mException = exception;
        mDisplayName = null;
        mDirectoryId = -1;
    }

    public static Contact forError(Uri requestedUri, Exception exception) {
        return new Contact(requestedUri, Status.ERROR, exception);
    }

    public static Contact forNotFound(Uri requestedUri) {
        return new Contact(requestedUri, Status.NOT_FOUND, null);
    }

    public Uri getRequestedUri() {
        return mRequestedUri;
    }

    public Uri getLookupUri() {
        return mLookupUri;
    }

    public boolean isError() {
        return mStatus == Status.ERROR;
    }

    public Exception getException() {
        return mException;
    }

    public boolean isNotFound() {
        return mStatus == Status.NOT_FOUND;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public long getDirectoryId() {
        return mDirectoryId;
    }

    /** True for a contact of a remote directory rather than the local store. */
    public boolean isDirectoryEntry() {
        // Failed results carry -1, so they never count as directory entries. The default and
        // hidden local directories count as local too.
        return mDirectoryId != -1 && mDirectoryId != Directory.DEFAULT
                && mDirectoryId != Directory.LOCAL_INVISIBLE;
    }

    public List<RawContact> getRawContacts() {
        // Returns the list itself, not a copy, so additions by the caller become part of this
        // contact.
        return mRawContacts;
    }

    /** Presence and status of the IM rows, by data id. */
    public Map<Long, DataStatus> getStatuses() {
        // The same live map; ContactLoader puts one entry here for each IM data id.
        return mStatuses;
    }
}
