/*
 * Header text view that takes its text color and nine-patch background from resource lookups, both
 * when attached and on a static refresh. Attached instances are kept in a shared list, added on
 * attach and removed on detach, so the refresh reaches only views currently in a window.
 */
package com.galtedex.coshipdialer.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.utils.ResourceHelp;

import java.util.LinkedList;

public class HeadText extends StyleTextView {
	/**
	 * Holds only currently attached instances.
	 */
	public final static LinkedList<HeadText> allHeadText = new LinkedList<HeadText>(); 
	public HeadText(Context context,AttributeSet attrs) {
		super(context, attrs);
	
	}

	public HeadText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		allHeadText.add(this);
		initStyle();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		allHeadText.remove(this);
	}

	private void initStyle() {
		setTextColor(ResourceHelp.getColor(R.color.settings_head_color));
		setBackgroundDrawable(ResourceHelp.getDrawableAlways(R.drawable.settings_head_bg, ".9.png"));
	}
	/**
	 * Restyles each header text in the shared list at the time of the call.
	 */
	public static void callBackRefresh(){
		for(HeadText mHeadText:allHeadText){
			mHeadText.initStyle();
		}
	}

}
