/*
 * Tests the duplicate merge started from the contacts page's more menu. It adds two identical
 * Alice Wang contacts and one Bob Li. It also adds two raw contacts that hold only the same phone
 * number. It picks the merge item through the shadow popup menu and fetches the
 * ActivityMergeContact that starts. It then waits until that screen is finishing and the contacts,
 * read in _id order, are Alice Wang, Bob Li and 13600002222, so the first of each duplicate pair
 * stays and the later one is gone.
 */
package com.galtedex.coshipdialer.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.view.ViewPager;
import android.widget.PopupMenu;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.provider.ContactsStandIn;

/** The contacts page's "more" menu merges duplicate contacts: the later copies are deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PlatformAsyncQueryHandler.class, qualifiers = "w360dp-h1000dp")
public class MergeContactsTest {

    @Test
    public void deletesTheDuplicates() throws Exception {
        ContactsStandIn.register();
        AppHost.addContact("Alice Wang", "13912345678");
        AppHost.addContact("Bob Li", "13700001111");
        AppHost.addContact("Alice Wang", "13912345678");
        // two contacts with a number alone, no name row
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // These two are inserted directly with a phone row only, so the merge must match them by
        // number; the final list expects their display name to be the number itself.
        for (int i = 0; i < 2; i++) {
            // An empty ContentValues creates a bare raw contact; its id ties the phone row below
            // to it.
            long rawId = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
            ContentValues phone = new ContentValues();
            phone.put(Data.RAW_CONTACT_ID, rawId);
            phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            phone.put(Phone.NUMBER, "13600002222");
            resolver.insert(Data.CONTENT_URI, phone);
        }
        MainActivity main = AppHost.startMain().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1, false);
        MainActivity.contactsMain.findViewById(R.id.more).performClick();
        // Clicking more shows a PopupMenu; its listener is called directly with the merge item
        // instead of clicking a drawn menu row.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener()
                .onMenuItemClick(menu.getMenu().findItem(R.id.menu_merge_duplicated_contacts));
        ActivityMergeContact merge = AppHost.startNext(main, ActivityMergeContact.class).get();

        // after its 20 s countdown the screen deletes the second Alice and the second number-only contact
        AppHost.eventually(90, () -> {
            assertTrue(merge.isFinishing());
            List<String> names = new ArrayList<>();
            // Sorting by _id keeps insertion order, so the result shows which copy of each
            // duplicate survived.
            try (Cursor c = resolver.query(Contacts.CONTENT_URI, new String[] {Contacts.DISPLAY_NAME}, null, null,
                    Contacts._ID)) {
                while (c.moveToNext()) {
                    names.add(c.getString(0));
                }
            }
            assertEquals(Arrays.asList("Alice Wang", "Bob Li", "13600002222"), names);
        });
    }
}
