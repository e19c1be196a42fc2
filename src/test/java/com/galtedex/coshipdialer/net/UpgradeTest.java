/*
 * Checks how the app reacts when the server publishes release 2.0 and disables every version up to
 * 1.5, with the running build expected to fall in that range. The test starts MainActivity and
 * waits for three things together: the net_error bar showing the version-failure text, and
 * notification 5. It then checks the notification's title and text. After idling briefly, it
 * confirms that neither login nor SIP came online. Clicking the bar must start OtaUpdate. The
 * class config applies AppHost's AsyncQueryHandler shadow.
 */
package com.galtedex.coshipdialer.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.service.NetService;
import com.galtedex.coshipdialer.settings.otaupdate.OtaUpdate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.server.AppServer;

/** A newer release is announced, and a version the server disables stops login and points to the update screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PlatformAsyncQueryHandler.class)
public class UpgradeTest {
    /**
     * Each test gets its own server, started in setUp and stopped in tearDown.
     */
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
    public void disabledVersionStopsLogin() throws Exception {
        // "Calls in HD" is the text that notification 5 must show later.
        server.store().publishApp(2.0f, "Calls in HD", new byte[] {'P', 'K', 3, 4});
        server.store().disableVersionsUpTo(1.5f);
        MainActivity main = AppHost.startMain().get();

        TextView bar = (TextView) main.findViewById(R.id.net_error);
        String disabled = main.getString(R.string.notification_register_version_failure);
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The bar text and the notification can appear in either order, so all three conditions
        // are polled together.
        assertTrue(AppHost.runUntil(() -> bar.getVisibility() == View.VISIBLE
                && disabled.contentEquals(bar.getText()) && shadowOf(manager).getNotification(5) != null, 60));
        // the new release was announced
        Notification notification = shadowOf(manager).getNotification(5);
        assertEquals(main.getString(R.string.application_new_version_notify_title),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Calls in HD", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // no login goes on with this version
        AppHost.runUntil(() -> false, 3);
        assertFalse(NetService.instance().isLoginSuccess());
        assertFalse(NetService.instance().isSipOnline());

        // The same bar that shows the error acts as the link to the update screen.
        bar.performClick();
        // Robolectric records started intents, so the intent this click started can be read back
        // without launching the activity.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(OtaUpdate.class.getName(), next.getComponent().getClassName());
    }
}
