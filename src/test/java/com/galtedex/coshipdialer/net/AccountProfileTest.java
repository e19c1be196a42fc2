/*
 * Logs the network service in to the test server. It sends a nickname and mood through
 * NetUtils.setAccountInfo and checks them on the server and in the local account contact table. It
 * then runs the password calls in order: none set yet, a first one set, a change refused for a
 * wrong old password, a change accepted, and a sign-in with the final password.
 */
package com.galtedex.coshipdialer.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.packet.PacketAccountInfo;
import com.galtedex.coshipdialer.packet.PacketPassword;
import com.galtedex.coshipdialer.provider.DialerDatabase;
import com.galtedex.coshipdialer.service.NetService;
import com.galtedex.coshipdialer.utils.NetUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.AppServer;

/** The account's profile goes to the server (setinfo); its password is set and changed. */
@RunWith(RobolectricTestRunner.class)
public class AccountProfileTest {
    /**
     * Started and stopped around each test.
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
    public void setsProfileAndPassword() throws Exception {
        AppHost.hostNetService();
        // The NetUtils calls below run only once the service is ready, logged in and reachable
        // through NetUtils' application.
        assertTrue(AppHost.runUntil(() -> NetService.isReady() && NetService.instance().isLoginSuccess()
                && NetUtils.getApplication().getService() != null, 60));
        // The logged-in account number keys both the server's profile and the local row.
        long me = NetUtils.getAccountLoginInfo().lAccount;

        PacketAccountInfo info = new PacketAccountInfo();
        info.strNickname = "Xiao Ming";
        info.strMood = "On holiday";
        // 0 is the return expected when the profile is accepted.
        assertEquals(0, NetUtils.setAccountInfo(info));
        // The server stores nickname first, then mood.
        assertArrayEquals(new String[] {"Xiao Ming", "On holiday"}, server.store().profileOf(me));
        // The same call also updates the local row whose _id is the account number.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                DialerDatabase.AccountContactInfo.CONTENT_URI, new String[] {"name", "mood"}, "_id=?",
                new String[] {String.valueOf(me)}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Xiao Ming", c.getString(0));
            assertEquals("On holiday", c.getString(1));
        }

        // the server chose the password at registration; the user sets one, then changes it
        assertEquals(0, NetUtils.isSetPassword());
        PacketPassword password = new PacketPassword();
        password.strNewPassword = "first-secret";
        // The first set needs only the new password and returns 1.
        assertEquals(1, NetUtils.setPassword(password));
        assertEquals(1, NetUtils.isSetPassword());
        password.strOldPassword = "wrong";
        password.strNewPassword = "second-secret";
        // -1 when the old password does not match. The password stays first-secret, which the next
        // call relies on.
        assertEquals(-1, NetUtils.setPassword(password));
        password.strOldPassword = "first-secret";
        assertEquals(1, NetUtils.setPassword(password));
        // Signing in with the last password shows the server took the change.
        AppHost.signIn(me, "second-secret");
    }
}
