/*
 * Builds a phone-chat group of two numbers, opens its detail screen and, from there, the group
 * call screen. It then checks that screen against the stored group and the Linphone core. Member
 * rows are read through summary, which returns each row's summary text, here the raw number. The
 * mic button toggles the core's mute state and the speaker button swaps the button's background
 * drawable. A row's delete button shrinks both the visible list and the stored membership.
 */
package com.galtedex.coshipdialer.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.db.QThread;
import com.galtedex.coshipdialer.phone.LinphoneManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.provider.ContactsStandIn;
import standin.server.AppServer;

/**
 * The group call screen, opened from a phone-chat group's detail: it lists the members, a
 * member can be taken out, and it mutes the microphone and turns the speaker on and off.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PlatformAsyncQueryHandler.class)
public class GroupCallTest {
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        ContactsStandIn.register();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void groupCallScreenListsMembersMutesAndSpeaks() throws Exception {
        MainActivity main = AppHost.startMain().get();
        // a phone-chat group of two numbers, as GroupListActivity makes it from picked contacts
        long groupId = Group.getOrCreateThreadId(main, "13700001111;13800000003", QThread.CONTYPE_PHONECHAT, null);
        GroupDetailActivity detail = Robolectric.buildActivity(GroupDetailActivity.class,
                new Intent(main, GroupDetailActivity.class).putExtra("thid", groupId)).setup().get();
        detail.findViewById(R.id.incall_button).performClick();
        // startNext picks up the activity that the incall button started, so it must come after
        // the click.
        GroupIncallActivity screen = AppHost.startNext(detail, GroupIncallActivity.class).get();

        ListView members = (ListView) screen.findViewById(R.id.incall_list);
        // Rows fill in after the screen starts, so the count is polled instead of asserted once.
        assertTrue(AppHost.runUntil(() -> members.getChildCount() == 2, 60));
        assertEquals("13700001111", summary(members, 0));
        assertEquals("13800000003", summary(members, 1));
        AppHost.screenshot(screen.getWindow().getDecorView(), "group-call");

        // Mute is checked both ways: this click turns it on, and the second mic click below, after
        // the speaker click, turns it off again.
        screen.findViewById(R.id.imageview_mic).performClick();
        assertTrue(LinphoneManager.getLc().isMicMuted());
        screen.findViewById(R.id.imageview_speaker).performClick();
        // The speaker state is read from the resource id that the button's background drawable was
        // created from.
        assertEquals(R.drawable.incall_speaker_on,
                shadowOf(screen.findViewById(R.id.imageview_speaker).getBackground()).getCreatedFromResId());
        screen.findViewById(R.id.imageview_mic).performClick();
        assertFalse(LinphoneManager.getLc().isMicMuted());

        // the first member is taken out of the call and of the group
        members.getChildAt(0).findViewById(R.id.delete).performClick();
        // Both the list and the stored group are checked, so removing the row must also remove the
        // member from the group's data.
        assertTrue(AppHost.runUntil(() -> members.getChildCount() == 1, 60));
        assertEquals("13800000003", summary(members, 0));
        assertEquals(1, GroupUtils.getMembersByGroupId(main, groupId).size());
    }

    /**
     * Rows are read as child views, so only rows that are currently laid out can be read this way.
     */
    private static String summary(ListView members, int row) {
        View item = members.getChildAt(row);
        return ((TextView) item.findViewById(R.id.summary)).getText().toString();
    }
}
