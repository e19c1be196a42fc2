package com.galtedex.coshipdialer.mms.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.IconManager;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.function.Predicate;

import standin.provider.ContactsStandIn;
import standin.server.AppServer;

/**
 * In a free conversation opened from a contact, a text, a picture and an emoticon from the
 * panel go out over SIP; a text that fails while the phone is offline is resent from its context
 * menu; unsent text stays as a draft; a reply comes in, is notified and shows when the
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
    public void sendsResendsKeepsDraftAndReceives() throws Exception {
        long bob = AppHost.registerPhone(server, BOB).lAccount;
        AppHost.addContact("Bob", BOB);
        // the app starts; its messages page readies the emoticon packs
        AppHost.startMain();
        assertTrue(AppHost.runUntil(() -> NetService.instance().isLoginSuccess() && NetService.instance().isSipOnline(), 60));
        Application app = RuntimeEnvironment.getApplication();

        // "send message" on Bob's number in the contacts list
        Intent open = new Intent(app, MessageListAct.class);
        open.putExtra("CONATCT_NUMBERS", new String[] {BOB});
        open.putExtra("conv_from", 3);
        open.putExtra("skipTag", 101);
        ActivityController<MessageListAct> controller = Robolectric.buildActivity(MessageListAct.class, open).setup();
        MessageListAct screen = controller.get();
        TextView name = (TextView) screen.findViewById(R.id.contact_name);
        assertTrue(AppHost.runUntil(() -> "Bob".equals(name.getText().toString()), 60));

        EditText editor = (EditText) screen.findViewById(R.id.mms_edit_text);
        editor.setText("See you at six");
        screen.findViewById(R.id.send_mms).performClick();
        assertTrue(AppHost.runUntil(() -> box("See you at six") == QThread.MessageSQL.MESSAGE_TYPE_SENT, 60));
        assertEquals("0|See you at six", lastTo(bob));
        ListView list = (ListView) screen.findViewById(R.id.list);
        assertTrue(AppHost.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 60));
        assertEquals("", editor.getText().toString());

        // a picture from the media panel's picker (mms/pic, PicDirActivityTest): uploaded, then sent
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/dinner.png");
        photo.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        screen.findViewById(R.id.add_media_but).performClick();
        screen.findViewById(R.id.photo).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("pic_sinlge", photo.getPath()));
        assertTrue(AppHost.runUntil(() -> lastTo(bob).startsWith("1|"), 60));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), download(lastTo(bob).split("\\|")[1]));

        // an emoticon from the panel's picture pack
        File packs = new File(Environment.getExternalStorageDirectory(), "eCall/emotion");
        assertTrue(AppHost.runUntil(() -> new File(packs, "gif/head.png").exists(), 60));
        AppHost.runUntil(() -> false, 2);
        screen.findViewById(R.id.icon_but).performClick();
        screen.findViewById(R.id.cateLay).findViewWithTag("big").performClick();
        View contents = screen.findViewById(R.id.iconContent).findViewWithTag("big");
        firstEmoticon(contents).performClick();
        assertTrue(AppHost.runUntil(() -> lastTo(bob).startsWith("7|"), 60));
        assertArrayEquals(Files.readAllBytes(new File(packs, "big/big_01.png").toPath()),
                download(lastTo(bob).substring(2)));

        // offline, a text fails; back online, the row's context menu sends it again
        AppHost.setNetworkConnected(false);
        editor.setText("Are you there?");
        screen.findViewById(R.id.send_mms).performClick();
        assertTrue(AppHost.runUntil(() -> box("Are you there?") == QThread.MessageSQL.MESSAGE_TYPE_FAILED, 60));
        assertTrue(AppHost.runUntil(() -> notice(app.getString(R.string.message_send_fail)) != null, 60));
        AppHost.setNetworkConnected(true);
        assertTrue(AppHost.runUntil(() -> NetService.instance().isSipOnline(), 60));
        assertTrue(AppHost.runUntil(() -> list.getAdapter().getCount() == 4, 60));
        View failed = list.getAdapter().getView(3, null, list);
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(failed, 3, list.getAdapter().getItemId(3));
        screen.onContextItemSelected(new RoboMenuItem(2) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        assertTrue(AppHost.runUntil(() -> box("Are you there?") == QThread.MessageSQL.MESSAGE_TYPE_SENT, 60));
        assertEquals("0|Are you there?", lastTo(bob));

        // the user types on and goes back: the text is kept as the thread's draft
        editor.setText("Or at seven");
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(AppHost.runUntil(() -> box("Or at seven") == QThread.MessageSQL.MESSAGE_TYPE_DRAFT, 60));

        // Bob answers while the conversation is not shown: a notification that opens it
        AppHost.receiveFreeText(bob, "Seven is fine");
        assertTrue(AppHost.runUntil(() -> box("Seven is fine") == QThread.MessageSQL.MESSAGE_TYPE_INBOX, 60));
        assertTrue(AppHost.runUntil(() -> notice("Seven is fine") != null, 60));
        Notification notification = notice("Seven is fine");

        Intent fromNotification = shadowOf(notification.contentIntent).getSavedIntent();
        MessageListAct again = Robolectric.buildActivity(MessageListAct.class, fromNotification).setup().get();
        ListView list2 = (ListView) again.findViewById(R.id.list);
        assertTrue(AppHost.runUntil(() -> list2.getAdapter() != null && list2.getAdapter().getCount() == 5, 60));
        EditText editor2 = (EditText) again.findViewById(R.id.mms_edit_text);
        assertTrue(AppHost.runUntil(() -> "Or at seven".equals(editor2.getText().toString()), 60));
        AppHost.screenshot(again.getWindow().getDecorView(), "free-conversation");

        // two other friends write: the notification counts both messages, and a tap opens the
        // conversation list once
        long alice = AppHost.registerPhone(server, "13900000001").lAccount;
        long carol = AppHost.registerPhone(server, "13900000003").lAccount;
        AppHost.receiveFreeText(alice, "Lunch?");
        AppHost.receiveFreeText(carol, "Call me");
        String title = app.getString(R.string.message_count_notification, 2);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Predicate<Notification> counted = n -> title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertTrue(AppHost.runUntil(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(counted), 60));
        Notification both = shadowOf(notifications).getAllNotifications().stream().filter(counted).findFirst().get();
        assertEquals(1, shadowOf(both.contentIntent).getSavedIntents().length);
    }

    /** The notification shown with this text, null when there is none. */
    private static Notification notice(String text) {
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            if (text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return notification;
            }
        }
        return null;
    }

    /** The last message that went to the account over SIP, decoded; "" when none did. */
    private static String lastTo(long account) {
        LinphoneChatMessage[] sent = LinphoneManager.getLc()
                .getOrCreateChatRoom("sip:" + account + "@" + NetLogin.getDomain()).getHistory();
        return sent.length == 0 ? ""
                : new String(Base64.getDecoder().decode(sent[sent.length - 1].getText()), StandardCharsets.UTF_8);
    }

    /** The file at the URL that a message carries (the server keeps it in Base64). */
    private static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return Base64.getMimeDecoder().decode(in.readAllBytes());
        }
    }

    /** The first emoticon of a pack's page (its view carries the emoticon as its tag). */
    private static View firstEmoticon(View view) {
        if (view.getTag() instanceof IconManager.VIcon) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = firstEmoticon(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The box of the message with this body, -1 when there is none. */
    private static int box(String body) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(QThread.MessageSQL.CONTENT_URI,
                new String[] {"boxid"}, "body=?", new String[] {body}, null)) {
            return c != null && c.moveToFirst() ? c.getInt(0) : -1;
        }
    }
}
