package com.galtedex.coshipdialer.provider;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.galtedex.coshipdialer.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The caller region lookup reads the bundled number database through NumProvider. */
@RunWith(RobolectricTestRunner.class)
public class NumProviderTest {

    @Test
    public void looksUpRegionOfNumbers() {
        Application app = RuntimeEnvironment.getApplication();
        // a long-distance number keeps its area code, a mobile number its first seven digits
        assertEquals("GuangdongShenzhen", Utils.queryNumberOwn("075512345678", app));
        assertEquals("Beijing", Utils.queryNumberOwn("+8613800138000", app));
        assertEquals("Hangzhou", Utils.queryNumberOwnToCity("18605711234", app));
        assertEquals(app.getString(com.galtedex.coshipdialer.R.string.unknown), Utils.queryNumberOwn("0999123456", app));
    }
}
