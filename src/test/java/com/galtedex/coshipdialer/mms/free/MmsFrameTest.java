/*
 * Drives the messages page of the main activity against a server started for each test. It
 * registers a phone account and waits until the network service is logged in and online over SIP.
 * It then adds one service-account advert straight into the provider and one free text through
 * AppHost. The test checks the list rows, then the launches of the compose, robot and search
 * screens, then deletion through the delete helper, in that order, because each delete shrinks the
 * list that the later checks count.
 */
package com.galtedex.coshipdialer.mms.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.db.QThread;
import com.galtedex.coshipdialer.mms.transaction.NetmsgDB;
import com.galtedex.coshipdialer.service.NetService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.provider.ContactsStandIn;
import standin.server.AppServer;

/**
 * The messages page lists the service accounts and free threads with the robot row on top;
 * it opens a new message and the robot chat, finds a message by its words, and deletes a thread
 * from its context menu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PlatformAsyncQueryHandler.class)
public class MmsFrameTest {
    /**
     * A fresh server for every test, started in setUp and stopped in tearDown, so no account or
     * message carries over between tests.
     */
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        ContactsStandIn.register();
    }

    @After
    public void tearDown() {
        // Stopping here lets the next setUp start a new server.
        server.stop();
    }

    @Test
    public void listsThreadsAccountsAndRobot() throws Exception {
        // The registered account number is kept as the sender id for receiveFreeText below. The
        // same number is then added as a contact, and the thread row asserts the contact's name
        // instead of the number.
        long alice = AppHost.registerPhone(server, "13900000001").lAccount;
        AppHost.addContact("Alice", "13900000001");
        MainActivity main = AppHost.startMain().get();
        // Both conditions are needed because the free text below arrives over SIP; runUntil gives
        // up after 60 and the assertion then fails.
        assertTrue(AppHost.runUntil(() -> NetService.instance().isLoginSuccess()
                && NetService.instance().isSipOnline(), 60));
        // an advert of a service account, and a free message from Alice over SIP
        ContentValues advert = new ContentValues();
        advert.put("adv_account_id", "60001");
        advert.put("adv_title", "Spring sale");
        advert.put("adv_content", "Half price on all spring coats this week");
        advert.put("adv_type", 5);
        advert.put("adv_time", System.currentTimeMillis());
        advert.put("adv_read", 0);
        // The advert row is written directly into the advert table, so it appears without any
        // service account sending it over the network.
        main.getContentResolver().insert(NetmsgDB.NETMSG_ADV_URI, advert);
        AppHost.receiveFreeText(alice, "Hello from Alice");

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2, false);
        // The page is reached through the static field MainActivity.mmsMain after the pager has
        // been switched to item 2 without animation.
        MmsFrame page = MainActivity.mmsMain;
        ListView list = (ListView) page.findViewById(R.id.mms_list);
        // Rows load asynchronously, so the whole block is retried for up to 60. The advert sits at
        // position 0 and the free thread at 1. The robot row is found by id further down and is
        // not one of the adapter's two rows.
        AppHost.eventually(60, () -> {
            assertEquals(2, list.getAdapter().getCount());
            View thread = list.getChildAt(1);
            // The name is followed by a count in parentheses, here 1 for the one text received.
            assertEquals("Alice (1)", ((TextView) thread.findViewById(R.id.contact_name)).getText().toString());
            assertEquals("Hello from Alice", ((TextView) thread.findViewById(R.id.mms_info)).getText().toString());
            assertEquals("Spring sale", ((TextView) list.getChildAt(0).findViewById(R.id.mms_info)).getText().toString());
        });
        // Taken only after the eventually block has passed, so the screenshot shows the filled
        // list.
        AppHost.screenshot(main.getWindow().getDecorView(), "messages-page");
        // The thread row is taken while position 1 still holds it; the delete helper below needs
        // this view.
        View thread = list.getChildAt(1);
        // the robot row, with nothing asked yet
        assertEquals("Ask the chat robot anything.",
                ((TextView) page.findViewById(R.id.robot_content)).getText().toString());

        // new message, then the robot row
        page.findViewById(R.id.addmms).performClick();
        // The click only records a started activity. getNextStartedActivity removes it from the
        // queue, so the next assertion sees the robot screen's launch and not this one.
        assertEquals(MessageListAct.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // This click runs only after the previous launch has been consumed.
        page.findViewById(R.id.robotLay).performClick();
        assertEquals(RobotMsgListAct.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // search: the words find Alice's message, which opens her conversation
        page.findViewById(R.id.searchmms).performClick();
        // The search screen is built from the intent that the search button started.
        SearchMmsActForFree search = AppHost.startNext(main, SearchMmsActForFree.class).get();
        ((EditText) search.findViewById(R.id.search_text)).setText("from Alice");
        ListView found = (ListView) search.findViewById(R.id.list);
        // Results fill asynchronously once the text changes. Exactly one hit means only the free
        // message matches "from Alice"; the advert's title and content do not.
        assertTrue(AppHost.runUntil(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1, 60));
        // The hit opens the conversation from the search activity, so the launch is read from the
        // search shadow, not from main.
        found.performItemClick(found.getChildAt(0), 0, found.getAdapter().getItemId(0));
        assertEquals(MessageListAct.class.getName(),
                shadowOf(search).getNextStartedActivity().getComponent().getClassName());

        // the thread's context menu: delete, confirmed
        delete(main, thread, 1);
        // One row left means the advert survived the thread's delete.
        assertTrue(AppHost.runUntil(() -> list.getAdapter().getCount() == 1, 60));
        // With no projection or selection, every stored message is counted, so 0 shows the
        // thread's message was removed and not only its list row.
        try (Cursor c = main.getContentResolver().query(QThread.MessageSQL.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }

        // the advert's too: its content is plain text, not a file to remove
        delete(main, list.getChildAt(0), 0);
        // With the thread gone, the advert is the only row, at position 0, and the list empties
        // once it is deleted.
        assertTrue(AppHost.runUntil(() -> list.getAdapter().getCount() == 0, 60));
    }

    /** Deletes the row through its context menu, confirmed. */
    private static void delete(MainActivity main, View row, int position) {
        // Builds the menu info a long press would give: the row view, its position and the
        // adapter's id for that position.
        ListView list = (ListView) MainActivity.mmsMain.findViewById(R.id.mms_list);
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, position, list.getAdapter().getItemId(position));
        // Item id 4 is dispatched to the activity's context handler. getMenuInfo is overridden so
        // the handler receives the row built above.
        main.onContextItemSelected(new RoboMenuItem(4) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        // The handler is expected to raise a confirm dialog; its done button performs the delete,
        // and callers then wait for the list to shrink.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_done).performClick();
    }
}
