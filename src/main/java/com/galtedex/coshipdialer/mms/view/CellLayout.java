/*
 * Fills one page of an emoticon picker with icon views laid out in up to three row containers
 * taken from the inflated layout, and reports taps to the hosting Context, which must implement
 * IconLayout.ChangeListener. The caller builds one page by calling startLayout with the whole icon
 * list, the category and a page index, and only after inflation, since the row containers are
 * found in onFinishInflate. startLayout picks a grid shape from the category, slices the list for
 * the page and asks getEmoV for one clickable view per icon. Each such view carries its VIcon as
 * its tag, so onClick can hand the chosen icon and the stored category to the listener.
 */
package com.galtedex.coshipdialer.mms.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.IconManager;
import com.galtedex.coshipdialer.mms.IconManager.Cate;
import com.galtedex.coshipdialer.mms.IconManager.VIcon;
import com.galtedex.coshipdialer.mms.view.IconLayout.ChangeListener;
import com.galtedex.coshipdialer.mms.view.gif.GifView;
import com.galtedex.coshipdialer.mms.view.gif.GifView.GifImageType;

import java.io.FileInputStream;
import java.util.List;

import org.linphone.mediastream.Log;

/**
 * emo pager layout  
 * @see IconLayout
 */
public class CellLayout extends LinearLayout implements OnClickListener{
	private static final String TAG = CellLayout.class.getSimpleName();
	private LinearLayout lay ;
	private LinearLayout lay2 ;
	private LinearLayout lay3 ;
	private ImageView delbut;
	private Cate cate;
	
	/**
	 * Both grids are static, so every CellLayout shares them and a change to a field affects all
	 * pages built afterwards. Small gives 7 per row and 20 per page, which fills rows of 7, 7 and
	 * 6; big gives 4 per row and 8 per page, which fills two rows of 4.
	 */
	public static GridConfig  small = new GridConfig() ;
	public static GridConfig  big = new GridConfig() ;
	static{
		small.colNum = 7;
		small.pageNum = 20;
		big.colNum = 4;
		big.pageNum = 8;
	}
	public CellLayout(Context context) {
		super(context);
		init();
	}

