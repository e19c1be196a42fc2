package com.galtedex.coshipdialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.LinkedList;

/**
 * An EditText drawn in the font chosen in TTFSwitch (StyleTextView.mTypeface); callBackRefresh
 * applies a new choice to every attached instance.
 */
public class StyleEditText extends EditText {
	public final static LinkedList<StyleEditText> allStyleEditText = new LinkedList<StyleEditText>();

	public StyleEditText(Context context) {
		super(context);
		if (StyleTextView.mTypeface != null) {
			StyleTextView.applyTypeface(this);
		}
	}

	public StyleEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (StyleTextView.mTypeface != null) {
			StyleTextView.applyTypeface(this);
		}
	}

	public StyleEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (StyleTextView.mTypeface != null) {
			StyleTextView.applyTypeface(this);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		allStyleEditText.add(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		allStyleEditText.remove(this);
	}

	public static void callBackRefresh() {
		for (StyleEditText mStyleEditText : allStyleEditText) {
			StyleTextView.applyTypeface(mStyleEditText);
		}
	}
}
