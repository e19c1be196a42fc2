/*
 * Passes a website row's ContentValues to the DataItem constructor; only this package can create
 * one.
 */
package com.galtedex.coshipdialer.contacts.common.model.dataitem;

import android.content.ContentValues;

/** A website row. */
public class WebsiteDataItem extends DataItem {
    WebsiteDataItem(ContentValues values) {
        super(values);
    }
}
