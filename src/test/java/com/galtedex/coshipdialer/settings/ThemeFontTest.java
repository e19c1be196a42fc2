/*
 * Walks from the main screen into the preferences to choose a theme and then a font. setUp starts
 * an AppServer and stores the same font bytes under "/apk/Typeface/" for each name in
 * TTFSwitch.TYPEFACE_NEMES, and tearDown stops the server. installTheme writes a theme folder
 * under SelectLauncherStyle.LAUNCHER_STYLE_ROOT_SDCARD. The test then checks that choosing the
 * theme saves its folder under MainActivity.ICON_PATH. It also checks that choosing the first
 * downloaded font saves index 1 under TTFSwitch.STYLE_INDEX and sets StyleTextView.mTypeface.
 */
package com.galtedex.coshipdialer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.SelectLauncherStyle;
import com.galtedex.coshipdialer.StyleSwitcher;
import com.galtedex.coshipdialer.TTFSwitch;
import com.galtedex.coshipdialer.widget.StyleTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.server.AppServer;

/** A theme found on the SD card and a font fetched from the server are chosen from the preferences. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PlatformAsyncQueryHandler.class)
public class ThemeFontTest {
    /**
     * A new server for each test, started in setUp and stopped in tearDown.
     */
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        // One real TrueType file is read from the host system and served under every font name, so
        // each download decodes as a valid font.
        byte[] font = Files.readAllBytes(Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"));
        for (String name : TTFSwitch.TYPEFACE_NEMES) {
            server.store().putFile("/apk/Typeface/" + name, font);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A theme as the user copies it to the SD card: its description, thumbnail and previews. */
    private static File installTheme(String dir, String name) throws Exception {
        // mkdirs on the preview folder also creates the theme folder itself.
        File theme = new File(SelectLauncherStyle.LAUNCHER_STYLE_ROOT_SDCARD, dir);
        new File(theme, "preview").mkdirs();
        // The name attribute in style.xml is the text the picker grid shows for this theme.
        Files.write(new File(theme, "style.xml").toPath(),
                ("<style name=\"" + name + "\" version=\"1\"/>").getBytes("UTF-8"));
        // A solid 40×60 image is written twice, once as thumbnail.png and once as preview/1.png.
        Bitmap picture = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF2060C0);
        for (File file : new File[] {new File(theme, "thumbnail.png"), new File(theme, "preview/1.png")}) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return theme;
    }

    @Test
    public void choosesAThemeAndAFont() throws Exception {
        File theme = installTheme("ocean", "Ocean blue");
        // the phone is on Wi-Fi, where the fonts are fetched
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Page 3 of the pager is the settings page.
        MainActivity main = AppHost.startMain().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3, false);
        ListView rows = (ListView) MainActivity.settingsMain.findViewById(R.id.settings_list);
        // Waits up to 60 for the five settings rows to exist and be laid out, because the row is
        // clicked through its child view.
        assertTrue(AppHost.runUntil(() -> rows.getAdapter().getCount() == 5 && rows.getChildCount() > 0, 60));
        // Clears the activities queued during startup, so startNext finds the one opened by the
        // row tap.
        shadowOf(main).clearNextStartedActivities();
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        SettingsMain settings = AppHost.startNext(main, SettingsMain.class).get();

        // the theme list: the default one, then the theme on the SD card
        SettingsMainTest.tap(settings, "key_set_style");
        SelectLauncherStyle styles = AppHost.startNext(settings, SelectLauncherStyle.class).get();
        GridView grid = (GridView) styles.findViewById(R.id.style_list);
        // Two entries: the default theme at index 0 and the installed theme at index 1.
        assertEquals(2, grid.getAdapter().getCount());
        View item = grid.getAdapter().getView(1, null, grid);
        assertEquals("Ocean blue", ((TextView) item.findViewById(R.id.style_name)).getText().toString());
        grid.performItemClick(item, 1, 1);
        StyleSwitcher switcher = AppHost.startNext(styles, StyleSwitcher.class).get();
        // The gallery becomes visible only after the previews load, so the title is checked after
        // waiting for that.
        assertTrue(AppHost.runUntil(() -> switcher.findViewById(R.id.gallery).getVisibility() == View.VISIBLE, 60));
        assertEquals("Ocean blue", ((TextView) switcher.findViewById(R.id.style_title)).getText().toString());
        switcher.findViewById(R.id.set_style).performClick();
        // The saved path is the theme folder with a trailing "/".
        assertEquals(theme.getPath() + "/", PreferenceManager.getDefaultSharedPreferences(main)
                .getString(MainActivity.ICON_PATH, ""));
        assertTrue(switcher.isFinishing());
        // Setting a theme finishes both the switcher and the picker, which returns the user to the
        // settings screen.
        assertTrue(styles.isFinishing());

        // the fonts come from the server; the first one is chosen
        SettingsMainTest.tap(settings, "key_set_ttf");
        TTFSwitch fonts = AppHost.startNext(settings, TTFSwitch.class).get();
        ListView list = fonts.getListView();
        // The expected count is one more than the number of font names; with four names, five
        // rows. Index 1 is therefore the first font served by the server.
        assertTrue(AppHost.runUntil(() -> list.getAdapter().getCount() == 1 + TTFSwitch.TYPEFACE_NEMES.length, 60));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // Saves an image of the font list while the choice is highlighted.
        AppHost.screenshot(fonts.getWindow().getDecorView(), "font-list");
        fonts.findViewById(R.id.ttf_done).performClick();
        // The choice is stored as a long, so a read with getInt would not find it.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(main).getLong(TTFSwitch.STYLE_INDEX, 0));
        assertNotNull(StyleTextView.mTypeface);
        assertTrue(fonts.isFinishing());
    }
}
