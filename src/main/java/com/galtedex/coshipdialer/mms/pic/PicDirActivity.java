/*
 * A background thread queries the media store for JPEG and PNG pictures and groups them by the
 * name of their parent folder. The handler, running on the main thread, publishes that map in the
 * static mGruopMap and turns it into sorted folder entries for the grid. Tapping a folder forwards
 * this screen's own extras to PicSelectActivity. onActivityResult then repackages that screen's
 * answer under the keys this screen's caller reads.
 */
package com.galtedex.coshipdialer.mms.pic;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtedex.coshipdialer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the folders of the phone's pictures. A folder opens in PicSelectActivity (extras
 * "ismulit", "key_from", and "width"/"height" for a crop are passed on), and what is picked there
 * comes back as "pic_sinlge" (one path), "pic_mulit" (several paths) or "save_file" (the cropped
 * picture).
 */
public class PicDirActivity extends Activity {
	/**
	 * Request code for PicSelectActivity; onActivityResult ignores results carrying any other
	 * code.
	 */
	private static final int REQ_SELECT = 1;
	/**
	 * Marks the message that carries the scan result from the worker thread to mHandler.
	 */
	private static final int WHAT_SCANNED = 1;

	/** The pictures of each folder, newest first, by folder name; PicSelectActivity reads it. */
	public static HashMap<String, List<Imagedata>> mGruopMap = new HashMap<String, List<Imagedata>>();

	private GridView mGridView;
	private View mProgress;
	private TextView mEmptyV;
	/**
	 * Folder entries shown by the grid; the handler and the adapter use them only on the main
	 * thread.
	 */
	private final List<ImageBean> mDirs = new ArrayList<ImageBean>();
	private DirGridAdapter mAdapter;

	/**
	 * Built on the UI thread in onCreate, so handleMessage runs there and may touch the views
	 * below.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			if (msg.what == WHAT_SCANNED) {
				// The scanned map replaces the shared one whole, so PicSelectActivity reads this
				// scan once the message is handled.
				mGruopMap = (HashMap<String, List<Imagedata>>) msg.obj;
				mDirs.clear();
				mDirs.addAll(subGroupOfImage(mGruopMap));
				mProgress.setVisibility(View.GONE);
				// The empty text shows only when no folder holds at least one picture.
				mEmptyV.setVisibility(mDirs.isEmpty() ? View.VISIBLE : View.GONE);
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pic_dir_main);
		mGridView = (GridView) findViewById(R.id.dir_grid);
		mProgress = findViewById(R.id.progress);
		mEmptyV = (TextView) findViewById(R.id.empty);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		mAdapter = new DirGridAdapter();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent select = new Intent(PicDirActivity.this, PicSelectActivity.class);
				// Copies every extra of the caller, such as the crop width and height, so
				// PicSelectActivity sees them unchanged.
				select.putExtras(getIntent());
				select.putExtra(PicSelectActivity.KEY_DIR, mDirs.get(position).getFolderName());
				select.putExtra(PicSelectActivity.KEY_MULIT, isMulit());
				startActivityForResult(select, REQ_SELECT);
			}
		});
		// The media query runs off the main thread; its result reaches the views only through
		// mHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mHandler.obtainMessage(WHAT_SCANNED, scanImages()).sendToTarget();
			}
		}, "PicDirActivity.scan").start();
	}

	/**
	 * False when the caller sent no such extra, which means single-picture mode.
	 */
	private boolean isMulit() {
		return getIntent().getBooleanExtra(PicSelectActivity.KEY_MULIT, false);
	}

