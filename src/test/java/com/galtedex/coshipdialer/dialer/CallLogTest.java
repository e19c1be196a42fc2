/*
 * Tests the call log list on the dialer page. setUp adds the contact Zhang San and four calls: one
 * outgoing to Zhang San five hours ago, then two missed and one incoming from 13900000001 within
 * the last three hours. It then starts MainActivity. rows() reads the shown rows as names with
 * their "(n)" count, and they are compared after each step: the grouped start, the missed-only
 * filter, a call arriving while filtered, deleting Zhang San's row from its context menu, and
 * clearing the whole log. confirm() answers each confirm dialog.
 */
package com.galtedex.coshipdialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CallLog.Calls;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.provider.CallLogStandIn;
import standin.provider.ContactsStandIn;
import standin.server.AppServer;

/**
 * The call log on the dialer page: calls in a row from one number make one row with their
 * count, contacts show by name; the type filter, a row's context menu (delete) and clear all.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PlatformAsyncQueryHandler.class)
public class CallLogTest {
    /**
     * One hour in milliseconds, for call dates counted back from now.
     */
    private static final long HOUR = 3600 * 1000L;

    private AppServer server;
    private ContentResolver resolver;
    private MainActivity main;
    private ListView calls;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        ContactsStandIn.register();
        CallLogStandIn.register();
        AppHost.addContact("Zhang San", "13700001111");
        long now = System.currentTimeMillis();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The three calls from 13900000001 follow one another, so they make one row "13900000001
        // (3)"; Zhang San's single call shows his name with no count.
        addCall("13700001111", Calls.OUTGOING_TYPE, now - 5 * HOUR);
        addCall("13900000001", Calls.MISSED_TYPE, now - 3 * HOUR);
        addCall("13900000001", Calls.MISSED_TYPE, now - 2 * HOUR);
        addCall("13900000001", Calls.INCOMING_TYPE, now - HOUR);
        main = AppHost.startMain().get();
        calls = (ListView) MainActivity.dialerMain.findViewById(R.id.callloglistview);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showsFiltersDeletesAndClearsCalls() throws Exception {
        assertRows("13900000001 (3)|Zhang San");
        // the pad is put away (the dialer tab does so when tapped) to see more rows
        MainActivity.dialerMain.hideDialPadView(true);

        // missed calls only, and they stay so when another call comes in
        Spinner filter = (Spinner) MainActivity.dialerMain.findViewById(R.id.select_call_log_type);
        // Position 1 of the type spinner keeps missed calls only: the two missed calls give
        // "13900000001 (2)", and the other rows drop out.
        filter.setSelection(1);
        assertRows("13900000001 (2)");
        addCall("13600000000", Calls.INCOMING_TYPE, System.currentTimeMillis());
        // A condition that never holds makes runUntil simply run for the 3 limit, leaving time for
        // any refresh; its result is ignored.
        AppHost.runUntil(() -> false, 3);
        // After that pause the new incoming call must still be absent under the missed filter.
        assertEquals("13900000001 (2)", rows());
        filter.setSelection(0);
        // Back at position 0 the new call is the newest, so it comes first.
        assertRows("13600000000|13900000001 (3)|Zhang San");
        AppHost.screenshot(main.getWindow().getDecorView(), "call-log");

        // the context menu of Zhang San's row: SIM and free call, view contact, invite, delete
        calls.showContextMenuForChild(calls.getChildAt(2));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Waits until the menu lists all five items before reading their titles.
        assertTrue(AppHost.runUntil(() -> menu.getListView().getAdapter().getCount() == 5, 60));
        assertEquals("SIM call|Free call|View contact|Invite|Delete call log entry", items(menu.getListView().getAdapter()));
        // Item 4 is the delete entry; confirm() answers the dialog it opens.
        shadowOf(menu).clickOnItem(4);
        confirm();
        assertRows("13600000000|13900000001 (3)");
        assertEquals(main.getString(R.string.call_delete), ShadowToast.getTextOfLatestToast());

        // clear all
        MainActivity.dialerMain.findViewById(R.id.delete).performClick();
        confirm();
        // Clearing counts as done once the provider holds no calls and the empty view shows.
        assertTrue(AppHost.runUntil(() -> count() == 0
                && MainActivity.dialerMain.findViewById(R.id.list_empty).getVisibility() == View.VISIBLE, 60));
        assertEquals(0, calls.getAdapter().getCount());
    }

    /** Waits for the rows to show as expected. */
    private void assertRows(String expected) throws InterruptedException {
        // The runUntil result is ignored; the assertEquals that follows reports the last rows seen
        // if the wait ran out.
        AppHost.runUntil(() -> rows().equals(expected), 60);
        assertEquals(expected, rows());
    }

    private void addCall(String number, int type, long date) {
        ContentValues values = new ContentValues();
        values.put(Calls.NUMBER, number);
        values.put(Calls.TYPE, type);
        values.put(Calls.DATE, date);
        // Missed calls get duration 0 and every other type gets 60.
        values.put(Calls.DURATION, type == Calls.MISSED_TYPE ? 0 : 60);
        resolver.insert(Calls.CONTENT_URI, values);
    }

    private int count() {
        try (Cursor cursor = resolver.query(Calls.CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /** Presses done on the confirm dialog that shows. */
    private void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_done).performClick();
    }

    /** The shown rows as "name (count)", joined by "|". */
    private String rows() {
        // Reads the row views attached to the ListView, not the adapter, so only rows laid out on
        // screen count.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < calls.getChildCount(); i++) {
            View row = calls.getChildAt(i);
            String date = ((TextView) row.findViewById(R.id.count_and_date)).getText().toString();
            sb.append(i > 0 ? "|" : "").append(((TextView) row.findViewById(R.id.name)).getText());
            // Only a count_and_date text starting with "(" carries a count; the text up to and
            // including the first ')' is kept, so "(3)" followed by a date adds " (3)", and a
            // plain date adds nothing.
            if (date.startsWith("(")) {
                sb.append(' ').append(date, 0, date.indexOf(')') + 1);
            }
        }
        return sb.toString();
    }

    /**
     * Joins the adapter's items by "|" through their toString, which for the context menu gives
     * the item titles.
     */
    private static String items(ListAdapter adapter) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            sb.append(i > 0 ? "|" : "").append(adapter.getItem(i));
        }
        return sb.toString();
    }
}
