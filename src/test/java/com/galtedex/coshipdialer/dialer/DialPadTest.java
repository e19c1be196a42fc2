/*
 * Drives the dial pad through its key views and checks three things together: the text in the
 * digits field, the DTMF tones that Robolectric's ShadowToneGenerator records, and whether the
 * digits container and the main activity's bottom bar are shown. The long-press on zero comes
 * first, so the field starts with "+". Seven characters are typed but only six tones are expected,
 * so that long-press records no tone.
 */
package com.galtedex.coshipdialer.dialer;

import static org.junit.Assert.assertEquals;

import android.media.ToneGenerator;
import android.view.View;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.ArrayList;
import java.util.List;

import standin.server.AppServer;

/** The dial pad types the number with DTMF tones; long-press 0 gives +, delete and clear. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PlatformAsyncQueryHandler.class)
public class DialPadTest {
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
    public void padTypesDeletesAndClearsTheNumber() throws Exception {
        MainActivity main = AppHost.startMain().get();
        // The dialer is read from a static field of MainActivity after startMain has returned, not
        // looked up through the activity.
        DialerMain dialer = MainActivity.dialerMain;
        EditText digits = (EditText) dialer.findViewById(R.id.digits);
        View bottomBar = main.getDialerBottomBar();

        // A long-press before any digit puts "+" at the start of the field.
        dialer.findViewById(R.id.zero).performLongClick();
        // Star and pound come last, matching TONE_DTMF_S and TONE_DTMF_P at the end of the
        // expected tone list.
        for (int key : new int[] {R.id.eight, R.id.six, R.id.one, R.id.three, R.id.star, R.id.pound}) {
            dialer.findViewById(key).performClick();
        }
        assertEquals("+8613*#", digits.getText().toString());
        List<Integer> tones = new ArrayList<>();
        // Each played tone is reduced to its type so the list can be compared, in click order,
        // with the ToneGenerator constants.
        for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones()) {
            tones.add(tone.type());
        }
        assertEquals(List.of(ToneGenerator.TONE_DTMF_8, ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_1,
                ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_S, ToneGenerator.TONE_DTMF_P), tones);
        // the number and the call buttons show while there are digits
        assertEquals(View.VISIBLE, dialer.findViewById(R.id.digits_container).getVisibility());
        assertEquals(View.VISIBLE, bottomBar.getVisibility());
        // The condition never holds, so the call returns only when its limit of 1 runs out,
        // letting the screen settle before the screenshot.
        AppHost.runUntil(() -> false, 1);
        AppHost.screenshot(main.getWindow().getDecorView(), "dialer-typed");

        // One click removes only the last character, here "#".
        dialer.findViewById(R.id.deleteButton).performClick();
        assertEquals("+8613*", digits.getText().toString());
        // A long-press on delete empties the whole field in one step.
        dialer.findViewById(R.id.deleteButton).performLongClick();
        assertEquals("", digits.getText().toString());
        // Hiding is polled with eventually for up to 60 rather than asserted right after the text
        // empties.
        AppHost.eventually(60, () -> {
            assertEquals(View.GONE, dialer.findViewById(R.id.digits_container).getVisibility());
            assertEquals(View.GONE, bottomBar.getVisibility());
        });
    }
}
