/*
 * Button that shares the typeface held by StyleTextView and can build a pressed-state nine-patch
 * background from two resource ids. Attached buttons sit in a static list, added on attach and
 * removed on detach, and the static refresh re-applies typeface and background to each one and
 * redraws it. Ids given to setBackgroundResource take effect on the next attach or refresh, not
 * immediately.
 */
package com.galtedex.coshipdialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.galtedex.coshipdialer.utils.ResourceHelp;

import java.util.LinkedList;

public class StyleButton extends Button{

	public StyleButton(Context context,AttributeSet attrs){
		super(context,attrs);
		getPaint().setTypeface(StyleTextView.mTypeface);
	}
	public StyleButton(Context context){
		this(context,null);
	}
	public StyleButton(Context context,AttributeSet attrs,int defStyle){
		super(context,attrs,defStyle);
	}
	public final static LinkedList<StyleButton> allStyleButton = new LinkedList<StyleButton>();
	/**
	 * -1 marks an unset id; the background is built only when both ids are positive.
	 */
	private int resIdNormal = -1,resIdPressed = -1;
	public void setBackgroundResource(int id, int pressedId){
		this.resIdNormal = id;
		this.resIdPressed = pressedId;
	}
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		allStyleButton.add(this);
		if(resIdNormal > 0 && resIdPressed > 0)
			setBackgroundDrawable(ResourceHelp.getSelectDrawable(resIdNormal, resIdPressed, -1, ".9.png"));
	};
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		allStyleButton.remove(this);
	}
	/**
	 * Reaches only buttons attached at the time of the call.
	 */
	public static void callBackRefresh(){
		for(StyleButton mStyleButton:allStyleButton){
			mStyleButton.getPaint().setTypeface(StyleTextView.mTypeface);
			if(mStyleButton.resIdNormal > 0 && mStyleButton.resIdPressed > 0)
				mStyleButton.setBackgroundDrawable(ResourceHelp.getSelectDrawable(mStyleButton.resIdNormal, mStyleButton.resIdPressed, -1, ".9.png"));
			mStyleButton.invalidate();
		}
	}
	
}
