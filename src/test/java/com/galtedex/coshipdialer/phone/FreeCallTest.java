package com.galtedex.coshipdialer.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.CallLog.Calls;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.InviteDialog;
import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.settings.SettingsMain;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.galtedex.coshipdialer.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import standin.provider.CallLogStandIn;
import standin.provider.ContactsStandIn;
import standin.server.AppServer;

/**
 * A free call from the dial pad opens InCallActivity, which asks NetService
 * (callPhoneIntelligent) how to call; a number without an account is called through the phone
 * gateway. The screen follows the call to connected, keeps its time through a pause, opens the
 * DTMF pad, mutes, turns the speaker on and hangs up; then MainActivity offers to invite the
 * number, and the call is in the call log as a free call, shown as the last call when the number
 * is called again. (A phone-sized screen, 360x640 dp.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PlatformAsyncQueryHandler.class, qualifiers = "w360dp-h640dp")
public class FreeCallTest {
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        ContactsStandIn.register();
        CallLogStandIn.register();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void freeCallConnectsMutesAndHangsUp() throws Exception {
        MainActivity main = AppHost.startMain().get();
        assertTrue(AppHost.runUntil(() -> NetUtils.getLoginStateRes() == 0, 60));
        for (int key : new int[] {R.id.one, R.id.three, R.id.eight, R.id.zero, R.id.zero, R.id.zero, R.id.zero,
                R.id.zero, R.id.zero, R.id.zero, R.id.two}) {
            MainActivity.dialerMain.findViewById(key).performClick();
        }
        main.findViewById(R.id.free_dialButton).performClick();
        InCallActivity screen = AppHost.startNext(main, InCallActivity.class).get();

        // no account has this number: the call goes to the phone gateway
        LinphoneCore lc = LinphoneManager.getLc();
        assertTrue(AppHost.runUntil(() -> lc.getCurrentCall() != null
                && lc.getCurrentCall().getState() == LinphoneCall.State.StreamsRunning, 60));
        assertEquals("#13800000002", LinphoneManager.getInstance().getOriginalNumber());
        assertEquals(2, LinphoneManager.getInstance().getLastCallType());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.incall_container).getVisibility());
        Chronometer timer = (Chronometer) screen.findViewById(R.id.chronometer_calltimer);
        assertTrue(AppHost.runUntil(() -> timer.getVisibility() == View.VISIBLE, 60));
        AppHost.screenshot(screen.getWindow().getDecorView(), "free-call");

        // half a minute on, the call is paused and resumed: the timer goes on from its time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        screen.findViewById(R.id.imageview_pause).performClick();
        assertTrue(AppHost.runUntil(() -> lc.getCalls()[0].getState() == LinphoneCall.State.Paused, 60));
        screen.findViewById(R.id.imageview_pause).performClick();
        assertTrue(AppHost.runUntil(() -> lc.getCurrentCall() != null
                && lc.getCurrentCall().getState() == LinphoneCall.State.StreamsRunning, 60));
        assertTrue(timer.getText().toString(), timer.getText().toString().startsWith("00:3"));

        // the DTMF pad opens with all its keys on the screen
        screen.findViewById(R.id.imageview_numpad).performClick();
        ViewGroup pad = (ViewGroup) screen.findViewById(R.id.numpad);
        assertTrue(AppHost.runUntil(() -> pad.isShown() && pad.getHeight() > 0, 60));
        assertEquals("123456789*0#", shownKeys(pad));
        AppHost.screenshot(screen.getWindow().getDecorView(), "free-call-dtmf");
        screen.findViewById(R.id.imageview_numpad).performClick();

        screen.findViewById(R.id.imageview_mic).performClick();
        screen.findViewById(R.id.imageview_speaker).performClick();
        assertTrue(lc.isMicMuted());
        assertTrue(lc.isSpeakerEnabled());

        screen.findViewById(R.id.imageview_hangup).performClick();
        assertTrue(AppHost.runUntil(screen::isFinishing, 60));
        assertEquals(0, lc.getCallsNb());
        // the number has no account: MainActivity offers to invite it
        assertTrue(AppHost.runUntil(() -> hasNext(main, InviteDialog.class), 60));
        // unticking "Remind me" there turns the reminder off
        InviteDialog invite = Robolectric.buildActivity(InviteDialog.class,
                new Intent(main, InviteDialog.class).putExtra("number", "13800000002")).setup().get();
        invite.findViewById(R.id.not_remind).performClick();
        assertFalse(SettingsMain.GetInviteFlag(true));

        // the call is in the phone's call log, marked as a free call
        ContentResolver resolver = main.getContentResolver();
        long[] call = new long[1];
        assertTrue(AppHost.runUntil(() -> (call[0] = lastCall(resolver)) > 0, 60));
        assertTrue(Utils.isNetCallLog(main, call[0]));

        // calling the number again shows that call as the last one, with the free call icon
        main.findViewById(R.id.free_dialButton).performClick();
        InCallActivity again = AppHost.startNext(main, InCallActivity.class).get();
        TextView lastCall = (TextView) again.findViewById(R.id.textview_lastcall);
        assertTrue(AppHost.runUntil(() -> lastCall.getText().length() > 0, 60));
        assertNotEquals(main.getString(R.string.no_call_history), lastCall.getText().toString());
        assertEquals(R.drawable.net_call_outgoing_holo_dark,
                shadowOf(((ImageView) again.findViewById(R.id.calltype)).getDrawable()).getCreatedFromResId());
        again.findViewById(R.id.imageview_hangup).performClick();
        assertTrue(AppHost.runUntil(again::isFinishing, 60));
    }

    /** The id of the only call in the call log, an outgoing call to the number; -1 until then. */
    private static long lastCall(ContentResolver resolver) {
        try (Cursor c = resolver.query(Calls.CONTENT_URI, new String[] {Calls._ID, Calls.NUMBER, Calls.TYPE}, null, null, null)) {
            if (c.getCount() != 1 || !c.moveToFirst()) {
                return -1;
            }
            assertEquals("13800000002", c.getString(1));
            assertEquals(Calls.OUTGOING_TYPE, c.getInt(2));
            return c.getLong(0);
        }
    }

    /** The keys of the pad that show whole on the screen, in order. */
    private static String shownKeys(ViewGroup group) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            Rect shown = new Rect();
            if (child instanceof ViewGroup) {
                sb.append(shownKeys((ViewGroup) child));
            } else if (child instanceof TextView && child.getGlobalVisibleRect(shown)
                    && shown.height() == child.getHeight() && shown.width() == child.getWidth()) {
                sb.append(((TextView) child).getText());
            }
        }
        return sb.toString();
    }

    private static boolean hasNext(MainActivity main, Class<?> type) {
        Intent next;
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            if (type.getName().equals(next.getComponent().getClassName())) {
                return "13800000002".equals(next.getStringExtra("number"));
            }
        }
        return false;
    }
}
