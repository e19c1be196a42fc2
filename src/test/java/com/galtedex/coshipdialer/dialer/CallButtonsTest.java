package com.galtedex.coshipdialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.phone.InCallActivity;
import com.galtedex.coshipdialer.settings.AreaCodeSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.server.AppServer;

/**
 * The call buttons under the dial pad: SIM call sends ACTION_CALL; free call opens the call
 * screen for result 19, a number of 8 digits or fewer with the area code before it, asked for
 * once by AreaCodeSetting.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PlatformAsyncQueryHandler.class)
public class CallButtonsTest {
    private AppServer server;
    private MainActivity main;
    private DialerMain dialer;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        main = AppHost.startMain().get();
        dialer = MainActivity.dialerMain;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void simAndFreeCallButtonsCallTheNumber() throws Exception {
        ShadowActivity shadowMain = shadowOf(main);
        shadowMain.clearNextStartedActivities();
        dial("13800000001");
        main.findViewById(R.id.sim_dialButton).performClick();
        Intent sim = shadowMain.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, sim.getAction());
        assertEquals("tel:13800000001", sim.getDataString());

        // a local number, and no area code yet: it is asked for, then the call is placed
        dial("12345678");
        main.findViewById(R.id.free_dialButton).performClick();
        AreaCodeSetting areaCode = AppHost.startNext(main, AreaCodeSetting.class).get();
        EditText code = (EditText) areaCode.findViewById(R.id.dialog_edit);
        code.setText("755");
        areaCode.findViewById(R.id.dialog_done).performClick();
        assertEquals(main.getString(R.string.local_areacode_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowMain.getNextStartedActivity());
        code.setText("0755");
        areaCode.findViewById(R.id.dialog_done).performClick();
        assertTrue(areaCode.isFinishing());
        assertFreeCall("075512345678");

        // from now on the saved code goes before local numbers; long numbers stay as they are
        main.findViewById(R.id.free_dialButton).performClick();
        assertFreeCall("075512345678");
        dial("13800000001");
        main.findViewById(R.id.free_dialButton).performClick();
        assertFreeCall("13800000001");

        // with no digits, a call button brings the last number back
        shadowMain.clearNextStartedActivities();
        dialer.findViewById(R.id.deleteButton).performLongClick();
        main.findViewById(R.id.sim_dialButton).performClick();
        assertEquals("13800000001", ((EditText) dialer.findViewById(R.id.digits)).getText().toString());
        assertNull(shadowMain.getNextStartedActivity());

        // a SIM call keeps what follows '#'
        dial("10086");
        dialer.findViewById(R.id.pound).performClick();
        dialer.findViewById(R.id.two).performClick();
        main.findViewById(R.id.sim_dialButton).performClick();
        assertEquals("10086#2", shadowMain.getNextStartedActivity().getData().getSchemeSpecificPart());
    }

    private void dial(String number) {
        dialer.findViewById(R.id.deleteButton).performLongClick();
        for (char c : number.toCharArray()) {
            int key = new int[] {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six,
                    R.id.seven, R.id.eight, R.id.nine}[c - '0'];
            dialer.findViewById(key).performClick();
        }
    }

    private void assertFreeCall(String number) {
        ShadowActivity.IntentForResult call = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(InCallActivity.class.getName(), call.intent.getComponent().getClassName());
        assertEquals(19, call.requestCode);
        assertEquals(number, call.intent.getStringExtra("number"));
    }
}
