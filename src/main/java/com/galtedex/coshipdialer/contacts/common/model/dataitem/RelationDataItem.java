/*
 * Passes a related-person row's ContentValues to the DataItem constructor; only this package can
 * create one.
 */
package com.galtedex.coshipdialer.contacts.common.model.dataitem;

import android.content.ContentValues;

/** A related person row. */
public class RelationDataItem extends DataItem {
    RelationDataItem(ContentValues values) {
        super(values);
    }
}
