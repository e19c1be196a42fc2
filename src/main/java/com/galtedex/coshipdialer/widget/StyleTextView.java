package com.galtedex.coshipdialer.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.LinkedList;

/**
 * A TextView drawn in the font chosen in TTFSwitch. mTypeface is that font, or null for the system
 * one; callBackRefresh applies a new choice to every attached instance.
 */
public class StyleTextView extends TextView {
	public static Typeface mTypeface;
	public final static LinkedList<StyleTextView> allStyleTextView = new LinkedList<StyleTextView>();

	public StyleTextView(Context context) {
		super(context);
		if (mTypeface != null) {
			applyTypeface(this);
		}
	}

	public StyleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (mTypeface != null) {
			applyTypeface(this);
		}
	}

	public StyleTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (mTypeface != null) {
			applyTypeface(this);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		allStyleTextView.add(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		allStyleTextView.remove(this);
	}

	public static void callBackRefresh() {
		for (StyleTextView mStyleTextView : allStyleTextView) {
			applyTypeface(mStyleTextView);
		}
	}

	/**
	 * Sets mTypeface, or the system font when it is null, keeping the view's bold or italic style.
	 */
	static void applyTypeface(TextView view) {
		Typeface current = view.getTypeface();
		int style = current != null ? current.getStyle() : Typeface.NORMAL;
		view.setTypeface(mTypeface != null ? Typeface.create(mTypeface, style) : Typeface.defaultFromStyle(style));
	}
}
