/*
 * Marks an e-mail row; DataItem does all the reading.
 */
package com.galtedex.coshipdialer.contacts.common.model.dataitem;

import android.content.ContentValues;

/** An e-mail address row. */
public class EmailDataItem extends DataItem {
    EmailDataItem(ContentValues values) {
        super(values);
    }
}
