package com.galtedex.coshipdialer.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.utils.ResourceHelp;

import java.util.LinkedList;

/**
 * The header of a section in a contact or call list, in the style's header colour on the section
 * divider background, applied again on each style refresh.
 */
public class ContactTitleText extends StyleTextView {
	public final static LinkedList<ContactTitleText> allContactTitleText = new LinkedList<ContactTitleText>();

	public ContactTitleText(Context context) {
		super(context);
	}

	public ContactTitleText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ContactTitleText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		allContactTitleText.add(this);
		initStyle();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		allContactTitleText.remove(this);
	}

	private void initStyle() {
		setTextColor(ResourceHelp.getColor(R.color.text_header));
		setBackgroundDrawable(ResourceHelp.getDrawableAlways(R.drawable.list_section_divider_holo_custom, ResourceHelp.SUFFIX_PNG9));
	}

	public static void callBackRefresh() {
		for (ContactTitleText mContactTitleText : allContactTitleText) {
			mContactTitleText.initStyle();
		}
	}
}
