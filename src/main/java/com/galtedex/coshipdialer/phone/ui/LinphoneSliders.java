/*
 * Draws two swipe handles in the bottom corners of the view and reports when one is dragged far
 * enough. Touch events go through onTouchEvent to a GestureDetector. Its onScroll callback grows
 * the left or right handle's offset, depending on which half the drag began in. onDraw paints the
 * handle images stretched by those offsets and, once an offset reaches half the view width, calls
 * the listener. Lifting the finger resets both offsets and flags.
 */
package com.galtedex.coshipdialer.phone.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.galtedex.coshipdialer.R;

public class LinphoneSliders extends View implements GestureDetector.OnGestureListener {
    private GestureDetector mGestures;
    
    public interface LinphoneSliderTriggered {
        public void onLeftHandleTriggered();
        public void onRightHandleTriggered();
    }
    
    private Drawable leftSliderImg;
    private Drawable leftSliderImgDown;
    private Drawable rightSliderImg;
    private Drawable rightSliderImgDown;
    
    private int slidersHeight;
    private int slidersWidth;
    private int leftSliderX;
    private int rightSliderX;
    
    private boolean slidingRightHandle;
    private boolean slidingLeftHandle;

    private LinphoneSliderTriggered mTriggerListener;
    
    /**
     * Fraction of view width a handle must travel: with a 480-pixel-wide view, an offset of 240 or
     * more triggers.
     */
    private final static double mCoeff = 0.5; //  Triggered at 50% swipe

    public LinphoneSliders(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        mGestures = new GestureDetector(getContext(), this);
        leftSliderImg = getResources().getDrawable(R.drawable.slider_left_normal);
        leftSliderImgDown = getResources().getDrawable(R.drawable.slider_left_down);
        rightSliderImg = getResources().getDrawable(R.drawable.slider_right_normal);
        rightSliderImgDown = getResources().getDrawable(R.drawable.slider_right_down);
        
        slidersHeight = leftSliderImg.getIntrinsicHeight();
        slidersWidth = leftSliderImg.getIntrinsicWidth();
        leftSliderX = 0;
        rightSliderX = 0;
        
        slidingRightHandle = false;
        slidingLeftHandle = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
		// At rest both normal images are drawn; while dragging, only the pressed image of the
		// active handle is drawn and the other handle is not shown.
		if (!(slidingLeftHandle || slidingRightHandle)) {
			leftSliderImg.setBounds(0, getHeight() - slidersHeight,
					slidersWidth + leftSliderX, getHeight());
			leftSliderImg.draw(canvas);

			rightSliderImg.setBounds(getWidth() - slidersWidth - rightSliderX,
					getHeight() - slidersHeight, getWidth(), getHeight());
			rightSliderImg.draw(canvas);
		} else {
			if (slidingLeftHandle) {
				leftSliderImgDown.setBounds(0, getHeight() - slidersHeight, slidersWidth + leftSliderX, getHeight());
            	leftSliderImgDown.draw(canvas);
			} else {
				rightSliderImgDown.setBounds(getWidth() - slidersWidth - rightSliderX, getHeight() - slidersHeight, getWidth(), getHeight());
            	rightSliderImgDown.draw(canvas);
			}
		}
		
		// The left test uses the magnitude of the offset and the right test the signed offset, so
		// the right handle counts only when dragged inward.
		if (slidingLeftHandle && Math.abs(leftSliderX) >= getWidth()*mCoeff) {
			mTriggerListener.onLeftHandleTriggered();
		} else if (slidingRightHandle && rightSliderX >= getWidth()*mCoeff) {
            mTriggerListener.onRightHandleTriggered();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// The reset happens before the event reaches the detector, so the handles snap back on
    	// release whether or not a scroll was recognised.
    	if (event.getAction() == MotionEvent.ACTION_UP) {
    		leftSliderX = 0;
            rightSliderX = 0;
            slidingRightHandle = false;
            slidingLeftHandle = false;
            invalidate();
    	}
        return mGestures.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {}

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean result = true;
        
        // e1 is the initial down event, so both the strip test and the side choice use where the
        // drag started, not where the finger is now.
        if (e1.getY() < getHeight() - slidersHeight) {
        	// we don't care what is happening above the slider
            result = false;
        } else {
                // Position
                if (e1.getX() < getWidth()/2) {
                    // distanceX is the previous x minus the current x. A 10-pixel move to the
                    // right gives -10 and raises leftSliderX by 10; on the right side, a 10-pixel
                    // move to the left gives +10 and raises rightSliderX by 10.
                    leftSliderX -= distanceX;
                    slidingLeftHandle = true;
                } else {
                    rightSliderX += distanceX;
                    slidingRightHandle = true;
                }

                invalidate();
        }
        return result;
    }

    @Override
    public void onShowPress(MotionEvent e) {}

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    public void setOnTriggerListener(LinphoneSliderTriggered l) {
        mTriggerListener = l;
    }
}
