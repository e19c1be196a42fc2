package com.galtedex.coshipdialer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.packet.PacketAccountLoginInfo;
import com.galtedex.coshipdialer.utils.NetUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.server.AppServer;

/** With no SIM card, the user registers a number, resets its password and signs in with it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PlatformAsyncQueryHandler.class)
public class LoginRegisterTest {
    private static final String NUMBER = "13911112222";
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Asks for a code for the number and reads the SMS the server sends it. */
    private String requestCode(Activity screen) throws Exception {
        type(screen, R.id.number_edit, NUMBER);
        screen.findViewById(R.id.get_verify_code).performClick();
        assertTrue(AppHost.runUntil(() -> server.store().codeFor(NUMBER) != null, 60));
        return server.store().codeFor(NUMBER);
    }

    /** Whether the app is signed in with the account by number (and the password, if given). */
    private static boolean signedIn(long account, String password) {
        PacketAccountLoginInfo info = NetUtils.getAccountLoginInfo();
        return info != null && info.bLogin && info.lAccount == account && info.nLoginType == 1
                && (password == null || password.equals(info.strPassword));
    }

    @Test
    public void registersResetsThePasswordAndSignsIn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                .setSimState(TelephonyManager.SIM_STATE_ABSENT);
        ActivityController<MainActivity> controller = AppHost.startMain();
        MainActivity main = controller.get();
        // with no SIM card the app signs in with a temporary account
        assertTrue(AppHost.runUntil(() -> NetUtils.getAccountLoginInfo() != null
                && NetUtils.getAccountLoginInfo().bLogin, 60));
        assertEquals(0, NetUtils.getAccountLoginInfo().nLoginType);
        controller.pause().resume();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3, false);
        shadowOf(main).clearNextStartedActivities();
        Button account = (Button) MainActivity.settingsMain.findViewById(R.id.account_button);
        assertEquals(main.getString(R.string.login), account.getText().toString());
        account.performClick();
        LoginActivity login = AppHost.startNext(main, LoginActivity.class).get();

        // register the number with the code the server sends it
        login.findViewById(R.id.register).performClick();
        RegisterActivity register = AppHost.startNext(login, RegisterActivity.class).get();
        type(register, R.id.verify_edit, requestCode(register));
        register.findViewById(R.id.confirm).performClick();
        assertTrue(AppHost.runUntil(register::isFinishing, 60));
        assertEquals(login.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());
        long registered = server.store().accountOf(NUMBER);
        assertNotEquals(-1, registered);
        assertEquals(NUMBER, PreferenceManager.getDefaultSharedPreferences(login)
                .getString(LoginActivity.LOGIN_NUMBER, ""));
        // without a SIM card the new account is signed in at once
        assertTrue(AppHost.runUntil(() -> signedIn(registered, null), 60));

        // the user doesn't know the password the server gave: a new one by SMS code
        login.findViewById(R.id.forgot).performClick();
        ForgotActivity forgot = AppHost.startNext(login, ForgotActivity.class).get();
        type(forgot, R.id.verify_edit, requestCode(forgot));
        type(forgot, R.id.password_edit, "newpass1");
        forgot.findViewById(R.id.confirm).performClick();
        assertTrue(AppHost.runUntil(forgot::isFinishing, 60));
        assertEquals(login.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());

        // the new password signs in
        assertTrue(AppHost.waitForCallbacks(60));
        type(login, R.id.number_edit, NUMBER);
        type(login, R.id.password_edit, "newpass1");
        login.findViewById(R.id.login).performClick();
        assertTrue(AppHost.runUntil(login::isFinishing, 60));
        assertEquals(login.getString(R.string.login_success_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.runUntil(() -> signedIn(registered, "newpass1"), 60));
    }
}
