// Stand-in for the Sina Weibo SDK, which no registry serves: thrown when the Weibo environment
// check fails.
package com.sina.weibo.sdk.exception;

public class WeiboShareException extends Exception {

    public WeiboShareException(String message) {
        super(message);
    }
}
