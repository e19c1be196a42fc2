package com.galtedex.coshipdialer.mms;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of a conversation's messages. It tells a listener when its size changes, e.g. when
 * the keyboard opens, so the screen can keep the newest message in sight.
 */
public class MessageListView extends ListView {

	public interface OnSizeChangedListener {
		void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
	}

	private OnSizeChangedListener mOnSizeChangedListener;

	public MessageListView(Context context) {
		super(context);
	}

	public MessageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MessageListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnSizeChangedListener(OnSizeChangedListener l) {
		mOnSizeChangedListener = l;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mOnSizeChangedListener != null) {
			mOnSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
		}
	}
}
