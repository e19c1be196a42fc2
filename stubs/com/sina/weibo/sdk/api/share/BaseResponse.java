// Stand-in for the Sina Weibo SDK, which no registry serves: a plain holder for a share result.
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
    public int errCode;
}
