/*
 * Tests SelectPhraseAct. The first test opens ConversationNew from an smsto intent and reaches the
 * phrase picker through the media panel. It adds a phrase, then rebuilds the picker from the same
 * intent to show the phrase was kept, picks it and returns the result to the conversation's
 * editor. The second test builds the picker on its own and checks that a second "add" shows the
 * soft keyboard.
 */
package com.galtedex.coshipdialer.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import standin.provider.ContactsStandIn;
import standin.provider.TelephonyStandIn;

/** A conversation's phrase picker keeps the user's own phrase and puts the picked one in the editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PlatformAsyncQueryHandler.class)
public class SelectPhraseActTest {
    @Test
    public void addsAndPicksAPhrase() throws Exception {
        // Registered in the test itself because this class has no setUp.
        ContactsStandIn.register();
        TelephonyStandIn.register();
        Application app = RuntimeEnvironment.getApplication();
        Intent smsto = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:13900000006")).setClass(app, ConversationNew.class);
        ConversationNew conversation = Robolectric.buildActivity(ConversationNew.class, smsto).setup().get();
        // The conversation lays out its media view asynchronously, and the media buttons are
        // clicked only after it appears.
        assertTrue(AppHost.runUntil(() -> conversation.findViewById(R.id.mediaview) != null, 60));
        conversation.findViewById(R.id.add_media_but).performClick();
        conversation.findViewById(R.id.useful_express).performClick();
        // The recorded intent is reused both to build the picker twice and to return its result.
        ShadowActivity.IntentForResult open = shadowOf(conversation).getNextStartedActivityForResult();

        SelectPhraseAct phrases = Robolectric.buildActivity(SelectPhraseAct.class, open.intent).setup().get();
        ListView list = (ListView) phrases.findViewById(R.id.list);
        // The list first holds exactly the built-in phrases from the resource array, so builtIn is
        // both the initial count and the position of the first added phrase.
        int builtIn = app.getResources().getStringArray(R.array.mms_phrase_array).length;
        assertEquals(builtIn, list.getAdapter().getCount());
        // "add" shows the input, a second "add" keeps what was typed as a phrase of the user's
        View add = phrases.findViewById(R.id.but_add);
        add.performClick();
        ((EditText) phrases.findViewById(R.id.input)).setText("Running ten minutes late");
        add.performClick();
        assertEquals(builtIn + 1, list.getAdapter().getCount());

        // the user's phrase is still there the next time, and is picked
        phrases = Robolectric.buildActivity(SelectPhraseAct.class, open.intent).setup().get();
        ListView again = (ListView) phrases.findViewById(R.id.list);
        // No row view is needed; position and id are both builtIn, e.g. with 8 built-in phrases
        // the added one is at position 8.
        again.performItemClick(null, builtIn, builtIn);
        assertTrue(phrases.isFinishing());
        // The picker's result intent goes back to the conversation under its original request,
        // which puts the phrase into the editor.
        shadowOf(conversation).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(phrases).getResultIntent());
        assertEquals("Running ten minutes late",
                ((EditText) conversation.findViewById(R.id.mms_edit_text)).getText().toString());
    }

    @Test
    public void addAfterAPhraseShowsTheKeyboard() {
        // Built without an intent, so only the picker's own add and input handling run here.
        SelectPhraseAct phrases = Robolectric.buildActivity(SelectPhraseAct.class).setup().get();
        View add = phrases.findViewById(R.id.but_add);
        ((EditText) phrases.findViewById(R.id.input)).setText("Call you back");
        add.performClick();
        // the phrase is kept and the input hidden; "add" again brings the input back to type in
        add.performClick();
        assertTrue(shadowOf(phrases.getSystemService(InputMethodManager.class)).isSoftInputVisible());
    }
}
