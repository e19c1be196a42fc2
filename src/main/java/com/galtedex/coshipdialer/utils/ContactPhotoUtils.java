package com.galtedex.coshipdialer.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File names and crop requests for a head or background picture taken with the camera or picked
 * from the gallery. The camera writes into the public camera folder; the cropped copy goes to the
 * app's cache.
 */
public class ContactPhotoUtils {
	private static final String PHOTO_DATE_FORMAT = "'IMG'_yyyyMMdd_HHmmss";

	/**
	 * A new name for each picture, e.g. "ContactPhoto-IMG_20140102_030405.jpg".
	 */
	public static String generateTempPhotoFileName() {
		SimpleDateFormat dateFormat = new SimpleDateFormat(PHOTO_DATE_FORMAT, Locale.US);
		return "ContactPhoto-" + dateFormat.format(new Date()) + ".jpg";
	}

	/**
	 * Where the camera stores the picture of that name; the folder is made when missing.
	 */
	public static String pathForNewCameraPhoto(String fileName) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		dir.mkdirs();
		return new File(dir, fileName).getAbsolutePath();
	}

	/**
	 * Where the cropped copy of the picture of that name is written.
	 */
	public static String pathForCroppedPhoto(Context context, String fileName) {
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = context.getCacheDir();
		}
		dir.mkdirs();
		return new File(dir, fileName).getAbsolutePath();
	}

	/**
	 * A square crop of photoSize pixels written to croppedPhotoUri.
	 */
	public static void addGalleryIntentExtras(Intent intent, Uri croppedPhotoUri, int photoSize) {
		addGalleryIntentExtras(intent, croppedPhotoUri, photoSize, photoSize);
	}

	/**
	 * A crop of width x height pixels, in that aspect, written to croppedPhotoUri.
	 */
	public static void addGalleryIntentExtras(Intent intent, Uri croppedPhotoUri, int width, int height) {
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("crop", "true");
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra("aspectX", width);
		intent.putExtra("aspectY", height);
		intent.putExtra("outputX", width);
		intent.putExtra("outputY", height);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, croppedPhotoUri);
	}
}
