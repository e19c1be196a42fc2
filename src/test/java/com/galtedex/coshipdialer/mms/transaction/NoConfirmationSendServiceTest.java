/*
 * Hands respond-via-message intents straight to the service through Robolectric's IntentService
 * controller. It sends one with empty text and then one replying to two numbers. Robolectric's
 * shadow SmsManager records the last text sent. sent() reads the SMS provider to see which numbers
 * have a sent copy of the reply.
 */
package com.galtedex.coshipdialer.mms.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Sms;
import android.telephony.SmsManager;

import com.galtedex.coshipdialer.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import standin.provider.ContactsStandIn;
import standin.provider.TelephonyStandIn;

/**
 * The phone's "respond via message" sends the reply as an SMS to each number of the request,
 * and each becomes sent on the radio's report; a request without text sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class NoConfirmationSendServiceTest {
    /**
     * Shared by the intent and by the query in sent(), so only this reply's rows are matched.
     */
    private static final String REPLY = "Can't talk now, I'll call you back.";

    @Test
    public void sendsTheReplyToEachNumber() throws Exception {
        ContactsStandIn.register();
        // Both providers are registered before any intent is handled.
        TelephonyStandIn.register();
        Application app = RuntimeEnvironment.getApplication();
        // The shadow of the default SmsManager records each send instead of using a radio.
        ShadowSmsManager radio = shadowOf(SmsManager.getDefault());

        Intent empty = new Intent("android.intent.action.RESPOND_VIA_MESSAGE", Uri.parse("smsto:13900000008"));
        empty.putExtra(Intent.EXTRA_TEXT, "");
        // handleIntent runs the service's handler on the test thread, so by the next line any send
        // would already be recorded.
        Robolectric.buildIntentService(NoConfirmationSendService.class, empty).handleIntent();
        // With an empty text nothing reaches the radio.
        assertNull(radio.getLastSentTextMessageParams());

        // the quick reply to two callers
        Intent reply = new Intent("android.intent.action.RESPOND_VIA_MESSAGE",
                Uri.parse("smsto:13900000008;13900000009"));
        reply.putExtra(Intent.EXTRA_TEXT, REPLY);
        // The smsto data lists two numbers separated by ';'.
        Robolectric.buildIntentService(NoConfirmationSendService.class, reply).handleIntent();

        // The shadow keeps only the last send. Seeing the second number here shows it was sent
        // after the first.
        assertEquals("13900000009", radio.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(REPLY, radio.getLastSentTextMessageParams().getText());
        // sent() matches only rows of the sent type, so the wait lasts until both rows are marked
        // sent, up to 60.
        assertTrue(AppHost.runUntil(() -> sent().equals("13900000008;13900000009"), 60));
    }

    /** The numbers that the reply went to as sent SMS, in order, joined by ';'. */
    private static String sent() {
        // Collects the matching addresses into a single string.
        StringBuilder numbers = new StringBuilder();
        // Rows are filtered by this reply's body and the sent type, then ordered by address, so
        // the joined string is the same on every run; here 13900000008 sorts before 13900000009.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Sms.CONTENT_URI,
                new String[] {Sms.ADDRESS}, Sms.BODY + "=? AND " + Sms.TYPE + "=?",
                new String[] {REPLY, "" + Sms.MESSAGE_TYPE_SENT}, Sms.ADDRESS)) {
            while (c.moveToNext()) {
                // A separator goes before every number except the first, so two rows give "a;b"
                // and no rows give "".
                numbers.append(numbers.length() > 0 ? ";" : "").append(c.getString(0));
            }
        }
        return numbers.toString();
    }
}
