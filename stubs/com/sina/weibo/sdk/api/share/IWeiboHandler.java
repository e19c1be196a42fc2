// Stand-in for the Sina Weibo SDK, which no registry serves: the callback of a Weibo share.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

    interface Response {

        void onResponse(BaseResponse response);
    }
}
