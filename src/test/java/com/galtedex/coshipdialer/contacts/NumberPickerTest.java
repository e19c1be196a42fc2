/*
 * Tests BatchSelectContacts started with the phone-number action and the SELECE_ECALL_CONTACTS
 * extra. Three contacts are added, Wei Zhang with two numbers, and only WEI and GANG get accounts
 * on a local AppServer. Once the app knows both accounts, the picker must list exactly those two
 * numbers with their names. A search for WEI_HOME, which has no account, empties the list, and
 * clearing it restores both rows. Picking both rows and pressing get_contacts finishes with
 * RESULT_OK, and the keys of the static allSelectedContacts map resolve back to the two numbers.
 */
package com.galtedex.coshipdialer.contacts;

import static com.galtedex.coshipdialer.contacts.ContactsListTest.click;
import static com.galtedex.coshipdialer.contacts.ContactsListTest.row;
import static com.galtedex.coshipdialer.contacts.ContactsListTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.ListView;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.utils.NetUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashSet;
import java.util.Set;

import standin.provider.ContactsStandIn;
import standin.server.AppServer;

/**
 * The number picker (action SELECT_PHONE) that the message and group screens start lists the
 * numbers that have accounts and hands back the picked ones.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PlatformAsyncQueryHandler.class, qualifiers = "w360dp-h1000dp")
public class NumberPickerTest {
    private static final String WEI = "13900139000";
    /**
     * Second number of Wei Zhang with no account, so the picker lists Wei Zhang once, with WEI
     * only.
     */
    private static final String WEI_HOME = "13700137000";
    private static final String GANG = "13900139001";

    /**
     * Started in setUp and stopped in tearDown, one server per test.
     */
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
    public void picksNumbersThatHaveAccounts() throws Exception {
        ContactsStandIn.register();
        AppHost.addContact("Wei Zhang", WEI, WEI_HOME);
        AppHost.addContact("Li Na", "13700137001");
        AppHost.addContact("Wu Gang", GANG);
        AppHost.registerPhone(server, WEI);
        AppHost.registerPhone(server, GANG);
        // MainActivity runs only so the app looks up the accounts; the picker itself is built
        // directly below.
        AppHost.startMain();
        // The picker is built only after both accounts are known, so its list can include them.
        assertTrue(AppHost.runUntil(() -> NetUtils.getAccount(WEI) > 0 && NetUtils.getAccount(GANG) > 0, 60));

        // as the group and message screens ask for numbers to chat with
        Intent pick = new Intent(BatchSelectContacts.ACTION_SELECE_PHONENUMBER);
        pick.putExtra(BatchSelectContacts.EXTRA_SELECE_ECALL_CONTACTS, BatchSelectContacts.SELECE_ECALL_CONTACTS);
        // buildActivity with setup runs create, start and resume on the picker with the pick
        // intent.
        BatchSelectContacts picker = Robolectric.buildActivity(BatchSelectContacts.class, pick).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.contacts_list);
        AppHost.eventually(60, () -> {
            assertEquals(2, list.getAdapter().getCount());
            assertEquals("Wei Zhang", text(row(list, 0), R.id.contact_name));
            assertEquals(WEI, text(row(list, 0), R.id.contact_number));
            assertEquals("Wu Gang", text(row(list, 1), R.id.contact_name));
            assertEquals(GANG, text(row(list, 1), R.id.contact_number));
        });
        AppHost.screenshot(picker.getWindow().getDecorView(), "contacts-number-picker");

        // a search that finds only a number without an account lists nothing, and clearing it lists both again
        EditText search = (EditText) picker.findViewById(R.id.search_text);
        // WEI_HOME belongs to a listed contact, so an empty result shows that the search keeps to
        // numbers with accounts.
        search.setText(WEI_HOME);
        AppHost.eventually(60, () -> assertEquals(0, list.getAdapter().getCount()));
        search.setText("");
        AppHost.eventually(60, () -> assertEquals(2, list.getAdapter().getCount()));

        // Rows 0 and 1 are the two friends checked above; both get picked.
        click(list, 0);
        click(list, 1);
        picker.findViewById(R.id.get_contacts).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // allSelectedContacts is keyed by phone row id; numbers turns those ids back into phone
        // numbers for the comparison.
        assertEquals(Set.of(WEI, GANG), numbers(BatchSelectContacts.allSelectedContacts.keySet()));
    }

    /** The numbers of the phone rows, as the callers read the picked ones. */
    private static Set<String> numbers(Set<String> phoneIds) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Set<String> numbers = new HashSet<>();
        for (String id : phoneIds) {
            // Each key is parsed as a long and appended to Phone.CONTENT_URI, so a key that is not
            // a decimal id throws NumberFormatException.
            try (Cursor c = resolver.query(ContentUris.withAppendedId(Phone.CONTENT_URI, Long.parseLong(id)),
                    new String[] {Phone.NUMBER}, null, null, null)) {
                c.moveToFirst();
                numbers.add(c.getString(0));
            }
        }
        return numbers;
    }
}
