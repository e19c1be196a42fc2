// Stand-in for the Tencent QQ SDK, which no registry serves: the error type of a QQ callback.
// The QQ stand-in never reports an error.
package com.tencent.tauth;

public class UiError {
}
