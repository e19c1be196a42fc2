package com.galtedex.coshipdialer.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.utils.NetUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.provider.ContactsStandIn;
import standin.server.AppServer;

/** S3: the user's nickname and mood, edited from the settings page's header, are saved on the server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PlatformAsyncQueryHandler.class)
public class UserInfoEditTest {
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
    public void savesNicknameAndMood() throws Exception {
        ContactsStandIn.register();
        ActivityController<MainActivity> controller = AppHost.startMain();
        MainActivity main = controller.get();
        assertTrue(AppHost.runUntil(() -> NetUtils.getLoginStateRes() == 0, 30));
        long account = NetUtils.getAccountLoginInfo().lAccount;
        controller.pause().resume();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3, false);
        shadowOf(main).clearNextStartedActivities();
        MainActivity.settingsMain.findViewById(R.id.user_container).performClick();
        UserInfoEdit edit = AppHost.startNext(main, UserInfoEdit.class).get();

        ((EditText) edit.findViewById(R.id.nikename_edit)).setText("Ann");
        ((EditText) edit.findViewById(R.id.mood_edit)).setText("Gone fishing");
        // the header above the fields shows them, the counters the characters left
        assertEquals("Ann", ((TextView) edit.findViewById(R.id.nickname)).getText().toString());
        assertEquals("13", ((TextView) edit.findViewById(R.id.name_input_count)).getText().toString());
        assertEquals("28", ((TextView) edit.findViewById(R.id.mood_input_count)).getText().toString());
        AppHost.screenshot(edit.getWindow().getDecorView(), "profile-edit");
        edit.findViewById(R.id.done_edit).performClick();

        assertTrue(AppHost.runUntil(edit::isFinishing, 20));
        assertEquals(edit.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[] {"Ann", "Gone fishing"}, server.store().profileOf(account));
    }
}
