/*
 * Previews one launcher style at a time and applies it. The style is selected by rootPathPosition,
 * using the same indexing as SelectLauncherStyle: 0 is the built-in default and p > 0 is
 * rootFiles[p-1]. refreshPreStyle loads the title and preview images on a background thread and
 * posts them as message 0 to mHandler. On the main thread, the handler swaps in mThumbFiles,
 * updates the page indicator and the previous/next buttons, and shows the gallery. Previous/next
 * clear the gallery and reload a neighbouring index. Applying writes the style path to the
 * "icon_path" preference, clears helper init flags, and closes both this screen and the style
 * list.
 */
package com.galtedex.coshipdialer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.galtedex.coshipdialer.utils.BaseActivity;
import com.galtedex.coshipdialer.utils.ResourceHelp;
import com.galtedex.coshipdialer.utils.Snippet;
import com.galtedex.coshipdialer.widget.ContactHeadImage;
import com.galtedex.coshipdialer.widget.StyleIndicatorView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class StyleSwitcher extends BaseActivity implements AdapterView.OnItemSelectedListener, ViewSwitcher.ViewFactory,
		View.OnClickListener {
	String TAG = "StyleSwitcher";
	// 幻灯片路径
	private static final String PREVIEW_PATH = "/preview";
	public static final String SWITCH_STYLE = "switch_style";

	private Gallery mGallery;
	private ImageAdapter mImageAdapter;
	/**
	 * Assigned only on the main thread, in the handler and in onClick. A null value makes the
	 * adapter report zero items.
	 */
	private Drawable[] mThumbFiles;
	private StyleIndicatorView mIndicatorView;
	private TextView styleTitle, nextStyle, lastStyle;
	/**
	 * Written by the loader thread before it posts its message, and read by the handler after that
	 * message arrives.
	 */
	private String title;
	private Button setStyle;
	/**
	 * Ranges from 0 to rootFiles.length inclusive, because 0 is reserved for the default style.
	 */
	private int rootPathPosition;
	private View mProgressView;

	/**
	 * Created while the activity is constructed, so it is bound to the main looper and
	 * handleMessage may touch views.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				mThumbFiles = (Drawable[]) msg.obj;
				mIndicatorView.setPageCount(mImageAdapter.getCount());
				mIndicatorView.updateScrollingIndicatorPosition(0);
				styleTitle.setText(title);
				// With two style folders the valid positions are 0, 1 and 2. Previous is enabled
				// above 0, and next is enabled below 2.
				lastStyle.setEnabled(rootPathPosition > 0);
				nextStyle.setEnabled(rootPathPosition < SelectLauncherStyle.rootFiles.length);
				mProgressView.setVisibility(View.INVISIBLE);
				mGallery.setVisibility(View.VISIBLE);
				mImageAdapter.notifyDataSetChanged();
				// Resets the gallery to the first preview of the newly loaded style.
				mGallery.setSelection(0, false);
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// rootFiles is filled only by SelectLauncherStyle. While it is still null no position can
		// be resolved, so the screen closes.
		if (SelectLauncherStyle.rootFiles == null) {
			finish();
			return;
		}
		// requestWindowFeature must come before setContentView, or Android rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Falls back to 1 (the first folder) when the extra is absent.
		rootPathPosition = getIntent().getIntExtra("rootPathPosition", 1);
		// The loader starts before the views are looked up. Its message is handled on the main
		// thread only after onCreate returns, so the fields it uses are set by then.
		refreshPreStyle(rootPathPosition);
		setContentView(R.layout.image_switcher_1);
		mProgressView = findViewById(R.id.load_progressbar);
		mIndicatorView = (StyleIndicatorView) findViewById(R.id.docks);
		styleTitle = (TextView) findViewById(R.id.style_title);
		mGallery = (Gallery) findViewById(R.id.gallery);
		mImageAdapter = new ImageAdapter(this);
		mGallery.setAdapter(mImageAdapter);// 设置适配器并监听
		mGallery.setOnItemSelectedListener(this);
		// The gallery stays hidden, with the progress view showing, until the first load arrives.
		mGallery.setVisibility(View.INVISIBLE);

		lastStyle = (TextView) findViewById(R.id.last_style);
		nextStyle = (TextView) findViewById(R.id.next_style);
		// Both arrows stay disabled until a load completes, so a second load cannot be started
		// while one is pending.
		lastStyle.setEnabled(false);
		nextStyle.setEnabled(false);
		lastStyle.setOnClickListener(this);
		nextStyle.setOnClickListener(this);

		setStyle = (Button) findViewById(R.id.set_style);
		setStyle.setOnClickListener(this);
		ImageView cancel = (ImageView) findViewById(R.id.cancel);
		cancel.setOnClickListener(this);
	}

	/**
	 * Runs file and XML work off the main thread. It hands its result over only through mHandler,
	 * so views and mThumbFiles are never touched from the worker.
	 */
	private void refreshPreStyle(final int nowRootPathPosition) {
		new Thread() {
			@Override
			public void run() {
				String rootPath;
				Drawable[] thumbFiles = null;

				if (nowRootPathPosition != 0) {
					File selectFile = SelectLauncherStyle.rootFiles[nowRootPathPosition - 1];
					rootPath = selectFile.getPath();
					Snippet mSnippet = new Snippet();
					mSnippet.getStyleInfosFromXml(StyleSwitcher.this, rootPath);
					title = mSnippet.getStyleName() != null ? mSnippet.getStyleName() : selectFile.getName();
					// Every file in the style's preview subfolder is decoded in listFiles order. A
					// missing or empty folder leaves thumbFiles null, and the gallery stays empty.
					rootPath += PREVIEW_PATH;
					File rootFile = new File(rootPath);
					if (rootFile != null) {
						File[] mFiles = rootFile.listFiles();
						if (mFiles != null && mFiles.length > 0) {
							thumbFiles = new Drawable[mFiles.length];
							for (int i = 0; i < mFiles.length; i++) {
								thumbFiles[i] = loadStyleImage(StyleSwitcher.this.getResources(),
										mFiles[i].getAbsolutePath());
							}
						}
					}
				} else {
					// The default style uses three bundled slides instead of files.
					thumbFiles = new Drawable[3];
					thumbFiles[0] = getResources().getDrawable(R.drawable.default_1);
					thumbFiles[1] = getResources().getDrawable(R.drawable.default_2);
					thumbFiles[2] = getResources().getDrawable(R.drawable.default_3);
					title = getResources().getString(R.string.default_style);
				}
				// what = 0 is the only message the handler acts on.
				mHandler.obtainMessage(0, thumbFiles).sendToTarget();
			}
		}.start();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Keeps the dot indicator in step with the gallery page the user settled on.
		mIndicatorView.updateScrollingIndicatorPosition(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public View makeView() {
		ImageView i = new ImageView(this);
		i.setBackgroundColor(0xFF000000);
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		i.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		return i;
	}

	/**
	 * Decodes an image file and redraws it into a new ARGB_8888 bitmap at its intrinsic size times
	 * the screen density. For example, a 200×100 image at density 2.0 becomes a 400×200 bitmap.
	 * Returns null when the file cannot be decoded.
	 */
	public static BitmapDrawable loadStyleImage(Resources res, String styleImageName) {
		BitmapDrawable styleImage = null;
		if (styleImageName != null && styleImageName != null) {
			Drawable pathDrawable = Drawable.createFromPath(styleImageName);
			if (pathDrawable == null) {
				return null;
			}
			float density = res.getDisplayMetrics().density;
			int mWidth = (int) (pathDrawable.getIntrinsicWidth() * density);
			int mHeight = (int) (pathDrawable.getIntrinsicHeight() * density);
			Bitmap mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			Canvas mCanvas = new Canvas();
			mCanvas.setBitmap(mBitmap);
			pathDrawable.setBounds(0, 0, mWidth, mHeight);
			pathDrawable.draw(mCanvas);
			// Detaches the bitmap from the canvas once drawing is done. The bitmap itself lives on
			// inside the returned drawable.
			mCanvas.setBitmap(null);
			styleImage = new BitmapDrawable(res, mBitmap);
		}
		return styleImage;
	}

	/**
	 * Serves mThumbFiles to the gallery. An entry is null when its file failed to decode, and then
	 * the item shows no image.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;
		LayoutInflater mLayoutInflater;

		public ImageAdapter(Context c) {
			this.mContext = c;
			mLayoutInflater = LayoutInflater.from(mContext);
		}

		public int getCount() {
			return mThumbFiles != null ? mThumbFiles.length : 0;
		}

		public Object getItem(int position) {
			// The item is just its position; callers use the index to look up mThumbFiles.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View contentView = convertView;
			if (contentView == null) {// 为空，重新初始化view
				contentView = mLayoutInflater.inflate(R.layout.image_item, parent, false);
			}
			ImageView mImageView = (ImageView) contentView.findViewById(R.id.gallery_item);
			mImageView.setImageDrawable(mThumbFiles[position]);
			mImageView.setAdjustViewBounds(true);
			mImageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			return mImageView;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.last_style:
			// Locks both arrows and empties the gallery first, so the old style's images are not
			// shown or paged while the neighbour loads.
			lastStyle.setEnabled(false);
			nextStyle.setEnabled(false);
			mProgressView.setVisibility(View.VISIBLE);
			mGallery.setVisibility(View.INVISIBLE);
			mThumbFiles = null;
			mImageAdapter.notifyDataSetChanged();
			rootPathPosition--;
			refreshPreStyle(rootPathPosition);
			break;
		case R.id.next_style:
			lastStyle.setEnabled(false);
			nextStyle.setEnabled(false);
			mProgressView.setVisibility(View.VISIBLE);
			mGallery.setVisibility(View.INVISIBLE);
			mThumbFiles = null;
			mImageAdapter.notifyDataSetChanged();
			rootPathPosition++;
			refreshPreStyle(rootPathPosition);
			break;
		// The stored key is the folder path plus "/", or "" for the default; for example, folder
		// /x/Blue becomes "/x/Blue/". The preference is written, and the flags cleared, only when
		// the key differs from the saved one.
		case R.id.set_style:
			String rootPath = "";
			if (rootPathPosition > 0) {
				File file = SelectLauncherStyle.rootFiles[rootPathPosition - 1];
				rootPath = file.getPath();
			}
			SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			if (!(rootPath.length() > 0 ? rootPath + "/" : "").equals(mSharedPreferences.getString("icon_path", ""))) {
				mSharedPreferences.edit().putString("icon_path", rootPath.length() > 0 ? rootPath + "/" : "").commit();
				// ResourceHelp's inited flag is cleared only while MainActivity has an instance.
				// The contact photo loader's flag is cleared in every case where the key changed.
				if(MainActivity.mMainActivity!=null){
					ResourceHelp.setInited(false);
				}
				ContactHeadImage.mPhotoLoder.setInited(false);
			}
			// Analytics event logged on every apply, even when the style did not change.
			MobclickAgent.onEvent(this, "replace_tmeme");
			finish();
			// Uses the static reference set in SelectLauncherStyle.onResume to close the list as
			// well.
			if(SelectLauncherStyle.mSelectLauncherStyle!=null){
				SelectLauncherStyle.mSelectLauncherStyle.finish();
			}
			break;
		case R.id.cancel:
			finish();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
