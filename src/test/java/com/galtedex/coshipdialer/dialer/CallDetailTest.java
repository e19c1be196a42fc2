/*
 * Tests CallDetailActivity opened from the dialer's call log. setUp adds the contact Zhang San and
 * three calls from that number an hour apart, which the log shows as one row. The test gives the
 * number an account with a nickname and mood, then opens the detail from that row. It checks the
 * name, the history, the friend profile and that the missed call is no longer new. It then tries
 * the view-contact, edit-before-call and delete buttons in turn. The resolver and contact id sit
 * in fields because the helpers and later assertions read them.
 */
package com.galtedex.coshipdialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.contacts.detail.DetailActivity;
import com.galtedex.coshipdialer.net.NetCommon;
import com.galtedex.coshipdialer.net.NetPacket;
import com.galtedex.coshipdialer.provider.DialerDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.provider.CallLogStandIn;
import standin.provider.ContactsStandIn;
import standin.server.AppServer;

/**
 * A call log row's detail button opens CallDetailActivity for the row's calls: the caller's
 * name and mood, the call history, view contact, edit the number before calling, and delete.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PlatformAsyncQueryHandler.class)
public class CallDetailTest {
    private AppServer server;
    private ContentResolver resolver;
    /**
     * The id from addContact; the view-contact button must open the Contacts URI with this id
     * appended.
     */
    private long contactId;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        ContactsStandIn.register();
        CallLogStandIn.register();
        contactId = AppHost.addContact("Zhang San", "13700001111");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Calls are timed from now: outgoing 3 hours ago for 125 seconds, incoming 2 hours ago for
        // 30, missed 1 hour ago for 0.
        long now = System.currentTimeMillis();
        addCall(Calls.OUTGOING_TYPE, now - 3 * 3600 * 1000L, 125);
        addCall(Calls.INCOMING_TYPE, now - 2 * 3600 * 1000L, 30);
        addCall(Calls.MISSED_TYPE, now - 3600 * 1000L, 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void detailShowsTheCallsAndActsOnThem() throws Exception {
        // Zhang San's phone has an account with a nickname and a mood, and no picture
        NetPacket.PacketAccountBase zhang = AppHost.registerPhone(server, "13700001111");
        // The sign-in token is passed straight to setAccountText; asserting the result stops a
        // failed update from showing up later as a missing mood.
        assertTrue(NetCommon.setAccountText(zhang.lAccount, AppHost.signIn(zhang.lAccount, zhang.strPassword), "San", "Fishing"));
        ActivityController<MainActivity> mainController = AppHost.startMain();
        MainActivity main = mainController.get();
        // Waits until the nickname is stored in AccountContactInfo, so the detail opened below can
        // show the profile.
        assertTrue(AppHost.runUntil(() -> "San".equals(nickname(zhang.lAccount)), 60));
        ListView calls = (ListView) MainActivity.dialerMain.findViewById(R.id.callloglistview);
        // One child means the three calls from 13700001111 have been grouped into a single row.
        assertTrue(AppHost.runUntil(() -> calls.getChildCount() == 1, 60));
        calls.getChildAt(0).findViewById(R.id.calldetail).performClick();
        CallDetailActivity detail = AppHost.startNext(main, CallDetailActivity.class).get();

        TextView name = (TextView) detail.findViewById(R.id.name);
        ListView history = (ListView) detail.findViewById(R.id.history);
        // A set adapter marks the history as loaded; the name and rows are checked only after
        // that.
        assertTrue(AppHost.runUntil(() -> history.getAdapter() != null, 60));
        assertEquals("Zhang San", name.getText().toString());
        // three header rows, then the calls, newest first
        assertEquals(6, history.getAdapter().getCount());
        // Index 3 is the first call after the headers, the newest, which is the missed call from
        // an hour ago.
        assertEquals(Calls.MISSED_TYPE, ((PhoneCallDetails) history.getAdapter().getItem(3)).callTypes[0]);
        // Index 5 is the last and oldest call, the outgoing one lasting 125 seconds.
        assertEquals(125, ((PhoneCallDetails) history.getAdapter().getItem(5)).duration);
        // a friend: the account's nickname and mood, and no invite
        assertEquals("San: Fishing", ((TextView) detail.findViewById(R.id.mood)).getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.invite_text).getVisibility());
        // opening the detail marked the missed call as seen
        assertTrue(AppHost.runUntil(() -> newCalls() == 0, 60));
        AppHost.screenshot(detail.getWindow().getDecorView(), "call-detail");

        // the caller is a contact: the button opens the contact
        detail.findViewById(R.id.add_contact).performClick();
        // getNextStartedActivity takes the intent off the queue, so the next check sees only what
        // the following button started.
        Intent contact = shadowOf(detail).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), contact.getComponent().getClassName());
        assertEquals(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId), contact.getData());

        // edit before call: the number goes to the dial pad
        detail.findViewById(R.id.meditcall).performClick();
        Intent edit = shadowOf(detail).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(detail.isFinishing());
        // The edit intent goes to the running main controller through newIntent, so the number
        // lands in the same dialerMain the test reads.
        mainController.newIntent(edit);
        assertEquals("13700001111",
                ((EditText) MainActivity.dialerMain.findViewById(R.id.digits)).getText().toString());

        // delete: the row's three calls go, and the screen closes
        calls.getChildAt(0).findViewById(R.id.calldetail).performClick();
        CallDetailActivity again = AppHost.startNext(main, CallDetailActivity.class).get();
        again.findViewById(R.id.mdelete).performClick();
        // Delete asks for confirmation; pressing dialog_done confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_done).performClick();
        assertTrue(AppHost.runUntil(again::isFinishing, 60));
        // All three calls belonged to the row, so none remain in the log.
        assertEquals(0, count());
        assertEquals(main.getString(R.string.call_delete), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Every call uses Zhang San's number, so all of them belong to one contact and one log row.
     */
    private void addCall(int type, long date, int duration) {
        ContentValues values = new ContentValues();
        values.put(Calls.NUMBER, "13700001111");
        values.put(Calls.TYPE, type);
        values.put(Calls.DATE, date);
        values.put(Calls.DURATION, duration);
        resolver.insert(Calls.CONTENT_URI, values);
    }

    /**
     * Returns null while no AccountContactInfo row has that _id, so runUntil keeps polling.
     */
    private String nickname(long account) {
        try (Cursor c = resolver.query(DialerDatabase.AccountContactInfo.CONTENT_URI, new String[] {"name"}, "_id=?",
                new String[] {String.valueOf(account)}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Counts log entries still flagged NEW = 1.
     */
    private int newCalls() {
        try (Cursor cursor = resolver.query(Calls.CONTENT_URI, null, Calls.NEW + " = 1", null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Counts every call log entry, whatever its type.
     */
    private int count() {
        try (Cursor cursor = resolver.query(Calls.CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
