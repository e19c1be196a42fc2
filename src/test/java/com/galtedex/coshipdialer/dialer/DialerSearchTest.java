package com.galtedex.coshipdialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.provider.ContactsStandIn;
import standin.server.AppServer;

/**
 * Digits typed on the dial pad find contacts by the keypad digits of their names (pinyin
 * for Chinese names) or their numbers, with the matched part highlighted; with no hit the list
 * offers to SMS or invite the number.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PlatformAsyncQueryHandler.class)
public class DialerSearchTest {
    private AppServer server;
    private MainActivity main;
    private DialerMain dialer;
    private ListView results;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        ContactsStandIn.register();
        AppHost.addContact("Tom Li", "13912345678");
        AppHost.addContact("\u5f20\u4e09", "13700001111"); // Zhang San
        main = AppHost.startMain().get();
        dialer = MainActivity.dialerMain;
        results = (ListView) dialer.findViewById(R.id.listview);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void findsContactsOrOffersSmsAndInvite() throws Exception {
        // 7-2-6 spells "san", the pinyin of the second character
        type(R.id.seven, R.id.two, R.id.six);
        assertTrue(AppHost.runUntil(() -> firstRowText(R.id.name).equals("\u5f20\u4e09"), 60));
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("\u4e09", highlighted((TextView) results.getChildAt(0).findViewById(R.id.name)));

        // 5-4 spells "li", Tom's second word; 2345 is inside his number
        clear();
        type(R.id.five, R.id.four);
        assertTrue(AppHost.runUntil(() -> firstRowText(R.id.name).equals("Tom Li"), 60));
        assertEquals("Li", highlighted((TextView) results.getChildAt(0).findViewById(R.id.name)));
        // 8-6-6 spells "tom": the space after it is not part of the match
        clear();
        type(R.id.eight, R.id.six, R.id.six);
        assertTrue(AppHost.runUntil(() -> firstRowText(R.id.name).equals("Tom Li")
                && "Tom".equals(highlighted((TextView) results.getChildAt(0).findViewById(R.id.name))), 60));
        clear();
        type(R.id.two, R.id.three, R.id.four, R.id.five);
        assertTrue(AppHost.runUntil(() -> firstRowText(R.id.number).equals("13912345678"), 60));
        assertEquals("2345", highlighted((TextView) results.getChildAt(0).findViewById(R.id.number)));

        // no name or number has 999: rows to SMS or invite the number
        clear();
        type(R.id.nine, R.id.nine, R.id.nine);
        // the user hides the pad to see the rows
        main.findViewById(R.id.hide_dial_buttons).performClick();
        assertTrue(AppHost.runUntil(() -> results.getChildCount() == 2, 60));
        AppHost.screenshot(main.getWindow().getDecorView(), "dialer-search-no-hit");
        assertEquals("sms", results.getChildAt(0).getTag());
        assertEquals("invite", results.getChildAt(1).getTag());
        assertEquals(main.getString(R.string.invite_sms_to_number),
                ((TextView) results.getChildAt(1).findViewById(R.id.text_sms)).getText().toString());

        results.performItemClick(results.getChildAt(1), 1, -1);
        Intent invite = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, invite.getAction());
        assertEquals("smsto:999", invite.getDataString());
        assertEquals(main.getString(R.string.invite_message), invite.getStringExtra("sms_body"));
    }

    /** Types at a person's pace: each key's search is over before the next key. */
    private void type(int... keys) throws InterruptedException {
        for (int key : keys) {
            dialer.findViewById(key).performClick();
            Thread.sleep(200);
        }
    }

    private void clear() {
        dialer.findViewById(R.id.deleteButton).performLongClick();
    }

    private String firstRowText(int id) {
        if (results.getVisibility() != View.VISIBLE || results.getChildCount() == 0) {
            return "";
        }
        TextView text = (TextView) results.getChildAt(0).findViewById(id);
        return text == null ? "" : text.getText().toString();
    }

    /** The part of the text that the search coloured. */
    private static String highlighted(TextView view) {
        CharSequence text = view.getText();
        if (!(text instanceof Spanned)) {
            return "";
        }
        Spanned spanned = (Spanned) text;
        ForegroundColorSpan[] spans = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class);
        return spans.length == 1 ? text.subSequence(spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0])).toString() : "";
    }
}
