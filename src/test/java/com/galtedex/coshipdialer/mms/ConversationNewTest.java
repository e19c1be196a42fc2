package com.galtedex.coshipdialer.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Sms;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

import standin.provider.ContactsStandIn;
import standin.provider.TelephonyStandIn;

/**
 * M4: an smsto: link opens the SMS conversation; a text sent there goes to SmsManager from the
 * Telephony outbox and becomes sent on the radio's report (failed, with a notice, when the radio
 * fails it); unsent text is kept as a draft.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {AppHost.PlatformAsyncQueryHandler.class, AppHost.SimSmsManager.class})
public class ConversationNewTest {
    private static final String CAROL = "13900000003";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ContactsStandIn.register();
        TelephonyStandIn.register();
        // the user made this app the phone's SMS app
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
    }

    @Test
    public void sendsSmsAndKeepsDraft() throws Exception {
        AppHost.addContact("Carol", CAROL);
        ActivityController<ConversationNew> controller = open();
        ConversationNew screen = controller.get();
        EditText editor = (EditText) screen.findViewById(R.id.mms_edit_text);
        editor.setText("Lunch at noon?");
        screen.findViewById(R.id.send_mms).performClick();

        ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
        assertTrue(AppHost.runUntil(() -> radio.getLastSentTextMessageParams() != null, 10));
        ShadowSmsManager.TextSmsParams sent = radio.getLastSentTextMessageParams();
        assertEquals(CAROL, sent.getDestinationAddress());
        assertEquals("Lunch at noon?", sent.getText());
        assertEquals(Sms.MESSAGE_TYPE_OUTBOX, type("Lunch at noon?"));
        // the radio reports it sent
        sent.getSentIntent().send(app, Activity.RESULT_OK, null);
        assertTrue(AppHost.runUntil(() -> type("Lunch at noon?") == Sms.MESSAGE_TYPE_SENT, 10));

        // the next one fails on the radio: it is marked failed and a notice says so
        radio.clearLastSentTextMessageParams();
        editor.setText("Are you there?");
        screen.findViewById(R.id.send_mms).performClick();
        assertTrue(AppHost.runUntil(() -> radio.getLastSentTextMessageParams() != null, 10));
        radio.getLastSentTextMessageParams().getSentIntent().send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        assertTrue(AppHost.runUntil(() -> type("Are you there?") == Sms.MESSAGE_TYPE_FAILED, 10));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // more text, then back: a draft, shown again when the link opens the conversation
        editor.setText("Or at one");
        screen.onBackPressed();
        controller.pause().stop().destroy();
        assertTrue(AppHost.runUntil(() -> type("Or at one") == Sms.MESSAGE_TYPE_DRAFT, 10));
        ConversationNew again = open().get();
        EditText editor2 = (EditText) again.findViewById(R.id.mms_edit_text);
        assertTrue(AppHost.runUntil(() -> "Or at one".equals(editor2.getText().toString()), 10));
        AppHost.screenshot(again.getWindow().getDecorView(), "sms-conversation");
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
