/*
 * Runs the robot chat screen against a server that has been taught one question and its answer.
 * Once the network service has logged in, it checks the length limit through a toast. It sends a
 * question and reads both the sent question and the received answer from the message table.
 * Finally it builds a second screen from the search extras and expects the same two messages
 * there.
 */
package com.galtedex.coshipdialer.mms.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.db.QThread;
import com.galtedex.coshipdialer.service.NetService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.provider.ContactsStandIn;
import standin.server.AppServer;

/**
 * The robot chat sends the user's question to the robot and shows its answer under it; it
 * also opens at its thread from a message search.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PlatformAsyncQueryHandler.class)
public class RobotMsgListActTest {
    /**
     * Started and stopped around each test, so the taught answer does not outlive it.
     */
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        ContactsStandIn.register();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void asksTheRobot() throws Exception {
        // The question sent below contains this key, and the answer asserted below is exactly this
        // text.
        server.store().teachRobot("weather", "Sunny, 25 degrees");
        AppHost.hostNetService();
        // Only login is awaited here; the robot exchange does not wait for SIP registration.
        assertTrue(AppHost.runUntil(() -> NetService.isReady() && NetService.instance().isLoginSuccess(), 60));
        Application app = RuntimeEnvironment.getApplication();

        // the robot row of the messages page
        RobotMsgListAct screen = Robolectric.buildActivity(RobotMsgListAct.class,
                new Intent(app, RobotMsgListAct.class)).setup().get();
        // The editor and the list are taken from the first screen; the second screen has its own
        // views below.
        EditText editor = (EditText) screen.findViewById(R.id.mms_edit_text);
        ListView list = (ListView) screen.findViewById(R.id.list);

        // the robot reads no more than 255 characters
        char[] tooLong = new char[256];
        // 256 is one character past the limit, so the send is refused with a toast. Nothing is
        // stored for it, which is why the table holds exactly two rows later.
        Arrays.fill(tooLong, 'a');
        editor.setText(new String(tooLong));
        screen.findViewById(R.id.send_mms).performClick();
        assertEquals(app.getString(R.string.mms_mess_robot_tolong), ShadowToast.getTextOfLatestToast());

        // The same editor is reused. The send below is expected to go through, since the question
        // is well under the limit.
        editor.setText("How is the weather?");
        screen.findViewById(R.id.send_mms).performClick();
        // Two rows in the adapter means the question and the robot's answer.
        assertTrue(AppHost.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 60));
        long thread;
        // Ordering by _id reads the question, stored first, before the answer. boxid separates
        // sent from inbox, and thread_id is read for the search intent.
        try (Cursor c = app.getContentResolver().query(QThread.MessageSQL.CONTENT_URI,
                new String[] {"body", "boxid", "thread_id"}, null, null, "_id")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("How is the weather?", c.getString(0));
            assertEquals(QThread.MessageSQL.MESSAGE_TYPE_SENT, c.getInt(1));
            c.moveToNext();
            assertEquals("Sunny, 25 degrees", c.getString(0));
            assertEquals(QThread.MessageSQL.MESSAGE_TYPE_INBOX, c.getInt(1));
            // The thread id is read from the answer row, the message a search would land on.
            thread = c.getLong(2);
        }
        // The condition is never true, so this only lets pending work run for 1 before the
        // screenshot.
        AppHost.runUntil(() -> false, 1);
        AppHost.screenshot(screen.getWindow().getDecorView(), "robot-chat");

        // a message search finds the answer: the robot chat opens at its thread
        Intent found = new Intent(app, RobotMsgListAct.class).putExtra(RobotMsgListAct.KEY_LONG_THREAD_ID, thread)
                .putExtra(RobotMsgListAct.KEY_INT_FROM, RobotMsgListAct.FROM_MMS_SEARCH);
        // A separate activity is built with the thread id and FROM_MMS_SEARCH. It must load the
        // same two messages from the stored thread.
        RobotMsgListAct again = Robolectric.buildActivity(RobotMsgListAct.class, found).setup().get();
        ListView list2 = (ListView) again.findViewById(R.id.list);
        assertTrue(AppHost.runUntil(() -> list2.getAdapter() != null && list2.getAdapter().getCount() == 2, 60));
    }
}
