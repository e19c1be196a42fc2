/*
 * Checks a contact's detail screen. A contact with two numbers and a work email is added, along
 * with a second contact, and the first is opened from its row's detail button. The detail list is
 * checked for a phone header, two numbers, an email header and the address. Edit, send as SMS,
 * invite, copy and delete are then tried in that order. Delete is carried out by running
 * ContactSaveService by hand on the intent the screen started, after which the contacts list drops
 * the contact.
 */
package com.galtedex.coshipdialer.contacts;

import static com.galtedex.coshipdialer.contacts.ContactsListTest.row;
import static com.galtedex.coshipdialer.contacts.ContactsListTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.contacts.detail.DetailActivity;
import com.galtedex.coshipdialer.contacts.editor.ContactSaveService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;

import standin.provider.ContactsStandIn;

/** A contact's detail screen: its sections, edit, send as SMS, invite, copy and delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PlatformAsyncQueryHandler.class, qualifiers = "w360dp-h1000dp")
public class ContactDetailTest {

    @Test
    public void showsAndActsOnAContact() throws Exception {
        ContactsStandIn.register();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // addContact returns the contact ID, and the email is attached to that contact's raw
        // contact, which rawContactOf looks up.
        long id = AppHost.addContact("Alice Wang", "13912345678", "075512345678");
        ContentValues email = new ContentValues();
        email.put(Data.RAW_CONTACT_ID, rawContactOf(resolver, id));
        email.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        email.put(Email.ADDRESS, "alice@example.com");
        email.put(Email.TYPE, Email.TYPE_WORK);
        resolver.insert(Data.CONTENT_URI, email);
        AppHost.addContact("Bob Li", "13700001111");
        MainActivity main = AppHost.startMain().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1, false);
        ListView contacts = (ListView) MainActivity.contactsMain.findViewById(R.id.contacts_list);
        AppHost.eventually(60, () -> {
            // There are 3 rows for two contacts, with Alice at position 1, ahead of Bob.
            assertEquals(3, contacts.getAdapter().getCount());
            assertEquals("Alice Wang", text(row(contacts, 1), R.id.contact_name));
        });

        // the row's detail button opens the contact
        row(contacts, 1).findViewById(R.id.detail_bt).performClick();
        DetailActivity detail = AppHost.startNext(main, DetailActivity.class).get();
        TextView name = (TextView) detail.findViewById(R.id.name);
        ListView sections = (ListView) detail.findViewById(R.id.contactDetail);
        AppHost.eventually(60, () -> {
            assertEquals("Alice Wang", name.getText().toString());
            // There are 5 rows: the phone header, two numbers, the email header and the address,
            // so the section headers share the list with their entries.
            assertEquals(5, sections.getAdapter().getCount());
            assertEquals(detail.getString(R.string.phoneLabelsGroup).toUpperCase(), text(row(sections, 0), R.id.title));
            // the provider keeps no order among a contact's numbers
            assertEquals(Set.of("13912345678", "075512345678"), Set.of(number(row(sections, 1)), number(row(sections, 2))));
            assertEquals(detail.getString(R.string.emailLabelsGroup).toUpperCase(), text(row(sections, 3), R.id.title));
            assertEquals("alice@example.com", text(row(sections, 4), R.id.data));
        });
        // The shown order of the two numbers is read back here because both the SMS body and the
        // invite pick below depend on it.
        String first = number(row(sections, 1));
        String second = number(row(sections, 2));
        AppHost.screenshot(detail.getWindow().getDecorView(), "contact-detail");

        // edit opens the contacts editor on the contact
        detail.findViewById(R.id.edit_contacts).performClick();
        Intent edit = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // The edit intent must carry the contact's lookup URI, built from the plain contact URI
        // with the ID appended.
        assertEquals(Contacts.getLookupUri(resolver, Contacts.CONTENT_URI.buildUpon().appendPath("" + id).build()),
                edit.getData());

        // send as SMS: the contact as text
        detail.findViewById(R.id.send_contacts).performClick();
        Intent card = shadowOf(detail).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", card.getType());
        // The body has three lines, each made of a localised label, a colon and the values, ending
        // in CRLF. The numbers are joined by ", " in the shown order, for example 13912345678,
        // 075512345678.
        assertEquals(detail.getString(R.string.nameLabelsGroup) + ":Alice Wang\r\n"
                + detail.getString(R.string.phoneLabelsGroup) + ":" + first + ", " + second + "\r\n"
                + detail.getString(R.string.emailLabelsGroup) + ":alice@example.com\r\n",
                card.getStringExtra("sms_body"));

        // invite: neither number has an account; the user picks one
        View invite = detail.findViewById(R.id.invite_text);
        assertEquals(View.VISIBLE, invite.getVisibility());
        invite.performClick();
        // Item 1 of the chooser is the number shown second, so the SMS goes to that number.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent sms = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:" + second, sms.getDataString());
        assertEquals(detail.getString(R.string.invite_message), sms.getStringExtra("sms_body"));

        // copy a number from its long-press menu
        assertTrue(row(sections, 1).findViewById(R.id.phone_number_root).performLongClick());
        // Item 0 of the long-press menu copies the row's number, which is the first number shown.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(first, clipboard.getText().toString());

        // delete, confirmed: the save service deletes the contact and the list drops it
        detail.findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_done).performClick();
        // The screen finishes as soon as delete is confirmed, but the contact is removed only when
        // the service below runs.
        assertTrue(detail.isFinishing());
        Intent delete = startedService(detail, ContactSaveService.class);
        // The service start is only recorded, so the test builds the service and gives it its
        // start command by hand, with flags 0 and start ID 1.
        Robolectric.buildService(ContactSaveService.class, delete).create().startCommand(0, 1);
        AppHost.eventually(60, () -> {
            assertEquals(2, contacts.getAdapter().getCount());
            assertEquals("Bob Li", text(row(contacts, 1), R.id.contact_name));
        });
    }

    /** The intent that started the service, passing over the other services the app started. */
    private static Intent startedService(Activity from, Class<?> service) {
        // Each getNextStartedService call takes the next recorded start, so any intents passed
        // over here are used up.
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedService();
        } while (intent.getComponent() == null || !service.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private static long rawContactOf(ContentResolver resolver, long contactId) {
        try (Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[] {RawContacts._ID},
                RawContacts.CONTACT_ID + "=?", new String[] {"" + contactId}, null)) {
            // Only the first raw contact the query returns is used.
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** The number a phone row of the detail list shows. */
    private static String number(View row) {
        // A phone row keeps its number views in a PhoneOperate, and the first child's phone_number
        // text is the number that row shows.
        PhoneOperate operate = (PhoneOperate) row.findViewById(R.id.phone_operate);
        return text(operate.getChildAt(0), R.id.phone_number);
    }
}
