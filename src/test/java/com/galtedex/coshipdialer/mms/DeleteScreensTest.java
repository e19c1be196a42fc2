package com.galtedex.coshipdialer.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Sms;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.group.Group;
import com.galtedex.coshipdialer.mms.db.QThread;
import com.galtedex.coshipdialer.mms.free.DeleteFreeConv;
import com.galtedex.coshipdialer.mms.free.MmsFrame;
import com.galtedex.coshipdialer.utils.NetUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import standin.provider.ContactsStandIn;
import standin.provider.TelephonyStandIn;
import standin.server.AppServer;

/** The delete screens delete the SMS threads and the free threads the user picks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PlatformAsyncQueryHandler.class)
public class DeleteScreensTest {
    private AppServer server;
    /**
     * Set in setUp and shared by the seeding code and count().
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        ContactsStandIn.register();
        TelephonyStandIn.register();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void deletesPickedThreads() throws Exception {
        AppHost.startMain();
        // Two numbers give two SMS threads and two free threads, the counts the list waits below
        // rely on.
        for (String number : new String[] {"13900000004", "13900000005"}) {
            ContentValues sms = new ContentValues();
            sms.put(Sms.ADDRESS, number);
            sms.put(Sms.BODY, "SMS from " + number);
            app.getContentResolver().insert(Sms.Inbox.CONTENT_URI, sms);
            ContentValues free = new ContentValues();
            free.put("address", number);
            free.put("body", "Free message from " + number);
            // Taking the thread id from Group.getOrCreateThreadId with CONTYPE_MMSFREE puts the
            // inserted message into a free thread for that number.
            free.put("thread_id", Group.getOrCreateThreadId(app, number, QThread.CONTYPE_MMSFREE, null));
            free.put("convtype", QThread.CONTYPE_MMSFREE);
            free.put("type", 0);
            app.getContentResolver().insert(QThread.MessageSQL.CONTENT_URI_INBOX, free);
        }

        // SMS threads: the first one is picked
        DeleteMms deleteSms = Robolectric.buildActivity(DeleteMms.class).setup().get();
        ListView smsList = deleteSms.getListView();
        // Waiting for laid-out children as well as the adapter count makes sure row 0 has a view
        // to click.
        assertTrue(AppHost.runUntil(() -> smsList.getAdapter().getCount() == 2 && smsList.getChildCount() == 2, 60));
        // The row id is kept because it is later used as the conversation id in the mms-sms URI
        // that must come back empty.
        long picked = smsList.getAdapter().getItemId(0);
        smsList.performItemClick(smsList.getChildAt(0), 0, picked);
        assertEquals(app.getString(R.string.select_contact_count, 1),
                ((TextView) deleteSms.findViewById(R.id.selected_count)).getText().toString());
        AppHost.screenshot(deleteSms.getWindow().getDecorView(), "delete-sms");
        deleteSms.findViewById(R.id.delete_mms).performClick();
        // The delete click only opens a dialog; nothing is removed until its done button is
        // clicked.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_done).performClick();
        assertTrue(AppHost.runUntil(deleteSms::isFinishing, 60));
        // Of the two seeded SMS threads one remains, and the picked one has no rows left.
        assertEquals(1, count(MmsMain.ALL_THREADS__URI));
        assertEquals(0, count(Uri.parse("content://mms-sms/conversations/" + picked)));

        // free threads: all of them
        DeleteFreeConv deleteFree = Robolectric.buildActivity(DeleteFreeConv.class).setup().get();
        ListView freeList = deleteFree.getListView();
        // Only the count is awaited here, since select-all does not click a row view.
        assertTrue(AppHost.runUntil(() -> freeList.getAdapter().getCount() == 2, 60));
        deleteFree.findViewById(R.id.select_all).performClick();
        AppHost.screenshot(deleteFree.getWindow().getDecorView(), "delete-free");
        deleteFree.findViewById(R.id.delete_mms).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_done).performClick();
        assertTrue(AppHost.runUntil(deleteFree::isFinishing, 60));
        // Both the free conversations and the free messages table must be empty afterwards.
        assertEquals(0, count(MmsFrame.MESS_CONVERSATION_URI));
        assertEquals(0, count(QThread.MessageSQL.CONTENT_URI));
    }

    @Test
    public void deletingAfterASearchCleansOnlyThePickedThreadsMedia() throws Exception {
        String[] numbers = {"13900000004", "13900000005"};
        // Both arrays are indexed like numbers, so index i holds that number's thread and received
        // file.
        long[] threads = new long[2];
        File[] received = new File[2];
        for (String number : numbers) {
            AppHost.addContact("Friend " + number, number);
            AppHost.registerPhone(server, number);
        }
        AppHost.hostNetService();
        // The received paths are built from the account, so both accounts must be known first.
        assertTrue(AppHost.runUntil(() -> NetUtils.getAccount(numbers[0]) > 0 && NetUtils.getAccount(numbers[1]) > 0, 60));
        for (int i = 0; i < 2; i++) {
            threads[i] = Group.getOrCreateThreadId(app, numbers[i], QThread.CONTYPE_MMSFREE, null);
            ContentValues free = new ContentValues();
            free.put("address", numbers[i]);
            free.put("body", "Free message from " + numbers[i]);
            free.put("thread_id", threads[i]);
            free.put("convtype", QThread.CONTYPE_MMSFREE);
            free.put("type", 0);
            app.getContentResolver().insert(QThread.MessageSQL.CONTENT_URI_INBOX, free);
            // Each file lies in a directory named PATH_RECEIVE followed by the account, so each
            // thread has its own media.
            received[i] = new File(MessUtil.PATH_RECEIVE + NetUtils.getAccount(numbers[i]), "picture.jpg");
            received[i].getParentFile().mkdirs();
            received[i].createNewFile();
        }

        // the first row is picked, then a search leaves only the other thread, in the first row
        DeleteFreeConv deleteFree = Robolectric.buildActivity(DeleteFreeConv.class).setup().get();
        ListView freeList = deleteFree.getListView();
        assertTrue(AppHost.runUntil(() -> freeList.getAdapter().getCount() == 2 && freeList.getChildCount() == 2, 60));
        long picked = freeList.getAdapter().getItemId(0);
        // The list order is not fixed; other is the index of the thread that was not picked, e.g.
        // 0 when the picked id equals threads[1].
        int other = picked == threads[0] ? 1 : 0;
        freeList.performItemClick(freeList.getChildAt(0), 0, picked);
        ((EditText) deleteFree.findViewById(R.id.search_text)).setText(numbers[other]);
        // The search leaves only the other thread listed while the picked thread stays selected
        // but hidden.
        assertTrue(AppHost.runUntil(() -> freeList.getAdapter().getCount() == 1, 60));
        deleteFree.findViewById(R.id.delete_mms).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_done).performClick();
        assertTrue(AppHost.runUntil(deleteFree::isFinishing, 60));
        // only the picked thread is gone; what the other thread received stays
        assertEquals(1, count(MmsFrame.MESS_CONVERSATION_URI));
        assertTrue(received[other].exists());
    }

    /**
     * Counts every row the URI returns; the cursor is closed by try-with-resources.
     */
    private int count(Uri uri) {
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }
}
