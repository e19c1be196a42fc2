// Stand-in for the Sina Weibo SDK helper class, which no registry serves: makes random GUIDs.
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public class Utility {

    private Utility() {
    }

    public static String generateGUID() {
        return UUID.randomUUID().toString();
    }
}
