package com.galtedex.coshipdialer.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.packet.PacketContactInfo;
import com.galtedex.coshipdialer.provider.DialerDatabase;
import com.galtedex.coshipdialer.service.INetService;
import com.galtedex.coshipdialer.utils.NetUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.provider.ContactsStandIn;
import standin.server.AppServer;

/** NetContactManage mirrors the phone book: numbers sent, account and online states, T9 index, profiles. */
@RunWith(RobolectricTestRunner.class)
public class ContactsMirrorTest {
    private static final String FRIEND = "13900139000";
    private static final String STRANGER = "13700137000";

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
    public void mirrorsThePhoneBook() throws Exception {
        ContactsStandIn.register();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        AppHost.addContact("Zhang Wei", "+86 139-0013-9000");
        AppHost.addContact("Li Na", STRANGER);
        AppHost.addContact("Office", AppHost.PHONE_NUMBER);
        // the friend's phone has an account with a nickname and a photo
        NetPacket.PacketAccountBase friend = AppHost.registerPhone(server, FRIEND);
        String token = AppHost.signIn(friend.lAccount, friend.strPassword);
        File photo = File.createTempFile("head", ".png");
        Files.write(photo.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        assertTrue(NetCommon.setAccountText(friend.lAccount, token, "Wei", "At work"));
        assertTrue(NetCommon.setAccountPicture(friend.lAccount, token, photo.getPath(), photo.getPath()));

        AppHost.hostNetService();
        assertTrue(AppHost.runUntil(() -> NetUtils.getAccountLoginInfo() != null
                && NetUtils.getAccountLoginInfo().lAccount > 0, 60));
        long me = NetUtils.getAccountLoginInfo().lAccount;

        // the numbers went up, and the server told which have accounts
        assertTrue(AppHost.runUntil(() -> NetUtils.getAccount(FRIEND) == friend.lAccount, 60));
        assertEquals(3, server.store().bookOf(me).size());
        assertTrue(server.store().bookOf(me).containsAll(List.of(FRIEND, STRANGER, AppHost.PHONE_NUMBER)));
        assertEquals(-1, NetUtils.getAccount(STRANGER));
        // once this phone keeps its session, a refresh shows its own number online
        assertTrue(AppHost.runUntil(() -> server.isOnline(me), 60));
        INetService service = NetUtils.getApplication().getService();
        service.forceUpdateAccountState();
        assertTrue(AppHost.runUntil(() -> state(service, AppHost.PHONE_NUMBER) == 1, 60));
        assertEquals(0, service.getPhoneNumberState(FRIEND));
        assertEquals(2, service.getPhoneNumberState(STRANGER));

        // T9: a word start of the name, or any part of the number
        assertEquals(List.of("Zhang Wei"), names(NetUtils.getContactInfoListByDigit("934")));
        assertEquals(List.of("Zhang Wei"), names(NetUtils.getContactInfoListByDigit("94264")));
        assertEquals(List.of("Li Na"), names(NetUtils.getContactInfoListByDigit("0137")));

        // a contact added later goes up by itself
        AppHost.addContact("Wang Fang", "13600136000");
        assertTrue(AppHost.runUntil(() -> server.store().bookOf(me).contains("13600136000"), 60));
        assertEquals(List.of("Wang Fang"), names(NetUtils.getContactInfoListByDigit("9264")));

        // the friend's profile was fetched into the account table
        assertTrue(AppHost.runUntil(() -> "Wei".equals(profile(resolver, friend.lAccount)[0]), 60));
        assertEquals("At work", profile(resolver, friend.lAccount)[1]);
        assertEquals(FRIEND, profile(resolver, friend.lAccount)[2]);
    }

    @Test
    public void keepsALaterNumberInTheSimLoginsTable() throws Exception {
        ContactsStandIn.register();
        AppHost.addContact("Li Na", STRANGER);
        AppHost.hostNetService();
        assertTrue(AppHost.runUntil(() -> NetUtils.getAccountLoginInfo() != null
                && NetUtils.getAccountLoginInfo().lAccount > 0, 60));
        long me = NetUtils.getAccountLoginInfo().lAccount;
        assertTrue(AppHost.runUntil(() -> server.store().bookOf(me).contains(STRANGER), 60));

        // the number goes up by itself and is kept in the table of the SIM login, not the temp one
        AppHost.addContact("Wang Fang", "13600136000");
        assertTrue(AppHost.runUntil(() -> stored(DialerDatabase.SimContact.CONTENT_URI).contains("13600136000"), 60));
        assertEquals(List.of(), stored(DialerDatabase.TempContact.CONTENT_URI));
    }

    /** The numbers a login's table holds as known to the server. */
    private static List<String> stored(Uri table) {
        List<String> numbers = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(table, null, null, null, null)) {
            while (c != null && c.moveToNext()) {
                numbers.add(c.getString(0));
            }
        }
        return numbers;
    }

    private static int state(INetService service, String number) {
        try {
            return service.getPhoneNumberState(number);
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> names(List<PacketContactInfo> list) {
        List<String> names = new ArrayList<>();
        for (PacketContactInfo info : list) {
            names.add(info.strContactName);
        }
        return names;
    }

    /** Name, mood and number of the account's row, nulls when it has none. */
    private static String[] profile(ContentResolver resolver, long account) {
        try (Cursor c = resolver.query(DialerDatabase.AccountContactInfo.CONTENT_URI,
                new String[] {"name", "mood", "phonenumber"}, "_id=?", new String[] {String.valueOf(account)}, null)) {
            return c.moveToFirst() ? new String[] {c.getString(0), c.getString(1), c.getString(2)} : new String[3];
        }
    }
}
