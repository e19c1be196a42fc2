// Stand-in for the WeChat SDK, which no registry serves: a plain holder for a shared web page.
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {
    public String webpageUrl;
}
