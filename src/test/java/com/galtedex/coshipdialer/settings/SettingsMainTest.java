/*
 * Drives the preferences screen through Robolectric and checks what it stores. open builds
 * SettingsMain to the resumed state. tap clicks a preference's row the way a finger would. pressOk
 * clicks a dialog's positive button and then runs the main looper's queued work. The first test
 * covers the area code and the signature. The second adds, edits and deletes a refuse reply, and
 * checks each step both in the list adapter and by querying RefuseSetting.REFUSE_URI through
 * replies.
 */
package com.galtedex.coshipdialer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The preferences screen keeps the area code and the signature, and edits the refuse replies. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsMainTest {

    /** The preferences screen as the settings page's first row opens it. */
    private static ActivityController<SettingsMain> open() {
        // setup() takes the activity through create, start and resume, so getListView already has
        // an adapter when tap is called.
        return Robolectric.buildActivity(SettingsMain.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsMain.class)).setup();
    }

    /** Taps the preference's row, as the user does. */
    static void tap(SettingsMain settings, String key) {
        // The row is found by position in the list adapter, because performItemClick needs a
        // position and an id, not a key.
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        Preference preference = settings.findPreference(key);
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by reference (==), so the adapter must hold the same Preference
            // object that findPreference returns.
            if (adapter.getItem(i) == preference) {
                // A fresh row view is built for the click; the click goes through the list's
                // item-click path with that row's adapter id.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        // Reached only when no adapter item is that preference, so a wrong key fails the test
        // instead of tapping nothing.
        throw new AssertionError("no row for " + key);
    }

    /** Presses the dialog's OK button; the dialog hands the press on through the main looper. */
    private static void pressOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog reports the press through the main looper, so the saved value only appears
        // after idle() runs the queue; asserting without it would read the old value.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void keepsTheAreaCodeAndTheSignature() {
        ActivityController<SettingsMain> controller = open();
        SettingsMain settings = controller.get();

        tap(settings, "key_edit_local_areacode");
        AreaCodeSetting area = AppHost.startNext(settings, AreaCodeSetting.class).get();
        ((EditText) area.findViewById(R.id.dialog_edit)).setText("755");
        // "755" is rejected: a toast shows the local_areacode_error text, and GetLocalCode still
        // returns an empty string right after.
        area.findViewById(R.id.dialog_done).performClick();
        assertEquals(area.getString(R.string.local_areacode_error), ShadowToast.getTextOfLatestToast());
        assertEquals("", SettingsMain.GetLocalCode(""));
        ((EditText) area.findViewById(R.id.dialog_edit)).setText("0755");
        // "0755" is accepted: the screen finishes itself and GetLocalCode now returns it.
        area.findViewById(R.id.dialog_done).performClick();
        assertTrue(area.isFinishing());
        assertEquals("0755", SettingsMain.GetLocalCode(""));
        // The summary is checked only after a pause and resume, so its refresh is expected on the
        // resume path, not at the moment the value is saved.
        controller.pause().resume();
        assertEquals("0755", settings.findPreference("key_edit_local_areacode").getSummary().toString());

        tap(settings, "key_edit_signature");
        EditTextPreference signature = (EditTextPreference) settings.findPreference("key_edit_signature");
        // The text is typed into the preference's own EditText before OK is pressed, which is how
        // EditTextPreference reads the new value.
        signature.getEditText().setText("Sent from my phone");
        pressOk(ShadowAlertDialog.getLatestAlertDialog());
        // The value is checked twice: GetSmsSignature returns it, and the preference summary shows
        // it.
        assertEquals("Sent from my phone", SettingsMain.GetSmsSignature(""));
        assertEquals("Sent from my phone", signature.getSummary().toString());
    }

    @Test
    public void addsEditsAndDeletesRefuseReplies() {
        SettingsMain settings = open().get();
        tap(settings, "key_refuse");
        RefuseSetting refuse = AppHost.startNext(settings, RefuseSetting.class).get();
        ListView list = (ListView) refuse.findViewById(R.id.refuse_list);
        // The count before the add is recorded so the test still holds when the list starts with
        // replies already in it.
        int before = list.getAdapter().getCount();

        EditText edit = (EditText) refuse.findViewById(R.id.refuse_edit);
        edit.setText("In a meeting, call you later");
        refuse.findViewById(R.id.refuse_add).performClick();
        assertEquals(refuse.getString(R.string.toast_refuse_success), ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, list.getAdapter().getCount());
        // The count comes from the provider, not the adapter, so this proves the reply was stored
        // as exactly one row.
        assertEquals(1, replies(refuse, "In a meeting, call you later"));

        // a tap changes the reply
        int last = before;
        // The new reply is expected at index before, which is the end of the list; with two
        // existing replies it sits at position 2.
        list.performItemClick(list.getAdapter().getView(last, null, list), last, list.getAdapter().getItemId(last));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The edit dialog's custom view is the EditText itself, so the new text is typed straight
        // into it.
        EditText change = (EditText) shadowOf(dialog).getView();
        change.setText("Driving, call you later");
        pressOk(dialog);
        // Editing replaces the stored text rather than adding a second row: zero rows keep the old
        // text and one row has the new text.
        assertEquals(0, replies(refuse, "In a meeting, call you later"));
        assertEquals(1, replies(refuse, "Driving, call you later"));
        // A freshly built row view at the same position shows the new text, so the adapter's data
        // was updated in place.
        assertEquals("Driving, call you later", ((TextView) list.getAdapter().getView(last, null, list)
                .findViewById(R.id.refuse_text)).getText().toString());

        // its delete icon removes it after a confirmation
        list.getAdapter().getView(last, null, list).findViewById(R.id.refuse_delete).performClick();
        // The delete icon only asks for confirmation; the reply is removed after OK, and the count
        // drops back to its starting value.
        pressOk(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, replies(refuse, "Driving, call you later"));
        assertEquals(before, list.getAdapter().getCount());
    }

    /** The number of refuse replies with this text in the information provider. */
    private static int replies(Activity activity, String text) {
        // The text is passed as a bound argument to the "content = ?" selection, so the match is
        // exact; try-with-resources closes the cursor.
        try (Cursor cursor = activity.getContentResolver().query(RefuseSetting.REFUSE_URI, null,
                "content = ?", new String[] {text}, null)) {
            return cursor.getCount();
        }
    }
}
