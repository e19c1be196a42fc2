package com.galtedex.coshipdialer.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.SystemClock;
import android.provider.CallLog.Calls;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SlidingDrawer;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.net.NetLogin;
import com.galtedex.coshipdialer.net.NetPacketBuild;
import com.galtedex.coshipdialer.packet.PacketMessage;
import com.galtedex.coshipdialer.phone.ui.LinphoneSliders;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.galtedex.coshipdialer.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneCoreImpl;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.provider.CallLogStandIn;
import standin.provider.ContactsStandIn;
import standin.server.AppServer;

/**
 * A call that comes in opens the call screen from MainActivity; sliding the left handle
 * answers, the right one declines, and a refuse reply sends its text to the caller and declines
 * (a caller from a phone number too).
 * (A phone-sized screen: the refuse replies' drawer has no room on Robolectric's default one.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PlatformAsyncQueryHandler.class, qualifiers = "w360dp-h640dp")
public class IncomingCallTest {
    private static final String CALLER = "100123";

    private AppServer server;
    private MainActivity main;
    private LinphoneCoreImpl lc;
    private final List<ActivityController<InCallActivity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        ContactsStandIn.register();
        CallLogStandIn.register();
        main = AppHost.startMain().get();
        assertTrue(AppHost.runUntil(() -> NetUtils.getLoginStateRes() == 0, 60));
        lc = (LinphoneCoreImpl) LinphoneManager.getLc();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void answersDeclinesAndRefusesWithReply() throws Exception {
        // answer, talk, hang up
        LinphoneCall call = lc.receiveCall(CALLER);
        InCallActivity screen = ringingScreen();
        AppHost.screenshot(screen.getWindow().getDecorView(), "incoming-call");
        slide(screen, true);
        assertTrue(AppHost.runUntil(() -> call.getState() == LinphoneCall.State.StreamsRunning, 60));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.incall_container).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.incoming_container).getVisibility());
        screen.findViewById(R.id.imageview_hangup).performClick();
        assertTrue(AppHost.runUntil(screen::isFinishing, 60));
        assertEquals(0, lc.getCallsNb());

        // decline
        LinphoneCall second = lc.receiveCall(CALLER);
        InCallActivity declining = ringingScreen();
        slide(declining, false);
        assertTrue(AppHost.runUntil(declining::isFinishing, 60));
        assertEquals(LinphoneCall.State.CallReleased, second.getState());

        // decline with the first refuse reply: it goes to the caller as a free message
        LinphoneCall third = lc.receiveCall(CALLER);
        InCallActivity refusing = ringingScreen();
        refuseWithFirstReply(refusing);
        assertEquals(LinphoneCall.State.CallReleased, third.getState());
        assertTrue(AppHost.runUntil(() -> main.getString(R.string.send_success).equals(ShadowToast.getTextOfLatestToast()), 60));
        LinphoneChatMessage[] sent = lc.getOrCreateChatRoom("sip:" + CALLER + "@" + NetLogin.getDomain()).getHistory();
        assertEquals(1, sent.length);
        PacketMessage reply = new PacketMessage();
        reply.nMessageType = 0;
        reply.strText = main.getResources().getStringArray(R.array.mms_refuse_array)[0];
        assertEquals(NetPacketBuild.buildMessage(reply), sent[0].getText());

        // a caller from a phone number ("#" and the number) can be refused with a reply too
        LinphoneCall fourth = lc.receiveCall("#13900000001");
        refuseWithFirstReply(ringingScreen());
        assertEquals(LinphoneCall.State.CallReleased, fourth.getState());

        // the answered call and the declined ones are in the call log, marked as free calls
        String prefix = main.getString(R.string.msg_prefix_temp_account);
        assertTrue(AppHost.runUntil(() -> calls().equals(prefix + CALLER + ":1|" + prefix + CALLER + ":3|"
                + prefix + CALLER + ":3|13900000001:3"), 60));

        // a ringing screen that is turned, and so recreated, still answers
        LinphoneCall fifth = lc.receiveCall(CALLER);
        ringingScreen();
        slide(screens.get(screens.size() - 1).recreate().get(), true);
        assertTrue(AppHost.runUntil(() -> fifth.getState() == LinphoneCall.State.StreamsRunning, 60));
    }

    /** The call log's rows, oldest first, as "number:type" of free calls, joined by "|". */
    private String calls() {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = main.getContentResolver().query(Calls.CONTENT_URI,
                new String[] {Calls._ID, Calls.NUMBER, Calls.TYPE}, null, null, Calls._ID)) {
            while (c.moveToNext()) {
                if (Utils.isNetCallLog(main, c.getLong(0))) {
                    sb.append(sb.length() > 0 ? "|" : "").append(c.getString(1)).append(':').append(c.getInt(2));
                }
            }
        }
        return sb.toString();
    }

    /** Opens the refuse replies and taps the first; the screen closes. */
    private static void refuseWithFirstReply(InCallActivity screen) throws InterruptedException {
        ((SlidingDrawer) screen.findViewById(R.id.slidingdrawer_sms)).open();
        ListView replies = (ListView) screen.findViewById(R.id.listview_sms);
        assertTrue(AppHost.runUntil(() -> replies.getChildCount() > 0, 60));
        replies.performItemClick(replies.getChildAt(0), 0, 0);
        assertTrue(AppHost.runUntil(screen::isFinishing, 60));
    }

    /** The call screen MainActivity opened for the ringing call. */
    private InCallActivity ringingScreen() throws InterruptedException {
        destroyFinished();
        assertTrue(AppHost.runUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 60));
        ActivityController<InCallActivity> controller = AppHost.startNext(main, InCallActivity.class);
        screens.add(controller);
        InCallActivity screen = controller.get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.incoming_container).getVisibility());
        return screen;
    }

    /** Android destroys a call screen once it has finished. */
    private void destroyFinished() {
        for (ActivityController<InCallActivity> screen : screens) {
            if (screen.get().isFinishing() && !screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
    }

    /** Drags the left (answer) or right (decline) handle past the middle; the next frame acts. */
    private static void slide(InCallActivity screen, boolean left) throws Exception {
        LinphoneSliders slider = (LinphoneSliders) screen.findViewById(R.id.sliding_widget);
        float y = slider.getHeight() - 2;
        float from = left ? 5 : slider.getWidth() - 5;
        float to = left ? slider.getWidth() * 0.8f : slider.getWidth() * 0.2f;
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, to, y, 0));
        AppHost.screenshot(slider, left ? "incoming-answer" : "incoming-decline");
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, to, y, 0));
    }
}
