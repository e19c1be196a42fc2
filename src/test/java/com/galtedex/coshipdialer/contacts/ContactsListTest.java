package com.galtedex.coshipdialer.contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.free.MessageListAct;
import com.galtedex.coshipdialer.phone.InCallActivity;
import com.galtedex.coshipdialer.utils.PhotoLoder;
import com.galtedex.coshipdialer.widget.ContactHeadImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;

import standin.provider.ContactsStandIn;

/** The contacts page lists the contacts A-Z, searches them and expands a row's numbers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PlatformAsyncQueryHandler.class, qualifiers = "w360dp-h1000dp")
public class ContactsListTest {

    @Test
    public void listsSearchesAndExpandsContacts() throws Exception {
        ContactsStandIn.register();
        long carol = AppHost.addContact("Carol Zhang", "13600002222");
        AppHost.addContact("Alice Wang", "13912345678", "075512345678");
        long bob = AppHost.addContact("Bob Li", "13700001111", "01");
        addPhoto(carol, Color.BLUE);
        addPhoto(bob, Color.RED);
        MainActivity main = AppHost.startMain().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1, false);
        ListView list = (ListView) MainActivity.contactsMain.findViewById(R.id.contacts_list);

        // the "All friends" row, then the contacts A-Z with a letter over each first one
        AppHost.eventually(60, () -> {
            assertEquals(4, list.getAdapter().getCount());
            assertEquals("Alice Wang", text(row(list, 1), R.id.contact_name));
            assertEquals("Bob Li", text(row(list, 2), R.id.contact_name));
            assertEquals("Carol Zhang", text(row(list, 3), R.id.contact_name));
            assertEquals("A", text(row(list, 1), R.id.contact_sort_key));
            assertEquals("C", text(row(list, 3), R.id.contact_sort_key));
        });
        // no name starts with a digit or symbol, so the index bar keeps '#' before the letters
        assertFalse(AppHost.runUntil(() -> FastScroll.numberAtLast, 5));

        // a tap on Alice shows her two numbers
        click(list, 1);
        PhoneOperate numbers = (PhoneOperate) row(list, 1).findViewById(R.id.phone_operate);
        assertEquals(View.VISIBLE, numbers.getVisibility());
        assertEquals(2, numbers.getChildCount());
        assertEquals("13912345678", text(numbers.getChildAt(0), R.id.phone_number));
        assertEquals("075512345678", text(numbers.getChildAt(1), R.id.phone_number));
        AppHost.screenshot(main.getWindow().getDecorView(), "contacts-expanded");

        // SMS, SIM call, free call and copy of the first number
        View first = numbers.getChildAt(0);
        first.findViewById(R.id.send_message).performClick();
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageListAct.class.getName(), sms.getComponent().getClassName());
        assertArrayEquals(new String[] {"13912345678"}, sms.getStringArrayExtra("CONATCT_NUMBERS"));
        first.findViewById(R.id.dialer).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13912345678", call.getDataString());
        first.findViewById(R.id.free_dialer).performClick();
        Intent free = shadowOf(main).getNextStartedActivity();
        assertEquals(InCallActivity.class.getName(), free.getComponent().getClassName());
        assertEquals("13912345678", free.getStringExtra("number"));
        assertTrue(first.findViewById(R.id.phone_number_root).performLongClick());
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("13912345678", clipboard.getText().toString());

        // a second tap folds the numbers away
        click(list, 1);
        assertEquals(View.GONE, numbers.getVisibility());

        // a search keeps the matching contacts
        ((EditText) MainActivity.contactsMain.findViewById(R.id.search_text)).setText("bo");
        AppHost.eventually(60, () -> {
            assertEquals(2, list.getAdapter().getCount());
            assertEquals("Bob Li", text(row(list, 1), R.id.contact_name));
        });
        AppHost.screenshot(main.getWindow().getDecorView(), "contacts-search");

        // a number too short for an area code is still called as it is
        click(list, 1);
        numbers = (PhoneOperate) row(list, 1).findViewById(R.id.phone_operate);
        numbers.getChildAt(1).findViewById(R.id.dialer).performClick();
        assertEquals("tel:01", shadowOf(main).getNextStartedActivity().getDataString());

        // with the phone book's photos in place of the account ones, a head bound again shows its
        // new contact's photo, though the photo of the contact before is still loading
        PhotoLoder.USE_NET_HEAD = false;
        ContactHeadImage head = new ContactHeadImage(main);
        head.setContactId(bob, 0);
        AppHost.eventually(60, () -> assertEquals(Color.RED, centre(head)));
        head.setContactId(carol, 0);
        head.setContactId(bob, 0);
        assertFalse(AppHost.runUntil(() -> centre(head) == Color.BLUE, 5));
    }

    /** Gives the contact a photo of one colour, as the contacts app does. */
    private static void addPhoto(long contactId, int color) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        long rawId;
        try (Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[] {RawContacts._ID},
                RawContacts.CONTACT_ID + "=?", new String[] {"" + contactId}, null)) {
            c.moveToFirst();
            rawId = c.getLong(0);
        }
        Bitmap picture = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawId);
        values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        values.put(Photo.PHOTO, png.toByteArray());
        resolver.insert(Data.CONTENT_URI, values);
    }

    /** The colour at the middle of the head's picture. */
    private static int centre(ImageView head) {
        Bitmap shown = ((BitmapDrawable) head.getDrawable()).getBitmap();
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    }

    static View row(ListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Taps the list's row, as the user does. The main looper doesn't run: the app's refreshes
     * (which rebind the rows) wait until the test checks what the tap did.
     */
    static void click(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
    }
}
