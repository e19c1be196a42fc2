/*
 * Extends SlideViewInterface with setters that place the image, text and video regions by left,
 * top, width and height, plus a listener for size changes.
 */
package com.galtedex.coshipdialer.mms.ui;

public interface AdaptableSlideViewInterface extends SlideViewInterface {
    public interface OnSizeChangedListener {
        void onSizeChanged(int w, int h);
    }

    void setImageRegion(int left, int top, int width, int height);
    void setTextRegion(int left, int top, int width, int height);
    void setVideoRegion(int left, int top, int width, int height);
    void setOnSizeChangedListener(OnSizeChangedListener l);
}
