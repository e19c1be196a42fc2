/*
 * Keeps a running total of the icon row's size as icons are added, so measuring needs no pass over
 * the list. add gets each drawable through Utils.setTypeImage and grows the width and height.
 * onMeasure adds padding to those totals. clear resets them, and both clear and add request a new
 * layout.
 */
package com.galtedex.coshipdialer.dialer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.galtedex.coshipdialer.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws one icon per call added, left to right: incoming, outgoing or missed, each in its SIM or
 * free (net) call form.
 */
public class CallTypeIconsView extends View {
    private final List<Drawable> mIcons = new ArrayList<Drawable>(3);
    private final int mIconMargin;
    private int mWidth;
    private int mHeight;

    public CallTypeIconsView(Context context) {
        this(context, null);
    }

    public CallTypeIconsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The gap between icons is two density-independent pixels, truncated to whole pixels. For
        // example, a density of 2.625 gives 5.25, which becomes 5.
        mIconMargin = (int) (2 * context.getResources().getDisplayMetrics().density);
    }

    public void clear() {
        mIcons.clear();
        mWidth = 0;
        mHeight = 0;
        requestLayout();
    }

    /** Adds the icon of a call of this CallLog.Calls type; isNet picks the free call form. */
    public void add(int callType, boolean isNet) {
        Drawable drawable = getResources().getDrawable(Utils.setTypeImage(callType, isNet));
        mIcons.add(drawable);
        // The margin goes only between icons. For icons 20 and 24 wide with margin 3, the width
        // becomes 20, then 20 + 3 + 24 = 47.
        if (mWidth > 0) {
            mWidth += mIconMargin;
        }
        mWidth += drawable.getIntrinsicWidth();
        mHeight = Math.max(mHeight, drawable.getIntrinsicHeight());
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(mWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(mHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        for (Drawable drawable : mIcons) {
            final int right = left + drawable.getIntrinsicWidth();
            final int top = getPaddingTop();
            drawable.setBounds(left, top, right, top + drawable.getIntrinsicHeight());
            drawable.draw(canvas);
            // The step here matches add's width sum, so the drawn row fills exactly the measured
            // width.
            left = right + mIconMargin;
        }
    }
}
