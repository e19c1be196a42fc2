package com.galtedex.coshipdialer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.pay.PayMainActivity;
import com.galtedex.coshipdialer.settings.otaupdate.OtaUpdate;
import com.galtedex.coshipdialer.utils.NetUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.server.AppServer;

/**
 * The settings page shows the account and its minutes, the daily sign-in adds minutes, and
 * its rows and "more" menu open their screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PlatformAsyncQueryHandler.class)
public class SettingsAllTest {
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        server.store().setNewAccountMinutes(30);
        server.store().setSigninMinutes(5);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the app, waits for its sign-in and shows the settings page as the user left it. */
    private SettingsAll signedInSettings() throws Exception {
        ActivityController<MainActivity> controller = AppHost.startMain();
        assertTrue(AppHost.runUntil(() -> NetUtils.getLoginStateRes() == 0, 60));
        controller.pause().resume();
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(3, false);
        return MainActivity.settingsMain;
    }

    /**
     * The texts of the switcher's two views: Robolectric's shadow keeps the shown child apart from
     * the one the switcher writes to, so the text set last is in one of them.
     */
    private static String shown(TextSwitcher switcher) {
        return ((TextView) switcher.getChildAt(0)).getText() + "|" + ((TextView) switcher.getChildAt(1)).getText();
    }

    @Test
    public void signInAddsMinutesAndRowsOpenTheirScreens() throws Exception {
        // the sign-in plays a sound: the host's media player takes the asset as playable
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        SettingsAll settings = signedInSettings();
        long account = NetUtils.getAccountLoginInfo().lAccount;
        TextSwitcher rest = (TextSwitcher) settings.findViewById(R.id.rest_time);
        Button signIn = (Button) settings.findViewById(R.id.check_to_get_time);
        AppHost.eventually(60, () -> {
            assertTrue(shown(rest), shown(rest).contains("30 minutes left"));
            assertTrue(signIn.isClickable());
        });
        assertEquals("ID:" + account, ((TextView) settings.findViewById(R.id.account)).getText().toString());

        signIn.performClick();
        AppHost.eventually(60, () -> assertTrue(shown(rest), shown(rest).contains("35 minutes left")));
        assertEquals(35, server.store().minutesOf(account));
        assertEquals("+5", ((TextView) settings.findViewById(R.id.add_time)).getText().toString());
        assertEquals(getString(R.string.checked_get_time), signIn.getText().toString());
        assertFalse(signIn.isClickable());

        // the rows: preferences, share, life, update, pay
        MainActivity main = MainActivity.mMainActivity;
        ListView list = (ListView) settings.findViewById(R.id.settings_list);
        // the update row (the fourth) is the lowest one that the test reads
        assertTrue(AppHost.runUntil(() -> list.getAdapter().getCount() == 5 && list.getChildCount() >= 4, 60));
        Class<?>[] screens = {SettingsMain.class, ShareActivity.class, LifeActivity.class, OtaUpdate.class,
                PayMainActivity.class};
        shadowOf(main).clearNextStartedActivities();
        for (int i = 0; i < screens.length; i++) {
            View row = list.getChildAt(i);
            list.performItemClick(row, i, list.getItemIdAtPosition(i));
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // the update row names the installed version
        assertEquals("Version " + OtaUpdate.getVersion(main),
                ((TextView) list.getChildAt(3).findViewById(R.id.title)).getText().toString());

        // "more": the first item offers the login mode not in use, the second opens About
        settings.findViewById(R.id.more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(getString(R.string.manual_logon), popup.getMenu().getItem(0).getTitle().toString());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.settings_about));
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.settings_login));
        assertEquals(LoginSwitchActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static String getString(int id) {
        return MainActivity.mMainActivity.getString(id);
    }
}
