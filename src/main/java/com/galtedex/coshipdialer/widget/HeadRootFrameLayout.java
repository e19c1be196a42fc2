/*
 * Keeps a header frame and its direct text children styled from resource lookups, and lets the app
 * restyle every attached header at once. Each instance adds itself to a shared static list when
 * attached and removes itself when detached, so the static refresh reaches only headers currently
 * in a window. Styling runs on attach and again on each refresh call.
 */
package com.galtedex.coshipdialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.utils.ResourceHelp;

import java.util.LinkedList;

public class HeadRootFrameLayout extends FrameLayout{

	public HeadRootFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	public HeadRootFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Shared by all instances and holds only attached headers, filled and emptied by the attach
	 * and detach callbacks.
	 */
	public final static LinkedList<HeadRootFrameLayout> allHeadRoot = new LinkedList<HeadRootFrameLayout>();
	
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		allHeadRoot.add(this);
		initStyle();
	}

	/**
	 * Sets the nine-patch background, then recolors each direct child that is a TextView; deeper
	 * descendants keep their colors.
	 */
	private void initStyle(){
		setBackgroundDrawable(ResourceHelp.getDrawableAlways(R.drawable.title_back_root,".9.png"));
		int count = getChildCount();
		for(int i=0;i<count;i++){
			View mView = getChildAt(i);
			if(mView instanceof TextView){
				((TextView) mView).setTextColor(ResourceHelp.getColor(R.color.primary_text_color));
			}else if(mView instanceof Button){
				((TextView) mView).setTextColor(ResourceHelp.getColor(R.color.primary_text_color));
			}
		}
	}
	/**
	 * Walks the shared list, so only headers attached at the time of the call are restyled.
	 */
	public static void callBackRefresh(){
		for(HeadRootFrameLayout mHeadRootFrameLayout:allHeadRoot){
			mHeadRootFrameLayout.initStyle();
		}
	}
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		allHeadRoot.remove(this);
	}
}
