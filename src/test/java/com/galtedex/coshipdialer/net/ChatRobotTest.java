/*
 * Checks that a question sent to the robot conversation comes back as a new incoming message in
 * the same thread. Each test gets its own server, which setUp starts and tearDown stops. The test
 * teaches the server an answer and waits for NetService to log in. It then sends the question
 * through NetmsgSenderFree with the robot flag set. Finally it polls the message provider until
 * both rows are in place, and checks where the reply was filed.
 */
package com.galtedex.coshipdialer.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.group.Group;
import com.galtedex.coshipdialer.group.mms.WorkingGroupMessage;
import com.galtedex.coshipdialer.mms.db.QThread;
import com.galtedex.coshipdialer.mms.free.NetmsgSenderFree;
import com.galtedex.coshipdialer.service.NetService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.AppServer;

/** A message to the chat robot is posted to the robot service and its reply arrives as a new message. */
@RunWith(RobolectricTestRunner.class)
public class ChatRobotTest {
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
    public void robotAnswersAsANewMessage() throws Exception {
        // The question sent below contains the taught word "weather", and the reply body the test
        // waits for is exactly this answer.
        server.store().teachRobot("weather", "Sunny, 25 degrees");
        AppHost.hostNetService();
        // Sending waits until NetService exists and its login has succeeded. runUntil returns
        // false if that does not happen within its limit of 60, which fails the test.
        assertTrue(AppHost.runUntil(() -> NetService.isReady() && NetService.instance().isLoginSuccess(), 60));
        Application app = RuntimeEnvironment.getApplication();

        // the robot conversation's sender, as the robot chat screen sets it up
        long thread = Group.getOrCreateThreadId(app, "888", 3, null);
        WorkingGroupMessage.MesObj mo = new WorkingGroupMessage.MesObj().setBody("How is the weather?").setType(11);
        mo.mark1 = "text";
        NetmsgSenderFree sender = new NetmsgSenderFree(app, new String[] {"888"}, thread, mo, false);
        sender.setRobot(true);
        // The returned boolean only says that the send was accepted. Delivery is judged by the
        // rows polled below.
        assertTrue(sender.sendMessage(thread));

        // The test waits for two things together: the reply row must exist, and the question's own
        // row must have reached the sent box. Either one alone could be seen before the exchange
        // is finished.
        assertTrue(AppHost.runUntil(() -> row("Sunny, 25 degrees") != null
                && (int) row("How is the weather?")[0] == QThread.MessageSQL.MESSAGE_TYPE_SENT, 60));
        Object[] reply = row("Sunny, 25 degrees");
        // The reply is filed as received, in the robot's thread, under the robot's address "888".
        assertEquals(QThread.MessageSQL.MESSAGE_TYPE_INBOX, (int) reply[0]);
        assertEquals(thread, (long) reply[1]);
        assertEquals("888", reply[2]);
    }

    /** Box, thread and address of the message with this body, null when there is none. */
    private static Object[] row(String body) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(QThread.MessageSQL.CONTENT_URI,
                new String[] {"boxid", "thread_id", "address"}, "body=?", new String[] {body}, null)) {
            // A null cursor or no matching row gives null. Only the first matching row is read.
            // The box comes back as an Integer and the thread as a Long, which is why callers cast
            // with (int) and (long).
            return c != null && c.moveToFirst() ? new Object[] {c.getInt(0), c.getLong(1), c.getString(2)} : null;
        }
    }
}
