package com.galtedex.coshipdialer.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.contacts.BatchSelectContacts;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import standin.provider.ContactsStandIn;
import standin.server.AppServer;

/**
 * A picture shared from another app goes, after picking the contact and confirming, to that
 * contact as a free picture message.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PlatformAsyncQueryHandler.class)
public class ConversationSNSTest {
    /**
     * The same number is registered on the server, added as the contact and matched as the address
     * in pictureBox, so all three must stay equal.
     */
    private static final String DAVE = "13900000007";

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
    public void sharesAPicture() throws Exception {
        // The account id from registration builds the SIP address of the chat room whose history
        // is checked at the end.
        long dave = AppHost.registerPhone(server, DAVE).lAccount;
        AppHost.addContact("Dave", DAVE);
        AppHost.hostNetService();
        // Sending needs the net service ready, logged in and online over SIP, so the share starts
        // only after all three hold.
        assertTrue(AppHost.runUntil(() -> NetService.isReady() && NetService.instance().isLoginSuccess()
                && NetService.instance().isSipOnline(), 60));
        Application app = RuntimeEnvironment.getApplication();
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/beach.png");
        // The DCIM/Camera directories may not exist yet, and FileOutputStream cannot create them.
        picture.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.YELLOW);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // the gallery's "share" to this app
        Intent share = new Intent(Intent.ACTION_SEND).setClass(app, ConversationSNS.class).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));
        // setup() runs the screen through create, start and resume, so its request for the number
        // picker is already recorded when the next line reads it.
        ConversationSNS screen = Robolectric.buildActivity(ConversationSNS.class, share).setup().get();

        // the number picker: Dave is picked
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // Robolectric does not launch started activities; the picker is built from the recorded
        // intent, made explicit with setClass.
        BatchSelectContacts picker = Robolectric.buildActivity(BatchSelectContacts.class,
                new Intent(pick.intent).setClass(app, BatchSelectContacts.class)).setup().get();
        ListView contacts = (ListView) picker.findViewById(R.id.contacts_list);
        // The list fills asynchronously; waiting for a laid-out child as well as the adapter count
        // makes sure getChildAt(0) is not null.
        assertTrue(AppHost.runUntil(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 1
                && contacts.getChildCount() == 1, 60));
        contacts.performItemClick(contacts.getChildAt(0), 0, contacts.getAdapter().getItemId(0));
        picker.findViewById(R.id.get_contacts).performClick();
        // Passing the original request intent lets the screen match this result to its pick
        // request.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // the confirmation names Dave
        assertTrue(AppHost.runUntil(() -> shadowOf(screen).peekNextStartedActivityForResult() != null, 60));
        ShadowActivity.IntentForResult confirm = shadowOf(screen).getNextStartedActivityForResult();
        // The confirmation screen is built from the second recorded request in the same way as the
        // picker.
        SendConfirmAct confirmScreen = Robolectric.buildActivity(SendConfirmAct.class, confirm.intent).setup().get();
        assertEquals("Dave", ((TextView) confirmScreen.findViewById(R.id.textview_message)).getText().toString());
        confirmScreen.findViewById(R.id.confirm).performClick();
        // The result code is read from the confirmation screen after the click rather than fixed,
        // so a cancel there would reach the screen too.
        shadowOf(screen).receiveResult(confirm.intent, shadowOf(confirmScreen).getResultCode(), null);

        assertTrue(AppHost.runUntil(screen::isFinishing, 60));
        // pictureBox gives -1 until the row exists, so this wait covers both the insert and the
        // move to the sent box.
        assertTrue(AppHost.runUntil(() -> pictureBox() == QThread.MessageSQL.MESSAGE_TYPE_SENT, 60));
        LinphoneChatMessage[] sent = LinphoneManager.getLc()
                .getOrCreateChatRoom("sip:" + dave + "@" + NetLogin.getDomain()).getHistory();
        assertEquals(1, sent.length);
        // The chat text is Base64 of a UTF-8 packet; a picture packet is expected to begin with
        // "1|" and a URL.
        String packet = new String(Base64.getDecoder().decode(sent[0].getText()), StandardCharsets.UTF_8);
        assertTrue(packet, packet.startsWith("1|http://"));
    }

    /** The box of the picture message to Dave, -1 when there is none. */
    private static int pictureBox() {
        // Reads only boxid of rows with address DAVE and type 1, and uses the first row if several
        // match.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(QThread.MessageSQL.CONTENT_URI,
                new String[] {"boxid"}, "address=? AND type=1", new String[] {DAVE}, null)) {
            return c != null && c.moveToFirst() ? c.getInt(0) : -1;
        }
    }
}
