/*
 * Walks one account through its password life: set, change, sign in by number and password, then
 * log out. One MainActivity holds the shared settings page throughout. Each settings button opens
 * a screen that is built with AppHost.startNext from the intent the click queued. The account's
 * own state is read through NetUtils and checked after each server round trip. The steps depend on
 * each other: the change needs the password set first, and the switch needs the changed one.
 */
package com.galtedex.coshipdialer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import standin.server.AppServer;

/**
 * The SIM card's account sets a password, changes it, then signs in by number and password
 * (login switch) and logs out from the settings page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PlatformAsyncQueryHandler.class)
public class AccountPasswordTest {
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sets the text directly, with no key events, so nothing typed needs focus.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Only the latest toast is compared, so an earlier toast with the same text already passes the
     * wait.
     */
    private static void waitForToast(Activity activity, int id) throws Exception {
        assertTrue(AppHost.runUntil(() -> activity.getString(id).equals(ShadowToast.getTextOfLatestToast()), 60));
    }

    @Test
    public void setsAndChangesThePasswordThenSwitchesAndLogsOut() throws Exception {
        ActivityController<MainActivity> controller = AppHost.startMain();
        MainActivity main = controller.get();
        assertTrue(AppHost.runUntil(() -> NetUtils.getLoginStateRes() == 0, 60));
        // Kept so the account reached by the later number-and-password sign-in can be checked
        // against the SIM card's account.
        long account = NetUtils.getAccountLoginInfo().lAccount;
        controller.pause().resume();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3, false);
        // The page is reached through MainActivity's static field, so it must be read after the
        // pager shows page index 3.
        SettingsAll settings = MainActivity.settingsMain;
        Button button = (Button) settings.findViewById(R.id.account_button);
        // Clears any activity MainActivity started earlier, so each startNext below takes the
        // screen that the button just opened.
        shadowOf(main).clearNextStartedActivities();

        // the SIM card's account has no password of the user's yet
        assertTrue(AppHost.runUntil(() -> main.getString(R.string.set_password).equals(button.getText().toString()), 60));
        button.performClick();
        AccountActivity first = AppHost.startNext(main, AccountActivity.class).get();
        type(first, R.id.password_edit, "first1");
        type(first, R.id.password_confirm_edit, "other1");
        first.findViewById(R.id.confirm).performClick();
        // Read without waiting: the mismatch toast is expected to show during the click itself.
        assertEquals(first.getString(R.string.wizard_passwords_unmatched), ShadowToast.getTextOfLatestToast());
        type(first, R.id.password_confirm_edit, "first1");
        first.findViewById(R.id.confirm).performClick();
        assertTrue(AppHost.runUntil(first::isFinishing, 60));
        // Once a password is set, isSetPassword returns 1.
        assertEquals(1, NetUtils.isSetPassword());

        // back on the settings page the button changes the password
        controller.pause().resume();
        // Polled, because the label may change only after later work has run.
        assertTrue(AppHost.runUntil(() -> main.getString(R.string.edit_password).equals(button.getText().toString()), 60));
        button.performClick();
        EditPassword edit = AppHost.startNext(main, EditPassword.class).get();
        type(edit, R.id.old_password_edit, "first1");
        type(edit, R.id.password_edit, "second2");
        type(edit, R.id.password_confirm_edit, "second2");
        edit.findViewById(R.id.confirm).performClick();
        assertTrue(AppHost.runUntil(edit::isFinishing, 60));
        assertEquals(edit.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());

        // "sign in with another account": the number and the new password
        settings.findViewById(R.id.more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup is never clicked through views: its listener is called directly with the menu
        // item.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.settings_login));
        LoginSwitchActivity loginSwitch = AppHost.startNext(main, LoginSwitchActivity.class).get();
        // Lets pending callbacks finish before the fields are filled in and the login is clicked.
        assertTrue(AppHost.waitForCallbacks(60));
        type(loginSwitch, R.id.number_edit, AppHost.PHONE_NUMBER);
        type(loginSwitch, R.id.password_edit, "second2");
        loginSwitch.findViewById(R.id.login).performClick();
        waitForToast(loginSwitch, R.string.login_success_toast);
        // Checked at once, because by the time the success toast shows the screen is expected to
        // be finishing.
        assertTrue(loginSwitch.isFinishing());
        PacketAccountLoginInfo info = NetUtils.getAccountLoginInfo();
        assertEquals(account, info.lAccount);
        // A login type of 1 marks this sign-in as by number and password.
        assertEquals(1, info.nLoginType);

        // signed in by number, the page offers logout
        controller.pause().resume();
        View logout = settings.findViewById(R.id.logout);
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The done button confirms the logout and should close the dialog.
        dialog.findViewById(R.id.dialog_done).performClick();
        assertFalse(dialog.isShowing());
        // Logging out starts MainActivity again.
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Polled, because the login flag clears only after the logout has been carried through.
        assertTrue(AppHost.runUntil(() -> !NetUtils.getAccountLoginInfo().bLogin, 60));
    }
}
