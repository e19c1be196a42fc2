package com.galtedex.coshipdialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.utils.ResourceHelp;

import java.util.LinkedList;

/**
 * A title bar laid out in a row, styled like HeadRootFrameLayout: the title background and the
 * primary text colour on its direct text children, applied again on each style refresh.
 */
public class HeadRoot extends LinearLayout {
	public final static LinkedList<HeadRoot> allHeadRoot = new LinkedList<HeadRoot>();

	public HeadRoot(Context context) {
		super(context);
	}

	public HeadRoot(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HeadRoot(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		allHeadRoot.add(this);
		initStyle();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		allHeadRoot.remove(this);
	}

	private void initStyle() {
		setBackgroundDrawable(ResourceHelp.getDrawableAlways(R.drawable.title_back_root, ResourceHelp.SUFFIX_PNG9));
		for (int i = 0; i < getChildCount(); i++) {
			View mView = getChildAt(i);
			if (mView instanceof TextView) {
				((TextView) mView).setTextColor(ResourceHelp.getColor(R.color.primary_text_color));
			}
		}
	}

	public static void callBackRefresh() {
		for (HeadRoot mHeadRoot : allHeadRoot) {
			mHeadRoot.initStyle();
		}
	}
}
