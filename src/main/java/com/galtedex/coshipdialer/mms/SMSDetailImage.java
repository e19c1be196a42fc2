/*
 * An ImageView whose touch events each set the shared flag Constants.PIC_ISCLICKED to true before
 * normal ImageView touch handling runs, so other code can check that the picture was touched.
 */
package com.galtedex.coshipdialer.mms;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.gallavio.android.Constants;

public class SMSDetailImage extends ImageView {
	private String Tag="SMSDetailImage";
	public  SMSDetailImage(Context context) {
	    super(context);
	}
	
	public  SMSDetailImage(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}
	
	public  SMSDetailImage(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}
	private static int downTime = 0;
	private static int upTime = 0;	
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		Constants.PIC_ISCLICKED = true;
		return super.onTouchEvent(ev);
	}
	
	
	
}
