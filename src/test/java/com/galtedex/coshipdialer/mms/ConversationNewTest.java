package com.galtedex.coshipdialer.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.provider.Telephony.Sms;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.view.recipent.RecipientsEditor;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import standin.provider.ContactsStandIn;
import standin.provider.TelephonyStandIn;
import standin.server.AppServer;

/**
 * An smsto: link opens the SMS conversation. The first send asks to be the phone's SMS app;
 * then a text goes to the radio from the Telephony outbox and becomes sent on its report, a
 * phrase sent in airplane mode fails with a notice, a free message goes out over SIP, unsent
 * text is kept as a draft, and a recipient's chip goes with one delete.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PlatformAsyncQueryHandler.class)
public class ConversationNewTest {
    private static final String CAROL = "13900000003";

    private Application app;
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = AppHost.startServer();
        ContactsStandIn.register();
        TelephonyStandIn.register();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void sendsSmsFreeMessageAndKeepsDraft() throws Exception {
        long carol = AppHost.registerPhone(server, CAROL).lAccount;
        AppHost.addContact("Carol", CAROL);
        AppHost.hostNetService();
        assertTrue(AppHost.runUntil(() -> NetService.isReady() && NetService.instance().isLoginSuccess()
                && NetService.instance().isSipOnline(), 60));
        ActivityController<ConversationNew> controller = open();
        ConversationNew screen = controller.get();
        EditText editor = (EditText) screen.findViewById(R.id.mms_edit_text);
        ShadowSmsManager radio = shadowOf(SmsManager.getDefault());

        // the first send asks to be the SMS app; the user agrees and sends again
        editor.setText("Lunch at noon?");
        screen.findViewById(R.id.send_mms).performClick();
        AppHost.acceptSmsRoleRequest(screen);
        assertNull(radio.getLastSentTextMessageParams());
        screen.findViewById(R.id.send_mms).performClick();
        assertTrue(AppHost.runUntil(() -> type("Lunch at noon?") == Sms.MESSAGE_TYPE_SENT, 60));
        assertEquals(CAROL, radio.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Lunch at noon?", radio.getLastSentTextMessageParams().getText());

        // a phrase from the media panel, sent in airplane mode: failed, with a notice
        screen.findViewById(R.id.add_media_but).performClick();
        screen.findViewById(R.id.useful_express).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        SelectPhraseAct phrases = Robolectric.buildActivity(SelectPhraseAct.class, pick.intent).setup().get();
        ((ListView) phrases.findViewById(R.id.list)).performItemClick(null, 1, 1);
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(phrases).getResultIntent());
        assertEquals("On my way.", editor.getText().toString());
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        screen.findViewById(R.id.send_mms).performClick();
        assertTrue(AppHost.runUntil(() -> type("On my way.") == Sms.MESSAGE_TYPE_FAILED, 60));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification notice = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.message_send_fail), notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);

        // a free message to Carol's account
        editor.setText("Sent for free");
        screen.findViewById(R.id.send_mmsnet).performClick();
        String stored = app.getString(R.string.msg_free_prefix) + "Sent for free";
        assertTrue(AppHost.runUntil(() -> type(stored) == Sms.MESSAGE_TYPE_SENT, 60));
        LinphoneChatMessage[] sip = LinphoneManager.getLc()
                .getOrCreateChatRoom("sip:" + carol + "@" + NetLogin.getDomain()).getHistory();
        assertEquals("0|Sent for free", new String(Base64.getDecoder().decode(sip[0].getText()), StandardCharsets.UTF_8));

        // batch delete: all picked, then the first unpicked; the other two go
        ListView rows = (ListView) screen.findViewById(R.id.list);
        assertTrue(AppHost.runUntil(() -> rows.getChildCount() == 3, 60));
        screen.findViewById(R.id.delete).performClick();
        screen.findViewById(R.id.select_all).performClick();
        rows.performItemClick(rows.getChildAt(0), 0, rows.getAdapter().getItemId(0));
        screen.findViewById(R.id.del_but).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_done).performClick();
        assertTrue(AppHost.runUntil(() -> type("On my way.") == -1 && type(stored) == -1, 60));
        assertEquals(Sms.MESSAGE_TYPE_SENT, type("Lunch at noon?"));

        // more text, then back: a draft, shown again when the link opens the conversation
        editor.setText("Or at one");
        screen.onBackPressed();
        controller.pause().stop().destroy();
        assertTrue(AppHost.runUntil(() -> type("Or at one") == Sms.MESSAGE_TYPE_DRAFT, 60));
        ConversationNew again = open().get();
        EditText editor2 = (EditText) again.findViewById(R.id.mms_edit_text);
        assertTrue(AppHost.runUntil(() -> "Or at one".equals(editor2.getText().toString()), 60));
        AppHost.screenshot(again.getWindow().getDecorView(), "sms-conversation");

        // a number with no messages shows as a chip; one delete right after it removes the chip
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:13900000009"));
        intent.setClass(app, ConversationNew.class);
        ConversationNew fresh = Robolectric.buildActivity(ConversationNew.class, intent).setup().get();
        RecipientsEditor recipients = (RecipientsEditor) fresh.findViewById(R.id.recipients_editor);
        assertTrue(AppHost.runUntil(() -> recipients.getRecipientCount() == 1, 60));
        recipients.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals(0, recipients.getRecipientCount());
    }

    /** Opens the conversation as an smsto: link from another app does. */
    private ActivityController<ConversationNew> open() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + CAROL));
        intent.setClass(app, ConversationNew.class);
        return Robolectric.buildActivity(ConversationNew.class, intent).setup();
    }

    /** The Telephony type of the SMS with this body, -1 when there is none. */
    private int type(String body) {
        try (Cursor c = app.getContentResolver().query(Sms.CONTENT_URI, new String[] {Sms.TYPE}, Sms.BODY + "=?",
                new String[] {body}, null)) {
            return c != null && c.moveToFirst() ? c.getInt(0) : -1;
        }
    }
}
