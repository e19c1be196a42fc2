/*
 * Writes two pictures to external storage and lists them in the media store. It opens the folder
 * picker for a single pick and picks the first folder. It builds the picture screen from the
 * intent that was started, selects the one picture and confirms. Robolectric does not pass results
 * between activities, so the picture screen's result is handed back to the folder picker by hand;
 * the folder picker must then finish with that picture's path.
 */
package com.galtedex.coshipdialer.mms.pic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.TextView;

import com.galtedex.coshipdialer.AppHost;
import com.galtedex.coshipdialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import standin.provider.MediaStandIn;

/** The picture picker lists the phone's picture folders and returns the picture picked in one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicDirActivityTest {
    @Test
    public void picksOnePicture() throws Exception {
        // The media provider must be registered before addPicture inserts rows into it.
        MediaStandIn.register();
        // Only the first picture's path is kept; it is the expected result of the pick.
        String sunset = addPicture("DCIM/Camera/sunset.png", Color.RED);
        addPicture("Pictures/Screenshots/shot.png", Color.BLUE);
        Application app = RuntimeEnvironment.getApplication();

        // the photo button of a conversation's media panel
        Intent pick = new Intent(app, PicDirActivity.class).putExtra("ismulit", false);
        // setup() takes the activity through create, start and resume, so the grid is attached and
        // can lay out its cells.
        PicDirActivity folders = Robolectric.buildActivity(PicDirActivity.class, pick).setup().get();
        GridView grid = (GridView) folders.findViewById(R.id.dir_grid);
        // Folders load asynchronously. There are two folders, Camera first, showing the folder
        // name and its picture count of 1 in parentheses.
        AppHost.eventually(60, () -> {
            assertEquals(2, grid.getAdapter().getCount());
            assertEquals("Camera", ((TextView) grid.getChildAt(0).findViewById(R.id.name)).getText().toString());
            assertEquals("(1)", ((TextView) grid.getChildAt(0).findViewById(R.id.num)).getText().toString());
        });
        // Clicking the first folder starts the picture screen for a result instead of returning at
        // once.
        grid.performItemClick(grid.getChildAt(0), 0, 0);

        // The queued request holds the intent for the picture screen. Robolectric does not launch
        // it, so the test builds that activity from it.
        ShadowActivity.IntentForResult open = shadowOf(folders).getNextStartedActivityForResult();
        PicSelectActivity pictures = Robolectric.buildActivity(PicSelectActivity.class, open.intent).setup().get();
        GridView pictureGrid = (GridView) pictures.findViewById(R.id.child_grid);
        // The grid fills asynchronously; one child is the single picture in the Camera folder.
        assertTrue(AppHost.runUntil(() -> pictureGrid.getChildCount() == 1, 60));
        pictureGrid.getChildAt(0).performClick();
        // The condition is never true, so this idles for 1 and lets the selection settle before
        // confirming.
        AppHost.runUntil(() -> false, 1);
        pictures.findViewById(R.id.confirm).performClick();
        // Confirming finishes the picture screen and leaves its result intent on its shadow.
        assertTrue(pictures.isFinishing());

        // The result is delivered against the original request intent, as the framework would do
        // when the child finishes.
        shadowOf(folders).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(pictures).getResultIntent());
        assertTrue(folders.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(folders).getResultCode());
        // The result extra holds the absolute path returned by addPicture.
        assertEquals(sunset, shadowOf(folders).getResultIntent().getStringExtra("pic_sinlge"));
    }

    /** A picture the camera took: a PNG file on the card, listed by the media scanner. */
    private static String addPicture(String name, int color) throws Exception {
        // The name is relative to external storage. Its folders, such as DCIM/Camera, do not exist
        // yet, so they are created first.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        // A 64 by 48 bitmap of one colour. PNG is lossless, so the quality argument of 100 has no
        // effect on the output.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues values = new ContentValues();
        // The media row carries only the file path and MIME type. Any grouping into folders has to
        // come from the path.
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The same absolute path that was stored in the media row.
        return file.getPath();
    }
}
