/*
 * Bottom tab bar that builds one title per tab, marks the selected tab with a color and icon, and
 * slides the dialer bottom bar as the pager scrolls. The instance whose id is tabs_root is held in
 * a static field so a static refresh can restyle it; each measure pass starts a handler that
 * retries every 10 ms until the view has a size, then syncs to the activity's current page.
 * lastposition holds the highlighted tab, starts at -1 and is set by the first page callback;
 * later calls recolor only the old and new tabs. Taps report either a repeat tap on the selected
 * tab or a request to move to another.
 */
package com.galtedex.coshipdialer.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.utils.ResourceHelp;

public class ScrollIconLinearLayout extends LinearLayout implements View.OnClickListener {
	/**
	 * Set in the two-argument constructor when the id is tabs_root, and cleared in onDestroy only
	 * if it still points at this instance.
	 */
	public static ScrollIconLinearLayout mScrollIconLinearLayout;
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every measure pass schedules a resync 10 ms later.
		if(getId() == R.id.tabs_root)
			mResizeHandler.sendEmptyMessageDelayed(0, 10);
	}
	
	
	/**
	 * Hold resource ids until initStyle replaces them with resolved colors.
	 */
	private int textColorSelected = R.color.primary_text_color;
	private int textColorNormal = R.color.secondary_text_color;
	private float textSize = 11;
	/**
	 * Screen width in pixels, reread on configuration change; used for each tab's width and the
	 * scroll fraction.
	 */
	int windowWidth ;
	/**
	 * onClickStale reports a tap on the tab already selected, onClickScroll a tap on any other
	 * tab.
	 */
	public interface OnItemClickListener{
		public void onClickStale(int position);
		public void onClickScroll(int position);
	}
	private OnItemClickListener mOnItemClickListener;
	
	public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
		this.mOnItemClickListener = mOnItemClickListener;
	}
	
	public ScrollIconLinearLayout(Context context) {
		this(context,null);
	}

	public ScrollIconLinearLayout(Context context, AttributeSet paramAttributeSet) {
		super(context, paramAttributeSet);
		// The id is read from the layout attributes by the super constructor, so it is known here.
		if(getId() == R.id.tabs_root)
			mScrollIconLinearLayout = this;
		init();
		initStyle();
	}
	/**
	 * This constructor skips registration, screen metrics and styling.
	 */
	public ScrollIconLinearLayout(Context context,AttributeSet paramAttributeSet, int defStyle) {
		super(context, paramAttributeSet,defStyle);
	}
	public static void callBackRefresh(){
		if(mScrollIconLinearLayout != null){
			mScrollIconLinearLayout.initStyle();
		}
	}
	private Drawable background;
	private int bottomRoot;
	/**
	 * Resolves background and colors, restyles the tab icons, then schedules the bottom bar
	 * placement 5 seconds later.
	 */
	private void initStyle(){
		background = ResourceHelp.getDrawableAlways(R.drawable.bottom_bar,".png");
		setBackgroundDrawable(background);
		textColorSelected = ResourceHelp.getColor(R.color.primary_text_color);
		textColorNormal = ResourceHelp.getColor(R.color.secondary_text_color);
		initIcons();
		moveHandler.sendEmptyMessageDelayed(0, 5000);
	}
	/**
	 * Places the bar the same way as the out-of-range branch in onPageScrolled, with top at the
	 * parent height scaled by display density.
	 */
	Handler moveHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			View moveRootView = MainActivity.mMainActivity.getDialerBottomBar();
			if(moveRootView != null)
				moveRootView.setTop((int) (((View)moveRootView.getParent()).getHeight() * getResources().getDisplayMetrics().density));
		}; 
	};
	/**
	 * Polls every 10 ms until the bar has nonzero width and height, then applies the current page
	 * through the three-argument onPageScrolled.
	 */
	private Handler mResizeHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if(ScrollIconLinearLayout.this.getWidth()>0 &&ScrollIconLinearLayout.this.getHeight()>0 )
				onPageScrolled(MainActivity.mMainActivity.getCurrentPage(), 0, 0);
			else
				mResizeHandler.sendEmptyMessageDelayed(0, 10);
		};
	};
	
	private int childCount;
	private void init(){
		DisplayMetrics metric = new DisplayMetrics();
		((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(
				metric);
		windowWidth = metric.widthPixels;
	}
	private int eachWidth;
	private boolean isTop;
	
	/**
	 * Tabs 0 to 3 get their own title types and fill TabTitle's static slots; any further tab uses
	 * the settings type with no slot. Zero width with weight 1 gives every tab an equal share of
	 * the row.
	 */
	public void setTitles(int[] strings) {
		if (strings!=null && strings.length>0) {
			for (int i = 0; i < strings.length; i++) {
				TabTitle mTextView;
				switch (i) {
				case 0:
					mTextView = new TabTitleCall(getContext());
					TabTitle.unreadCall = mTextView;
					break;
				case 1:
					mTextView = new TabTitleContact(getContext());
					TabTitle.unreadAdvert = mTextView;
					break;
				case 2:
					mTextView = new TabTitleMms(getContext());
					TabTitle.unreadMms = mTextView;
					break;
				case 3:
					mTextView = new TabTitleSettings(getContext());
					TabTitle.unreadSettings = mTextView;
					break;

				default:
					mTextView = new TabTitleSettings(getContext());
					break;
				}
				mTextView.setGravity(Gravity.CENTER);
				mTextView.setText(strings[i]);
				mTextView.setTextColor(textColorNormal);
				mTextView.setOnClickListener(this);
				mTextView.setTextSize(textSize);
				LayoutParams mLayoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
				mLayoutParams.gravity = Gravity.CENTER;
				addView(mTextView, mLayoutParams);
			}
		}
		// onResume, onDestroy and the per-tab width all rely on this count.
		this.childCount = strings.length;
	}
	/**
	 * Expects the first childCount children to be the TabTitle views added by setTitles.
	 */
	public void onResume(){
		for(int i=0;i<childCount;i++){
			TabTitle mTabTitle = (TabTitle) getChildAt(i);
			mTabTitle.onResume();
		}
	}
	public void onDestroy(){
		for(int i=0;i<childCount;i++){
			TabTitle mTabTitle = (TabTitle) getChildAt(i);
			mTabTitle.onDestroy();
		}
		if(mScrollIconLinearLayout == this)
			mScrollIconLinearLayout = null;
	}
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		init();
	}

	/**
	 * Computes each tab's width; the first call only records the position and restyles all tabs,
	 * later calls move the highlight.
	 */
	public void onPageScrolled(int position) {
		if (childCount > 0) {
			eachWidth = windowWidth/childCount;
			int realPosition = position;
			if (lastposition >= 0) {
				setIconAndColor(realPosition);
			}else{
				lastposition = realPosition;
				initIcons();
			}
		}
	}
	/**
	 * Styles only the tabs_root instance: with lastposition 2, tab 2 gets the selected color and
	 * icon and every other tab the normal ones.
	 */
	private void initIcons() {
		for (int i = 0; i < this.getChildCount(); i++) {
			TextView mTextView = (TextView) getChildAt(i);if(getId() == R.id.tabs_root){
				mTextView.setTextColor( (lastposition != i) ? textColorNormal : textColorSelected );
				mTextView.setCompoundDrawablePadding(DRAWABLE_PANDING);
				mTextView.setCompoundDrawables(null,getSelectedDrawable((lastposition == i),i),null,null);
			}
		}
	}
	
	private int DRAWABLE_PANDING = 2;
	/**
	 * Slides the bottom bar by the first pager child's window x; outside one screen width to the
	 * left of zero the bar is placed as moveHandler does. A still-unset lastposition is then
	 * initialized as in initIcons.
	 */
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if(mViewPager != null){
			View movePage = mViewPager.getChildAt(0);
			movePage.getLocationInWindow(location);
			View moveRootView = MainActivity.mMainActivity.getDialerBottomBar();
			if(moveRootView != null && location[0]>=-windowWidth && location[0]<=0){
				// Slide the bottom bar in proportion to how far the first page has scrolled out
				float abs = Math.abs(((float) location[0])/(float)windowWidth);
				int moveOffer = (int) (((View)moveRootView.getParent()).getHeight() * abs);
				moveRootView.setTop( moveOffer );
			}else if(moveRootView != null){
				moveRootView.setTop((int) (((View)moveRootView.getParent()).getHeight() * getResources().getDisplayMetrics().density));
			}
		}
		// Later position changes arrive through the one-argument overload, not here.
		if (lastposition < 0) {
			lastposition = position;
			for (int i = 0; i < this.getChildCount(); i++) {
				TextView mTextView = (TextView) getChildAt(i);
				if(getId() == R.id.tabs_root){
					mTextView.setTextColor( (lastposition != i) ? textColorNormal : textColorSelected );
					mTextView.setCompoundDrawablePadding(DRAWABLE_PANDING );
					mTextView.setCompoundDrawables(null,getSelectedDrawable((lastposition == i),i),null,null);
				}
			}
		}
	}

	/**
	 * -1 means no tab has been highlighted yet.
	 */
	private int lastposition = -1;
	private void setIconAndColor(int realPosition) {
		// Restyles only the previous and new tab; both indices must name existing children.
		if (lastposition != realPosition) {
			
			TextView mTextView = (TextView) getChildAt(lastposition);
			mTextView.setTextColor(textColorNormal);
			if(getId() == R.id.tabs_root)
				mTextView.setCompoundDrawables(null,getSelectedDrawable( false ,lastposition),null,null);
			lastposition = realPosition;
			
			TextView mTextView1 = (TextView) getChildAt(lastposition);
			mTextView1.setTextColor(textColorSelected);;
			if(getId() == R.id.tabs_root)
				mTextView1.setCompoundDrawables(null,getSelectedDrawable( true,lastposition),null,null);
			
		}
		
	}
	/**
	 * Re-applies the selected style to the current tab so tab 0's icon follows the dial pad
	 * visibility.
	 */
	public void setDialerIcon(){
		TextView childAt = (TextView) getChildAt(lastposition);
		
		TextView mTextView =  (TextView) getChildAt(lastposition);;
		mTextView.setTextColor(textColorSelected);;
		if(getId() == R.id.tabs_root)
			mTextView.setCompoundDrawables(null,getSelectedDrawable( true,lastposition),null,null);
	}
	private Drawable getSelectedDrawable(boolean isSelected,int position) {
		// Icons are bounded to a square of the title_action_icon_size dimension, in pixels.
		int size = (int) getResources().getDimension(R.dimen.title_action_icon_size);
		Drawable mDrawable = ResourceHelp.getDrawable(getSelectedIconId(isSelected, position),".png");
		mDrawable.setBounds(new Rect(0,0,size,size));
		return mDrawable;
	}
	/**
	 * Selected tab 0 shows the hide icon while the dial pad is visible and the dialer icon
	 * otherwise; indices above 3 reuse the dialer icons.
	 */
	private int getSelectedIconId(boolean isSelected,int position){
		int drawbleId;
		switch (position) {
		case 0:
			if(isSelected){
				drawbleId = getHideState() ? R.drawable.dialerpad_hide_icon: R.drawable.toolbar_dialer_selected;
			}else{
				drawbleId = R.drawable.toolbar_dialer_normal;
			}
			break;
		case 1:
			if(isSelected){
				drawbleId = R.drawable.toolbar_contact_selected;
			}else{
				drawbleId = R.drawable.toolbar_contact_normal;
			}
			break;
		case 2:
			if(isSelected){
				drawbleId = R.drawable.toolbar_mms_selected;
			}else{
				drawbleId = R.drawable.toolbar_mms_normal;
			}
			break;
		case 3:
			if(isSelected){
				drawbleId = R.drawable.toolbar_settings_selected;
			}else{
				drawbleId = R.drawable.toolbar_settings_normal;
			}
			break;
		default:
			if(isSelected){
				drawbleId = R.drawable.toolbar_dialer_selected;
			}else{
				drawbleId = R.drawable.toolbar_dialer_normal;
			}
			break;
		}
		return drawbleId;
	}
	private boolean getHideState() {
		return MainActivity.dialerMain.getDialerpad().getVisibility() == View.VISIBLE;
	}
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
	}
	
	/**
	 * Only direct children match; the listener must be set before any tab is tapped.
	 */
	@Override
	public void onClick(View v) {
		int count = this.getChildCount();
		for (int i = 0; i < count; i++){
			if (v == this.getChildAt(i)) {
				if (lastposition == i){
					mOnItemClickListener.onClickStale(i);
				} else {
					mOnItemClickListener.onClickScroll(i);
				}
				return;
			} 
		}
	}
	private ViewGroup mViewPager;
	int[] location = new int[2];
	/**
	 * The pager's first child is what onPageScrolled tracks to move the bottom bar.
	 */
	public void setViewPager(ViewGroup mViewPager,int bottomRoot) {
		this.mViewPager = mViewPager;
		this.bottomRoot = bottomRoot;
	}
}
