/*
 * Drives free text messages in both directions through the test server and the Linphone core. It
 * registers the friend's number, hosts NetService, and waits until the service is logged in and
 * SIP is online. It sends a message through NetmsgSenderFree and checks two things: the message
 * row turns sent, and the SIP chat room holds one message carrying the encoded text. It then
 * injects an incoming SIP message built with NetPacketBuild and checks that an unread inbox row
 * appears in the friend's existing thread. Last, it sends to an unregistered number and expects a
 * failed row and a notification.
 */
package com.galtedex.coshipdialer.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.group.Group;
import com.galtedex.coshipdialer.group.mms.WorkingGroupMessage;
import com.galtedex.coshipdialer.mms.db.QThread;
import com.galtedex.coshipdialer.mms.free.NetmsgSenderFree;
import com.galtedex.coshipdialer.packet.PacketMessage;
import com.galtedex.coshipdialer.phone.LinphoneManager;
import com.galtedex.coshipdialer.service.NetService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneCoreImpl;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import standin.server.AppServer;

/** Free messages go out and come in as SIP chat messages; send states and received ones reach QunMMs. */
@RunWith(RobolectricTestRunner.class)
public class FreeMessageTransportTest {
    /**
     * This number is registered on the server in the test, so it has an account. The stranger's
     * number used later is never registered.
     */
    private static final String FRIEND = "13900139000";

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
    public void sendsAndReceivesFreeMessages() throws Exception {
        // Only the account number is kept, because the SIP peer address is built from it rather
        // than from the phone number.
        long friend = AppHost.registerPhone(server, FRIEND).lAccount;
        AppHost.hostNetService();
        // SIP must be online as well as logged in, because these messages travel as SIP chat
        // messages.
        assertTrue(AppHost.runUntil(() -> NetService.isReady() && NetService.instance().isLoginSuccess()
                && NetService.instance().isSipOnline(), 60));
        Application app = RuntimeEnvironment.getApplication();

        // the conversation screen's sender: an outbox row, then the packet with the row's id
        long thread = Group.getOrCreateThreadId(app, FRIEND, 0, null);
        WorkingGroupMessage.MesObj mo = new WorkingGroupMessage.MesObj().setBody("See you at six").setType(0);
        assertTrue(new NetmsgSenderFree(app, new String[] {FRIEND}, thread, mo, false).sendMessage(thread));
        // The row is polled until its box reaches sent. box returns -1 until a row with this body
        // exists.
        assertTrue(AppHost.runUntil(() -> box("See you at six") == QThread.MessageSQL.MESSAGE_TYPE_SENT, 60));
        // The same peer URI is used for the friend's reply, so the outgoing and incoming messages
        // share one chat room.
        String peer = "sip:" + friend + "@" + NetLogin.getDomain();
        LinphoneChatMessage[] sent = LinphoneManager.getLc().getOrCreateChatRoom(peer).getHistory();
        // Exactly one entry in the history shows that the message went out once.
        assertEquals(1, sent.length);
        // The chat text is Base64 of UTF-8 "type|body". Here type 0 from setType(0) and the body
        // give "0|See you at six".
        assertEquals("0|See you at six", new String(Base64.getDecoder().decode(sent[0].getText()), StandardCharsets.UTF_8));

        // the friend answers
        PacketMessage answer = new PacketMessage();
        // Type 0 matches the outgoing text message, so the reply is handled as a plain text
        // message.
        answer.nMessageType = 0;
        answer.strText = "Fine, at the gate";
        ((LinphoneCoreImpl) LinphoneManager.getLc()).receiveMessage(peer, NetPacketBuild.buildMessage(answer));
        assertTrue(AppHost.runUntil(() -> box("Fine, at the gate") == QThread.MessageSQL.MESSAGE_TYPE_INBOX, 60));
        try (Cursor c = app.getContentResolver().query(QThread.MessageSQL.CONTENT_URI,
                new String[] {"address", "thread_id", "read"}, "body=?", new String[] {"Fine, at the gate"}, null)) {
            // The incoming row is filed under the phone number FRIEND, even though the SIP peer
            // was the account-based URI. It joins the thread created for the send, and read 0
            // marks it unread.
            assertTrue(c.moveToFirst());
            assertEquals(FRIEND, c.getString(0));
            assertEquals(thread, c.getLong(1));
            assertEquals(0, c.getInt(2));
        }

        // a number without an account can't get a free message: the row fails, and the user is told
        String stranger = "13700137000";
        // The stranger gets its own thread, so its failed row does not mix with the friend's
        // conversation.
        long other = Group.getOrCreateThreadId(app, stranger, 0, null);
        mo = new WorkingGroupMessage.MesObj().setBody("Are you there?").setType(0);
        // The boolean result is not checked here, since the failure is expected to show up in the
        // row's box instead.
        new NetmsgSenderFree(app, new String[] {stranger}, other, mo, false).sendMessage(other);
        assertTrue(AppHost.runUntil(() -> box("Are you there?") == QThread.MessageSQL.MESSAGE_TYPE_FAILED, 60));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 2001: MessageNotifyForFree's notification of a failed message
        assertTrue(AppHost.runUntil(() -> shadowOf(manager).getNotification(2001) != null, 60));
    }

    /** The box of the message with this body, -1 when there is none. */
    private static int box(String body) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(QThread.MessageSQL.CONTENT_URI,
                new String[] {"boxid"}, "body=?", new String[] {body}, null)) {
            // A null cursor or no matching row gives -1, which never equals a real box, so the
            // polls keep waiting until the row exists.
            return c != null && c.moveToFirst() ? c.getInt(0) : -1;
        }
    }
}