	/** Reads the phone's pictures, newest first, grouped by the name of their folder. */
	private HashMap<String, List<Imagedata>> scanImages() {
		HashMap<String, List<Imagedata>> map = new HashMap<String, List<Imagedata>>();
		String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION };
		// Sorting by DATE_MODIFIED descending builds each folder's list newest first, so index 0
		// is its newest picture.
		Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
				MediaStore.Images.Media.MIME_TYPE + "=? OR " + MediaStore.Images.Media.MIME_TYPE + "=?",
				new String[] { "image/jpeg", "image/png" }, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		// A null cursor yields an empty map, which the handler shows as the empty text.
		if (c == null) {
			return map;
		}
		try {
			while (c.moveToNext()) {
				String path = c.getString(0);
				if (path == null) {
					continue;
				}
				File parent = new File(path).getParentFile();
				// Keys are the last segment of the folder path only, so /a/Camera and /b/Camera
				// both land under "Camera". A path with no parent uses "/".
				String folder = parent == null ? "/" : parent.getName();
				List<Imagedata> list = map.get(folder);
				if (list == null) {
					list = new ArrayList<Imagedata>();
					map.put(folder, list);
				}
				// Column 1 is ORIENTATION, the turn the loader applies to the thumbnail.
				list.add(new Imagedata(path, c.getInt(1)));
			}
		} finally {
			c.close();
		}
		return map;
	}

	/** One entry per folder, by name, with its newest picture as the cover. */
	public static List<ImageBean> subGroupOfImage(HashMap<String, List<Imagedata>> groupMap) {
		List<ImageBean> list = new ArrayList<ImageBean>();
		// A null map gives an empty list rather than failing.
		if (groupMap == null) {
			return list;
		}
		for (Map.Entry<String, List<Imagedata>> entry : groupMap.entrySet()) {
			List<Imagedata> images = entry.getValue();
			if (images == null || images.isEmpty()) {
				continue;
			}
			// The cover is entry 0, which is the newest picture given the scan's order.
			list.add(new ImageBean(entry.getKey(), images.size(), images.get(0).getPath(), images.get(0).getDigree()));
		}
		Collections.sort(list, new Comparator<ImageBean>() {
			@Override
			public int compare(ImageBean a, ImageBean b) {
				// Case-insensitive, so "camera" sorts before "Download".
				return a.getFolderName().compareToIgnoreCase(b.getFolderName());
			}
		});
		return list;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancel or a foreign request keeps this screen open, so another folder can be picked.
		if (requestCode != REQ_SELECT || resultCode != RESULT_OK || data == null) {
			return;
		}
		Intent result = new Intent();
		// A cropped file takes precedence over any path array.
		if (data.hasExtra("save_file")) {
			result.putExtra("save_file", data.getStringExtra("save_file"));
		} else {
			String[] paths = data.getStringArrayExtra(PicSelectActivity.KEY_PICARR);
			if (paths == null || paths.length == 0) {
				// An OK result without paths also keeps the screen open.
				return;
			}
			if (isMulit()) {
				result.putExtra("pic_mulit", paths);
			} else {
				// Single mode returns only the first path.
				result.putExtra("pic_sinlge", paths[0]);
			}
		}
		setResult(RESULT_OK, result);
		finish();
	}

	private class DirGridAdapter extends BaseAdapter {
		/**
		 * Target thumbnail size. For a 1600x1200 picture, the loader's halving stops at sample 4,
		 * which gives 400x300.
		 */
		private final Point mPoint = new Point(200, 200);

		@Override
		public int getCount() {
			return mDirs.size();
		}

		@Override
		public Object getItem(int position) {
			return mDirs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(PicDirActivity.this).inflate(R.layout.grid_dir_item, parent, false);
			}
			ImageBean dir = mDirs.get(position);
			ImageView image = (ImageView) convertView.findViewById(R.id.image);
			((TextView) convertView.findViewById(R.id.name)).setText(dir.getFolderName());
			((TextView) convertView.findViewById(R.id.num)).setText("(" + dir.getImageCounts() + ")");
			// Tagging with the path lets the callback find the cell later. If the cell has been
			// recycled for another folder, findViewWithTag returns null and the late bitmap is
			// dropped.
			image.setTag(dir.getTopImagePath());
			Bitmap bm = NativeImageLoaderForDir.getInstance().loadNativeImage(dir.getTopImagePath(), mPoint,
					dir.getTopImageDigree(), new NativeImageLoader.NativeImageCallBack() {
						@Override
						public void onImageLoader(Bitmap bitmap, String path) {
							ImageView v = (ImageView) mGridView.findViewWithTag(path);
							if (bitmap != null && v != null) {
								v.setImageBitmap(bitmap);
							}
						}
					});
			if (bm != null) {
				image.setImageBitmap(bm);
			} else {
				// Placeholder until the callback sets the loaded cover.
				image.setImageResource(R.drawable.friends_sends_pictures_no);
			}
			return convertView;
		}
	}
}
