package com.gallavio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.view.ViewPager;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.gallavio.android.activities.AndroidHomeScreen;
import com.gallavio.android.activities.AndroidLoginScreen;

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
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import standin.provider.ContactsStandIn;
import standin.server.AppServer;
import standin.sync.SyncServer;

/**
 * After the app signs in it signs in to the sync server; from the contacts menu a two-way
 * sync sends the phone's contacts and a refresh from the server brings back one deleted on the
 * phone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PlatformAsyncQueryHandler.class)
public class ContactsSyncTest {
    private AppServer server;
    private SyncServer sync;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        sync = new SyncServer();
        sync.start();
    }

    @After
    public void tearDown() {
        sync.stop();
        server.stop();
    }

    /**
     * Starts the app with the phone offline and connects it once the main screen's callbacks are
     * registered, so the main screen hears the sign-in and signs in to the sync server too.
     */
    static MainActivity startMainThenConnect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity main = AppHost.startMain().get();
        assertTrue(AppHost.waitForCallbacks(60));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return main;
    }

    /** The started activity of that class, past the others the app started before it. */
    static Intent started(MainActivity main, Class<?> type) throws Exception {
        Intent[] found = new Intent[1];
        AppHost.runUntil(() -> {
            for (Intent next = shadowOf(main).getNextStartedActivity(); next != null && found[0] == null;
                    next = shadowOf(main).getNextStartedActivity()) {
                if (type.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        }, 60);
        assertTrue(type.getName() + " not started", found[0] != null);
        return found[0];
    }

    /** The names of the phone's contacts with their numbers, "name:number". */
    static List<String> phoneContacts(ContentResolver resolver) {
        List<String> contacts = new ArrayList<>();
        try (Cursor cursor = resolver.query(Phone.CONTENT_URI,
                new String[] {Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, Phone.DISPLAY_NAME)) {
            while (cursor.moveToNext()) {
                contacts.add(cursor.getString(0) + ":" + cursor.getString(1));
            }
        }
        return contacts;
    }

    @Test
    public void twoWaySyncSendsTheContactsAndRefreshBringsBackADeletedOne() throws Exception {
        ContactsStandIn.register();
        AppHost.addContact("Alice Wang", "13912345678");
        long bob = AppHost.addContact("Bob Li", "13700001111");
        MainActivity main = startMainThenConnect();
        assertTrue(AppHost.runUntil(() -> NetUtils.getLoginStateRes() == 0, 60));
        String account = String.valueOf(NetUtils.getAccountLoginInfo().lAccount);

        // signed in, the app signs in to the sync server with the account
        AndroidLoginScreen login = Robolectric.buildActivity(AndroidLoginScreen.class,
                started(main, AndroidLoginScreen.class)).setup().get();
        assertTrue(AppHost.runUntil(login::isFinishing, 60));
        assertTrue(Util.getLoginStatue());
        assertEquals(account, Constants.userName);

        // contacts page, menu: contacts sync
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1, false);
        MainActivity.contactsMain.findViewById(R.id.more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.settings_syncml));
        AndroidHomeScreen home = Robolectric.buildActivity(AndroidHomeScreen.class,
                started(main, AndroidHomeScreen.class)).setup().get();
        TextView local = (TextView) home.findViewById(R.id.local_text);
        assertTrue(AppHost.runUntil(() -> "2".equals(local.getText().toString()), 60));

        // two-way: the server gets both contacts, and the sync ends its running state
        home.findViewById(R.id.handler_layout).performClick();
        assertTrue(AppHost.runUntil(() -> sync.getContacts(account).size() == 2 && Util.getCanRunstatus(), 60));
        assertTrue(sync.getContacts(account).get(0).contains("FN:Alice Wang"));
        assertTrue(sync.getContacts(account).get(1).contains("TEL;TYPE=CELL:13700001111"));
        TextView onServer = (TextView) home.findViewById(R.id.server_text);
        assertTrue(AppHost.runUntil(() -> "2".equals(onServer.getText().toString()), 60));

        // a contact deleted on the phone comes back with a refresh from the server
        ContentResolver resolver = home.getContentResolver();
        resolver.delete(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts.CONTACT_ID + "=?",
                new String[] {String.valueOf(bob)});
        assertEquals(List.of("Alice Wang:13912345678"), phoneContacts(resolver));
        home.findViewById(R.id.down_layout).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.runUntil(() -> phoneContacts(resolver).size() >= 2 && Util.getCanRunstatus(), 60));
        assertEquals(List.of("Alice Wang:13912345678", "Bob Li:13700001111"), phoneContacts(resolver));
        assertFalse(Constants.downSyncmlGoing);
    }
}
