/*
 * Binds one folder's pictures to grid cells, loading each thumbnail through the shared
 * NativeImageLoader and matching late bitmaps to cells by path tag. The checked paths live in
 * mSelected and survive change(), so picks made across folders add up. The mode is read from the
 * hosting PicSelectActivity each time a cell is bound or tapped.
 */
package com.galtedex.coshipdialer.mms.pic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.view.MessageBox;

import java.util.ArrayList;
import java.util.List;

/**
 * The pictures of one folder in the picker's grid. A tap picks the picture: in several-picture
 * mode it is checked (at most PicSelectActivity.MAX), with a crop size it goes to CutPicActivity,
 * else the picker shows it.
 */
public class PicForDirAdapter extends BaseAdapter {
	/** Request code of the crop screen; PicSelectActivity passes its result back. */
	public static final int REQ_CUT = 3;

	/**
	 * Must be an Activity for the crop branch's cast, and a PicSelectActivity for the mode check
	 * and for single choice.
	 */
	private final Context mContext;
	private final LayoutInflater mInflater;
	private final GridView mGridView;
	/**
	 * The crop branch runs only when both this width and mCutHeight are positive.
	 */
	private final int mCutWidth;
	private final int mCutHeight;
	private final Point mPoint = new Point(200, 200);
	private List<Imagedata> mList;
	/**
	 * A path appears here at most once, because a second tap removes it instead of adding it.
	 */
	private final List<String> mSelected = new ArrayList<String>();

	public PicForDirAdapter(Context context, List<Imagedata> list, GridView gridView, int cutWidth, int cutHeight) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mGridView = gridView;
		mCutWidth = cutWidth;
		mCutHeight = cutHeight;
		// A null list counts as empty, so getCount returns 0.
		mList = list == null ? new ArrayList<Imagedata>() : list;
	}

	/** Shows another folder; pictures checked so far stay checked. */
	public void change(List<Imagedata> list) {
		mList = list == null ? new ArrayList<Imagedata>() : list;
		notifyDataSetChanged();
	}

	/** The checked pictures, in the order they were checked. */
	public List<String> getSelectPaths() {
		// A copy, so callers cannot change the selection.
		return new ArrayList<String>(mSelected);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private boolean isMulit() {
		// False when the host is not a PicSelectActivity; checkboxes then stay hidden.
		return mContext instanceof PicSelectActivity && ((PicSelectActivity) mContext).isMulit();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Imagedata data = mList.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.grid_child_item, parent, false);
		}
		final ImageView image = (ImageView) convertView.findViewById(R.id.child_image);
		final CheckBox check = (CheckBox) convertView.findViewById(R.id.child_checkbox);
		image.setTag(data.getPath());
		Bitmap bm = NativeImageLoader.getInstance().loadNativeImage(data.getPath(), mPoint, data.getDigree(),
				new NativeImageLoader.NativeImageCallBack() {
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
			image.setImageResource(R.drawable.friends_sends_pictures_no);
		}
		check.setVisibility(isMulit() ? View.VISIBLE : View.GONE);
		// Set from mSelected on every bind, because a recycled cell would otherwise keep the
		// previous picture's check.
		check.setChecked(mSelected.contains(data.getPath()));
		// Set again on each bind so the listener holds this position's picture and checkbox.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPick(data, check);
			}
		});
		return convertView;
	}

	private void onPick(Imagedata data, CheckBox check) {
		String path = data.getPath();
		// Multi mode is tested first, so a crop size is ignored while several pictures can be
		// picked.
		if (isMulit()) {
			if (mSelected.contains(path)) {
				mSelected.remove(path);
				check.setChecked(false);
			} else if (mSelected.size() >= PicSelectActivity.MAX) {
				MessageBox.shortShow(mContext, R.string.mms_pic_max_hint);
			} else {
				mSelected.add(path);
				check.setChecked(true);
			}
		} else if (mCutWidth > 0 && mCutHeight > 0) {
			// The crop screen gets the path and the target size; its result arrives under REQ_CUT.
			Intent cut = new Intent(mContext, CutPicActivity.class);
			cut.putExtra("path", path);
			cut.putExtra("width", mCutWidth);
			cut.putExtra("height", mCutHeight);
			((Activity) mContext).startActivityForResult(cut, REQ_CUT);
		} else if (mContext instanceof PicSelectActivity) {
			((PicSelectActivity) mContext).onsingleChoose(path, data.getDigree());
		}
	}
}
