package com.galtedex.coshipdialer.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.List;

/**
 * Joins up to JoinLayout.max() pictures into one group picture, tiled as JoinLayout places them.
 */
public class JoinBitmaps {
	/**
	 * A width x height picture with the first pictures of the list tiled in a centred square;
	 * null entries leave their tile empty.
	 */
	public static Bitmap createBitmap(int width, int height, List<Bitmap> bitmaps) {
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		int count = bitmaps == null ? 0 : Math.min(bitmaps.size(), JoinLayout.max());
		if (count == 0) {
			return result;
		}
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		float side = Math.min(width, height);
		float left = (width - side) / 2;
		float top = (height - side) / 2;
		float scale = JoinLayout.size(count);
		float tile = side * scale;
		for (int i = 0; i < count; i++) {
			Bitmap bitmap = bitmaps.get(i);
			if (bitmap == null || bitmap.isRecycled()) {
				continue;
			}
			float[] offset = JoinLayout.offset(count, i, side, scale);
			RectF dst = new RectF(left + offset[0], top + offset[1], left + offset[0] + tile, top + offset[1] + tile);
			canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), dst, paint);
		}
		return result;
	}
}
