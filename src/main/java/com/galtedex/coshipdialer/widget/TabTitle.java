package com.galtedex.coshipdialer.widget;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.utils.ResourceHelp;

/**
 * The header of one of MainActivity's pages in the tab bar (ScrollIconLinearLayout). It shows a
 * badge at the top right of its icon: the number of unread items of its page, kept up to date
 * while the tab is resumed, or the new version mark once updateNewVersion is called. The tab bar
 * keeps each page's header in one of the static fields.
 */
public class TabTitle extends StyleTextView {
	public static TabTitle unreadCall;
	public static TabTitle unreadAdvert;
	public static TabTitle unreadMms;
	public static TabTitle unreadSettings;

	private int unreadCount = 0;
	private boolean newVersion = false;
	private ContentObserver mObserver;
	private final Paint badgeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TabTitle(Context context) {
		super(context);
		badgeTextPaint.setColor(Color.WHITE);
		badgeTextPaint.setTextAlign(Paint.Align.CENTER);
		badgeTextPaint.setFakeBoldText(true);
	}

	/** The content whose changes can change the unread count; none by default. */
	protected Uri[] getObservedUris() {
		return new Uri[0];
	}

	/** The number of unread items of the page; runs on a worker thread. None by default. */
	protected int queryUnreadCount(ContentResolver resolver) {
		return 0;
	}

	/** The number of rows of uri that match the selection, 0 when it can't be read. */
	protected static int count(ContentResolver resolver, Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, null, selection, selectionArgs, null);
			return cursor == null ? 0 : cursor.getCount();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/** Starts following the unread count. */
	public void onResume() {
		if (mObserver == null) {
			mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
				@Override
				public void onChange(boolean selfChange) {
					refreshUnreadCount();
				}
			};
			for (Uri uri : getObservedUris()) {
				try {
					getContext().getContentResolver().registerContentObserver(uri, true, mObserver);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		refreshUnreadCount();
	}

	/** Stops following the unread count. */
	public void onDestroy() {
		if (mObserver != null) {
			getContext().getContentResolver().unregisterContentObserver(mObserver);
			mObserver = null;
		}
	}

	/** A newer version of the application is out: the tab shows the new version mark. */
	public void updateNewVersion() {
		newVersion = true;
		postInvalidate();
	}

	private void refreshUnreadCount() {
		if (getObservedUris().length == 0) {
			return;
		}
		final ContentResolver resolver = getContext().getContentResolver();
		new Thread() {
			@Override
			public void run() {
				final int count = queryUnreadCount(resolver);
				post(new Runnable() {
					public void run() {
						unreadCount = count;
						invalidate();
					}
				});
			}
		}.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (unreadCount <= 0 && !newVersion) {
			return;
		}
		// the badge sits on the top right corner of the icon above the text
		Drawable icon = getCompoundDrawables()[1];
		int iconWidth = icon != null ? icon.getBounds().width() : 0;
		int size = (int) (getTextSize() * 1.5f);
		int right = Math.min(getWidth(), (getWidth() + iconWidth) / 2 + size / 2);
		Rect bounds = new Rect(right - size, getPaddingTop(), right, getPaddingTop() + size);
		Drawable badge = ResourceHelp.getDrawable(unreadCount > 0 ? R.drawable.sms_unread_icon : R.drawable.new_version,
				ResourceHelp.SUFFIX_PNG);
		if (badge != null) {
			badge.setBounds(bounds);
			badge.draw(canvas);
		}
		if (unreadCount > 0) {
			String text = unreadCount > 99 ? "99+" : String.valueOf(unreadCount);
			badgeTextPaint.setTextSize(size * (text.length() > 2 ? 0.45f : 0.6f));
			float baseline = bounds.exactCenterY() - (badgeTextPaint.descent() + badgeTextPaint.ascent()) / 2;
			canvas.drawText(text, bounds.exactCenterX(), baseline, badgeTextPaint);
		}
	}
}
