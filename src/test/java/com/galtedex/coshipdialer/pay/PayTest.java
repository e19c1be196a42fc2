/*
 * Walks the purchase path from the settings page to a payment attempt. setUp seeds two goods on
 * the server. The test logs in, switches the pager to the settings page, and opens the fifth row,
 * which starts PayMainActivity. It then checks how the goods are rendered and opens the first one
 * in PaySureActivity. Choosing the single payment way there is answered as unpaid. The test
 * expects the cancel toast, no stored order, and unchanged minutes on the server.
 */
package com.galtedex.coshipdialer.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.galtedex.db.FinalDb;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.utils.NetUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.server.AppServer;

/** The pay page lists the server's goods; paying with AliPay is answered unpaid and nothing is bought. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PlatformAsyncQueryHandler.class)
public class PayTest {
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        // Worked example: prices "10.00" with "2.00" and "30.00" with "8.00" are rendered later as
        // "10", "Pay 10, get 2 more" and "Pay 30, get 8 more".
        server.store().addGoods(1, "10.00", "2.00", "0.15", 80, "80 minutes");
        server.store().addGoods(2, "30.00", "8.00", "0.12", 300, "300 minutes");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String text(View row, int id) {
        // Reads the text of one TextView inside a list row.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsGoodsAndAliPayLeavesThemUnpaid() throws Exception {
        ActivityController<MainActivity> controller = AppHost.startMain();
        MainActivity main = controller.get();
        // Login is complete once getLoginStateRes reports 0. The account number is read only after
        // that.
        assertTrue(AppHost.runUntil(() -> NetUtils.getLoginStateRes() == 0, 60));
        long account = NetUtils.getAccountLoginInfo().lAccount;
        // The balance is taken before paying, so the last check can show that the failed payment
        // added nothing.
        int minutes = server.store().minutesOf(account);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3, false);
        ListView rows = (ListView) MainActivity.settingsMain.findViewById(R.id.settings_list);
        // Waiting for all 5 rows makes sure position 4 exists before it is clicked.
        assertTrue(AppHost.runUntil(() -> rows.getAdapter().getCount() == 5, 60));
        // Clearing earlier intents makes the pay screen the next recorded start.
        shadowOf(main).clearNextStartedActivities();
        rows.performItemClick(rows.getChildAt(4), 4, rows.getItemIdAtPosition(4));
        PayMainActivity pay = AppHost.startNext(main, PayMainActivity.class).get();

        ListView goods = (ListView) pay.findViewById(R.id.list);
        // getChildCount counts only rows that have been laid out, so reaching 2 shows that both
        // goods were rendered.
        assertTrue(AppHost.runUntil(() -> goods.getChildCount() == 2, 60));
        assertEquals("10", text(goods.getChildAt(0), R.id.pay_item_text));
        assertEquals("Pay 30, get 8 more", text(goods.getChildAt(1), R.id.pay_item_con1));
        // The first goods shows the especial_favourable mark.
        assertEquals(View.VISIBLE, goods.getChildAt(0).findViewById(R.id.especial_favourable).getVisibility());

        goods.performItemClick(goods.getChildAt(0), 0, 0);
        PaySureActivity sure = AppHost.startNext(pay, PaySureActivity.class).get();
        assertEquals("Pay 10, get 2 more", ((TextView) sure.findViewById(R.id.pay_item_con1)).getText().toString());
        ListView ways = (ListView) sure.findViewById(R.id.list);
        // Exactly one payment way is offered, and it is the one clicked next.
        assertTrue(AppHost.runUntil(() -> ways.getChildCount() == 1, 60));
        ways.performItemClick(ways.getChildAt(0), 0, 0);

        // An unpaid answer ends with the pay_cancel toast.
        assertTrue(AppHost.runUntil(() -> sure.getString(R.string.pay_cancel)
                .equals(ShadowToast.getTextOfLatestToast()), 60));
        // The "orderdb" database holds no OrderBean, so no order was saved.
        assertEquals(0, FinalDb.create(sure, "orderdb").findAll(OrderBean.class).size());
        // The server's minutes for the account are the same as before the attempt.
        assertEquals(minutes, server.store().minutesOf(account));
    }
}
