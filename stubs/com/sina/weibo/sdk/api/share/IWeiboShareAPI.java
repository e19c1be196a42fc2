// Stand-in for the Sina Weibo SDK, which no registry serves: the Weibo environment check always
// fails, so nothing is shared.
package com.sina.weibo.sdk.api.share;

import android.content.Intent;

import com.sina.weibo.sdk.exception.WeiboShareException;

public interface IWeiboShareAPI {

    boolean registerApp();

    boolean checkEnvironment(boolean showHint) throws WeiboShareException;

    boolean sendRequest(SendMultiMessageToWeiboRequest request);

    boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);
}
