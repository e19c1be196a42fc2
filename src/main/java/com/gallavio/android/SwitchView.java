/*
 * Draws a rounded track, green when on and grey when off, with a white knob at its right end when
 * on and its left end when off. Its size comes from density-scaled defaults that the layout may
 * override. The state lives in one boolean: performClick flips it and calls the listener, and both
 * paths ask for a redraw so onDraw picks up the new colour and knob position.
 */
package com.gallavio.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch: a tap turns it over and tells the listener; setSwitchStatus sets it
 * without telling.
 */
public class SwitchView extends View {

    public interface OnSwitchChangeListener {
        void onSwitchChanged(boolean open);
    }

    private static final int COLOR_ON = Color.rgb(0x4C, 0xAF, 0x50);
    private static final int COLOR_OFF = Color.rgb(0xBD, 0xBD, 0xBD);

    private boolean open;
    private OnSwitchChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();

    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // View only routes a tap to performClick when the view is clickable, so taps would do
        // nothing without this.
        setClickable(true);
    }

    public void setOnSwitchChangeListener(OnSwitchChangeListener listener) {
        this.listener = listener;
    }

    public void setSwitchStatus(boolean open) {
        this.open = open;
        invalidate();
    }

    @Override
    public boolean performClick() {
        // The base call runs any OnClickListener before the state flips, so such a listener still
        // sees the old state.
        super.performClick();
        open = !open;
        invalidate();
        if (listener != null) {
            listener.onSwitchChanged(open);
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 52 by 28 dp, and resolveSize lets an exact or smaller parent limit win; at
        // density 2 that is 104 by 56 px.
        setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
                resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        // Half the height makes the track ends full semicircles and lets the knob fill the height.
        float radius = height / 2;
        track.set(0, 0, width, height);
        paint.setColor(open ? COLOR_ON : COLOR_OFF);
        canvas.drawRoundRect(track, radius, radius, paint);
        float inset = 2 * getResources().getDisplayMetrics().density;
        paint.setColor(Color.WHITE);
        // The knob centre sits one radius in from the chosen end; at 104 by 56 px and density 2
        // that is x 76 when on and 28 when off, with knob radius 28 - 4 = 24.
        float cx = open ? width - radius : radius;
        canvas.drawCircle(cx, radius, radius - inset, paint);
    }
}