	public CellLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init(){
		
	}
	/**
	 * The row containers and the delete button are looked up among the inflated children, and
	 * startLayout adds into them. The delete button may be absent from the layout, so it only gets
	 * a listener when found.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		lay = (LinearLayout) findViewById(R.id.rowone);
		lay2= (LinearLayout) findViewById(R.id.rowtwo);
		lay3= (LinearLayout) findViewById(R.id.rowthree);
		delbut = (ImageView) findViewById(R.id.delete_iconButton);
		if(delbut != null){
			delbut.setOnClickListener(this);
		}
		
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

	}

	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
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
	 * The delete button is checked first because it has no VIcon tag. Every other view that
	 * reaches here comes from getEmoV, whose tag is its VIcon. A host Context that does not
	 * implement ChangeListener makes any tap throw a RuntimeException.
	 */
	@Override
	public void onClick(View v) {
		if(getContext() instanceof ChangeListener){
			if(v == delbut){
				ChangeListener act = (ChangeListener) getContext();
				act.deleltLast();
				return ;
			}
			VIcon icon = (VIcon) v.getTag();
			ChangeListener act = (ChangeListener) getContext();
			act.onChoose(icon ,cate);
		}else{
			throw new RuntimeException("\ufffd\ufffd\ufffd\ufffd\u02b5\ufffd\u05b1\ufffd\ufffd\ufffd\u04ff\ufffd");
		}
	}
	
	
	/**
	 * 添加表情显示
	 * @param vv
	 * @param tcate
	 * @param page
	 * @see com.galtedex.coshipdialer.mms.IconManager.Cate#isBig()
	 */
	public void startLayout(List<VIcon> vv ,Cate tcate , int page){
		// The category is kept so onClick can pass it along. The page selects the slice from
		// page*pageNum up to pageNum entries later, clipped to the list size. For example, a small
		// page 2 with 45 icons gives begin 40 and end 60, cut to 45, so five icons go into the
		// first row. A page past the end adds nothing.
		cate   = tcate ;
		boolean isSmallIcon = !cate.isBig();
		/**
		 * 小表情
		 */
		if(isSmallIcon){
			GridConfig grid = small;
			int begin = page * grid.pageNum;
			int end = begin+ grid.pageNum;
			if(end > vv.size()){
				end = vv.size();
			}
			DisplayMetrics dm = getResources().getDisplayMetrics();
			float density = dm.density;
			int wid = dm.widthPixels;
			// Each cell gets an equal share of the screen width, and the remainder of the division
			// is left unused. For example, 1080 px over 7 columns gives 154 px cells; the height
			// fills the row.
			int widPinJun = wid / grid.getcolPerrow() ;
			for (int j = begin ; j < end ;j++){
				// Offsets within the page decide the row: 0 to 6 go to the first row, 7 to 13 to
				// the second, and 14 to 19 to the third.
				if(j - begin < grid.getcolPerrow()  ){
					//第一排
					View child = getEmoV(cate, vv.get(j));
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(widPinJun, LayoutParams.FILL_PARENT);
					lay.addView(child, lp);
				}else if(j - begin >= grid.getcolPerrow() && j-begin < grid.getcolPerrow()*2){
					//第2排
					View child = getEmoV(cate, vv.get(j));
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(widPinJun, LayoutParams.FILL_PARENT);
					lay2.addView(child, lp);
				}else{
					View child = getEmoV(cate, vv.get(j));
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(widPinJun, LayoutParams.FILL_PARENT);
					lay3.addView(child, lp);
				}
			}
		}else if(cate.isBig()  && cate.isGif()){
			// For big gif categories, offsets 0 to 3 go to the first row and 4 to 7 to the third
			// container. For example, page 1 takes list entries 8 through 15.
			final GridConfig grid = big;
			int begin = page * grid.pageNum;
			int end = begin+ grid.pageNum;
			if(end > vv.size()){
				end = vv.size();
			}
			DisplayMetrics dm = getResources().getDisplayMetrics();
			float density = dm.density;
			int wid = dm.widthPixels;
			int widPinJun = wid / grid.getcolPerrow() ;
			for (int j = begin ; j < end ;j++){
				if(j - begin < grid.getcolPerrow()  ){
					//第一排
					View child = getEmoV(cate, vv.get(j));
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(widPinJun, LayoutParams.FILL_PARENT);
					lay.addView(child, lp);
				}else{
					View child = getEmoV(cate, vv.get(j));
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(widPinJun, LayoutParams.FILL_PARENT);
					lay3.addView(child, lp);
				}
			}
		}else{
			// Any other big category, meaning non-gif, uses the same four-per-row split; getEmoV
			// then builds static images instead of gif views.
			final GridConfig grid = big;
			int begin = page * grid.pageNum;
			int end = begin+ grid.pageNum;
			if(end > vv.size()){
				end = vv.size();
			}
			DisplayMetrics dm = getResources().getDisplayMetrics();
			float density = dm.density;
			int wid = dm.widthPixels;
			int widPinJun = wid / grid.getcolPerrow() ;
			for (int j = begin ; j < end ;j++){
				if(j - begin < grid.getcolPerrow()  ){
					//第一排
					View child = getEmoV(cate, vv.get(j));
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(widPinJun, LayoutParams.FILL_PARENT);
					lay.addView(child, lp);
				}else{
					View child = getEmoV(cate, vv.get(j));
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(widPinJun, LayoutParams.FILL_PARENT);
					lay3.addView(child, lp);
				}
			}
		}
	}
	/**
	 * Builds the view for one emoticon: a resource image for the default
	 * category, a static image for big non-gif icons, otherwise a gif view.
	 * @param cate
	 * @param icon
	 * @return
	 */
	private View getEmoV(Cate cate ,VIcon icon){
		View view = null;
		// The "default" id is tested first, so that category always uses packaged resource images
		// looked up from the icon path, whatever its big or gif flags say.
		if(cate.getId().equals("default")){
			ImageView view1 = new ImageView(getContext());
			view = view1;
			view1.setScaleType(ScaleType.CENTER_INSIDE);
			int id = IconManager.getDefPicId(getContext(),icon.getPath());
			view1.setImageResource(id);
			view1.setTag(icon);
			view1.setOnClickListener(this);
		}else if(cate.isBig() && !cate.isGif()){
			ImageView view1 = new ImageView(getContext());
			view = view1;
			view1.setScaleType(ScaleType.FIT_CENTER);
			Drawable d =IconManager.getSDDrawable(getContext(), cate, icon.getPath());
			view1.setImageDrawable(d);
			view1.setTag(icon);
			view1.setOnClickListener(this);
		}else{
			GifView  gifv = new GifView(getContext());
			gifv.setIconLayoutFlag(true);
			String fullName = IconManager.makefullname(cate.getDir(), icon.getPath());
			gifv.setGifImageType(GifImageType.COVER);
			// If the gif file cannot be opened, the stack trace is printed and an error gif
			// resource is shown instead, so the cell is never left empty.
			try {
				gifv.setGifImage(new FileInputStream(fullName));
			} catch (Exception e) {
				e.printStackTrace();
				gifv.setGifImage(R.drawable.gif_error);
			}
			gifv.showCover();
			// The gif is shown as a square whose side comes from computeGifWid.
			int wh = computeGifWid();
			Log.d(TAG, "====gifwid====="+wh);
			gifv.setShowDimension(wh,wh);
			gifv.setTag(icon);
			gifv.setOnClickListener(this);
			view = gifv ;
		}

		
		return view ;
	}

	private int computeGifWid() {
		// The size is a quarter of the screen width minus 60 px. For example, a 1080 px wide
		// screen gives 270 - 60 = 210 px.
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		int wid = dm.widthPixels;
		// gif 一排4个表情，每个减去固定边距
		int gifwid = wid / 4 - 60;
		return gifwid;
	}

	/**
	 * Describes a grid shape: colNum is the number of icons per row, and pageNum is the number of
	 * icons per page; getcolPerrow returns colNum.
	 */
	public static class GridConfig{
			public int colNum ;
			public int pageNum ;
			public int getcolPerrow(){
				return colNum ;
			}
	}

}
