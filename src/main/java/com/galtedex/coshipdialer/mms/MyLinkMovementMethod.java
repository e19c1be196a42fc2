/*
 * Handles touches on the clickable spans of message text. A down on a span selects it and records
 * the time, and an up on a span clicks it only if it comes before the long-press timeout. Any
 * other action, or a touch away from every span, returns false so the row underneath gets it.
 */
package com.galtedex.coshipdialer.mms;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * Opens a link of a message on a short tap only, so a long press opens the list's context menu
 * instead. Touches beside a link are left to the list row.
 */
public class MyLinkMovementMethod extends LinkMovementMethod {
	private static MyLinkMovementMethod sInstance;
	private long mDownTime;

	public static MyLinkMovementMethod getInstance() {
		if (sInstance == null) {
			sInstance = new MyLinkMovementMethod();
		}
		return sInstance;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		int action = event.getAction();
		if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
			return false;
		}
		ClickableSpan[] links = linksAt(widget, buffer, event);
		if (links.length == 0) {
			Selection.removeSelection(buffer);
			return false;
		}
		if (action == MotionEvent.ACTION_DOWN) {
			mDownTime = event.getEventTime();
			Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
		} else {
			// With a 500 ms timeout, an up 300 ms after the down clicks the link, while one at 600
			// ms only clears the selection.
			if (event.getEventTime() - mDownTime < ViewConfiguration.getLongPressTimeout()) {
				links[0].onClick(widget);
			}
			Selection.removeSelection(buffer);
		}
		return true;
	}

	private static ClickableSpan[] linksAt(TextView widget, Spannable buffer, MotionEvent event) {
		// Converts the touch point to layout coordinates by removing the padding and adding the
		// scroll offset.
		int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
		int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
		Layout layout = widget.getLayout();
		if (layout == null) {
			return new ClickableSpan[0];
		}
		int line = layout.getLineForVertical(y);
		int off = layout.getOffsetForHorizontal(line, x);
		return buffer.getSpans(off, off, ClickableSpan.class);
	}
}
