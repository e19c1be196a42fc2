package com.galtedex.coshipdialer.mms.transaction;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.galtedex.coshipdialer.DialerApplication;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.packet.PacketMessage;

import java.io.File;
import java.io.IOException;

/**
 * Start-up of the messaging code, and helpers shared by the SIM, free and group message screens:
 * the EXIF rotation of pictures, and (in CommonMethods) the default SMS app check, the bodies and
 * subjects of network messages, their prefixes, thumbnails and files.
 */
public class MmsModule {
	private static final String TAG = "MmsModule";

	/** Request code of the "become the default SMS app" screen. */
	public static final int REQUEST_DEFAULT_SMS_APP = 0x5301;

	private static Context sContext;

	private MmsModule() {
	}

	/**
	 * Called once by the application after start-up: readies the draft cache, the MMS download
	 * states and the MMS send rate record.
	 */
	public static void Init(Context context) {
		sContext = context.getApplicationContext();
		DraftCache.init(sContext);
		DownloadManager.init(sContext);
		RateController.init(sContext);
	}

	public static Context getContext() {
		return sContext != null ? sContext : DialerApplication.getApplication();
	}

	/**
	 * Clockwise rotation, in degrees (0, 90, 180 or 270), that the picture's EXIF orientation asks
	 * for. 0 when the file has none or cannot be read.
	 */
	public static int getDigree(String path) {
		int degree = 0;
		if (TextUtils.isEmpty(path)) {
			return degree;
		}
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			default:
				degree = 0;
				break;
			}
		} catch (IOException e) {
			Log.w(TAG, "getDigree: can't read exif of " + path + ", e=" + e);
		}
		return degree;
	}

	/**
	 * Returns the bitmap turned clockwise by degree. With no turn, a null bitmap or a failed turn
	 * the bitmap itself is returned; otherwise the source is recycled.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
		if (bitmap == null || degree % 360 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		try {
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			if (rotated != bitmap) {
				bitmap.recycle();
			}
			return rotated;
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "rotateBitmap: out of memory, keep the unturned bitmap");
			return bitmap;
		}
	}

	public static class CommonMethods {
		/** Separator of the fields of a network message's subject: type|thumbnail|original. */
		public static final String SUBJECT_SPLIT = "|";

		/**
		 * True when this app may write the phone's message store: from Android 4.4 on, only the
		 * default SMS app may.
		 */
		public static boolean CheckMsgSendEnable(Context context) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				return true;
			}
			String defaultApp = android.provider.Telephony.Sms.getDefaultSmsPackage(context);
			return context.getPackageName().equals(defaultApp);
		}

		/**
		 * Asks the user to make packageName the default SMS app. From an activity the answer
		 * comes back with REQUEST_DEFAULT_SMS_APP.
		 */
		public static void SetDefaultSmsApp(Context context, String packageName) {
			Intent intent = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				RoleManager roleManager = context.getSystemService(RoleManager.class);
				if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
					if (roleManager.isRoleHeld(RoleManager.ROLE_SMS)) {
						return;
					}
					intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS);
				}
			}
			if (intent == null) {
				intent = new Intent(android.provider.Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
				intent.putExtra(android.provider.Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName);
			}
			try {
				if (context instanceof Activity) {
					((Activity) context).startActivityForResult(intent, REQUEST_DEFAULT_SMS_APP);
				} else {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "SetDefaultSmsApp: no screen to change the default SMS app, e=" + e);
			}
		}

		/**
		 * The body shown for a network message: the text itself for text kinds, else a short
		 * label naming the kind of media.
		 */
		public static String GenerateMessageBodyByType(Context context, int type, String text) {
			int label;
			switch (type) {
			case PacketMessage.MessageType.MESSAGE_PICTURE:
				label = R.string.msg_type_picture;
				break;
			case PacketMessage.MessageType.MESSAGE_VOICE:
				label = R.string.msg_type_voice;
				break;
			case PacketMessage.MessageType.MESSAGE_VIDEO:
				label = R.string.msg_type_video;
				break;
			case PacketMessage.MessageType.MESSAGE_ATTACHMENT:
				label = R.string.msg_type_attachment;
				break;
			case PacketMessage.MessageType.MESSAGE_EXPRESSION_PICTURE:
				label = R.string.msg_type_expression;
				break;
			default:
				return text == null ? "" : text;
			}
			return context.getString(label);
		}

		/**
		 * The subject that stores a network message's media: "type|thumbnail|original". For a
		 * voice message the thumbnail field holds the length in seconds.
		 */
		public static String GenerateSubject(int type, String thumbnailPath, String originalPath) {
			return type + SUBJECT_SPLIT + thumbnailPath + SUBJECT_SPLIT + originalPath;
		}

		/**
		 * The subject of a received network message, taken from the packet fields its type uses.
		 */
		public static String GenerateSubject(PacketMessage message) {
			switch (message.nMessageType) {
			case PacketMessage.MessageType.MESSAGE_PICTURE:
				return GenerateSubject(message.nMessageType, message.strSmallPictureUrl, message.strPictureUrl);
			case PacketMessage.MessageType.MESSAGE_VOICE:
				return GenerateSubject(message.nMessageType, String.valueOf(message.nVoiceTime), message.strVoiceUrl);
			case PacketMessage.MessageType.MESSAGE_VIDEO:
				return GenerateSubject(message.nMessageType, message.strSmallPictureUrl, message.strVideoUrl);
			case PacketMessage.MessageType.MESSAGE_ATTACHMENT:
				return GenerateSubject(message.nMessageType, null, message.strAttachmentUrl);
			case PacketMessage.MessageType.MESSAGE_EXPRESSION_PICTURE:
				return GenerateSubject(message.nMessageType, null, message.strExpressionUrl);
			default:
				return GenerateSubject(message.nMessageType, null, null);
			}
		}

		/**
		 * Strips the prefix that marks a network message in the phone's message store.
		 */
		public static String FilterNetmsgPrefix(String body) {
			if (body == null) {
				return null;
			}
			String prefix = getContext().getString(R.string.msg_free_prefix);
			if (!TextUtils.isEmpty(prefix) && body.startsWith(prefix)) {
				return body.substring(prefix.length());
			}
			return body;
		}

		/**
		 * Drops the temporary-account prefix from an address or name, leaving the account number.
		 */
		public static String FilterTempAccountPrefix(String address) {
			if (address == null) {
				return null;
			}
			String prefix = getContext().getString(R.string.msg_prefix_temp_account);
			return address.replace(prefix, "");
		}

		/**
		 * Shows the temporary-account prefix of an address or name as its readable label.
		 */
		public static String AlterTempAccountPrefix(String address) {
			if (address == null) {
				return null;
			}
			Context context = getContext();
			String prefix = context.getString(R.string.msg_prefix_temp_account);
			return address.replace(prefix, context.getString(R.string.ecall_temp_id));
		}

		/**
		 * A thumbnail of width x height cut from the middle of the picture, upright by its EXIF
		 * orientation. Null when the file is no picture.
		 */
		public static Bitmap getImageThumbnail(String imagePath, int width, int height) {
			if (TextUtils.isEmpty(imagePath)) {
				return null;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagePath, options);
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return null;
			}
			int beWidth = width > 0 ? options.outWidth / width : 1;
			int beHeight = height > 0 ? options.outHeight / height : 1;
			options.inSampleSize = Math.max(1, Math.min(beWidth, beHeight));
			options.inJustDecodeBounds = false;
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeFile(imagePath, options);
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "getImageThumbnail: out of memory for " + imagePath);
				return null;
			}
			if (bitmap == null) {
				return null;
			}
			bitmap = rotateBitmap(bitmap, getDigree(imagePath));
			return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		}

		public static boolean IsFileExist(String path) {
			return !TextUtils.isEmpty(path) && new File(path).exists();
		}

		/**
		 * Deletes the file, or the folder with everything in it.
		 */
		public static boolean DeleteFiles(String path) {
			if (TextUtils.isEmpty(path)) {
				return false;
			}
			return deleteRecursively(new File(path));
		}

		private static boolean deleteRecursively(File file) {
			if (!file.exists()) {
				return false;
			}
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteRecursively(child);
				}
			}
			return file.delete();
		}
	}
}
