/*
 * Passes a postal address row's ContentValues to the DataItem constructor; only this package can
 * create one.
 */
package com.galtedex.coshipdialer.contacts.common.model.dataitem;

import android.content.ContentValues;

/** A postal address row. */
public class StructuredPostalDataItem extends DataItem {
    StructuredPostalDataItem(ContentValues values) {
        super(values);
    }
}
