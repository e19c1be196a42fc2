/*
 * Runs the group chat flow against the AppServer. Two phones are registered and saved as contacts,
 * and the net service must be logged in and SIP-online before any screen opens. Robolectric
 * records started activities rather than launching them, so each screen is built by hand from the
 * intent the previous one started. A sent message is checked in three places: its box in the
 * message table, the last SIP message in each member's chat room, and the chat's own list. On the
 * detail page, members are labelled by account number.
 */
package com.galtedex.coshipdialer.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.contacts.BatchSelectContacts;
import com.galtedex.coshipdialer.mms.ConversationNew;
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

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import standin.provider.ContactsStandIn;
import standin.provider.TelephonyStandIn;
import standin.server.AppServer;

/**
 * From a new message's group button, a group chat made from two picked numbers is listed, a
 * message sent in it reaches each member and is marked sent, and its detail page shows the two
 * members.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PlatformAsyncQueryHandler.class)
public class GroupChatTest {
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        ContactsStandIn.register();
        TelephonyStandIn.register();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void createsChatsAndShowsMembers() throws Exception {
        // lAccount is the account the server gave each phone; it later forms the member's SIP
        // address and is the label expected on the detail page.
        long erin = AppHost.registerPhone(server, "13900000011").lAccount;
        long frank = AppHost.registerPhone(server, "13900000012").lAccount;
        AppHost.addContact("Erin", "13900000011");
        AppHost.addContact("Frank", "13900000012");
        AppHost.hostNetService();
        // Sending depends on all three conditions, so the test waits for every one before opening
        // a screen.
        assertTrue(AppHost.runUntil(() -> NetService.isReady() && NetService.instance().isLoginSuccess()
                && NetService.instance().isSipOnline(), 60));
        Application app = RuntimeEnvironment.getApplication();

        // a new message's "group chat" button opens the group chats; "add" picks the numbers
        ConversationNew conversation = Robolectric.buildActivity(ConversationNew.class,
                new Intent(app, ConversationNew.class)).setup().get();
        // The group-chat button has the id test, and it must be shown, not only present in the
        // layout, before it is tapped.
        assertTrue(conversation.findViewById(R.id.test).isShown());
        conversation.findViewById(R.id.test).performClick();
        GroupListActivity groups = AppHost.startNext(conversation, GroupListActivity.class).get();
        ListView list = (ListView) groups.findViewById(R.id.group_list);
        groups.findViewById(R.id.addgroup).performClick();
        // The picker was started for a result, so it is built from that intent with its class set
        // explicitly, and its result intent is then handed back to the group list through
        // receiveResult.
        ShadowActivity.IntentForResult pick = shadowOf(groups).getNextStartedActivityForResult();
        BatchSelectContacts picker = Robolectric.buildActivity(BatchSelectContacts.class,
                new Intent(pick.intent).setClass(app, BatchSelectContacts.class)).setup().get();
        ListView contacts = (ListView) picker.findViewById(R.id.contacts_list);
        // Both added contacts must be listed before select-all, so that the pick covers both
        // numbers.
        assertTrue(AppHost.runUntil(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 2, 60));
        picker.findViewById(R.id.select_all).performClick();
        picker.findViewById(R.id.get_contacts).performClick();
        shadowOf(groups).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The two picked numbers make a single group row.
        assertTrue(AppHost.runUntil(() -> list.getAdapter().getCount() == 1, 60));
        AppHost.runUntil(() -> false, 1);
        AppHost.screenshot(groups.getWindow().getDecorView(), "group-list");

        // the group's chat: a message
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The started component is checked, then the chat is built from that same intent so that
        // its extras carry over.
        Intent open = shadowOf(groups).getNextStartedActivity();
        assertEquals(GroupChatActivity.class.getName(), open.getComponent().getClassName());
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class, open).setup().get();
        ((EditText) chat.findViewById(R.id.mms_edit_text)).setText("Lunch at noon?");
        chat.findViewById(R.id.send_mms).performClick();
        // groupMessageBox returns -1 until the row exists, then its boxid, which must reach the
        // sent box.
        assertTrue(AppHost.runUntil(() -> groupMessageBox("Lunch at noon?") == QThread.MessageSQL.MESSAGE_TYPE_SENT, 60));
        // each member gets it over SIP
        assertTrue(AppHost.runUntil(() -> "0|Lunch at noon?".equals(lastTo(erin))
                && "0|Lunch at noon?".equals(lastTo(frank)), 60));
        ListView messages = (ListView) chat.findViewById(R.id.list);
        assertTrue(AppHost.runUntil(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 1, 60));

        // its detail page lists both members, by account
        chat.findViewById(R.id.qun_info).performClick();
        GroupDetailActivity detail = Robolectric.buildActivity(GroupDetailActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        GridView members = (GridView) detail.findViewById(R.id.gridview);
        // Only a lower bound is needed here, because the loop below collects every cell's name and
        // looks for both accounts among them.
        assertTrue(AppHost.runUntil(() -> members.getChildCount() >= 2, 60));
        Set<String> labels = new HashSet<>();
        for (int i = 0; i < members.getChildCount(); i++) {
            labels.add(((TextView) members.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        // The account numbers are compared as strings, and the set's text serves as the failure
        // message.
        assertTrue(labels.toString(), labels.contains("" + erin) && labels.contains("" + frank));
        AppHost.screenshot(detail.getWindow().getDecorView(), "group-detail");

        // a member taken out of the group elsewhere leaves the page too
        QThread.deleteMemberInGroup(app, detail.mGroupId, detail.mMembers.get(0).memberId,
                GroupUtils.getMemberIdsByGroupId(app, detail.mGroupId));
        // The open page is expected to update to three grid cells without being reopened.
        assertTrue(AppHost.runUntil(() -> members.getChildCount() == 3, 60));
    }

    /** The last message that went to the account over SIP, decoded; "" when none did. */
    private static String lastTo(long account) {
        // The chat room is looked up by the same sip:account@domain address the app sends to. An
        // account that was never messaged gives an empty history, and so "".
        LinphoneChatMessage[] sent = LinphoneManager.getLc()
                .getOrCreateChatRoom("sip:" + account + "@" + NetLogin.getDomain()).getHistory();
        return sent.length == 0 ? ""
                : new String(Base64.getDecoder().decode(sent[sent.length - 1].getText()), StandardCharsets.UTF_8);
    }

    /** The box of the group chat message with this body, -1 when there is none. */
    private static int groupMessageBox(String body) {
        // convtype "2" narrows the match to group chat rows, so a message of another kind with the
        // same body is not counted.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(QThread.MessageSQL.CONTENT_URI,
                new String[] {"boxid"}, "body=? AND convtype=?", new String[] {body, "2"}, null)) {
            // A null or empty cursor gives -1; when several rows match, the first row's box is
            // used.
            return c != null && c.moveToFirst() ? c.getInt(0) : -1;
        }
    }
}
