package com.galtedex.coshipdialer.mms.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.db.QThread;
import com.galtedex.coshipdialer.net.NetLogin;
import com.galtedex.coshipdialer.phone.LinphoneManager;
import com.galtedex.coshipdialer.service.NetService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneChatMessage;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import standin.provider.ContactsStandIn;
import standin.server.AppServer;

/**
 * M2: in a free conversation opened from a contact, a text goes out over SIP and its row becomes
 * sent; unsent text stays as a draft; a reply comes in, is notified and shows when the
 * notification opens the conversation.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PlatformAsyncQueryHandler.class)
public class MessageListActTest {
    private static final String BOB = "13900000002";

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
    public void sendsKeepsDraftAndReceives() throws Exception {
        long bob = AppHost.registerPhone(server, BOB).lAccount;
        AppHost.addContact("Bob", BOB);
        AppHost.hostNetService();
        assertTrue(AppHost.runUntil(() -> NetService.isReady() && NetService.instance().isLoginSuccess()
                && NetService.instance().isSipOnline(), 30));
        Application app = RuntimeEnvironment.getApplication();

        // "send message" on Bob's number in the contacts list
        Intent open = new Intent(app, MessageListAct.class);
        open.putExtra("CONATCT_NUMBERS", new String[] {BOB});
        open.putExtra("conv_from", 3);
        open.putExtra("skipTag", 101);
        ActivityController<MessageListAct> controller = Robolectric.buildActivity(MessageListAct.class, open).setup();
        MessageListAct screen = controller.get();
        TextView name = (TextView) screen.findViewById(R.id.contact_name);
        assertTrue(AppHost.runUntil(() -> "Bob".equals(name.getText().toString()), 10));

        EditText editor = (EditText) screen.findViewById(R.id.mms_edit_text);
        editor.setText("See you at six");
        screen.findViewById(R.id.send_mms).performClick();
        assertTrue(AppHost.runUntil(() -> box("See you at six") == QThread.MessageSQL.MESSAGE_TYPE_SENT, 20));
        LinphoneChatMessage[] sent = LinphoneManager.getLc()
                .getOrCreateChatRoom("sip:" + bob + "@" + NetLogin.getDomain()).getHistory();
        assertEquals("0|See you at six", new String(Base64.getDecoder().decode(sent[0].getText()), StandardCharsets.UTF_8));
        ListView list = (ListView) screen.findViewById(R.id.list);
        assertTrue(AppHost.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10));
        assertEquals("", editor.getText().toString());

        // the user types on and goes back: the text is kept as the thread's draft
        editor.setText("Or at seven");
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(AppHost.runUntil(() -> box("Or at seven") == QThread.MessageSQL.MESSAGE_TYPE_DRAFT, 10));

        // Bob answers while the conversation is not shown: a notification that opens it
        AppHost.receiveFreeText(bob, "Seven is fine");
        assertTrue(AppHost.runUntil(() -> box("Seven is fine") == QThread.MessageSQL.MESSAGE_TYPE_INBOX, 40));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertTrue(AppHost.runUntil(() -> shadowOf(notifications).getAllNotifications().size() == 1, 10));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Seven is fine", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent fromNotification = shadowOf(notification.contentIntent).getSavedIntent();
        MessageListAct again = Robolectric.buildActivity(MessageListAct.class, fromNotification).setup().get();
        ListView list2 = (ListView) again.findViewById(R.id.list);
        assertTrue(AppHost.runUntil(() -> list2.getAdapter() != null && list2.getAdapter().getCount() == 2, 10));
        EditText editor2 = (EditText) again.findViewById(R.id.mms_edit_text);
        assertTrue(AppHost.runUntil(() -> "Or at seven".equals(editor2.getText().toString()), 10));
        AppHost.screenshot(again.getWindow().getDecorView(), "free-conversation");
    }

    /** The box of the message with this body, -1 when there is none. */
    private static int box(String body) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(QThread.MessageSQL.CONTENT_URI,
                new String[] {"boxid"}, "body=?", new String[] {body}, null)) {
            return c != null && c.moveToFirst() ? c.getInt(0) : -1;
        }
    }
}
