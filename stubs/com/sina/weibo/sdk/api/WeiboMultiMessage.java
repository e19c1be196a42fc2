// Stand-in for the Sina Weibo SDK, which no registry serves: a plain holder for a shared
// message.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public WebpageObject mediaObject;
    public ImageObject imageObject;
}
