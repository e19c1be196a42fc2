/*
 * Shows or hides an activity's system bar by reading and writing the window decor view's system UI
 * visibility flags, with bit 8 as the hidden marker.
 */
package com.galtedex.coshipdialer.callimage;

import android.app.Activity;

/**
 * 类描述：系统状态栏显示配置
 * 功能详细描述：
 */
public class SystemBarUtil {

    /**
     * Writes only when the state would change; hiding ORs bit 8 into the current flags, while
     * showing resets every flag to 0, so flags 0x0C become 0.
     */
    public static void setSystemBarVisible(Activity context, boolean visible) {
        final int flag = context.getWindow().getDecorView().getSystemUiVisibility();
        // system UI visibility bit that marks the system bar as hidden
        final int fullScreen = 8;
        if (visible) {
            if ((flag & fullScreen) != 0) {
                context.getWindow().getDecorView().setSystemUiVisibility(0);
            }
        } else {
            if ((flag & fullScreen) == 0) {
                context.getWindow().getDecorView().setSystemUiVisibility(flag | fullScreen);
            }
        }
    }

    /**
     * Any flag value with bit 8 clear, including 0, counts as visible.
     */
    public static boolean isSystemBarVisible(Activity context) {
        final int flag = context.getWindow().getDecorView().getSystemUiVisibility();
        if ((flag & 8) != 0) {
            return false;
        }
        return true;
    }

}
