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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;

import standin.provider.ContactsStandIn;
import standin.provider.TelephonyStandIn;

/**
 * M7: the phone's "respond via message" to a caller sends the reply as an SMS from the outbox; a
 * request without text sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.SimSmsManager.class)
public class NoConfirmationSendServiceTest {
    @Test
    public void sendsTheReply() throws Exception {
        ContactsStandIn.register();
        TelephonyStandIn.register();
        Application app = RuntimeEnvironment.getApplication();
        ShadowSmsManager radio = shadowOf(SmsManager.getDefault());

        Intent empty = new Intent("android.intent.action.RESPOND_VIA_MESSAGE", Uri.parse("smsto:13900000008"));
        empty.putExtra(Intent.EXTRA_TEXT, "");
        Robolectric.buildIntentService(NoConfirmationSendService.class, empty).handleIntent();
        assertNull(radio.getLastSentTextMessageParams());

        // the incoming-call screen's quick reply
        Intent reply = new Intent("android.intent.action.RESPOND_VIA_MESSAGE", Uri.parse("smsto:13900000008"));
        reply.putExtra(Intent.EXTRA_TEXT, "Can't talk now, I'll call you back.");
        Robolectric.buildIntentService(NoConfirmationSendService.class, reply).handleIntent();

        ShadowSmsManager.TextSmsParams sent = radio.getLastSentTextMessageParams();
        assertEquals("13900000008", sent.getDestinationAddress());
        assertEquals("Can't talk now, I'll call you back.", sent.getText());
        try (Cursor c = app.getContentResolver().query(Sms.CONTENT_URI, new String[] {Sms.TYPE, Sms.ADDRESS},
                Sms.BODY + "=?", new String[] {sent.getText()}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(Sms.MESSAGE_TYPE_OUTBOX, c.getInt(0));
            assertEquals("13900000008", c.getString(1));
        }
    }
}
