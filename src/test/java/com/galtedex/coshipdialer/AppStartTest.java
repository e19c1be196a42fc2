/*
 * Starts the app from its launcher screen against a local AppServer and checks that the main
 * screen opens with four pager pages, each held by the expected page type. setUp starts a server
 * before the test and tearDown stops that same server after it. The test hosts NetService and
 * builds LogoActivity. It waits until the service is ready and the logo screen is finishing, then
 * opens MainActivity from the logo and screenshots each page in turn.
 */
package com.galtedex.coshipdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.galtedex.coshipdialer.contacts.ContactsMain;
import com.galtedex.coshipdialer.dialer.DialerMain;
import com.galtedex.coshipdialer.mms.free.MmsFrame;
import com.galtedex.coshipdialer.service.NetService;
import com.galtedex.coshipdialer.settings.SettingsAll;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.server.AppServer;

/**
 * The app started from its launcher, as `mvn test -Dtest=AppStartTest` does: LogoActivity
 * waits for NetService and opens MainActivity with its four pages. Writes target/screens/*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PlatformAsyncQueryHandler.class)
public class AppStartTest {
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void launcherOpensTheFourPages() throws Exception {
        AppHost.hostNetService();
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        AppHost.screenshot(logo.getWindow().getDecorView(), "logo");
        // The wait ends once both conditions hold, and the test fails if they do not hold within
        // the limit of 60.
        assertTrue(AppHost.runUntil(() -> NetService.isReady() && logo.isFinishing(), 60));

        MainActivity main = AppHost.startNext(logo, MainActivity.class).get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        String[] names = {"dialer", "contacts", "messages", "settings"};
        for (int i = 0; i < names.length; i++) {
            pager.setCurrentItem(i, false);
            // The condition never holds, so this call only runs the app up to its limit of 1
            // between the page switch and the screenshot, and its result is not checked.
            AppHost.runUntil(() -> false, 1);
            AppHost.screenshot(main.getWindow().getDecorView(), names[i]);
        }
        assertTrue(MainActivity.dialerMain instanceof DialerMain);
        assertTrue(MainActivity.contactsMain instanceof ContactsMain);
        assertTrue(MainActivity.mmsMain instanceof MmsFrame);
        assertTrue(MainActivity.settingsMain instanceof SettingsAll);
    }
}
