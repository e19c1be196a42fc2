package com.galtedex.coshipdialer.mms;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;

import com.galtedex.coshipdialer.DialerApplication;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.group.GroupMessageItem;
import com.galtedex.coshipdialer.mms.free.DraftCacheFree;
import com.galtedex.coshipdialer.mms.transaction.MmsConfig;
import com.galtedex.coshipdialer.utils.NetUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers shared by the message screens: the folders on the SD card that hold message media,
 * bitmaps, emoticon text, message prefixes and account checks.
 */
public class MessUtil {
	private static final String TAG = MessUtil.class.getSimpleName();

	/** Root of the app's files on the SD card, e.g. /sdcard/eCall/. */
	public static final String PATH_SD_ROOT = Environment.getExternalStorageDirectory().getPath()
			+ File.separator + "eCall" + File.separator;
	/** Media sent in phone conversations, one folder per thread: PATH_MESS + thread id + "/". */
	public static final String PATH_MESS = PATH_SD_ROOT + "mess" + File.separator;
	/** Downloads of messages that have no thread yet. */
	public static final String PATH_MESS_NOTHREAD = PATH_MESS + "nothread" + File.separator;
	/** Pictures the user saves from a conversation. */
	public static final String PATH_MESS_DOWNLOAD = PATH_SD_ROOT + "download" + File.separator;
	/** Pictures scaled down before they are sent in a phone conversation. */
	public static final String PATH_MESS_SEND_MAKEPIC = PATH_MESS + "make" + File.separator;
	/** Files received from an account: PATH_RECEIVE + account + "/" (written by the net layer). */
	public static final String PATH_RECEIVE = PATH_SD_ROOT + "Message" + File.separator;
	/** Media of group chats, one folder per thread. */
	public static final String PATH_MESS_Group = PATH_SD_ROOT + "group" + File.separator;

	/** Size of the thumbnail sent with a picture. */
	public static final int NAIL_WID = 160;
	public static final int NAIL_HEIGHT = 160;

	/** Emoticon tags in message text, e.g. "[smile]". */
	public static final String EMO_REGEX = "\\[\\S+?\\]";

	/** Free (account to account) conversations. */
	public static class Free {
		/** Sent and downloaded media of free threads: PATH_MESS_FREE + thread id + "/". */
		public static final String PATH_MESS_FREE = PATH_SD_ROOT + "free" + File.separator;
		/** Pictures scaled down before they are sent in a free conversation. */
		public static final String PATH_MESS_FREE_make = PATH_MESS_FREE + "make" + File.separator;

		/**
		 * Deletes the files of one message: thumbnail and voice recordings, and the picture
		 * itself only when it was received (a sent picture is the user's own photo). Emoticons
		 * point into the emoticon packs and stay.
		 */
		public static void cleanMedia(GroupMessageItem item) {
			if (item == null) {
				return;
			}
			if (item.isPic()) {
				deleteOwnFile(item.getImgNail());
				if (!item.isOutMess()) {
					deleteOwnFile(item.getImgPath());
				}
			} else if (item.isYuyin()) {
				deleteOwnFile(item.getVoicePath());
			}
		}

		/** Deletes everything received from the account of this phone number. */
		public static void cleanReceiveMedia(String phone) {
			long account = NetUtils.getAccount(phone);
			if (!isValidACount(account)) {
				Log.d(TAG, "==cleanReceiveMedia no account==" + phone);
				return;
			}
			deleteDir(new File(PATH_RECEIVE + account));
		}

		/** Deletes the media folder of a free thread. */
		public static void cleanSendMediaForConv(String thid) {
			if (TextUtils.isEmpty(thid)) {
				return;
			}
			deleteDir(new File(PATH_MESS_FREE + thid));
		}
	}

	/** Group conversations. */
	public static class GroupUtil {
		public static final String PATH_MESS_GroupRoot = PATH_MESS_Group;
		public static final String PATH_MESS_Group_make = PATH_MESS_Group + "make" + File.separator;
	}

