package com.galtedex.coshipdialer.mms.view.recipent;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

/**
 * One recipient a chip stands for: a phone number with, when it comes from the contacts, the
 * contact's name, the kind of number and the ids of contact and number row.
 */
public class RecipientEntry {
    /** The contact id of an entry the user typed rather than picked. */
    public static final long INVALID_CONTACT = -1;

    private final String mDisplayName;
    private final String mDestination;
    private final String mDestinationLabel;
    private final long mContactId;
    private final long mDataId;
    private final Uri mPhotoThumbnailUri;
    private final boolean mIsValid;

    private RecipientEntry(String displayName, String destination, String destinationLabel, long contactId,
            long dataId, Uri photoThumbnailUri, boolean isValid) {
        mDisplayName = displayName;
        mDestination = destination;
        mDestinationLabel = destinationLabel;
        mContactId = contactId;
        mDataId = dataId;
        mPhotoThumbnailUri = photoThumbnailUri;
        mIsValid = isValid;
    }

    /** An entry for text the user typed: the text is the number. */
    public static RecipientEntry constructFakeEntry(String address) {
        return new RecipientEntry(address, address, null, INVALID_CONTACT, INVALID_CONTACT, null,
                isValidNumber(address));
    }

    /** An entry for a number row of the contacts. */
    public static RecipientEntry constructTopLevelEntry(String displayName, String destination,
            String destinationLabel, long contactId, long dataId, Uri photoThumbnailUri) {
        return new RecipientEntry(displayName, destination, destinationLabel, contactId, dataId,
                photoThumbnailUri, true);
    }

    /** Digits (with separators and a leading +) or the address of an account. */
    static boolean isValidNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        String stripped = PhoneNumberUtils.stripSeparators(number);
        return !TextUtils.isEmpty(stripped) && (PhoneNumberUtils.isWellFormedSmsAddress(stripped)
                || TextUtils.isDigitsOnly(stripped.startsWith("+") ? stripped.substring(1) : stripped));
    }

    /** The contact's name, or the number for a typed entry. */
    public String getDisplayName() {
        return TextUtils.isEmpty(mDisplayName) ? mDestination : mDisplayName;
    }

    public String getDestination() {
        return mDestination;
    }

    /** The kind of number, e.g. "Mobile"; null for a typed entry. */
    public String getDestinationLabel() {
        return mDestinationLabel;
    }

    public long getContactId() {
        return mContactId;
    }

    public long getDataId() {
        return mDataId;
    }

    public Uri getPhotoThumbnailUri() {
        return mPhotoThumbnailUri;
    }

    public boolean isValid() {
        return mIsValid;
    }

    @Override
    public String toString() {
        return mDisplayName + " <" + mDestination + ">";
    }
}
