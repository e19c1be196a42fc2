/*
 * A LinearLayout with no behaviour of its own: each constructor only passes its arguments to the
 * matching LinearLayout constructor, so layout XML can name it.
 */
package com.galtedex.coshipdialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The row of company (service) accounts on the contacts page.
 */
public class CompanyLinearLayout extends LinearLayout {
	public CompanyLinearLayout(Context context) {
		super(context);
	}

	public CompanyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CompanyLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
