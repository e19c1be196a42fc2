package com.galtedex.coshipdialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galtedex.coshipdialer.R;

/**
 * A row of dots, one per page, the current page's dot highlighted.
 */
public class IndicatorView extends LinearLayout {
	private int currentPosition = 0;

	public IndicatorView(Context context) {
		super(context);
	}

	public IndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The layout of one dot, an ImageView. */
	protected int getDotLayout() {
		return R.layout.indicator_for_one;
	}

	protected int getSelectedDot() {
		return R.drawable.page_select;
	}

	protected int getNormalDot() {
		return R.drawable.page_unselect;
	}

	public void setPageCount(int count) {
		removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < count; i++) {
			addView(inflater.inflate(getDotLayout(), this, false));
		}
		updateScrollingIndicatorPosition(currentPosition < count ? currentPosition : 0);
	}

	public void updateScrollingIndicatorPosition(int position) {
		currentPosition = position;
		for (int i = 0; i < getChildCount(); i++) {
			((ImageView) getChildAt(i)).setImageResource(i == position ? getSelectedDot() : getNormalDot());
		}
	}
}
