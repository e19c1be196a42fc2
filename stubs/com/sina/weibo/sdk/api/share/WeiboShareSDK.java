// Stand-in for the Sina Weibo SDK, which no registry serves: the Weibo client is never found,
// so the environment check fails and nothing is shared.
package com.sina.weibo.sdk.api.share;

import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.exception.WeiboShareException;

public class WeiboShareSDK {

    public static final String NOT_INSTALLED_MESSAGE = "Weibo is not installed";

    private WeiboShareSDK() {
    }

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new NoWeiboApi();
    }

    private static class NoWeiboApi implements IWeiboShareAPI {

        @Override
        public boolean registerApp() {
            return true;
        }

        /**
         * With showHint true the failure is thrown with NOT_INSTALLED_MESSAGE so the caller can
         * show it; with showHint false it returns false.
         */
        @Override
        public boolean checkEnvironment(boolean showHint) throws WeiboShareException {
            if (showHint) {
                throw new WeiboShareException(NOT_INSTALLED_MESSAGE);
            }
            return false;
        }

        @Override
        public boolean sendRequest(SendMultiMessageToWeiboRequest request) {
            return false;
        }

        /**
         * No Weibo response ever arrives, so the handler is not called.
         */
        @Override
        public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
            return false;
        }
    }
}
