/*
 * Checks the first-start help: MainActivity opens HelpMainActivity, whose pager holds one page per
 * image, and the start button is hidden on the first page but shows on the last. After the
 * activity is recreated, the button on the rebuilt pager closes the help. The app version is then
 * saved under SHOW_HELP, and the greeting appears in MainActivity's message bar.
 */
package com.galtedex.coshipdialer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.HelpMainActivity;
import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.settings.otaupdate.OtaUpdate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.server.AppServer;

/** On the first start the help pages open over the app; the last page's button closes them for this version. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PlatformAsyncQueryHandler.class)
public class HelpTest {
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
    public void firstStartShowsTheHelpUntilItsStartButton() throws Exception {
        MainActivity main = AppHost.startMain().get();
        // The help screen is built from the intent MainActivity queued on its first start.
        ActivityController<HelpMainActivity> controller = AppHost.startNext(main, HelpMainActivity.class);
        HelpMainActivity help = controller.get();
        ViewPager pager = (ViewPager) help.findViewById(R.id.pager);
        assertEquals(HelpMainActivity.images.length, pager.getAdapter().getCount());
        View first = pager.getChildAt(0);
        assertEquals(View.GONE, first.findViewById(R.id.start_button).getVisibility());

        // Jumps straight to the last page, with no animation, so that page is attached and laid
        // out.
        pager.setCurrentItem(HelpMainActivity.images.length - 1, false);
        assertTrue(AppHost.runUntil(() -> startButton(pager) != null, 60));
        // turning the phone rebuilds the pages where they were
        help = controller.recreate().get();
        ViewPager turned = (ViewPager) help.findViewById(R.id.pager);
        // The recreated activity has a new pager, so the search runs on it and not on the old
        // one's views.
        assertTrue(AppHost.runUntil(() -> startButton(turned) != null, 60));
        startButton(turned).performClick();

        assertTrue(help.isFinishing());
        // The saved version is compared with the installed one, with an empty string as the
        // fallback when nothing was saved.
        assertEquals(OtaUpdate.getVersion(main), PreferenceManager.getDefaultSharedPreferences(main)
                .getString(MainActivity.SHOW_HELP, ""));
        // the app greets the user in its message bar
        TextView message = (TextView) main.findViewById(R.id.message);
        assertTrue(AppHost.runUntil(() -> main.getString(R.string.first_mssage)
                .equals(message.getText().toString()), 60));
    }

    /** The start button that the pager shows, null while none shows. */
    private static View startButton(ViewPager pager) {
        // A pager keeps neighbouring pages attached as children, not in page order, so each
        // attached child is checked.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.start_button);
            if (button.getVisibility() == View.VISIBLE) {
                return button;
            }
        }
        // Null keeps the runUntil calls polling until a page with the button visible is attached.
        return null;
    }
}
