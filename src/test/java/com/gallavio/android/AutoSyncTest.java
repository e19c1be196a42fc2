package com.gallavio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.gallavio.android.activities.AndroidHomeScreen;
import com.gallavio.android.activities.AndroidLoginScreen;
import com.gallavio.android.services.AutoSyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.provider.ContactsStandIn;
import standin.server.AppServer;
import standin.sync.SyncServer;

/**
 * The app starts AutoSyncService; the sync screen's switch schedules it, and on its alarm it
 * syncs the contacts both ways and ends in the idle state.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PlatformAsyncQueryHandler.class)
public class AutoSyncTest {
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

    @Test
    public void switchSchedulesTheServiceAndItsAlarmSyncs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContactsStandIn.register();
        AppHost.addContact("Alice Wang", "13912345678");
        AppHost.addContact("Bob Li", "13700001111");
        // Robolectric creates no service on bind: the service the app binds, as Android would
        ServiceController<AutoSyncService> service = Robolectric.buildService(AutoSyncService.class).create();
        Intent bind = new Intent(app, AutoSyncService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                service.get().onBind(bind));

        MainActivity main = ContactsSyncTest.startMainThenConnect();
        assertTrue(AppHost.runUntil(() -> NetUtils.getLoginStateRes() == 0, 60));
        String account = String.valueOf(NetUtils.getAccountLoginInfo().lAccount);
        // the main screen starts the auto sync service
        boolean serviceStarted = false;
        for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
            serviceStarted |= AutoSyncService.class.getName().equals(next.getAction());
        }
        assertTrue(serviceStarted);
        AndroidLoginScreen login = Robolectric.buildActivity(AndroidLoginScreen.class,
                ContactsSyncTest.started(main, AndroidLoginScreen.class)).setup().get();
        assertTrue(AppHost.runUntil(login::isFinishing, 60));

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1, false);
        MainActivity.contactsMain.findViewById(R.id.more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.settings_syncml));
        AndroidHomeScreen home = Robolectric.buildActivity(AndroidHomeScreen.class,
                ContactsSyncTest.started(main, AndroidHomeScreen.class)).setup().get();

        // the switch turns auto sync on: every 60 minutes, the spinner's first choice
        home.findViewById(R.id.syncml_switch).performClick();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertTrue(AppHost.runUntil(() -> alarms.peekNextScheduledAlarm() != null, 60));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(60 * 60 * 1000L, alarm.getIntervalMs());

        // the alarm starts the service, which syncs and then ends the running state
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(Constants.ACTION_SYNCML_AUTO, fired.getAction());
        service.withIntent(fired).startCommand(0, 1);
        assertTrue(AppHost.runUntil(() -> sync.getContacts(account).size() == 2 && Util.getCanRunstatus(), 60));

        // every 2 hours chosen, the interval stays when the screen is opened again
        SharedPreferences prefs = app.getSharedPreferences("syncml", Context.MODE_PRIVATE);
        ((Spinner) home.findViewById(R.id.time_spinner01)).setSelection(1);
        assertTrue(AppHost.runUntil(() -> prefs.getInt("SyncInterval", 0) == 120, 60));
        Robolectric.buildActivity(AndroidHomeScreen.class, new Intent(app, AndroidHomeScreen.class)).setup();
        AppHost.runUntil(() -> false, 1);
        assertEquals(120, prefs.getInt("SyncInterval", 0));

        // switched off, the alarm is gone
        home.findViewById(R.id.syncml_switch).performClick();
        assertTrue(AppHost.runUntil(() -> alarms.getScheduledAlarms().isEmpty(), 60));
    }
}
