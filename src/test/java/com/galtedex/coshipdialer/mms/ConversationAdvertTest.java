/*
 * Feeds adverts into the app as incoming SIP messages from the SHOP account, then checks how they
 * behave on the advert screen. pushAdvert stores a zip holding default.html on the server and
 * hands the Linphone core a Base64 packet that names a title and that zip's URL. Two such pushes
 * must become two unread rows for SHOP. The screen runs under an ActivityController so it can be
 * paused. After the pause, the remaining advert and the account's row must both read as 1.
 */
package com.galtedex.coshipdialer.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.webkit.WebView;
import android.widget.ListView;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.transaction.NetmsgDB;
import com.galtedex.coshipdialer.net.NetLogin;
import com.galtedex.coshipdialer.phone.LinphoneManager;
import com.galtedex.coshipdialer.service.NetService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCoreImpl;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.provider.ContactsStandIn;
import standin.server.AppServer;

/**
 * A service account's adverts, pushed as pages over SIP, are listed on its screen, one is
 * deleted, and the rest are read once the screen is left.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PlatformAsyncQueryHandler.class)
public class ConversationAdvertTest {
    /**
     * SHOP is used as the account in the sender's SIP address, as the intent's company_id and in
     * every database filter.
     */
    private static final long SHOP = 60001;

    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        ContactsStandIn.register();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showsDeletesAndReadsAdverts() throws Exception {
        AppHost.hostNetService();
        assertTrue(AppHost.runUntil(() -> NetService.isReady() && NetService.instance().isLoginSuccess()
                && NetService.instance().isSipOnline(), 60));
        pushAdvert("Spring sale", "/adv/spring.zip");
        pushAdvert("Summer sale", "/adv/summer.zip");
        // Both pushes are handled after receiveMessage returns, so the unread count is polled
        // until it reaches 2.
        assertTrue(AppHost.runUntil(() -> adverts("adv_read=0") == 2, 60));

        // the shop's row on the messages page
        Application app = RuntimeEnvironment.getApplication();
        // company_id ties the screen to SHOP's adverts; company_name is the label passed with it.
        Intent open = new Intent(app, ConversationAdvert.class).putExtra("company_id", SHOP)
                .putExtra("company_name", "Corner shop");
        ActivityController<ConversationAdvert> controller = Robolectric.buildActivity(ConversationAdvert.class, open)
                .setup();
        ConversationAdvert screen = controller.get();
        ListView list = screen.getListView();
        AppHost.eventually(60, () -> {
            assertEquals(2, list.getAdapter().getCount());
            String page = shadowOf((WebView) list.getChildAt(0).findViewById(R.id.mms_ad_view)).getLastLoadedUrl();
            assertTrue(page, page.startsWith("file://") && page.endsWith("/default.html"));
        });

        list.getChildAt(0).findViewById(R.id.delete).performClick();
        // The delete click only opens a confirm dialog; the row goes once its done button is
        // clicked.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_done).performClick();
        assertTrue(AppHost.runUntil(() -> list.getAdapter().getCount() == 1, 60));

        // the adverts are marked read, then the account's row
        controller.pause();
        AppHost.eventually(60, () -> {
            assertEquals(1, adverts("adv_read=1"));
            try (Cursor c = app.getContentResolver().query(NetmsgDB.NETMSG_ACCOUNT_URI,
                    new String[] {"account_msg_read"}, "account_id=" + SHOP, null, null)) {
                assertTrue(c.moveToFirst());
                assertEquals(1, c.getInt(0));
            }
        });
    }

    /** The shop's server publishes a zipped page and the shop's account pushes it as an advert message. */
    private void pushAdvert(String title, String path) throws Exception {
        // The zip is built in memory; the try-with-resources block closes the stream, which
        // completes the archive before toByteArray reads it.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("default.html"));
            out.write(("<html><body><h1>" + title + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        // The file is stored at the same path that the packet's URL names.
        server.store().putFile(path, zip.toByteArray());
        String packet = "5|" + title + "|http://127.0.0.1" + path;
        ((LinphoneCoreImpl) LinphoneManager.getLc()).receiveMessage("sip:" + SHOP + "@" + NetLogin.getDomain(),
                Base64.getEncoder().encodeToString(packet.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The caller's condition is joined raw after the SHOP filter with AND, so it must be a valid
     * SQL expression on its own.
     */
    private static int adverts(String where) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(NetmsgDB.NETMSG_ADV_URI, null,
                "adv_account_id=" + SHOP + " AND " + where, null, null)) {
            // The result is the number of matching rows; the null projection fetches every column,
            // and only the count is used.
            return c.getCount();
        }
    }
}
