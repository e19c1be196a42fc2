/*
 * Checks batch deletion from the contacts page. Three contacts are added, and the delete button's
 * request for a result is captured. BatchSelectContacts is built from that request's intent, two
 * rows are checked, and the selection is returned with RESULT_OK. The result is then fed back to
 * MainActivity, and its confirmation dialog is accepted. The main contacts list is expected to
 * drop the two checked contacts and to show a success toast.
 */
package com.galtedex.coshipdialer.contacts;

import static com.galtedex.coshipdialer.contacts.ContactsListTest.click;
import static com.galtedex.coshipdialer.contacts.ContactsListTest.row;
import static com.galtedex.coshipdialer.contacts.ContactsListTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.provider.ContactsStandIn;

/** The contacts page's delete button picks contacts in BatchSelectContacts and deletes them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PlatformAsyncQueryHandler.class, qualifiers = "w360dp-h1000dp")
public class BatchDeleteTest {

    @Test
    public void deletesTheCheckedContacts() throws Exception {
        ContactsStandIn.register();
        AppHost.addContact("Alice Wang", "13912345678");
        AppHost.addContact("Bob Li", "13700001111");
        AppHost.addContact("Carol Zhang", "13600002222");
        MainActivity main = AppHost.startMain().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1, false);
        ListView contacts = (ListView) MainActivity.contactsMain.findViewById(R.id.contacts_list);
        // The list holds 4 rows for three contacts, so one row is not a contact. After Alice and
        // Carol are deleted the count is 2, that row plus Bob, which is why Bob is then found at
        // position 1.
        assertTrue(AppHost.runUntil(() -> contacts.getAdapter().getCount() == 4, 60));

        MainActivity.contactsMain.findViewById(R.id.delete).performClick();
        // The delete button starts its picker for a result, but Robolectric only records that
        // request, so the test builds the picker itself from the recorded intent.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        BatchSelectContacts batch = Robolectric.buildActivity(BatchSelectContacts.class, request.intent).setup().get();
        ListView list = (ListView) batch.findViewById(R.id.contacts_list);
        AppHost.eventually(60, () -> {
            // The picker lists only the three contacts, with no extra row, so Carol sits at
            // position 2 here.
            assertEquals(3, list.getAdapter().getCount());
            assertEquals("Carol Zhang", text(row(list, 2), R.id.contact_name));
        });

        // Alice and Carol are checked
        click(list, 0);
        click(list, 2);
        assertTrue(((CheckedTextView) row(list, 0).findViewById(R.id.contact_name)).isChecked());
        assertFalse(((CheckedTextView) row(list, 1).findViewById(R.id.contact_name)).isChecked());
        assertEquals(batch.getString(R.string.select_contact_count, 2),
                ((TextView) batch.findViewById(R.id.selected_count)).getText().toString());
        AppHost.screenshot(batch.getWindow().getDecorView(), "contacts-batch-delete");
        batch.findViewById(R.id.get_contacts).performClick();
        // The get-contacts button ends the picker with RESULT_OK. Its result intent is read from
        // the shadow below and passed back by hand.
        assertTrue(batch.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(batch).getResultCode());

        // the contacts page asks, and deletes them
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(batch).getResultIntent());
        // receiveResult above hands the picker's result intent to MainActivity. The confirmation
        // dialog it raises must be accepted before anything is deleted.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_done).performClick();
        AppHost.eventually(60, () -> {
            assertEquals(2, contacts.getAdapter().getCount());
            assertEquals("Bob Li", text(row(contacts, 1), R.id.contact_name));
        });
        assertEquals(main.getString(R.string.delete_succeed), ShadowToast.getTextOfLatestToast());
    }
}
