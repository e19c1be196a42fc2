package com.galtedex.coshipdialer.mms.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Sms;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.mms.pdu.PduParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import standin.provider.ContactsStandIn;
import standin.provider.TelephonyStandIn;

/**
 * A WAP push SI from the network is kept as an inbox message with its text and link and is
 * notified; an SL opens its link in the browser.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WapPushReceiverTest {
    @Test
    public void keepsServiceIndicationAndOpensServiceLoading() throws Exception {
        ContactsStandIn.register();
        TelephonyStandIn.register();
        Application app = RuntimeEnvironment.getApplication();

        // SI (WBXML): version 1.2, SI 1.0, UTF-8, no string table; <si><indication
        // href="http://news.example.org/today.html" action="signal-medium">Storm warning</indication></si>
        ByteArrayOutputStream si = new ByteArrayOutputStream();
        si.write(new byte[] {0x02, 0x05, 0x6A, 0x00, 0x45, (byte) 0xC6, 0x0C, 0x03});
        si.write("news.example.org/today.html".getBytes(StandardCharsets.UTF_8));
        si.write(new byte[] {0x00, 0x07, 0x01, 0x03});
        si.write("Storm warning".getBytes(StandardCharsets.UTF_8));
        si.write(new byte[] {0x00, 0x01, 0x01});
        deliver(push("application/vnd.wap.sic", si.toByteArray()));
        assertTrue(AppHost.runUntil(() -> inbox() != null, 60));
        assertEquals("WAP PUSH - Storm warning http://news.example.org/today.html", inbox());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertTrue(AppHost.runUntil(() -> shadowOf(notifications).getAllNotifications().size() == 1, 60));

        // SL: <sl href="http://news.example.org/live" action="execute-high"/>
        ByteArrayOutputStream sl = new ByteArrayOutputStream();
        sl.write(new byte[] {0x02, 0x06, 0x6A, 0x00, (byte) 0x85, 0x09, 0x03});
        sl.write("news.example.org/live".getBytes(StandardCharsets.UTF_8));
        sl.write(new byte[] {0x00, 0x06, 0x01});
        deliver(push("application/vnd.wap.slc", sl.toByteArray()));
        assertTrue(AppHost.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 60));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://news.example.org/live"), browser.getData());
    }

    @Test
    public void mmsNotificationKeepsASubjectThatBeginsWithAQuote() throws Exception {
        // M-Notification.ind: type, transaction id, version 1.2, subject, size 100, expiry in
        // 60 s, content location
        ByteArrayOutputStream ind = new ByteArrayOutputStream();
        ind.write(new byte[] {(byte) 0x8C, (byte) 0x82, (byte) 0x98, 'T', '1', 0x00, (byte) 0x8D, (byte) 0x92, (byte) 0x96});
        ind.write("\"Hi\" from Ann".getBytes(StandardCharsets.UTF_8));
        ind.write(new byte[] {0x00, (byte) 0x8E, 0x01, 0x64, (byte) 0x88, 0x03, (byte) 0x81, 0x01, 0x3C, (byte) 0x83});
        ind.write("http://mmsc.example.org/1".getBytes(StandardCharsets.UTF_8));
        ind.write(0x00);
        assertEquals("\"Hi\" from Ann", new PduParser(ind.toByteArray()).parse().getSubject().getString());
    }

    /**
     * Hands the broadcast to the receivers the manifest registers for it, as Android does.
     * (Robolectric keeps the actions of a manifest receiver's filter but not its MIME types, so
     * its sendBroadcast finds no receiver for a typed intent.)
     */
    private static void deliver(Intent intent) {
        List<BroadcastReceiver> receivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(intent);
        assertEquals(1, receivers.size());
        receivers.get(0).onReceive(RuntimeEnvironment.getApplication(), intent);
    }

    /** The broadcast the phone's WAP push dispatcher sends. */
    private static Intent push(String type, byte[] data) {
        Intent intent = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED");
        intent.setType(type);
        intent.putExtra("data", data);
        return intent;
    }

    /** The body of the message in the SMS inbox, null when there is none. */
    private static String inbox() {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Sms.Inbox.CONTENT_URI,
                new String[] {Sms.BODY}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
