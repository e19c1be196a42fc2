package com.galtedex.coshipdialer.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.galtedex.coshipdialer.R;

/**
 * The page dots under the style previews of StyleSwitcher.
 */
public class StyleIndicatorView extends IndicatorView {
	public StyleIndicatorView(Context context) {
		super(context);
	}

	public StyleIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int getDotLayout() {
		return R.layout.style_indicator_for_one;
	}

	@Override
	protected int getSelectedDot() {
		return R.drawable.workspace_seekpoint_highlight;
	}

	@Override
	protected int getNormalDot() {
		return R.drawable.workspace_seekpoint_normal;
	}
}
