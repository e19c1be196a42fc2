package com.galtedex.coshipdialer.dialer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.utils.ResourceHelp;

import java.util.LinkedList;

/**
 * A key of the dialer's dial pad. Its key image follows the current style: it is loaded through
 * ResourceHelp when the key is attached and again on every style switch (callBackRefresh).
 */
public class DialpadImageButton extends ImageButton {
	/** The keys now in a window, restyled by callBackRefresh. */
	private final static LinkedList<DialpadImageButton> allButtons = new LinkedList<DialpadImageButton>();

	public DialpadImageButton(Context context) {
		super(context);
	}

	public DialpadImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DialpadImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		allButtons.add(this);
		initStyle();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		allButtons.remove(this);
	}

	/**
	 * The normal and pressed images of this key, by its id; a button with another id keeps the
	 * image of its layout.
	 */
	private void initStyle() {
		if (ResourceHelp.mContext == null) {
			return;
		}
		int normal;
		int pressed;
		switch (getId()) {
		case R.id.one:
			normal = R.drawable.numpad_one_default;
			pressed = R.drawable.numpad_one_over;
			break;
		case R.id.two:
			normal = R.drawable.numpad_two_default;
			pressed = R.drawable.numpad_two_over;
			break;
		case R.id.three:
			normal = R.drawable.numpad_three_default;
			pressed = R.drawable.numpad_three_over;
			break;
		case R.id.four:
			normal = R.drawable.numpad_four_default;
			pressed = R.drawable.numpad_four_over;
			break;
		case R.id.five:
			normal = R.drawable.numpad_five_default;
			pressed = R.drawable.numpad_five_over;
			break;
		case R.id.six:
			normal = R.drawable.numpad_six_default;
			pressed = R.drawable.numpad_six_over;
			break;
		case R.id.seven:
			normal = R.drawable.numpad_seven_default;
			pressed = R.drawable.numpad_seven_over;
			break;
		case R.id.eight:
			normal = R.drawable.numpad_eight_default;
			pressed = R.drawable.numpad_eight_over;
			break;
		case R.id.nine:
			normal = R.drawable.numpad_nine_default;
			pressed = R.drawable.numpad_nine_over;
			break;
		case R.id.zero:
			normal = R.drawable.numpad_zero_default;
			pressed = R.drawable.numpad_zero_over;
			break;
		case R.id.star:
			normal = R.drawable.numpad_star_default;
			pressed = R.drawable.numpad_star_over;
			break;
		case R.id.pound:
			normal = R.drawable.numpad_sharp_default;
			pressed = R.drawable.numpad_sharp_over;
			break;
		default:
			return;
		}
		Drawable drawable = ResourceHelp.getSelectDrawable(normal, pressed, 0, ResourceHelp.SUFFIX_PNG);
		setImageDrawable(drawable);
	}

	/** Reloads the key images of the attached keys after a style switch. */
	public static void callBackRefresh() {
		for (DialpadImageButton button : allButtons) {
			button.initStyle();
		}
	}
}
