/*
 * Passes a note row's ContentValues to the DataItem constructor; only this package can create one.
 */
package com.galtedex.coshipdialer.contacts.common.model.dataitem;

import android.content.ContentValues;

/** A note row. */
public class NoteDataItem extends DataItem {
    NoteDataItem(ContentValues values) {
        super(values);
    }
}
