package com.galtedex.coshipdialer.utils;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The nine-patch chunk that a compiled .9.png carries (Bitmap.getNinePatchChunk()): its stretch
 * divisions, region colours and content padding. The chunk is in the device's byte order:
 * a flag byte, the x-div, y-div and colour counts (one byte each), two 32-bit offsets, the
 * paddings left, right, top and bottom, one more offset, then the x-divs, y-divs and colours.
 */
public class NinePatchChunk {
	public final Rect mPaddings = new Rect();
	public int[] mDivX;
	public int[] mDivY;
	public int[] mColor;

	public static NinePatchChunk deserialize(byte[] data) {
		ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
		// the flag byte; the caller has already checked the chunk with NinePatch.isNinePatchChunk
		byteBuffer.get();
		NinePatchChunk chunk = new NinePatchChunk();
		chunk.mDivX = new int[byteBuffer.get() & 0xff];
		chunk.mDivY = new int[byteBuffer.get() & 0xff];
		chunk.mColor = new int[byteBuffer.get() & 0xff];
		// skip the x-div and y-div offsets
		byteBuffer.getInt();
		byteBuffer.getInt();
		chunk.mPaddings.left = byteBuffer.getInt();
		chunk.mPaddings.right = byteBuffer.getInt();
		chunk.mPaddings.top = byteBuffer.getInt();
		chunk.mPaddings.bottom = byteBuffer.getInt();
		// skip the colours offset
		byteBuffer.getInt();
		readIntArray(chunk.mDivX, byteBuffer);
		readIntArray(chunk.mDivY, byteBuffer);
		readIntArray(chunk.mColor, byteBuffer);
		return chunk;
	}

	private static void readIntArray(int[] data, ByteBuffer buffer) {
		for (int i = 0; i < data.length; i++) {
			data[i] = buffer.getInt();
		}
	}
}
