/*
 * Runs the profile editor from end to end against an AppServer started per test. After registering
 * contact and media providers, the test waits for login and opens UserInfoEdit from the settings
 * header. It then types a nickname and mood, answers the camera request by writing a JPEG to the
 * requested URI, and passes the crop screen's result back. The test checks the profile and photo
 * the server stored, and the header's new name. A second round recreates the editor between the
 * camera request and its result to check that the picture still reaches the crop screen.
 */
package com.galtedex.coshipdialer.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.pic.CutPicActivity;
import com.galtedex.coshipdialer.utils.NetUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;

import standin.provider.ContactsStandIn;
import standin.provider.MediaStandIn;
import standin.server.AppServer;

/**
 * From the settings page's header, the user's nickname, mood and a picture taken with the
 * camera are saved on the server, and the header shows the new name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.PlatformAsyncQueryHandler.class)
public class UserInfoEditTest {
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
    public void savesNicknameMoodAndTakenHeadPicture() throws Exception {
        // Both providers are registered before the main screen starts, so the app's first queries
        // reach them.
        ContactsStandIn.register();
        MediaStandIn.register();
        ActivityController<MainActivity> controller = AppHost.startMain();
        MainActivity main = controller.get();
        // The account number is read only after login has succeeded, when the login state is 0;
        // the stored profile is looked up under it.
        assertTrue(AppHost.runUntil(() -> NetUtils.getLoginStateRes() == 0, 60));
        long account = NetUtils.getAccountLoginInfo().lAccount;
        controller.pause().resume();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3, false);
        shadowOf(main).clearNextStartedActivities();
        // The header's user_container opens the editor.
        MainActivity.settingsMain.findViewById(R.id.user_container).performClick();
        UserInfoEdit edit = AppHost.startNext(main, UserInfoEdit.class).get();
        // The main screen is paused while the editor covers it; resuming it later is what the
        // header refresh is checked against.
        controller.pause();

        ((EditText) edit.findViewById(R.id.nikename_edit)).setText("Ann");
        ((EditText) edit.findViewById(R.id.mood_edit)).setText("Gone fishing");
        // the header above the fields shows them, the counters the characters left
        assertEquals("Ann", ((TextView) edit.findViewById(R.id.nickname)).getText().toString());
        // The counters show characters left. "Ann" has 3 characters and leaves 13, so the name
        // allows 16. "Gone fishing" has 12 characters and leaves 28, so the mood allows 40.
        assertEquals("13", ((TextView) edit.findViewById(R.id.name_input_count)).getText().toString());
        assertEquals("28", ((TextView) edit.findViewById(R.id.mood_input_count)).getText().toString());
        // Saves an image of the editor with both fields filled in.
        AppHost.screenshot(edit.getWindow().getDecorView(), "profile-edit");

        // head picture: "Take photo"; the camera writes a red picture where it is asked to
        edit.findViewById(R.id.contact_head).performClick();
        ListView choices = (ListView) shadowOf(edit.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's list is filled after the click, so the test waits for its three choices;
        // choice 0 is taking a photo.
        assertTrue(AppHost.runUntil(() -> choices.getChildCount() == 3, 60));
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        // The editor chooses where the camera must write. The test writes a 400×300 red JPEG to
        // that URI and returns no result data, so the editor has to read the file it asked for.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = edit.getContentResolver().openOutputStream(output)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // the crop screen saves the framed part, which becomes the head picture
        ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        // The crop request is opened in a real CutPicActivity, and its result code and intent are
        // passed back to the editor unchanged.
        CutPicActivity cut = Robolectric.buildActivity(CutPicActivity.class, crop.intent).setup().get();
        cut.findViewById(R.id.confirm).performClick();
        shadowOf(edit).receiveResult(crop.intent, shadowOf(cut).getResultCode(), shadowOf(cut).getResultIntent());

        edit.findViewById(R.id.done_edit).performClick();
        // Saving finishes the editor only after the server replies, so the test waits up to 60
        // before checking the toast.
        assertTrue(AppHost.runUntil(edit::isFinishing, 60));
        assertEquals(edit.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        // The server stores the nickname and the mood as a two-element array under the account.
        assertArrayEquals(new String[] {"Ann", "Gone fishing"}, server.store().profileOf(account));
        byte[] photo = server.store().photoOf(account);
        Bitmap head = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        // Only the centre pixel is checked, within loose bounds (red above 200, green and blue
        // below 50), because JPEG compression and cropping shift exact colour values.
        int middle = head.getPixel(head.getWidth() / 2, head.getHeight() / 2);
        assertTrue(Color.red(middle) > 200 && Color.green(middle) < 50 && Color.blue(middle) < 50);

        // back on the settings page, the header shows the new name
        controller.resume();
        // Resuming the main screen must reload the header's name from the saved profile.
        assertEquals("Ann", ((TextView) MainActivity.settingsMain.findViewById(R.id.name)).getText().toString());

        // the camera turns the screen, so the edit screen is recreated: the picture still reaches the crop screen
        MainActivity.settingsMain.findViewById(R.id.user_container).performClick();
        ActivityController<UserInfoEdit> again = AppHost.startNext(main, UserInfoEdit.class);
        again.get().findViewById(R.id.contact_head).performClick();
        ListView choices2 = (ListView) shadowOf(edit.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(AppHost.runUntil(() -> choices2.getChildCount() == 3, 60));
        choices2.performItemClick(choices2.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult camera2 = shadowOf(again.get()).getNextStartedActivityForResult();
        // The picture is written before the editor is recreated, the way a camera finishes while
        // the screen turns.
        try (OutputStream out = edit.getContentResolver().openOutputStream(camera2.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // recreate() destroys the editor and builds a new instance; the camera result is then
        // delivered to that new instance.
        UserInfoEdit turned = again.recreate().get();
        shadowOf(turned).receiveResult(camera2.intent, Activity.RESULT_OK, null);
        // The new instance must still start the crop screen with a "path" extra that names an
        // existing file, so the output location has to survive recreation.
        assertTrue(new File(shadowOf(turned).getNextStartedActivityForResult().intent.getStringExtra("path")).isFile());
    }
}