	/** Screen size recorded by getWHForAct; decodeBitmap scales pictures down to it. */
	private static int sScreenW;
	private static int sScreenH;

	/**
	 * Joins a folder and a name with exactly one separator: ("/a/", "b") and ("/a", "b") both
	 * give "/a/b".
	 */
	public static String pathCat(String dir, String name) {
		if (TextUtils.isEmpty(dir)) {
			return name;
		}
		if (TextUtils.isEmpty(name)) {
			return dir;
		}
		boolean endSep = dir.endsWith(File.separator);
		boolean beginSep = name.startsWith(File.separator);
		if (endSep && beginSep) {
			return dir + name.substring(1);
		}
		if (endSep || beginSep) {
			return dir + name;
		}
		return dir + File.separator + name;
	}

	/**
	 * Writes the bitmap as PNG, creating the folders. Returns false when there is no bitmap or
	 * the file cannot be written.
	 */
	public static boolean saveMyBitmap(String path, Bitmap bitmap) {
		if (bitmap == null || TextUtils.isEmpty(path)) {
			return false;
		}
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			return true;
		} catch (IOException e) {
			Log.e(TAG, "saveMyBitmap failed: " + path, e);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** Records the activity's screen size for decodeBitmap. */
	public static void getWHForAct(Activity act) {
		DisplayMetrics dm = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(dm);
		sScreenW = dm.widthPixels;
		sScreenH = dm.heightPixels;
	}

	/**
	 * Decodes a picture, halving it until it fits the recorded screen size (the whole picture
	 * when no size was recorded). Null when the file is missing or no picture.
	 */
	public static Bitmap decodeBitmap(String path) {
		if (TextUtils.isEmpty(path) || !new File(path).exists()) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		if (sScreenW > 0 && sScreenH > 0) {
			while (opts.outWidth / (sample * 2) >= sScreenW || opts.outHeight / (sample * 2) >= sScreenH) {
				sample *= 2;
			}
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		try {
			return BitmapFactory.decodeFile(path, opts);
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "decodeBitmap out of memory: " + path);
			return null;
		}
	}

	/** Decodes a picture at its own size; null when the file is missing or no picture. */
	public static Bitmap decodeBitmapDef(String path) {
		if (TextUtils.isEmpty(path) || !new File(path).exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * The drawable resource with this name ("emoji_01" or "emoji_01.png"), or
	 * IconManager.NOFOUND_DRAWALE_ID.
	 */
	public static int getDrawableId(Context c, String name) {
		if (TextUtils.isEmpty(name)) {
			return IconManager.NOFOUND_DRAWALE_ID;
		}
		int dot = name.indexOf('.');
		String res = dot > 0 ? name.substring(0, dot) : name;
		return c.getResources().getIdentifier(res, "drawable", c.getPackageName());
	}

	/** Size in pixels an emoticon is drawn at inside text. */
	public static Point getEmoWH() {
		int px = (int) (24 * Resources.getSystem().getDisplayMetrics().density + 0.5f);
		return new Point(px, px);
	}

	/**
	 * Message text with each emoticon tag of the first emoticon category shown as its picture.
	 */
	public static CharSequence handMsgText(String text, Context c) {
		if (TextUtils.isEmpty(text)) {
			return text == null ? "" : text;
		}
		List<IconManager.Cate> clist = IconManager.getCateInfo(c);
		if (isEmpty(clist)) {
			return text;
		}
		return getExpressionString(clist.get(0), c, text, EMO_REGEX);
	}

	/**
	 * Replaces every match of regex that is an icon of the category by an image span of that
	 * icon; other matches stay text.
	 */
	public static CharSequence getExpressionString(IconManager.Cate cate, Context c, CharSequence text, String regex) {
		if (TextUtils.isEmpty(text)) {
			return text;
		}
		SpannableString span = new SpannableString(text);
		Point wh = getEmoWH();
		Matcher m = Pattern.compile(regex).matcher(text);
		while (m.find()) {
			int id = IconManager.findPicIDbyKey(cate, m.group(), c);
			if (id == IconManager.NOFOUND_DRAWALE_ID) {
				continue;
			}
			Drawable d = c.getResources().getDrawable(id);
			d.setBounds(0, 0, wh.x, wh.y);
			span.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE), m.start(), m.end(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return span;
	}

	public static boolean isEmpty(List<?> list) {
		return list == null || list.isEmpty();
	}

	/** True for a non-empty string of digits, e.g. "13800138000". */
	public static boolean isNum(String s) {
		return !TextUtils.isEmpty(s) && TextUtils.isDigitsOnly(s);
	}

	/** True for a registered account id; NetUtils gives 0 or less for a number with none. */
	public static boolean isValidACount(long account) {
		return account > 0;
	}

	/** True for the address of a temporary account (the temp-account prefix and its id). */
	public static boolean isTempAccout(String address) {
		if (TextUtils.isEmpty(address)) {
			return false;
		}
		String prefix = DialerApplication.getApplication().getString(R.string.msg_prefix_temp_account);
		return address.startsWith(prefix);
	}

	/**
	 * Text added to a free message that the SMS centre passes on as an SMS: a note and the
	 * user's signature.
	 */
	public static String getPrefixForCenter() {
		String sign = MmsConfig.getSmsSignature();
		return DialerApplication.getApplication().getString(R.string.mms_sendtosmscenter_prefix)
				+ (sign == null ? "" : sign);
	}

	/** The text without the prefix that marks a free message in the phone's message store. */
	public static CharSequence removeMsgPrefix(CharSequence text) {
		if (text == null) {
			return null;
		}
		return movePrefix(text.toString(), DialerApplication.getApplication());
	}

	/** Same as removeMsgPrefix, with the context to read the prefix from. */
	public static String movePrefix(String body, Context c) {
		if (body == null) {
			return null;
		}
		String prefix = c.getString(R.string.msg_free_prefix);
		if (!TextUtils.isEmpty(prefix) && body.startsWith(prefix)) {
			return body.substring(prefix.length());
		}
		return body;
	}

	/**
	 * Cuts text into pieces of at most max characters, e.g. 150 characters with max 64 give
	 * pieces of 64, 64 and 22. Empty text gives one empty piece.
	 */
	public static String[] splitForMax(String text, int max) {
		if (text == null) {
			text = "";
		}
		if (max <= 0 || text.length() <= max) {
			return new String[] { text };
		}
		List<String> parts = new ArrayList<String>();
		for (int i = 0; i < text.length(); i += max) {
			parts.add(text.substring(i, Math.min(text.length(), i + max)));
		}
		return parts.toArray(new String[parts.size()]);
	}

	public static String searilizeRecipents(CharSequence delimiter, Iterable<String> recipients) {
		return TextUtils.join(delimiter, recipients);
	}

	/**
	 * Re-reads which free threads hold drafts, in the background, so the conversation list shows
	 * the draft marks of the screen just left.
	 */
	public static void updateCacheThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				DraftCacheFree.getInstance().refresh();
			}
		}, "MessUtil.updateCacheThread").start();
	}

	/** Deletes a file, but only one inside the app's folders and not in the emoticon packs. */
	private static void deleteOwnFile(String path) {
		if (!isOwnPath(path)) {
			return;
		}
		File f = new File(path);
		if (f.isFile() && !f.delete()) {
			Log.w(TAG, "cannot delete " + path);
		}
	}

	private static boolean isOwnPath(String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		try {
			String root = new File(PATH_SD_ROOT).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(root + File.separator)
					&& !target.startsWith(root + File.separator + "emotion");
		} catch (IOException e) {
			return false;
		}
	}

	/** Deletes a folder of the app's own with everything in it. */
	private static void deleteDir(File dir) {
		if (!isOwnPath(dir.getPath()) || !dir.exists()) {
			return;
		}
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					deleteDir(f);
				} else {
					f.delete();
				}
			}
		}
		dir.delete();
	}
}
