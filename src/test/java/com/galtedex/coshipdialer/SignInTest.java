/*
 * Checks that NetService signs in an account when the app starts against a local AppServer, and
 * that the settings page then shows that account. The start follows the same logo-to-main path as
 * the launcher test. The test then waits for a login state of 0 and pauses and resumes
 * MainActivity. Last, it checks that the server reports the account online and that the settings
 * page hides its network error and shows the account ID.
 */
package com.galtedex.coshipdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.galtedex.coshipdialer.service.NetService;
import com.galtedex.coshipdialer.utils.NetUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.server.AppServer;

/** On the start, NetService registers an account with the server stand-in and signs in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PlatformAsyncQueryHandler.class)
public class SignInTest {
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
    public void signsInWithTheServerStandIn() throws Exception {
        AppHost.hostNetService();
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        assertTrue(AppHost.runUntil(() -> NetService.isReady() && logo.isFinishing(), 60));
        ActivityController<MainActivity> controller = AppHost.startNext(logo, MainActivity.class);
        MainActivity main = controller.get();

        // The test treats a login state result of 0 as signed in, and it reads the account number
        // below only after this holds.
        assertTrue(AppHost.runUntil(() -> NetUtils.getLoginStateRes() == 0, 60));
        // the user leaves the app and comes back to the settings page
        controller.pause().resume();
        long account = NetUtils.getAccountLoginInfo().lAccount;
        assertTrue(server.isOnline(account));
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3, false);
        // Both asserts run as one block through eventually, with a limit of 60. For an account
        // number of 777, the label must read exactly "ID:777".
        AppHost.eventually(60, () -> {
            assertEquals(View.GONE, main.findViewById(R.id.net_error).getVisibility());
            assertEquals("ID:" + account, ((TextView) main.findViewById(R.id.account)).getText().toString());
        });
        AppHost.screenshot(main.getWindow().getDecorView(), "settings-signed-in");
    }
}
