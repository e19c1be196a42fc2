package com.galtedex.coshipdialer.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A8: the caller region lookup reads the bundled number database through NumProvider. */
@RunWith(RobolectricTestRunner.class)
// DialerApplication, which the manifest names, is not in the build yet
@Config(application = Application.class)
public class NumProviderTest {

    @Test
    public void looksUpRegionOfNumberPrefix() {
        Application app = RuntimeEnvironment.getApplication();
        Cursor c = app.getContentResolver().query(NumProvider.NUMBEROWN_URI,
                new String[]{"number", "Province", "city"}, "number", new String[]{"0755"}, null);
        assertTrue(c.moveToFirst());
        assertEquals("Guangdong", c.getString(1));
        assertEquals("Shenzhen", c.getString(2));
        c.close();
    }
}
