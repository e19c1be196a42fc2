/*
 * Shows a composited map image beside a list that flips between a province page and a city page.
 * onResume checks the account and network, then runs ProDataThread on the pool. Its
 * event_pro_data_finish message makes handleMessage start imageCanvasThread, which layers bitmaps,
 * and fill the province list. Tapping a row or the return button rotates the root view; at the
 * halfway point setHint swaps the pages and loads city names. Worker threads write the shared
 * fields callIds, cityNames and newBitmap before posting a handler message, so each field is set
 * before the UI thread reads it.
 */
package com.galtedex.coshipdialer.callimage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.packet.PacketAccountLoginInfo;
import com.galtedex.coshipdialer.pay.PayNetUtils;
import com.galtedex.coshipdialer.provider.DialerDatabase;
import com.galtedex.coshipdialer.settings.ShareActivity;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.galtedex.coshipdialer.utils.PhotoLoder;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CallImageActivty extends Activity implements Handler.Callback, AdapterView.OnItemClickListener,
		RotateAnimation.InterpolatedTimeListener, View.OnClickListener {

	public static int SCREEN_W = 1080;
	public static int SCREEN_H = 1920;
	private  String Tag="CallImageActivty";
	private ImageView callImage;
	private ListView recordList;
	private ListView cityList;
	private Handler handler;
	private CallDetailAdapter callDetailAdapter;
	/** 省份ID字符串中间以","隔开 **/
	private String callSurveyStr = "1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23";
	/** 列表项字符串中间以","隔开 **/
	private String callDetailStr = "1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23";
	/**
	 * Filled from callSurveyStr by ProDataThread and read by both the adapter and
	 * imageCanvasThread, so it stays null until event_pro_data_finish has been posted.
	 */
	private String[] callIds;
	/**
	 * Set by CtyiDataThread; the adapter's city mode reads its length, so initCityList must run
	 * only after event_city_data_finish.
	 */
	private String[] cityNames;
	private CallImagesBean callImagesBean;
	/**
	 * Message codes posted by the worker threads and dispatched in handleMessage on the UI thread.
	 */
	private final int event_pro_data_finish = 100;
	private final int event_city_data_finish = 101;
	private final int event_image_canvas_finish = 102;
	/**
	 * Raw small-picture blob from the latest initHeadView call; null or empty when the account has
	 * no stored picture.
	 */
	static byte[] photoData;
	/**
	 * Built in onResume with 1 core thread, at most 4 threads and a queue of 3; when all are
	 * taken, DiscardOldestPolicy drops the oldest queued task.
	 */
	private ThreadPoolExecutor threadPool;
	/**
	 * -1 when no login info is available, which makes checkGetData close the activity.
	 */
	private long lAccount;
	/**
	 * Armed by changePage so interpolatedTime runs setHint just once per flip.
	 */
	private boolean enableRefresh;
	private RelativeLayout provinceLayout;
	private RelativeLayout cityLayout;
	private RelativeLayout rotatRootView;
	private LinearLayout loadLayout;
	private boolean isProPage = true;
	private ImageView mContactHeadImage;
	private TextView leveCountText;
	private ProgressBar leveProgress;
	/**
	 * Ensures the up-level window animates only on the first province load of this instance.
	 */
	private boolean haveShow;
	private ImageView upContentImage;
	private RelativeLayout upLeveWindow;
	/**
	 * Written on a worker thread in imageCanvasThread and shown on the UI thread after
	 * event_image_canvas_finish.
	 */
	private Bitmap newBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e("Tag", "onCreate"+ System.currentTimeMillis());;
		// Bars are hidden here and shown again in onDestroy.
		SystemBarUtil.setSystemBarVisible(this, false);
		super.onCreate(savedInstanceState);
		// Created on the main thread, so every posted message reaches handleMessage on the UI
		// thread.
		handler = new Handler(this);
		initView();
		Log.e("Tag", "onCreate"+ System.currentTimeMillis());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The loading overlay appears on every resume and is hidden once a data message arrives.
		loadLayout.setVisibility(View.VISIBLE);
		PacketAccountLoginInfo packetAccountLoginInfo = NetUtils.getAccountLoginInfo();
		lAccount = packetAccountLoginInfo != null ? packetAccountLoginInfo.lAccount : -1;
		if (threadPool == null) {
			// Created once and reused across resumes until onDestroy shuts it down.
			threadPool = new ThreadPoolExecutor(1, 4, 3, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(3), new ThreadPoolExecutor.DiscardOldestPolicy());
		}
		// On failure checkGetData has already called finish, so no fetch is queued; the header
		// picture still loads.
		if (checkGetData(lAccount)) {
			threadPool.execute(new ProDataThread());
		}
		initHeadView();
	}

	private void initHeadView() {
		photoData = getSmallPic(this, lAccount);
		if (photoData != null && photoData.length > 0) {
			Bitmap head = BitmapFactory.decodeStream(new ByteArrayInputStream(photoData));
			if (head != null) {
				Bitmap mhead = PhotoLoder.maskBitmap(head, this);
				mContactHeadImage.setImageBitmap(mhead);
			}
		}
	}

	/**
	 * Returns true only when an account id is known and the network is open; otherwise it shows a
	 * toast and finishes the activity.
	 */
	private boolean checkGetData(long lAccount) {
		boolean result;
		if (lAccount == -1) {
			Toast.makeText(this, getResources().getString(R.string.call_iamge_no_account), Toast.LENGTH_LONG).show();
			finish();
		} else if (!PayNetUtils.isOpenNetwork(this)) {
			Toast.makeText(this, getResources().getString(R.string.call_iamge_no_network), Toast.LENGTH_LONG).show();
			finish();
		} else {
			result = true;
			return result;
		}
		result = false;
		return result;
	}

	private void initView() {
		setContentView(R.layout.call_image_main);
		callImage = (ImageView) findViewById(R.id.call_image);
		recordList = (ListView) findViewById(R.id.call_record_list);
		loadLayout = (LinearLayout) findViewById(R.id.load_layout);
		cityList = (ListView) findViewById(R.id.call_record_list_city);
		rotatRootView = (RelativeLayout) findViewById(R.id.rotat_root_view);
		provinceLayout = (RelativeLayout) findViewById(R.id.province_layout);
		cityLayout = (RelativeLayout) findViewById(R.id.city_layout);
		findViewById(R.id.city_return_button).setOnClickListener(this);
		findViewById(R.id.call_map_share_button).setOnClickListener(this);
		mContactHeadImage = (ImageView) findViewById(R.id.contact_head);
		leveProgress = (ProgressBar) findViewById(R.id.leve_progress);
		leveCountText = (TextView) findViewById(R.id.leve_count_text);
		upLeveWindow = (RelativeLayout) findViewById(R.id.up_leve_window);
		findViewById(R.id.up_leve_win_close).setOnClickListener(this);
		upContentImage = (ImageView) findViewById(R.id.up_leve_content_image);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case event_pro_data_finish:
			// A new composite starts on every province load; the province list is shown only if
			// the user is still on that page, otherwise just the loader is hidden.
			threadPool.execute(new imageCanvasThread());
			if (isProPage) {
				initProList();
			} else {
				loadLayout.setVisibility(View.GONE);
			}
			if (!haveShow) {
				haveShow = true;
				showUpWin();
			}
			break;
		case event_city_data_finish:
			initCityList();
			break;
		case event_image_canvas_finish:
			callImage.setImageBitmap(newBitmap);
			break;
		}

		return false;
	}

	private void initProList() {
		if (callDetailAdapter == null) {
			callDetailAdapter = new CallDetailAdapter();
		}
		callDetailAdapter.setPro(true);
		recordList.setAdapter(callDetailAdapter);
		recordList.setOnItemClickListener(this);
		recordList.setVisibility(View.VISIBLE);
		loadLayout.setVisibility(View.GONE);
		// Level progress and count are set to fixed values each time the province list is shown.
		leveProgress.setProgress(50);
		leveCountText.setText("1");
	}

	private void initCityList() {
		if (callDetailAdapter == null) {
			callDetailAdapter = new CallDetailAdapter();
		}
		callDetailAdapter.setPro(false);
		cityList.setAdapter(callDetailAdapter);
		cityList.setVisibility(View.VISIBLE);
		loadLayout.setVisibility(View.GONE);
	}

	/**
	 * One adapter serves both lists: isPro picks the source. In province mode the row count comes
	 * from callDetailStrs but the label from callIds[position] via CallImagesBean. Both strings
	 * have 23 entries, so positions 0 to 22 map to ids 1 to 23.
	 */
	private class CallDetailAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater;
		boolean isPro = false;
		/** 列表项字符串 **/
		private String callDetailStrs[];
		public CallDetailAdapter() {
			callDetailStrs = callDetailStr.split(",");
		}

		public void setPro(boolean isPro) {
			this.isPro = isPro;
		}

		@Override
		public int getCount() {
			if (isPro) {
				return callDetailStrs.length;
			} else {
				return cityNames.length;
			}
		}

		@Override
		public Object getItem(int position) {
			if (isPro) {
				return callDetailStrs[position];
			} else {
				return cityNames[position];
			}
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row view is built for every call; convertView is not reused.
			RelativeLayout rootLayout = new RelativeLayout(CallImageActivty.this);
			TextView proNameText = new TextView(CallImageActivty.this);
			String nameString;
			if (isPro) {
				if (callImagesBean == null) {
					callImagesBean = new CallImagesBean(getApplicationContext());
				}
				// Any content type other than 1 makes getContentById return the name string.
				nameString = (String) callImagesBean.getContentById(Integer.parseInt(callIds[position]), 2);
			} else {
				nameString = cityNames[position];
			}
			proNameText.setText(nameString);
			proNameText.setTextSize(16);
			proNameText.setPadding(25, 30, 10, 30);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rootLayout.addView(proNameText, params);
			return rootLayout;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SystemBarUtil.setSystemBarVisible(this, true);
		// shutdownNow interrupts running tasks and drops queued ones.
		threadPool.shutdownNow();
	}

	/**
	 * Sends the account id as a request parameter, waits one second, takes the province ids from
	 * callSurveyStr and posts event_pro_data_finish. It is run by the pool as a Runnable.
	 */
	private class ProDataThread extends Thread {
		@Override
		public void run() {
			super.run();
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("lAccount", lAccount + "");
			PayNetUtils.getRequest("", params);
			try {
				Thread.currentThread().sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			callIds = callSurveyStr.split(",");
			handler.sendEmptyMessage(event_pro_data_finish);
		}
	}

	/**
	 * Copies the background into a mutable ARGB_8888 bitmap and draws each listed province layer
	 * at the origin with full alpha, in callIds order, so later ids paint over earlier ones.
	 */
	private class imageCanvasThread extends Thread {
		@Override
		public void run() {
			super.run();
			callImagesBean = new CallImagesBean(getApplicationContext());
			Paint paint = new Paint();
			Bitmap bitmapBackGround = callImagesBean.getBitmapFrist();
			newBitmap = bitmapBackGround.copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvas = new Canvas(newBitmap);
			int w = bitmapBackGround.getWidth();
			int h = bitmapBackGround.getHeight();
			// A zero-alpha paint leaves the copied background pixels as they are.
			paint.setAlpha(0);
			canvas.drawRect(0, 0, w, h, paint);
			for (String idstr : callIds) {
				paint.setAlpha(255);
				Bitmap callImage = (Bitmap) callImagesBean.getContentById(Integer.parseInt(idstr), 1);
				canvas.drawBitmap(callImage, 0, 0, paint);
			}
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			handler.sendEmptyMessage(event_image_canvas_finish);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The flip starts here, and city names are also queued on the pool; setHint starts another
		// loader at the halfway point, and each loader posts event_city_data_finish.
		changePage();
		threadPool.execute(new CtyiDataThread());
	}

	@Override
	public void interpolatedTime(float interpolatedTime) {
		// Past 0.5 the page is swapped just once; clearing enableRefresh stops later frames from
		// swapping it back.
		if (enableRefresh && interpolatedTime > 0.5f) {
			setHint();
			enableRefresh = false;
		}
	}

	private void changePage() {
		enableRefresh = true;
		// The pivot is the view centre measured at click time, so the view must already be laid
		// out.
		final float cX = rotatRootView.getWidth() / 2.0f;
		final float cY = rotatRootView.getHeight() / 2.0f;

		RotateAnimation rotateAnim = null;

		if (isProPage) {
			// The boolean passed to the animation follows the current page: true on the province
			// page, false on the city page.
			rotateAnim = new RotateAnimation(cX, cY, true);
		} else {
			rotateAnim = new RotateAnimation(cX, cY, false);
		}
		if (rotateAnim != null) {
			rotateAnim.setInterpolatedTimeListener(this);
			// Keeps the final transform after the animation ends.
			rotateAnim.setFillAfter(true);
			rotatRootView.startAnimation(rotateAnim);
		}

	}

	/* 在省页面和市页面之间切换 */
	public void setHint() {
		// Going to the city page shows the loader, hides both lists and starts a city loader;
		// going back restores the province list through initProList.
		if (isProPage) {
			isProPage = false;
			loadLayout.setVisibility(View.VISIBLE);
			cityList.setVisibility(View.GONE);
			recordList.setVisibility(View.GONE);

			new CtyiDataThread().start();
			cityLayout.setVisibility(View.VISIBLE);
			provinceLayout.setVisibility(View.GONE);
		} else {
			isProPage = true;
			cityList.setVisibility(View.GONE);
			provinceLayout.setVisibility(View.VISIBLE);
			cityLayout.setVisibility(View.GONE);
			recordList.setVisibility(View.VISIBLE);
			initProList();
		}
	}

	private class CtyiDataThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				Thread.currentThread().sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The comma-separated names are split into cityNames, and the number of entries sets
			// the city list length.
			cityNames = "\ufffd\ufffd\ufffd\ufffd,\ufffd\u03fa\ufffd,\ufffd\ufffd\ufffd\ufffd,\ufffd\ufffd\ufffd\ufffd,\ufffd\ufffd\u0778,\ufffd\ufffd\ufffd\ufffd,\ufffd\u9ea3,\ufffd\ufffd\ufffd\ufffd".split(",");
			handler.sendEmptyMessage(event_city_data_finish);
		}

	}

	/**
	 * Queries the account contact table for the smallpicture column of the row whose _id equals
	 * accountId; it returns the first row's blob, or null if no row matches. The cursor is closed
	 * in finally even if reading fails.
	 */
	private static byte[] getSmallPic(Context context, long accountId) {
		byte[] photo = null;
		Cursor cursor = context.getContentResolver().query(DialerDatabase.AccountContactInfo.CONTENT_URI, new String[] { "smallpicture" },
				"_id = ? ", new String[] { accountId + "" }, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				photo = cursor.getBlob(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return photo;
	}

	/**
	 * Two separate instances of the same animation resource are used so each keeps its own state;
	 * the content image appears and starts the second one only after the window's animation ends.
	 */
	private void showUpWin() {
		upLeveWindow.setVisibility(View.VISIBLE);
		Animation shakeAnim = AnimationUtils.loadAnimation(this, R.anim.up_leve_win_anim);
		final Animation shakeAnim2 = AnimationUtils.loadAnimation(this, R.anim.up_leve_win_anim);
		upLeveWindow.startAnimation(shakeAnim);
		shakeAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				upContentImage.setVisibility(View.VISIBLE);
				upContentImage.startAnimation(shakeAnim2);
			}
		});
	}

	/**
	 * Share opens ShareActivity with title and content text as extras, close hides the up-level
	 * window, and return runs the same flip as a province row click.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.call_map_share_button:
			intent = new Intent(this, ShareActivity.class);
			intent.putExtra("titleString", getResources().getString(R.string.call_map_share_title));
			intent.putExtra("contentString", getResources().getString(R.string.call_map_share_content));
			startActivity(intent);
			break;
		case R.id.up_leve_win_close:
			upLeveWindow.setVisibility(View.GONE);
			break;
		case R.id.city_return_button:
			changePage();
			break;
		default:
			break;
		}
	}
}
