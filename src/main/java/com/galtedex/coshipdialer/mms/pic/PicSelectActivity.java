/*
 * Lets the user pick pictures from one image folder and returns their file paths to the caller as
 * the result. A folder list and a picture grid are filled from the static
 * `PicDirActivity.mGruopMap`, so that map must already hold the groups before `onCreate` runs. In
 * multi mode, confirm returns the grid adapter's selected paths. In single mode, `onsingleChoose`
 * switches to a preview that is decoded on a worker thread. Confirm then either returns the
 * original file, limited to 5 MB, or writes a scaled JPEG copy on another thread. Worker threads
 * report back only through `mhandler`, which dismisses the shared progress dialog and finishes the
 * activity with the result.
 */
package com.galtedex.coshipdialer.mms.pic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.MessUtil;
import com.galtedex.coshipdialer.mms.transaction.MmsModule;
import com.galtedex.coshipdialer.mms.view.MessageBox;
import com.galtedex.coshipdialer.mms.view.img.GestureImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PicSelectActivity extends Activity {

	protected static final String TAG = "PicSelectActivity";

	protected static final int REQ_LOOK = 256;

	/**
	 * Extra holding the folder to open first; it is used as a key into `PicDirActivity.mGruopMap`.
	 */
	public static final String KEY_DIR = "dirkey";

	/**
	 * Result extra, always a `String` array, even in single mode where it has one element.
	 */
	public static final String KEY_PICARR = "pic";

	public static final String KEY_MultiPIC_DGREE = "pic_dgree_arr";

	/**
	 * Result extra with the rotation degree the receiver should apply; the scaled copy reports 0.
	 */
	public static final String KEY_SinglePIC_DGREE = "pic_dgree";

	public static final String KEY_MULIT = "ismulit";

	/**
	 * Fixed for the activity's life; it picks the title, whether confirm starts visible and what
	 * confirm returns.
	 */
	private boolean ismulit;

	/**
	 * Folder whose pictures the grid shows; `DirAdapter` compares each row against it to highlight
	 * the current folder.
	 */
	private String mcurdir;

	private ListView mlistv;

	private GridView mGridView;

	private DirAdapter dirListadapter;

	/**
	 * Initial grid data; it is null when `mcurdir` is not a key of the group map.
	 */
	private List<Imagedata> list;

	private List<ImageBean> mdirList;

	private int cutWidth, cutHeight;

	private PicForDirAdapter adapter;

	private View mbackBut;

	private CheckBox mSendcheck;

	private Button lookbut;

	private View mTruebut;

	private GestureImageView mimgV;

	/**
	 * Path set by `onsingleChoose`; confirm and the preview button read it, so single mode needs a
	 * pick before confirm.
	 */
	private String msingp;

	/**
	 * Container of the folder list and grid; `handBack` uses its visibility to tell browse state
	 * from preview state.
	 */
	private View mContentV;

	private int dgree;

	/**
	 * One dialog shared by preview decoding and compression; each handler branch dismisses it.
	 */
	private ProgressDialog mProgressDialog;

	// 5M
	private static final long PicMax = 5 * 1024 * 1024;

	/**
	 * Bound used for downsampling in `makeSmallPic` and as the threshold in `isShowYuanBut`.
	 */
	public static final int targetw = 800;
	public static final int targeth = 800;

	public static final int MAXSIZE = 600 * 1024;

	public static final int MAX = 3;

	/**
	 * Selects the output folder through `getPicDir`; it defaults to 0 when the extra is absent.
	 */
	private int from;

	protected static final int What_showPic = 256;
	protected static final int What_sendSmall = 257;
	protected static final int What_makeFailed = 258;

	/**
	 * Created on the main thread, so `handleMessage` runs on the UI thread even though worker
	 * threads post to it.
	 */
	Handler mhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// For this code, `arg1` carries the degree and `obj` carries the already rotated
			// bitmap, which may be null.
			if (msg.what == What_showPic) {
				mProgressDialog.dismiss();
				Bitmap bm = (Bitmap) msg.obj;
				// Keeps the degree from the preview decode. The original-picture result reports it
				// under KEY_SinglePIC_DGREE; the scaled copy is already rotated and reports 0.
				dgree = msg.arg1;
				if (bm == null) {
					MessageBox.shortShow(getBaseContext(),
							R.string.mms_pic_show_error);
				} else {
					Log.d(TAG, "===bigpic==" + bm.getWidth() + ","
							+ bm.getHeight());
					// Offers the original-picture checkbox only when a side exceeds 800, e.g.
					// 1200x700 shows it and 640x480 does not.
					boolean ishowBut = isShowYuanBut(msingp);
					if (ishowBut) {
						mSendcheck.setVisibility(View.VISIBLE);
					}
					mimgV.setVisibility(View.VISIBLE);
					mimgV.setImageBitmap(bm);
				}
			} else if (What_makeFailed == msg.what) {
				mProgressDialog.dismiss();
				MessageBox.shortShow(PicSelectActivity.this,
						R.string.mms_makesmall_failed);
			} else if (What_sendSmall == msg.what) {
				mProgressDialog.dismiss();
				Intent data = new Intent();
				data.putExtra(KEY_PICARR, new String[] { (String) msg.obj });
				data.putExtra(KEY_SinglePIC_DGREE, 0);
				setResult(RESULT_OK, data);
				finish();
			}
		};

	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pic_select_activity);
		from = getIntent().getIntExtra("key_from", 0);
		ismulit = getIntent().getBooleanExtra(KEY_MULIT, false);
		mcurdir = getIntent().getStringExtra(KEY_DIR);
		// Both default to 0 and are handed to the grid adapter.
		cutWidth = getIntent().getIntExtra("width", 0);
		cutHeight = getIntent().getIntExtra("height", 0);

		this.mdirList = new ArrayList<ImageBean>();
		// A copy is taken once, so later changes to the map do not reach the folder list.
		mdirList.addAll(PicDirActivity.subGroupOfImage(PicDirActivity.mGruopMap));
		list = PicDirActivity.mGruopMap.get(mcurdir);

		// Must run after the fields above are set, because `intiList` builds both adapters from
		// `mdirList` and `list`.
		intiv();
	}

	protected void onResume() {
		Log.d(TAG, "======onResume=======");
		super.onResume();
		MobclickAgent.onResume(this);
	};

	protected void onPause() {
		Log.d(TAG, "======onPause=======");
		super.onPause();
		MobclickAgent.onPause(this);
	};

	protected void onStop() {
		Log.d(TAG, "======onStop=======");
		super.onStop();

	};

	@Override
	protected void onDestroy() {
		Log.d(TAG, "======onDestroy=======");
		super.onDestroy();

	}

	/**
	 * Linear search for `mcurdir` among the folders, e.g. [A,B,C] with "B" selects 1. With no
	 * match it selects 0. `mcurdir` must be non-null.
	 */
	private void setDirVisiable() {
		int pos = 0;
		for (int i = 0; i < mdirList.size(); i++) {
			if (mcurdir.equals(mdirList.get(i).getFolderName())) {
				pos = i;
				break;
			}
		}
		Log.d(TAG, "==selpos==" + pos);
		mlistv.setSelection(pos);
	}

	/**
	 * Reads only the image bounds, so no pixel memory is allocated.
	 */
	public static boolean isShowYuanBut(String path) {
		Point p = getWHForFile(path);
		Log.d(TAG, "===yuantu wh==" + p.x + "," + p.y);
		return p.x > targetw || p.y > targetw;
	}

	/**
	 * Looks up and wires the views. The checkbox and preview button start hidden, and in single
	 * mode confirm stays invisible until a picture is chosen.
	 */
	private void intiv() {
		mTruebut = findViewById(R.id.confirm);
		mbackBut = findViewById(R.id.back);
		mimgV = (GestureImageView) findViewById(R.id.img);
		mContentV = findViewById(R.id.cont);
		mSendcheck = (CheckBox) findViewById(R.id.send_checkbox);
		mSendcheck.setVisibility(View.GONE);
		View bottomv = findViewById(R.id.bottom);
		lookbut = (Button) findViewById(R.id.look);
		lookbut.setVisibility(View.GONE);
		TextView tv = (TextView) findViewById(R.id.title);
		tv.setText(isMulit() ? R.string.mms_pic_multi : R.string.mms_pic_single);
		if (!isMulit()) {
			mTruebut.setVisibility(View.INVISIBLE);
		}

		mTruebut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isMulit()) {
					// An empty selection still returns `RESULT_OK` with an empty array.
					List<String> st = adapter.getSelectPaths();
					for (int i = 0; i < st.size(); i++) {
						Log.d(TAG, "===pic=" + st.get(i));
					}

					// Zero-length array used only as the type for `toArray`, which allocates a
					// correctly sized array.
					String[] arr = {};

					Intent data = new Intent();
					data.putExtra(KEY_PICARR, st.toArray(arr));

					setResult(RESULT_OK, data);
					finish();
				} else {
					// The condition reduces to "checkbox visible and unchecked". For example, a
					// 1200x900 original with the box unchecked sends a scaled copy; checked, it
					// sends the original.
					if (mSendcheck.getVisibility() == View.VISIBLE
							&& (!(mSendcheck.getVisibility() == View.VISIBLE && mSendcheck
									.isChecked()))) {// 小于一定像素发送的
						mProgressDialog = ProgressDialog.show(
								PicSelectActivity.this,
								null,
								getResources().getString(R.string.mms_pic_wait));
						// Decoding, compressing and writing are slow, so they run off the UI
						// thread and report through `mhandler`.
						new Thread(new Runnable() {
							@Override
							public void run() {
								String path = makeSmallPic(msingp,
										getPicDir(from));
								if (TextUtils.isEmpty(path)) {
									Log.e(TAG, "====makeSmallPic error====");
									mhandler.obtainMessage(What_makeFailed)
											.sendToTarget();
								} else {
									mhandler.obtainMessage(What_sendSmall,
											path).sendToTarget();
								}
							}
						}).start();
					} else {// 原图发送的
						// Files over 5 MB are refused with a toast, and the activity stays open.
						if (!checkYuanPicSize(msingp)) {
							MessageBox.shortShow(getApplication(),
									R.string.mms_pic_max_limit_hint);
							return;
						}

						Intent data = new Intent();
						data.putExtra(KEY_PICARR, new String[] { msingp });
						// Passes the degree obtained during preview, because the original file
						// itself is not rotated.
						data.putExtra(KEY_SinglePIC_DGREE, dgree);
						setResult(RESULT_OK, data);
						finish();
					}
				}
			}
		});

		mbackBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				handBack();
			}
		});

		lookbut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// In single mode, opens `PicPreLook` on the chosen path as a one-element array
				// under `"arr"`.
				if (!isMulit()) {
					Intent data = new Intent(v.getContext(),
							PicPreLook.class);

					data.putExtra("arr", new String[] { msingp });

					startActivityForResult(data, REQ_LOOK);
				}
			}
		});

		// Runs last, because the list setup reads views found above.
		intiList();
	}

	/**
	 * Maps the caller code to an output folder: 0 send, 1 free, 2 group. Any other value yields
	 * null.
	 */
	public static String getPicDir(int from) {
		String dir = null;
		switch (from) {
		case 0:
			dir = MessUtil.PATH_MESS_SEND_MAKEPIC;
			break;
		case 1:
			dir = MessUtil.Free.PATH_MESS_FREE_make;
			break;
		case 2:
			dir = MessUtil.GroupUtil.PATH_MESS_Group_make;
			break;
		default:
			break;
		}
		return dir;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Two-level back: from preview it returns to the grid, and from the grid it cancels and
	 * finishes.
	 */
	private void handBack() {
		if (mContentV.getVisibility() == View.VISIBLE) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			mContentV.setVisibility(View.VISIBLE);
			mimgV.setVisibility(View.GONE);
			mTruebut.setVisibility(View.GONE);
			mSendcheck.setVisibility(View.GONE);
		}
	}

	/**
	 * Allows up to and including 5,242,880 bytes; a missing file has length 0 and passes.
	 */
	public static boolean checkYuanPicSize(String path) {
		File f = new File(path);
		long len = f.length();
		return len <= PicMax;
	}

	// 压缩图片。
	private Bitmap compressImage(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		int options = 100;
		// Integer division in KB means encoding stops at or below 103,423 bytes. The first pass in
		// the loop re-encodes at quality 100 before stepping down by 10.
		while (baos.toByteArray().length / 1024 > 100) { // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
			baos.reset(); // 重置baos即清空baos
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
			options -= 10;// 每次都减少10
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
		return bitmap;
	}

	/**
	 * 按目标宽、高缩放并压缩图片，保存到指定目录，返回保存的文件路径，失败返回 null
	 */
	public static String makeSmallPic(String path,String pathMessSendMakepic) {
		// The degree is applied after downsampling, so the saved copy is upright and callers
		// report 0.
		int digree = MmsModule.getDigree(path);
		// The integer sample size only approximates 800, so the result can still be larger than
		// the target.
		Bitmap bmp = decodeThumbBitmapForFile(path, targetw, targeth);
		bmp = MmsModule.rotateBitmap(bmp, digree);
		Log.d(TAG, "====yuanpic====" + path);
		Log.d(TAG, "====SmallPic====" + bmp.getWidth() + "," + bmp.getHeight());
		// Creates the output folder on demand; the `mkdirs` result is only logged.
		if (!new File(pathMessSendMakepic).exists()) {
			boolean flag = new File(pathMessSendMakepic).mkdirs();
			Log.d(TAG, "====dir=flag===" + flag);
		}
		// The file name is the current time in milliseconds plus `.jpg`.
		String f = System.currentTimeMillis() + ".jpg";
		String fullname = MessUtil.pathCat(pathMessSendMakepic, f);
		File temp = new File(fullname);
		if(!temp.exists()){
			try {
				temp.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		FileOutputStream fos = null;
		ByteArrayOutputStream baos = null;
		try {
			fos = new FileOutputStream(fullname);
			if (fos != null) {
				baos = new ByteArrayOutputStream();
				// Quality starts at 80 and drops by 10 while the JPEG exceeds 102,400 bytes,
				// stopping at 40. E.g. 180KB at 80, then 130KB at 70, then 95KB at 60 stops at 60.
				// If it is still too large at 40, it is written anyway.
				int qulityOpt = 80;
				bmp.compress(Bitmap.CompressFormat.JPEG, qulityOpt, baos);
				while (baos.toByteArray().length > 100 * 1024 && qulityOpt > 40) {// 100KB
					baos.reset();
					qulityOpt -= 10;
					Log.d(TAG, "====mid qu====" + qulityOpt);
					bmp.compress(Bitmap.CompressFormat.JPEG, qulityOpt, baos);
				}
				fos.write(baos.toByteArray());
			}
		} catch (Exception e) {
			Log.d(TAG, "=====write error==");
			fullname = null;
		} finally {
			try {
				if (fos != null) {
					fos.flush();
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (baos != null) {
					baos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Null tells the worker thread to post `What_makeFailed`.
		if (fullname == null) {
			return null;
		}
		Log.d(TAG, "====mak=len===" + new File(fullname).length());
		Log.d(TAG, "====mak=fullname===" + fullname);
		return fullname;
	}

	/**
	 * Two-pass decode: the first pass reads only the bounds, and the second decodes with the
	 * computed sample size.
	 */
	private static Bitmap decodeThumbBitmapForFile(String path, int viewWidth,
			int viewHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		options.inSampleSize = computeScale(options, viewWidth, viewHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	private static Point getWHForFile(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		return new Point(options.outWidth, options.outHeight);
	}

	/**
	 * Downsampling factor for `BitmapFactory`. E.g. 3000x2000 against 800x800 gives rounded ratios
	 * 4 and 3, and the smaller, 3, decodes to about 1000x667.
	 */
	private static int computeScale(BitmapFactory.Options options,
			int viewWidth, int viewHeight) {
		int inSampleSize = 1;
		// A zero target means no downsampling.
		if (viewWidth == 0 || viewWidth == 0) {
			return inSampleSize;
		}
		int bitmapWidth = options.outWidth;
		int bitmapHeight = options.outHeight;
		Log.d(TAG, "===opt==" + bitmapWidth + "," + bitmapHeight
				+ "====veiw ==" + viewWidth + "," + viewHeight);
		if (bitmapWidth > viewWidth || bitmapHeight > viewWidth) {
			int widthScale = Math.round((float) bitmapWidth / (float) viewWidth);
			int heightScale = Math.round((float) bitmapHeight
					/ (float) viewHeight);

			// Taking the smaller ratio keeps the decoded image near or above the target on one
			// side.
			inSampleSize = widthScale < heightScale ? widthScale : heightScale;
			Log.d(TAG, "===inSampleSize==" + widthScale + "," + heightScale);
			// A very wide or tall image can round one ratio to 0, e.g. 1000x300 gives 1 and 0; the
			// factor is then forced to 1.
			if (inSampleSize == 0) {
				inSampleSize = 1;
			}
		}
		return inSampleSize;
	}

	private void intiList() {
		mlistv = (ListView) findViewById(R.id.dirlist);
		mGridView = (GridView) findViewById(R.id.child_grid);
		mlistv.setDivider(null);
		mlistv.setCacheColorHint(getResources().getColor(
				android.R.color.transparent));
		mGridView.setCacheColorHint(getResources().getColor(
				android.R.color.transparent));
		// The list argument is ignored; rows come from `mdirList`.
		dirListadapter = new DirAdapter(this, null);
		mlistv.setAdapter(dirListadapter);
		mlistv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ImageBean obj = (ImageBean) parent
						.getItemAtPosition(position);
				// Switching folders updates `mcurdir` first, so the notify below repaints the
				// highlight on the new row.
				mcurdir = obj.getFolderName();
				List<Imagedata> md = PicDirActivity.mGruopMap.get(obj
						.getFolderName());
				dirListadapter.notifyDataSetChanged();
				// Swaps the grid's data in place and scrolls it back to the top.
				adapter.change(md);
				mGridView.smoothScrollToPositionFromTop(0, 0, 0);
			}
		});

		// Scrolls the folder list so the starting folder is in view.
		setDirVisiable();
		adapter = new PicForDirAdapter(this, list, mGridView, cutWidth,
				cutHeight);
		mGridView.setAdapter(adapter);
	}

	public boolean isMulit() {
		return ismulit;
	}

	/**
	 * Enters preview state for one picked path and clears any old bitmap. It then decodes on a
	 * worker thread and rotates by `dgrr`; the handler shows the result or an error toast.
	 */
	public void onsingleChoose(final String path, final int dgrr) {
		msingp = path;
		Log.d(TAG, "===onsingleChoose========" + path);
		mContentV.setVisibility(View.GONE);
		mimgV.setVisibility(View.VISIBLE);
		mimgV.setImageBitmap(null);
		mTruebut.setVisibility(View.VISIBLE);
		mProgressDialog = ProgressDialog.show(this, null, getResources()
				.getString(R.string.mms_pic_wait));
		new Thread(new Runnable() {

			@Override
			public void run() {
				Bitmap decodeBitmapDef = MessUtil.decodeBitmap(path);
				if (decodeBitmapDef == null) {
					Log.d(TAG, "===decodebm info==" + decodeBitmapDef + ","
							+ path);
				}
				// A null decode passes through unchanged, and the handler then shows the error
				// toast.
				decodeBitmapDef = rototeBm(decodeBitmapDef, dgrr);
				// `arg2` is set to -1 and not read.
				mhandler.obtainMessage(What_showPic, dgrr, -1, decodeBitmapDef)
						.sendToTarget();
			}
		}).start();

	}

	/**
	 * Returns the input for null or degree 0. Otherwise it returns a new rotated bitmap and
	 * recycles the input, so callers must use only the return value. E.g. 90 on 800x600 gives
	 * 600x800.
	 */
	public static Bitmap rototeBm(Bitmap bm, int digree) {
		if (bm == null) {
			return bm;
		}
		if (digree == 0) {
			return bm;
		}
		Matrix m = new Matrix();
		m.postRotate(digree);
		Bitmap rs = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(),
				m, true);
		bm.recycle();
		return rs;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "=========onActivityResult=====");
		super.onActivityResult(requestCode, resultCode, data);
		// Only request codes 3 and 4 are forwarded, copying `"save_file"`. A `REQ_LOOK` result or
		// a cancellation leaves the activity as it is.
		if (resultCode == RESULT_OK) {
			if (requestCode == 3) {
				Intent intent = new Intent();
				intent.putExtra("save_file",
						data.getStringExtra("save_file"));
				setResult(RESULT_OK, intent);
				finish();

			} else if (requestCode == 4) {
				Intent intent = new Intent();
				intent.putExtra("save_file",
						data.getStringExtra("save_file"));
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}

	/**
	 * Folder list adapter backed by the outer `mdirList` and `mcurdir`.
	 */
	class DirAdapter extends BaseAdapter {

		public class ViewHolder2 {
			public ImageView mImageView;

			public TextView mtv;

			public TextView numTv;

			public View imgoutView;

		}

		/**
		 * Requested thumbnail size for folder covers.
		 */
		Point mPoint = new Point(200, 200);

		protected LayoutInflater mInflater;

		public DirAdapter(Context context, List<String> list) {
			mInflater = LayoutInflater.from(context);

		}

		@Override
		public int getCount() {
			return mdirList.size();
		}

		@Override
		public Object getItem(int position) {
			return mdirList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder2 viewHolder;
			final ImageBean ba = mdirList.get(position);
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.dir_item, null);
				viewHolder = new ViewHolder2();
				viewHolder.mImageView = (ImageView) convertView
						.findViewById(R.id.image);
				viewHolder.mtv = (TextView) convertView.findViewById(R.id.name);
				viewHolder.numTv = (TextView) convertView.findViewById(R.id.num);
				viewHolder.imgoutView = convertView.findViewById(R.id.imgout);
				convertView.setTag(viewHolder);
			} else {
				// A recycled row is reset to the placeholder so the previous folder's cover does
				// not linger while its own loads.
				viewHolder = (ViewHolder2) convertView.getTag();
				viewHolder.mImageView
						.setImageResource(R.drawable.friends_sends_pictures_no);
			}
			viewHolder.mtv.setText(ba.getFolderName());
			viewHolder.numTv.setText("(" + ba.getImageCounts() + ")");
			
			
			// With a list content width of 200, the current folder's tile is full width and 200
			// tall on white. Other tiles are 160x160 on the folder background.
			if (ba.getFolderName().equals(mcurdir)) {
				viewHolder.imgoutView.setBackgroundColor(Color.WHITE);
				int listwid = getListContWid();
				int h = listwid;
				viewHolder.imgoutView.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, h));
			}else{
				viewHolder.imgoutView.setBackgroundResource(R.drawable.mms_pic_dir_bg);
				int listwid = getListContWid();
				int w = (int) (listwid*0.8);
				int h = w;
				Log.d(TAG, "=====changewh===="+listwid+","+w);
				viewHolder.imgoutView.setLayoutParams(new LinearLayout.LayoutParams(
						w, h));
			}

			// The path is stored as the tag so the async callback can find this view. If the row
			// is recycled to another folder, the lookup fails and the late bitmap is dropped.
			viewHolder.mImageView.setTag(ba.getTopImagePath());
			int topImageDigree = ba.getTopImageDigree();

			// Returns a ready bitmap at once or null, in which case the callback may deliver it
			// later.
			Bitmap bitmap = NativeImageLoaderForDir.getInstance()
					.loadNativeImage(ba.getTopImagePath(), mPoint,topImageDigree,
							new NativeImageLoader.NativeImageCallBack() {

								@Override
								public void onImageLoader(Bitmap bitmap,
										String path) {
									ImageView mImageView = (ImageView) mlistv
											.findViewWithTag(path);
									if (bitmap != null && mImageView != null) {
										mImageView.setImageBitmap(bitmap);
									}
								}
							});
			if (bitmap != null) {
				viewHolder.mImageView.setImageBitmap(bitmap);
			} else {
				viewHolder.mImageView
						.setImageResource(R.drawable.friends_sends_pictures_no);
			}
			return convertView;
		}

		/**
		 * List width minus its horizontal padding; it is 0 before the list is laid out.
		 */
		private int getListContWid() {
			return mlistv.getWidth()-mlistv.getPaddingLeft()-mlistv.getPaddingRight();
		}

	}
}
