/*
 * Shows the image paths passed in the "arr" intent extra as swipeable pages, lets the user mark
 * pages in yunaSendlist, and returns a "patharr" array as the activity result. Each bitmap is
 * decoded on its own worker thread and posted to mhandler as what_update, which puts it into that
 * page's view on the main thread. On confirm, if every page is marked, the original paths are
 * size-checked and returned directly. Otherwise makeSmall fills resDatas on a worker thread and
 * posts what_Send, so the main thread closes the progress dialog and returns resDatas.
 * currentItem, kept by the page listener, ties the yuanPic checkbox to the visible page.
 */
package com.galtedex.coshipdialer.mms.pic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.MessUtil;
import com.galtedex.coshipdialer.mms.view.MessageBox;
import com.galtedex.coshipdialer.mms.view.img.GestureImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class PicPreLook extends Activity {
	public static final String TAG = "PicPreLook";

	private List<ImageView> imageViews; // 界面
	private String testvalue;
	private TextView sendtv;
	private TextView mpagetv;
	private CheckBox select;
	private CheckBox yuanPic;

	/**
	 * patharrs, chArrs, resDatas and imageViews are parallel, all indexed by page position.
	 */
	private String[] patharrs;
	/**
	 * When chArrs[i] is true, the yuanPic checkbox is shown on page i.
	 */
	private boolean[] chArrs;
	private int from;
	private ProgressDialog mProgressDialog;

	private int currentItem = 0;
	private ViewPager viewPager;
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
		};
	};

	/**
	 * Holds the page positions the user marked; makeSmall passes these paths through unshrunk.
	 */
	private List<Integer> yunaSendlist;
	/**
	 * Filled by makeSmall with one output path per input path, then returned on what_Send.
	 */
	private String[] resDatas;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pic_look_layout);
		from = getIntent().getIntExtra("key_from", 0);
		patharrs = getIntent().getStringArrayExtra("arr");
		if (patharrs == null || patharrs.length == 0) {
			Log.e(TAG, "==req param error=============");
		}
		resDatas = new String[patharrs.length];
		chArrs = new boolean[patharrs.length];
		for (int i = 0; i < patharrs.length; i++) {
			if (isShowYuanBut(patharrs[i])) {
				chArrs[i] = true;
			} else {
				chArrs[i] = false;
			}
		}
		yunaSendlist = new ArrayList<Integer>();
		imageViews = new ArrayList<ImageView>();

		for (int i = 0; i < patharrs.length; i++) {
			// Each page starts with a placeholder drawable until its decoded bitmap arrives
			// through mhandler.
			final ImageView img = new GestureImageView(this);
			img.setImageResource(R.drawable.friends_sends_pictures_no);
			img.setTag(patharrs[i]);
			imageViews.add(img);
			// The loop index is copied to a final local so the worker thread can use it.
			final int pos = i;
			
			new Thread(new Runnable() {

				@Override
				public void run() {
					Bitmap bm = null;
					// try decoding up to three times
					for(int count=0; count<3; count++) {
						bm = MessUtil.decodeBitmap(patharrs[pos]);
						Log.d(TAG, "==decode==" + patharrs[pos]);
						if(bm != null) {
							break;
						}
					}
					// The message is posted even when bm is still null, so the handler can show
					// the decode error; arg1 carries the page position.
					mhandler.obtainMessage(what_update, pos, 0, bm).sendToTarget();
				}
			}).start();
		}
		// intiView must run before updateView, which reads mpagetv and yuanPic.
		intiView();
		updateView(currentItem);
		String s = patharrs.length + "/3";
		sendtv.setText(getResources().getString(R.string.mms_confirm));
	}

	private void intiView() {
		sendtv = (TextView) findViewById(R.id.send);
		mpagetv = (TextView) findViewById(R.id.page);
		select = (CheckBox) findViewById(R.id.select);
		select.setVisibility(View.GONE);
		yuanPic = (CheckBox) findViewById(R.id.yuan);
		yuanPic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (yunaSendlist.contains(currentItem)) {
					// Integer.valueOf makes this remove by value, not by index: with the list [0,
					// 2] and currentItem 2, remove(2) as an int would ask for the third element
					// and fail, while this removes the entry 2.
					yunaSendlist.remove(Integer.valueOf(currentItem));
					yuanPic.setChecked(false);
				} else {
					yunaSendlist.add(currentItem);
					yuanPic.setChecked(true);
				}
			}
		});
		sendtv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A position is only added when absent, so the list has no duplicates and its size
				// equals the path count only when every page is marked.
				if (yunaSendlist.size() != patharrs.length) {
					Log.d(TAG, "===make small pic");
					mProgressDialog = ProgressDialog.show(PicPreLook.this, null,
							getResources().getString(R.string.mms_pic_wait));
					new Thread(makeSmall).start();
				} else {
					for (String value : patharrs) {
						// If any original fails the size check, a toast is shown and the activity
						// stays open.
						if(!PicSelectActivity.checkYuanPicSize(value)) {
							MessageBox.shortShow(getApplication(), R.string.mms_pic_max_limit_hint);
							return;
						}
					}
					Intent data = new Intent();
					data.putExtra("patharr", patharrs);
					setResult(Activity.RESULT_OK, data);
					PicPreLook.this.finish();
				}
			}
		});
		intiLIst();

	}

	protected boolean isShowYuanBut(String tempfilePath) {
		return PicSelectActivity.isShowYuanBut(tempfilePath);
	}

	private void intiLIst() {
		viewPager = (ViewPager) findViewById(R.id.img_viewpager);
		MyPagerAdapter myPagerAdapter = new MyPagerAdapter();
		viewPager.setAdapter(myPagerAdapter);
		viewPager.setOnPageChangeListener(new MyPageChangeListener());
	}

	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
		private int oldPosition = 0;

		@Override
		public void onPageSelected(int position) {
			Log.d(TAG, "====onPageSelected===="+position);
			// currentItem is what the yuanPic click handler reads to decide which position to
			// toggle.
			currentItem = position;
			oldPosition = position;
			updateView(position);
		}

		// 正在滑动时
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		// 状态改变时
		@Override
		public void onPageScrollStateChanged(int arg0) {
			Log.d(TAG, "====onPageScrollStateChanged===="+arg0);
		}
	}

	class MyPagerAdapter extends PagerAdapter {

		public MyPagerAdapter() {

		}

		@Override
		public CharSequence getPageTitle(int position) {

			return super.getPageTitle(position);
		}

		@Override
		public int getCount() {

			return imageViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(imageViews.get(position));

			return imageViews.get(position);
		}

		@Override
		public void destroyItem(View container, int position, Object view) {
			Log.d(TAG, "====des======="+position);
			((ViewPager) container).removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {

			// Identity comparison works because instantiateItem returns the view itself as the
			// key.
			return arg0 == arg1;
		}

		@Override
		public void startUpdate(View arg0) {

		}

		@Override
		public void finishUpdate(View arg0) {

		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {

			return null;
		}

	}

	public void updateView(int position) {
		// Positions are zero-based, so page 0 is shown as "1".
		mpagetv.setText("" + (position+1));
		if(chArrs[position]){
			yuanPic.setVisibility(View.VISIBLE);
		}else
			yuanPic.setVisibility(View.INVISIBLE);
	}

	private static final int what_update = 256;
	private static final int what_Send = 257;
	/**
	 * Created while the activity is constructed, so messages are handled on the main thread, where
	 * views may be touched.
	 */
	Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (what_update == msg.what) {
				int pos = msg.arg1;
				Bitmap ob = (Bitmap) msg.obj;
				if (null !=ob) {
					imageViews.get(pos).setImageBitmap(ob);
				} else {
					MessageBox.shortShow(getApplicationContext(), R.string.mms_pic_decode_error_hint);
					Log.d(TAG, "===========pic_decode_error=======");
				}
			} else if (what_Send == msg.what) {
				// Closes the dialog opened in the send click handler before finishing.
				mProgressDialog.dismiss();
				Intent data = new Intent();
				data.putExtra("patharr", resDatas);
				setResult(Activity.RESULT_OK, data);
				PicPreLook.this.finish();
			}
		}
	};

	// shrinks every picture not marked to be sent at original size
	private Runnable makeSmall = new Runnable() {

		@Override
		public void run() {
			for (int i = 0; i < patharrs.length; i++) {
				// Marked positions keep the original path. Other paths are shrunk into the
				// directory getPicDir picks for from. An empty result falls back to the original,
				// so every slot of resDatas gets a path.
				if (yunaSendlist.contains(i)) {
					resDatas[i] = patharrs[i];
				} else {
					String tsmall = PicSelectActivity.makeSmallPic(patharrs[i],
							PicSelectActivity.getPicDir(from));
					if (TextUtils.isEmpty(tsmall)) {
						Log.e(TAG, "===makesmall error====" + patharrs[i]);
						resDatas[i] = patharrs[i];
					} else {
						resDatas[i] = tsmall;
					}
				}
			}
			// Posted only after every slot is filled, so the handler never returns a partly built
			// array.
			mhandler.obtainMessage(what_Send).sendToTarget();
		}
	};
	
	@Override 
	protected void onResume() { 
		super.onResume(); 
		// Reports the resume to the analytics agent, paired with the matching pause report in
		// onPause.
		MobclickAgent.onResume(this); 
	} 

	@Override 
	protected void onPause() { 
		super.onPause(); 
		MobclickAgent.onPause(this); 
	} 
}
