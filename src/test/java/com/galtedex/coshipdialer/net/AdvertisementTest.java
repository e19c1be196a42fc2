/*
 * Covers two paths. First, an advert pack published on the server at version 7 is fetched once the
 * network service starts; it is unzipped into the advert folder and its version stored, and
 * AdvertHelp then builds its three advert lists from it. Second, a SIP text from a service
 * account, carrying base64 of "type|title|url", makes the app download a zipped page. The app then
 * records the advert and an account summary row in the netmsg provider. zip() builds both archives
 * in memory.
 */
package com.galtedex.coshipdialer.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.mms.transaction.NetmsgDB;
import com.galtedex.coshipdialer.phone.LinphoneManager;
import com.galtedex.coshipdialer.service.NetService;
import com.galtedex.coshipdialer.settings.AdvertHelp;
import com.galtedex.coshipdialer.utils.NetUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCoreImpl;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.server.AppServer;

/** The advert pack is fetched and unpacked; a service account's advert lands in NetmsgDBProvider. */
@RunWith(RobolectricTestRunner.class)
public class AdvertisementTest {
    /**
     * Each of the three sections has exactly one item, so each of the three lists checked below
     * holds one advert, whichever section feeds it.
     */
    private static final String AD_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ad>"
            + "<main><item><pictext>Free calls</pictext><picname>top.png</picname>"
            + "<jumpurl>http://ads.example/free</jumpurl></item></main>"
            + "<btn><item><pictext>Top up</pictext><picname>btn.png</picname>"
            + "<jumpurl>http://ads.example/pay</jumpurl></item></btn>"
            + "<sub><item><pictext>Weather</pictext><picname>sub.png</picname>"
            + "<jumpurl>http://ads.example/weather</jumpurl></item></sub></ad>";

    /**
     * Started and stopped around each test.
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
    public void fetchesAdverts() throws Exception {
        // The pack is the xml plus three image entries whose bytes are just the text "png". Only
        // the files' presence is checked, never their decoding.
        server.store().publishAdvertisement(7, zip("ad.xml", AD_XML, "top.png", "png", "btn.png", "png", "sub.png", "png"));
        // The page is served at the path that the SIP message below points to.
        server.store().putFile("/adv/spring.zip", zip("index.html", "<html><body>Spring sale</body></html>"));
        // Hosting the service is what starts the pack fetch; nothing else triggers it here.
        AppHost.hostNetService();

        // the pack is unpacked where the advert pages read it, and its version kept
        assertTrue(AppHost.runUntil(() -> NetUtils.getAdvertisementVersion() == 7, 60));
        assertTrue(new File(NetAdvertisement.ADVERTISEMENT_XML_PATH).isFile());
        assertTrue(new File(NetAdvertisement.ADVERTISEMENT_PATH, "top.png").isFile());
        // The downloaded archive is not left in the advert folder after unpacking.
        assertFalse(new File(NetAdvertisement.ADVERTISEMENT_PATH, "ad_7.zip").exists());
        AdvertHelp adverts = AdvertHelp.getAdvertHelp();
        // initAllAdvert must run before the getters, because it reads the unpacked xml.
        adverts.initAllAdvert();
        assertEquals(1, adverts.getAllTopAdvert().size());
        assertEquals(1, adverts.getAllCenterAdvert().size());
        assertEquals(1, adverts.getAllEndAdvert().size());

        // the service account sends an advert: its page is fetched and it is filed under the account
        assertTrue(AppHost.runUntil(() -> NetService.isReady() && NetService.instance().isSipOnline(), 60));
        // Three fields split on '|'; the link points at the test server on the loopback address.
        String text = "5|Spring sale|http://127.0.0.1/adv/spring.zip";
        ((LinphoneCoreImpl) LinphoneManager.getLc()).receiveMessage("sip:800800@" + NetLogin.getDomain(),
                Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
        // One advert row means the message was parsed and its page fetched.
        assertTrue(AppHost.runUntil(() -> count(NetmsgDB.NETMSG_ADV_URI) == 1, 60));
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(NetmsgDB.NETMSG_ADV_URI,
                new String[] {NetmsgDB.ADV_ACCOUNT_ID, NetmsgDB.ADV_TITLE, NetmsgDB.ADV_CONTENT}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("800800", c.getString(0));
            assertEquals("Spring sale", c.getString(1));
            // The content column holds the folder where the page was unpacked, which must contain
            // index.html.
            assertTrue(new File(c.getString(2), "index.html").isFile());
        }
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(NetmsgDB.NETMSG_ACCOUNT_URI,
                new String[] {NetmsgDB.ACCOUNT_ID, NetmsgDB.ACCOUNT_MSG_COUNT, NetmsgDB.ACCOUNT_MSG_LATEST_TITLE},
                null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("800800", c.getString(0));
            // The account row counts one message and keeps its title as the latest one.
            assertEquals(1, c.getInt(1));
            assertEquals("Spring sale", c.getString(2));
        }
    }

    /**
     * A null cursor counts as 0, so polling before the provider answers does not throw.
     */
    private static int count(android.net.Uri uri) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            // The cursor is closed by try-with-resources after the count is read.
            return c == null ? 0 : c.getCount();
        }
    }

    /** A zip of the named entries, each followed by its text. */
    private static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments are taken in name and text pairs. An odd count makes the last name's text
            // lookup throw ArrayIndexOutOfBoundsException.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        // The bytes are read only after the try block has closed the stream, which writes the
        // zip's central directory; without it the archive would be incomplete.
        return bytes.toByteArray();
    }
}
