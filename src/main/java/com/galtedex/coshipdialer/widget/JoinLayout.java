/*
 * Lays out up to nine small square images tiled inside one square of side bitmapWH. size gives
 * each tile's side as a fraction of the square for a given image count, and offset returns the
 * top-left corner of tile i, picking a single, one-row, two-by-two or three-by-three arrangement
 * from the count. Callers pass the fraction from size as bitmapWHOffset so tiles and gaps fill the
 * side evenly.
 */
package com.galtedex.coshipdialer.widget;

public class JoinLayout{
	public static final String TAG = JoinLayout.class.getSimpleName();
	/**
	 * Matches the length of sizes.
	 */
	public static int max(){
		return 9;
	}
	
	/**
	 * Indexed by count minus one: one image uses 0.9 of the side, two to four use 0.45, five to
	 * nine use 0.3.
	 */
	private static final float[] sizes = new float[]{0.9f,0.45f,0.45f,0.45f,0.3f,0.3f,0.3f,0.3f,0.3f};
	
	/**
	 * Counts below 1 or above 9 give 0.
	 */
	public static float size(int num){
		if ((num>0) && (num <= sizes.length) ){
			return sizes[num-1];
		}
		return 0;
	}
	
	/**
	 * Any count other than 1 to 4, including 0 and negatives, takes the three-by-three grid.
	 */
	public static float[] offset(int num, int i, float bitmapWH, float bitmapWHOffset){
		float[] result = null;
		switch (num) {
		case 1:
			result = offset1(i, bitmapWH, bitmapWHOffset);
			break;
		case 2:
			result = offset2(i, bitmapWH, bitmapWHOffset);
			break;
		case 3:
			result = offset3(i, bitmapWH, bitmapWHOffset);
			break;
		case 4:
			result = offset3(i, bitmapWH, bitmapWHOffset);
			break;
		default:
			result = offset5(i, bitmapWH, bitmapWHOffset);
			break;
		}
		
		return result;
	}
	
	private static float[] offset5(int i, float bitmapWH, float bitmapWHOffset){
		float bitWH = bitmapWH * bitmapWHOffset;
		// Three tiles and four equal gaps fill the side: with bitmapWH 100 and fraction 0.3, tiles
		// are 30 and gaps 2.5, so tile 4 lands at (35, 35).
		float bitMar = (bitmapWH - 3 * bitWH) / (3 + 1);
//		0 1 2
//		3 4 5
//		6 7 8
		float x = (i % 3) * (bitWH + bitMar) + bitMar;
		float y = (i / 3) * (bitWH + bitMar) + bitMar;
		
		float[] result = new float[]{x, y};
		
		return result;
	}
	
	private static float[] offset3(int i, float bitmapWH, float bitmapWHOffset){
		float bitWH = bitmapWH * bitmapWHOffset;
		// Two tiles and three gaps: with 100 and 0.45 each gap is about 3.33, so tile 3 lands near
		// (51.67, 51.67).
		float bitMar = (bitmapWH - 2 * bitWH) / (2 + 1);
//		0 1 
//		2 3
		float x = (i % 2) * (bitWH + bitMar) + bitMar;
		float y = (i / 2) * (bitWH + bitMar) + bitMar;
		
		float[] result = new float[]{x, y};
		
		return result;
	}
	
	private static float[] offset2(int i, float bitmapWH,
			float bitmapWHOffset) {
		float bitWH = bitmapWH * bitmapWHOffset;
		// A single row centered vertically, with two tiles and three gaps across.
		float bitMarY = (bitmapWH - bitWH) / 2;
		float bitMarX = (bitmapWH - 2 * bitWH) / (2 + 1);
		float x = i * (bitWH + bitMarX) + bitMarX;
		float y = bitMarY;

		float[] result = new float[] { x, y };

		return result;
	}

	private static float[] offset1(int i, float bitmapWH,
			float bitmapWHOffset) {
		float bitWH = bitmapWH * bitmapWHOffset;
		// One tile centered on both axes: with 100 and 0.9 it starts at (5, 5).
		float bitMar = (bitmapWH - bitWH) / (1 + 1);
		float x = bitMar;
		float y = bitMar;

		float[] result = new float[] { x, y };

		return result;
	}
	
}
