/*
 * Lays out one page per child, side by side, and shows one page at a time by scrolling
 * horizontally. createUI builds the pages from the category given to setCate, so setCate must be
 * called first. While the finger moves, the pages follow it but cannot go past the first or last
 * page. On release, a fling faster than SNAP_VELOCITY turns one page; otherwise the page most in
 * view is chosen. snapToScreen animates to that page through the Scroller, and computeScroll
 * advances the animation each frame. mCurScreen is the page settled on, and it is kept across
 * measures.
 */
package com.galtedex.coshipdialer.mms.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.IconManager;
import com.galtedex.coshipdialer.mms.IconManager.Cate;
import com.galtedex.coshipdialer.mms.IconManager.VIcon;

import java.util.List;

/**
 * The emoticons of one category as pages (CellLayouts) side by side, turned by a horizontal
 * swipe.
 */
public class ScrollLayout extends ViewGroup {
	/**
	 * Fling speed in pixels per second, since velocity is computed per 1000 ms. Above it, a
	 * release turns a page however short the drag was.
	 */
	private static final int SNAP_VELOCITY = 600;

	private final Scroller mScroller;
	private final int mTouchSlop;
	private VelocityTracker mVelocityTracker;
	private Cate mCate;
	/**
	 * Set once the pages are built, so a second createUI call adds no duplicate pages.
	 */
	private boolean mCreated;
	private int mCurScreen;
	private float mLastMotionX;
	private boolean mDragging;

	public ScrollLayout(Context context) {
		this(context, null);
	}

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setCate(Cate cate) {
		mCate = cate;
	}

	/** Builds the pages of the category, once. */
	public void createUI() {
		// With no category nothing is built and mCreated stays false, so a call made after setCate
		// still builds.
		if (mCreated || mCate == null) {
			return;
		}
		mCreated = true;
		List<VIcon> icons = IconManager.getViconByCate(mCate, getContext());
		CellLayout.GridConfig grid = mCate.isBig() ? CellLayout.big : CellLayout.small;
		// Ceiling division with at least one page, even when there are no icons. For example, 25
		// icons with pageNum 12 give (25 + 11) / 12 = 3 pages.
		int pages = Math.max(1, (icons.size() + grid.pageNum - 1) / grid.pageNum);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int page = 0; page < pages; page++) {
			// Inflated against this view but not attached, so the layout params from the XML
			// apply. addView attaches the page once its icons are set.
			CellLayout cell = (CellLayout) inflater.inflate(mCate.isBig() ? R.layout.cell_big_layout : R.layout.cell_layout,
					this, false);
			cell.startLayout(icons, mCate, page);
			addView(cell);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			// Each page gets this view's own specs, so every page is as wide as the layout. The
			// page arithmetic in snapToScreen and onTouchEvent relies on that.
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
		// Keeps the current page in view after a size change; for example, page 2 at width 480
		// scrolls to 960.
		scrollTo(mCurScreen * MeasureSpec.getSize(widthMeasureSpec), 0);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Pages are placed end to end from x = 0; the scroll offset, not the layout, decides which
		// page shows.
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			child.layout(left, 0, left + w, child.getMeasuredHeight());
			left += w;
		}
	}

	/** Turns to the page, smoothly. */
	public void snapToScreen(int whichScreen) {
		// Clamps to a valid page index. With no children the min gives -1 and the max lifts it to
		// 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		// Duration grows with distance at 2 ms per pixel, so a full 480 px page takes 960 ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		mCurScreen = whichScreen;
		// Invalidating starts the draw pass that calls computeScroll.
		invalidate();
	}

	@Override
	public void computeScroll() {
		// True while the animation runs. Each step scrolls and asks for another frame until the
		// animation ends.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			// A touch that lands during a snap animation is taken at once, so the user can catch
			// the moving page.
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			// Only a horizontal move larger than the touch slop takes the gesture from the
			// children, so taps still reach the icons.
			if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				mDragging = true;
				mLastMotionX = ev.getX();
			}
			break;
		default:
			// Up, cancel and other actions end any drag. Once this returns true, the rest of the
			// gesture goes to onTouchEvent.
			mDragging = false;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The tracker lives for one gesture: it is obtained on the first event and recycled on up
		// or cancel.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			int dx = (int) (mLastMotionX - x);
			int max = Math.max(0, (getChildCount() - 1) * getWidth());
			// The delta is clamped so scrollX stays within 0 and (pages - 1) * width. For example,
			// at scrollX 10 a drag of -30 scrolls only -10.
			scrollBy(Math.max(-getScrollX(), Math.min(dx, max - getScrollX())), 0);
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocity = mVelocityTracker.getXVelocity();
			// A positive velocity is a swipe to the right, which reveals the previous page.
			if (velocity > SNAP_VELOCITY && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if (velocity < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else if (getWidth() > 0) {
				// Rounds to the nearest page: at width 480, scrollX 250 gives (250 + 240) / 480 =
				// 1. The width check avoids division by zero before layout.
				snapToScreen((getScrollX() + getWidth() / 2) / getWidth());
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			break;
		default:
			break;
		}
		// Every event is consumed, so the whole gesture stays with this view after a down.
		return true;
	}
}
