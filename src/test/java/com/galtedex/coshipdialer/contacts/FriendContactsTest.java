/*
 * Drives the contacts tab against a local AppServer. It adds three contacts and gives accounts to
 * two of their numbers, one of them with a nickname, mood and picture. It then checks that the
 * first contacts row counts those two and opens VCallFriendContacts listing only them. Next it
 * opens a friend's DetailActivity, expecting the account's profile with the invite hidden, and
 * checks that the friend list's search stays among the friends. Account lookups and list loads
 * finish asynchronously, so each check waits through AppHost.runUntil or AppHost.eventually with a
 * 60 limit.
 */
package com.galtedex.coshipdialer.contacts;

import static com.galtedex.coshipdialer.contacts.ContactsListTest.click;
import static com.galtedex.coshipdialer.contacts.ContactsListTest.row;
import static com.galtedex.coshipdialer.contacts.ContactsListTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.contacts.detail.DetailActivity;
import com.galtedex.coshipdialer.net.NetCommon;
import com.galtedex.coshipdialer.net.NetPacket;
import com.galtedex.coshipdialer.provider.DialerDatabase;
import com.galtedex.coshipdialer.utils.NetUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import standin.provider.ContactsStandIn;
import standin.server.AppServer;

/**
 * The "All friends" row counts the contacts that have accounts and opens their list; a
 * friend's detail shows the account's profile.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PlatformAsyncQueryHandler.class, qualifiers = "w360dp-h1000dp")
public class FriendContactsTest {
    /**
     * WEI and GANG get accounts below; Li Na's number never does, so she must stay out of the
     * friend list and its count.
     */
    private static final String WEI = "13900139000";
    private static final String GANG = "13900139001";

    /**
     * Started in setUp and stopped in tearDown, so each test gets its own server.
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
    public void allFriendsRowOpensTheContactsWithAccounts() throws Exception {
        ContactsStandIn.register();
        AppHost.addContact("Wei Zhang", WEI);
        AppHost.addContact("Li Na", "13700137000");
        AppHost.addContact("Wu Gang", GANG);
        // Wei's phone has an account with a nickname, a mood and a photo
        NetPacket.PacketAccountBase wei = AppHost.registerPhone(server, WEI);
        // The token from signing in authorizes both profile updates that follow.
        String token = AppHost.signIn(wei.lAccount, wei.strPassword);
        File photo = File.createTempFile("head", ".png");
        Files.write(photo.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        // Both setters return a boolean; asserting it here stops a failed update from showing up
        // later as a timeout on the mood text.
        assertTrue(NetCommon.setAccountText(wei.lAccount, token, "Wei", "At work"));
        assertTrue(NetCommon.setAccountPicture(wei.lAccount, token, photo.getPath(), photo.getPath()));
        // GANG gets an account but no profile, which is enough for it to count as the second
        // friend.
        AppHost.registerPhone(server, GANG);
        MainActivity main = AppHost.startMain().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1, false);
        // contactsMain is read from a static on MainActivity after the pager moved to page 1, the
        // contacts page.
        ListView list = (ListView) MainActivity.contactsMain.findViewById(R.id.contacts_list);

        // once the server told which numbers have accounts, the first row counts them
        assertTrue(AppHost.runUntil(() -> NetUtils.getAccount(WEI) > 0 && NetUtils.getAccount(GANG) > 0, 60));
        // The expected title comes from the app's own format string with 2, so the check holds
        // whatever the locale.
        String allFriends = main.getString(R.string.all_friend, 2);
        assertTrue(AppHost.runUntil(() -> allFriends.equals(text(row(list, 0), R.id.contact_name)), 60));

        click(list, 0);
        // startNext picks up the VCallFriendContacts that the click on row 0 started.
        VCallFriendContacts friends = AppHost.startNext(main, VCallFriendContacts.class).get();
        ListView friendList = (ListView) friends.findViewById(R.id.contacts_list);
        // The adapter count, the count label and both names are checked together in one
        // AppHost.eventually block, because the list fills in after the activity starts.
        AppHost.eventually(60, () -> {
            assertEquals(2, friendList.getAdapter().getCount());
            assertEquals(main.getString(R.string.your_vcall_friend, 2),
                    ((TextView) friends.findViewById(R.id.friend_count)).getText().toString());
            assertEquals("Wei Zhang", text(row(friendList, 0), R.id.contact_name));
            assertEquals("Wu Gang", text(row(friendList, 1), R.id.contact_name));
        });
        AppHost.screenshot(friends.getWindow().getDecorView(), "contacts-friends");

        // a friend's detail shows the account's nickname and mood, and no invite
        ContentResolver resolver = main.getContentResolver();
        // Waits until the nickname is stored in the app's AccountContactInfo table before opening
        // the detail, so the detail has a profile to show.
        assertTrue(AppHost.runUntil(() -> "Wei".equals(nickname(resolver, wei.lAccount)), 60));
        row(friendList, 0).findViewById(R.id.detail_bt).performClick();
        DetailActivity detail = AppHost.startNext(friends, DetailActivity.class).get();
        TextView mood = (TextView) detail.findViewById(R.id.mood);
        // The mood line joins nickname and mood with a colon: "Wei" and "At work" give "Wei: At
        // work".
        assertTrue(AppHost.runUntil(() -> "Wei: At work".equals(mood.getText().toString()), 60));
        assertEquals(View.GONE, detail.findViewById(R.id.invite_text).getVisibility());

        // the search looks among the friends only
        ((EditText) friends.findViewById(R.id.search_text)).setText("wu");
        // "wu" matches only Wu Gang among the two friends, leaving one row.
        AppHost.eventually(60, () -> {
            assertEquals(1, friendList.getAdapter().getCount());
            assertEquals("Wu Gang", text(row(friendList, 0), R.id.contact_name));
        });
    }

    /**
     * Reads the name column of the AccountContactInfo row whose _id is the account number, or null
     * when no such row exists yet, so runUntil keeps polling.
     */
    private static String nickname(ContentResolver resolver, long account) {
        try (Cursor c = resolver.query(DialerDatabase.AccountContactInfo.CONTENT_URI, new String[] {"name"}, "_id=?",
                new String[] {String.valueOf(account)}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
