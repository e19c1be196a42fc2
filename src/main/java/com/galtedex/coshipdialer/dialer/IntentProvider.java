/*
 * Builds call-log intents lazily. Each static factory returns an anonymous IntentProvider that
 * captures the factory's arguments and creates the Intent only when getIntent is called with a
 * Context. One provider returns a call intent for a number through CallUtil. The other opens
 * CallDetailActivity for a single call-log entry, or for a group of adjacent entries read from the
 * adapter's cursor.
 */
package com.galtedex.coshipdialer.dialer;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;

public abstract class IntentProvider {
    private static final String SUBSCRIPTION_KEY = "subscription";

    /**
     * 回拨指定号码的Intent，只含有「号码」信息。
     */
    public static IntentProvider getReturnCallIntentProvider(final String number) {
        return new IntentProvider() {
            @Override
            public Intent getIntent(Context context) {
                final Intent intent = CallUtil.getCallIntent(number);
                return intent;
            }
        };
    }

 
    /**
     * The provider reads the adapter's cursor each time getIntent runs, not when it is created.
     * The grouped rows must sit next to each other, starting at position.
     */
    public static IntentProvider getCallDetailIntentProvider(final CallLogAdapter adapter,
            final int position, final long id, final int groupSize) {
        return new IntentProvider() {
            @Override
            public Intent getIntent(Context context) {
                final Cursor cursor = adapter.getCursor();
                cursor.moveToPosition(position);
                final Intent intent = new Intent(context, CallDetailActivity.class);
                // Check if there are multiple entries in the call log. If so, we'll link
                // to a separate activity that lists the distinct calls which were
                // grouped together.
                if (groupSize > 1) {
                    // For a group, column 0 (call log ID) is read from groupSize consecutive rows.
                    // For example, position 5 with groupSize 3 reads rows 5, 6 and 7. The
                    // adapter's shared cursor is left one row past the group.
                    final long[] ids = new long[groupSize];
                    for (int index = 0; index < groupSize; ++index) {
                        ids[index] = cursor.getLong(0); // Call log ID
                        cursor.moveToNext();
                    }
                    intent.putExtra("EXTRA_CALL_LOG_IDS", ids);
                } else {
                    // For a single entry, the data URI is the call log URI with id appended, so
                    // the detail screen gets one row instead of an ID array.
                    intent.setData(ContentUris.withAppendedId(
                            CallLog.Calls.CONTENT_URI, id));
                }
                return intent;
            }
        };
    }

    /**
     * @return 使用此{@link IntentProvider} 返回Intent
     */
    public abstract Intent getIntent(Context context);
}
