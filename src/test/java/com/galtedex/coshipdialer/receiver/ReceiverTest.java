/*
 * Checks that a boot broadcast starts NetService, then that the hosted service sends a register
 * SMS to the first of the numbers the server hands out and logs the radio's result for it. The
 * server is started before each test and stopped after it. Robolectric delivers broadcasts and
 * sent intents only when the main looper runs, so each one is followed by an idle before its
 * effect is read.
 */
package com.galtedex.coshipdialer.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.service.NetService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;

import standin.server.AppServer;

/** BOOT_COMPLETED starts NetService; the result of the register SMS it sends is logged. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void bootStartsServiceAndRegisterSmsIsLogged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Nothing may be queued yet, so the check after the broadcast can only pass because of the
        // broadcast.
        assertNull(shadowOf(app).getNextStartedService());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // the service started: a China Mobile SIM without its number
        server.store().setRegisterNumbers("10658001", "10655001", "10659001");
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperator("46000");
        // The service sends the SMS off the test thread, so the next step polls for it.
        AppHost.hostNetService("");
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        assertTrue(AppHost.runUntil(() -> sms.getLastSentTextMessageParams() != null, 60));
        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        assertEquals("10658001", sent.getDestinationAddress());

        // the radio reports the SMS sent
        sent.getSentIntent().send(app, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The expected line joins the sent text and the code passed to the sent intent, so it
        // matches only if the receiver reports both of them.
        String logged = "register number=" + sent.getText() + ", result code=" + Activity.RESULT_OK;
        assertTrue(ShadowLog.getLogsForTag("Receiver").stream().anyMatch(log -> logged.equals(log.msg)));
    }
}
