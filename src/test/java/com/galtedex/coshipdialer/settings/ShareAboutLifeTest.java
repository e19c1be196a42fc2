/*
 * Three separate Robolectric tests of settings screens that only show text or start other
 * activities. On the share list of five rows, four rows answer with a toast and the remaining row
 * starts a plain-text ACTION_SEND intent. The About page shows a version line and opens its
 * website with ACTION_VIEW. The Life page opens LifeWebActivity with the target address in the
 * "web_uri" extra, from both a button and a twelve-cell grid, and that activity loads the address
 * into its WebView.
 */
package com.galtedex.coshipdialer.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.settings.otaupdate.OtaUpdate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Sharing the app (WeChat missing, Weibo failing, QQ cancelled, SMS), the About page and the Life pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareAboutLifeTest {

    private static void tapRow(ListView list, int position) {
        // Builds the row view at that position and clicks it with the list's own item id, which is
        // what the activity's item-click listener receives.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    @Test
    public void sharesBySmsWhenTheOtherServicesFail() {
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        ListView list = (ListView) share.findViewById(R.id.share_list);
        assertEquals(5, list.getAdapter().getCount());

        // Rows 0 and 1 both answer with the toast_weixin_uninstall text, so both are expected to
        // reach the same not-installed check.
        tapRow(list, 0);
        assertEquals(share.getString(R.string.toast_weixin_uninstall), ShadowToast.getTextOfLatestToast());
        tapRow(list, 1);
        assertEquals(share.getString(R.string.toast_weixin_uninstall), ShadowToast.getTextOfLatestToast());
        tapRow(list, 2);
        // Row 2 answers with the errcode_cancel text.
        assertEquals(share.getString(R.string.errcode_cancel), ShadowToast.getTextOfLatestToast());
        tapRow(list, 4);
        // Row 4's toast is a literal string rather than a resource, so it is compared as written.
        assertEquals("Weibo is not installed", ShadowToast.getTextOfLatestToast());

        // Row 3 is tapped last, so the next started activity read right after it is the one this
        // row started.
        tapRow(list, 3);
        Intent sms = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sms.getAction());
        assertEquals("text/plain", sms.getType());
        // The body of the shared text must equal the invite_message resource exactly.
        assertEquals(share.getString(R.string.invite_message), sms.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheWebsite() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version line is "Version " followed by OtaUpdate.getVersion for the same activity,
        // so a change to either the prefix or the version source breaks this.
        assertEquals("Version " + OtaUpdate.getVersion(about),
                ((TextView) about.findViewById(R.id.ecall_version)).getText().toString());
        about.findViewById(R.id.website).performClick();
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The website button opens a fixed address as an ACTION_VIEW intent.
        assertEquals("http://www.service.example", web.getDataString());
    }

    @Test
    public void lifePagesOpenInTheWebView() {
        LifeActivity life = Robolectric.buildActivity(LifeActivity.class).setup().get();
        life.findViewById(R.id.life5).performClick();
        Intent page = shadowOf(life).getNextStartedActivity();
        // The button opens LifeWebActivity by class name and passes its page in the "web_uri"
        // extra.
        assertEquals(LifeWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://m.weather.com.cn/mweather/101280601.shtml", page.getStringExtra("web_uri"));

        GridView grid = (GridView) life.findViewById(R.id.scroll_down);
        // The grid has twelve cells. The view built for a cell is itself the TextView, so its
        // label is read without a findViewById.
        assertEquals(12, grid.getAdapter().getCount());
        View second = grid.getAdapter().getView(1, null, grid);
        assertEquals(life.getString(R.string.settings_life_down2), ((TextView) second).getText().toString());
        // Clicking cell 1 with id 1 must start a page for a different address than the button.
        grid.performItemClick(second, 1, 1);
        page = shadowOf(life).getNextStartedActivity();
        assertEquals("http://m.ctrip.com/webapp/flight/#index", page.getStringExtra("web_uri"));

        // The intent started by the grid is passed to the built LifeWebActivity, so the extra is
        // checked from the click all the way through to the loaded URL.
        LifeWebActivity web = Robolectric.buildActivity(LifeWebActivity.class, page).setup().get();
        WebView view = (WebView) web.findViewById(R.id.web_view);
        assertEquals("http://m.ctrip.com/webapp/flight/#index", shadowOf(view).getLastLoadedUrl());
    }
}
