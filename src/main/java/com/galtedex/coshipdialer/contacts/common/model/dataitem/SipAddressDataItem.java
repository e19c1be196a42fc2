/*
 * Passes a SIP address row's ContentValues to the DataItem constructor; only this package can
 * create one.
 */
package com.galtedex.coshipdialer.contacts.common.model.dataitem;

import android.content.ContentValues;

/** A SIP address row. */
public class SipAddressDataItem extends DataItem {
    SipAddressDataItem(ContentValues values) {
        super(values);
    }
}
