/*
 * Builds the emoticon panel: a strip of category tabs, and a FrameLayout that stacks one
 * ScrollLayout per category with only one visible at a time. onFinishInflate finds the containers,
 * so createUI, which fills them from IconManager's category list, must run after inflation. Each
 * tab and its content share the category id as their tag; onClick uses that tag to show the
 * matching content and hide the rest. A content pane is asked to build itself through createUI
 * each time it is shown.
 */
package com.galtedex.coshipdialer.mms.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.IconManager;
import com.galtedex.coshipdialer.mms.IconManager.Cate;
import com.galtedex.coshipdialer.mms.IconManager.VIcon;
import com.galtedex.coshipdialer.mms.MessUtil;

import java.util.List;

import org.linphone.mediastream.Log;

/**
 * emo ui layout 
 */
public class IconLayout extends LinearLayout  implements  OnClickListener {
	
	private static final String TAG = "IconLayout";
	private LinearLayout cateLay ;
	private ImageView addCateBut ;
	private FrameLayout contentlayout ;
	private ChangeListener ch ;
	public IconLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public IconLayout(Context context) {
		super(context);
	}
	private void init() {
		
	}
	
	/**
	 * The flag is set before the category list is read, so even an empty list marks the panel as
	 * built and later createUI calls return at once.
	 */
	boolean flaghascreate = false;
	public void createUI(){
		Log.d("icon","flag===="+flaghascreate);
		if(flaghascreate){
			return ;
		}
		flaghascreate = true ;
		List<Cate> clist = IconManager.getCateInfo(getContext()) ;
		if(MessUtil.isEmpty(clist)){
			Log.d(TAG, "======createui isEmpty========");
			return ;
		}
		// Each category adds three views: a tab of the dimension-defined width and a 1 px split
		// line to the tab strip, and a full-size ScrollLayout to the content frame.
		final int WID = getResources().getDimensionPixelOffset(R.dimen.mms_emo_cate_wid);
		for (Cate cate : clist) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WID, LayoutParams.FILL_PARENT);
			ImageView cateVV = new ImageView(getContext()) ;
			// Small categories use a fixed packaged icon. Big ones decode their head picture from
			// the category directory, and fall back to the same fixed icon when either the picture
			// name or the directory is empty.
			if(!cate.isBig()){
				cateVV.setImageResource(R.drawable.emoji_00);
			}else{
				if(TextUtils.isEmpty(cate.getHeadPic() ) ||TextUtils.isEmpty(cate.getDir() )   ){
					//出现分类确没有分类图标，所以必须设个默认项
					android.util.Log.d(TAG, "cate error===="+cate);
					cateVV.setImageResource(R.drawable.emoji_00);
				}else{
					String fString = MessUtil.pathCat(cate.getDir(), cate.getHeadPic());
					Bitmap bim = MessUtil.decodeBitmapDef(fString);
					BitmapDrawable m = new BitmapDrawable(getResources(), bim);
					cateVV.setImageDrawable(m);
				}
				
			}
			cateVV.setScaleType(ScaleType.CENTER_INSIDE);
			cateVV.setBackgroundResource(R.drawable.mms_icon_cate_bg);
			// The category id is set as the tag on both the tab and its content, and onClick
			// relies on this to pair them.
			cateVV.setTag(cate.getId());
		 	cateVV.setOnClickListener(this);
			cateLay.addView(cateVV,lp);
			/**
			 * add split
			 */
			View splitV = new View(getContext()) ;
			splitV.setBackgroundResource(R.drawable.mms_icon_split_bg);
			LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(1, LayoutParams.FILL_PARENT);
			cateLay.addView(splitV,slp);
			/**
			 * add content
			 */
			ScrollLayout sl = new ScrollLayout(getContext());
			sl.setCate(cate);
			sl.setTag(cate.getId()); //tag to find
			FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			contentlayout.addView(sl,flp);
		}
		
		//show first 
		int s = contentlayout.getChildCount();
		for(int i = 0 ;i < s ;i++){
			if(i==0){
				cateLay.getChildAt(i).setSelected(true);
				contentlayout.getChildAt(i).setVisibility(View.VISIBLE);
				((ScrollLayout) contentlayout.getChildAt(i)).createUI();
			}else{
				contentlayout.getChildAt(i).setVisibility(View.GONE);
			}
		}
	}
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The content frame, the tab strip and the add button must exist in the inflated layout; a
		// missing add button would fail on the listener call.
		contentlayout = (FrameLayout) findViewById(R.id.iconContent);
		cateLay = (LinearLayout) findViewById(R.id.cateLay);
		HorizontalScrollView scv = (HorizontalScrollView) findViewById(R.id.scroll_view);
		addCateBut = (ImageView) findViewById(R.id.add_icon_cate);
		addCateBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageBox.shortShow(getContext(), "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			}
		});
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * Stores the listener passed in; CellLayout reports taps through the host Context instead.
	 */
	public void setChoiceLisener(ChangeListener ch){
		this.ch = ch ;
	}
	/* (non-Javadoc)
	 * @see android.view.ViewGroup#invalidateDrawable(android.graphics.drawable.Drawable)
	 */
	@Override
	public void invalidateDrawable(Drawable drawable) {
		super.invalidateDrawable(drawable);
	}

	/* (non-Javadoc)
	 * @see android.view.ViewGroup#verifyDrawable(android.graphics.drawable.Drawable)
	 */
	@Override
	protected boolean verifyDrawable(Drawable who) {
		return super.verifyDrawable(who);
	}

	/**
	 * Only tabs use this listener, so the tag is always a category id string. Every tab-strip
	 * child, including the split lines, is deselected before the tapped tab is selected.
	 */
	@Override
	public void onClick(View v) {
		String key = (String)v.getTag();
		for(int i = 0 ;i < cateLay.getChildCount() ;i++){
			cateLay.getChildAt(i).setSelected(false);
		}
		v.setSelected(true);
		// findViewWithTag compares tags with equals and returns the first match, so with duplicate
		// category ids only the first content pane would be shown.
		View content  = contentlayout.findViewWithTag(key);
		int count = contentlayout.getChildCount();
		for(int i = 0 ;i < count ; i ++){
			View childAt = contentlayout.getChildAt(i);
			if(content == childAt){
				childAt.setVisibility(View.VISIBLE);
				((ScrollLayout)childAt).createUI();
				continue ;
			}
			childAt.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Receiver for taps inside emoticon pages: onChoose gets the tapped icon and its category, and
	 * deleltLast is called by a page's delete button.
	 */
	public interface ChangeListener{
		void onChoose(VIcon picid , Cate cate);
		void deleltLast();
	}
	
}
