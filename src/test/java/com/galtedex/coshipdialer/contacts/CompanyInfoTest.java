/*
 * Checks the company info screen and its adverts page against rows inserted directly through the
 * content resolver. A company account row is inserted, along with three unread adverts: two for
 * the company and one for another account, each with an HTML page in its own cache folder. After
 * MainActivity starts, CompanyInfoActivity is built with the company ID and checked for its name,
 * number, call intent and message intent. Its second pager page is then checked for the company's
 * two adverts, newest first, followed in order by deleting one, pausing, and recreating the
 * activity.
 */
package com.galtedex.coshipdialer.contacts;

import static com.galtedex.coshipdialer.contacts.ContactsListTest.row;
import static com.galtedex.coshipdialer.contacts.ContactsListTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.free.MessageListAct;
import com.galtedex.coshipdialer.mms.transaction.NetmsgDB;
import com.galtedex.coshipdialer.provider.DialerDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** A company account's info page (name, number, call, message) and its adverts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PlatformAsyncQueryHandler.class, qualifiers = "w360dp-h1000dp")
public class CompanyInfoTest {
    /**
     * Adverts are tied to this ID through ADV_ACCOUNT_ID. The third advert uses 23456 instead, so
     * the filtering by company can be seen.
     */
    private static final long COMPANY = 12345;
    private static final String NUMBER = "075566668888";

    @Test
    public void showsTheCompanyAndItsAdverts() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // the company account as the service keeps it, and the adverts it sent
        ContentValues company = new ContentValues();
        company.put(DialerDatabase.AccountContactInfo._ID, COMPANY);
        company.put(DialerDatabase.AccountContactInfo.TYPE, 1);
        company.put(DialerDatabase.AccountContactInfo.NAME, "Sunny Travel");
        company.put(DialerDatabase.AccountContactInfo.PHONENUMBER, NUMBER);
        resolver.insert(DialerDatabase.AccountContactInfo.CONTENT_URI, company);
        // Only the oldest advert's folder is kept. Since the list shows the newest first, that
        // advert is the row at position 1, whose web view must have loaded this folder's page.
        String spring = addAdvert(resolver, COMPANY, "Spring trips", 1711929600000L);
        addAdvert(resolver, COMPANY, "Summer trips", 1719792000000L);
        addAdvert(resolver, 23456, "Another company", 1722470400000L);
        // the app is running: the company screen is opened from within it
        AppHost.startMain();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CompanyInfoActivity.class);
        intent.putExtra(CompanyInfoActivity.COMPANY_ID, COMPANY);
        ActivityController<CompanyInfoActivity> controller = Robolectric.buildActivity(CompanyInfoActivity.class, intent).setup();
        CompanyInfoActivity info = controller.get();

        // the info page: name and number, call and message
        TextView number = (TextView) info.findViewById(R.id.number);
        // The number's text is polled, up to a limit of 60, instead of being read once before the
        // other fields.
        assertTrue(AppHost.runUntil(() -> NUMBER.equals(number.getText().toString()), 60));
        assertEquals("Sunny Travel", ((TextView) info.findViewById(R.id.company_name)).getText().toString());
        AppHost.screenshot(info.getWindow().getDecorView(), "company-info");
        info.findViewById(R.id.conpany_info_phone).performClick();
        Intent call = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + NUMBER, call.getDataString());
        info.findViewById(R.id.conpany_info_mms).performClick();
        Intent message = shadowOf(info).getNextStartedActivity();
        assertEquals(MessageListAct.class.getName(), message.getComponent().getClassName());
        assertArrayEquals(new String[] {NUMBER}, message.getStringArrayExtra("CONATCT_NUMBERS"));

        // the adverts page: this company's adverts, newest first, each its page
        ((ViewPager) info.findViewById(R.id.pager)).setCurrentItem(1, false);
        ListView adverts = (ListView) info.findViewById(android.R.id.list);
        AppHost.eventually(60, () -> {
            assertEquals(2, adverts.getAdapter().getCount());
            // Row 0 is the newest advert, Summer trips, and its index label reads "1".
            assertEquals("1", text(row(adverts, 0), R.id.mms_ad_view_index));
            assertEquals(Uri.fromFile(new File(spring, CompanyInfoActivity.PAGE_NAME)).toString(),
                    shadowOf((WebView) row(adverts, 1).findViewById(R.id.mms_ad_view)).getLastLoadedUrl());
        });
        AppHost.screenshot(info.getWindow().getDecorView(), "company-adverts");

        // an advert deleted, confirmed, leaves the list
        row(adverts, 0).findViewById(R.id.delete).performClick();
        // Accepting the dialog raised by the row's delete button removes the advert, so the count
        // drops from 2 to 1.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_done).performClick();
        assertTrue(AppHost.runUntil(() -> adverts.getAdapter().getCount() == 1, 60));

        // leaving the page marks the company's adverts read
        controller.pause();
        // The pause above marks adverts read, but only this company's adverts: the advert for
        // 23456 still counts 1 unread.
        assertTrue(AppHost.runUntil(() -> unread(resolver, COMPANY) == 0, 60));
        assertEquals(1, unread(resolver, 23456));

        // the phone turned, the screen is made again with its pages and shows the company
        controller.resume().recreate();
        // recreate makes a new activity, so the number view is looked up again through the
        // controller instead of reusing the old view.
        TextView turned = (TextView) controller.get().findViewById(R.id.number);
        assertTrue(AppHost.runUntil(() -> NUMBER.equals(turned.getText().toString()), 60));
    }

    /** Files an unread advert with its page, as the service files the ones it receives; returns its folder. */
    private static String addAdvert(ContentResolver resolver, long account, String title, long time) throws Exception {
        // The folder is named after the advert's time, so adverts with different times get their
        // own folders, while two with the same time would share one folder and its page.
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "adv" + time);
        folder.mkdirs();
        Files.writeString(new File(folder, CompanyInfoActivity.PAGE_NAME).toPath(),
                "<html><body>" + title + "</body></html>");
        ContentValues advert = new ContentValues();
        advert.put(NetmsgDB.ADV_ACCOUNT_ID, account);
        advert.put(NetmsgDB.ADV_TITLE, title);
        advert.put(NetmsgDB.ADV_TYPE, 5);
        // ADV_CONTENT holds the folder path, and the URL check in the test expects PAGE_NAME
        // inside it to be loaded.
        advert.put(NetmsgDB.ADV_CONTENT, folder.getPath());
        advert.put(NetmsgDB.ADV_TIME, time);
        advert.put(NetmsgDB.ADV_READ, 0);
        resolver.insert(NetmsgDB.NETMSG_ADV_URI, advert);
        return folder.getPath();
    }

    private static int unread(ContentResolver resolver, long account) {
        // Counts the account's adverts whose ADV_READ is 0, and try-with-resources closes the
        // cursor. After the pause, COMPANY gives 0 and 23456 gives 1.
        try (Cursor c = resolver.query(NetmsgDB.NETMSG_ADV_URI, null, NetmsgDB.ADV_ACCOUNT_ID + "=? AND "
                + NetmsgDB.ADV_READ + "=0", new String[] {String.valueOf(account)}, null)) {
            return c.getCount();
        }
    }
}
