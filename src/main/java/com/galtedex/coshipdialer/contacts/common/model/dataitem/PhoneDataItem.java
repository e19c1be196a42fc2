/*
 * Passes a phone row's ContentValues to the DataItem constructor; only this package can create
 * one.
 */
package com.galtedex.coshipdialer.contacts.common.model.dataitem;

import android.content.ContentValues;

/** A phone number row. */
public class PhoneDataItem extends DataItem {
    PhoneDataItem(ContentValues values) {
        super(values);
    }
}
