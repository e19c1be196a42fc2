/*
 * Passes an instant-messaging row's ContentValues to the DataItem constructor; only this package
 * can create one.
 */
package com.galtedex.coshipdialer.contacts.common.model.dataitem;

import android.content.ContentValues;

/** An instant-messaging address row. */
public class ImDataItem extends DataItem {
    ImDataItem(ContentValues values) {
        super(values);
    }
}
