/*
 * Parses the pipe-separated subject of a media message and manages the files it points to. Picture
 * subjects have three fields (type 1, thumbnail, big image) and voice subjects have three or four
 * (type 2, length, then the path last). isPic and isYuYin check that shape, and the getters pull
 * single fields out of it. cleanMedia deletes a message's files only when isInMediaRoot places
 * them under MessUtil.PATH_SD_ROOT, and it prunes emptied folders; the other clean methods clear
 * thread or account folders. The rest are helpers for file names, unique names and copying.
 */
package com.galtedex.coshipdialer.mms;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.galtedex.coshipdialer.utils.NetUtils;
import com.galtedex.coshipdialer.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 * 处理彩信多媒体相关的工具类
 */
public class MediaUtil {
	private static final String TAG = MediaUtil.class.getSimpleName();
	private MediaUtil() {
	}
	/*
	 * 由sub获得大图的url,进行网络下载
	 */
	public static String getImgUrl(String msubject) {
		// Expects a picture subject: the third field is the big image URL, and a subject with
		// fewer than three fields throws ArrayIndexOutOfBoundsException.
		String[] spl = msubject.split(SPLIT_CHAR_REGEX);
		return spl[2];
	}
	/*
	 * 得到图片的文件名: GUID加原文件的扩展名(默认.jpg)
	 */
	public static String getFileName(String url) {
		String prefix = ".jpg";
		
		int subIdx = url.lastIndexOf("/");
		String suffer = url.substring(subIdx + 1);
		int idex = suffer.lastIndexOf(".");
		if(idex != -1){
			prefix = suffer.substring(idex);
		}
		
		String fname = Utils.getGUID() + prefix;
		return fname;
	}
	/*
	 * 区别图片与音频
	 * ----音频----
	 *	音频subject:2|长度|null|路径
	 *	----图片----
	 *	图片subject:1|缩略图url|大图url
	 */
	public static boolean isPic(String msubject){
		if (TextUtils.isEmpty(msubject)) {
			return false;
		}
		// String.split drops trailing empty fields, so "1|thumb|" yields two fields and is not a
		// picture.
		String[] spl = msubject.split(SPLIT_CHAR_REGEX);
		if ((spl.length == 3) 
				&& ("1".equals(spl[0])) 
				&& (!TextUtils.isEmpty(spl[2]))) {
			return true;
		}
		return false;
	}
	/*
	 * 区别图片与音频
	 * ----音频----
	 *	音频subject:2|长度|null|路径
	 *	----图片----
	 *	图片subject:1|缩略图url|大图url
	 */
	public static boolean isYuYin(String msubject){
		if (TextUtils.isEmpty(msubject)) {
			return false;
		}
		String[] spl = msubject.split(SPLIT_CHAR_REGEX);
		// Three fields look like "2|5|/p.amr"; four fields look like "2|5|null|/p.amr", with the
		// path in the last field.
		if ((spl.length == 3) && ("2".equals(spl[0])) && (!TextUtils.isEmpty(spl[2]))) {
			return true;
		}
		if ((spl.length == 4) && ("2".equals(spl[0])) && (!TextUtils.isEmpty(spl[3]))) {
			return true;
		}
		return false;
	}
	/*
	 * 由sub得到缩略图的url.
	 */
	public static String getThumbnail(String msubject){
		// Returns null, after logging an error, for anything that is not a picture subject.
		String thumb = null;
		if (!isPic(msubject)) {
			Log.e(TAG, " wrong msg");
		}else{
			String[] spl = msubject.split(SPLIT_CHAR_REGEX);
			return spl[1];
		}
		return thumb ;
	}
	/*
	 * 根据图片的sub: 是否已下载.
	 * 
	 */
	public static boolean hasDownloaded(String subject){
		if (!isPic(subject)) {
			Log.e(TAG, " =====wrong msg=====");
			return false;
		}
		
		//如果大图的url 含有 /mnt/sdcard/，则已经下载过了.
		String[] spl = subject.split(SPLIT_CHAR_REGEX);
		String prefix = Environment.getExternalStorageDirectory().getPath();
		// A big-image field that is a local path under /mnt/sdcard/ or under the external storage
		// root counts as downloaded; a remote URL does not.
		if ( !TextUtils.isEmpty(spl[2])
				&&
				( spl[2].startsWith("/mnt/sdcard/")
				|| spl[2].startsWith(prefix)) ) {
			return true;
		}
		return false;
	}
	/*
	 * 根据图片的sub: 是否删除原图.
	 * 不是发出的消息才删
	 */
	public static boolean isDelYuanTu(String subject,int boxId) {
		if (!isPic(subject)) {
			Log.e(TAG, " =====wrong msg=====");
			return false;
		}
		// Only pictures of messages that MessageItem.isOutMessage does not mark as outgoing have
		// their original removed.
		return !MessageItem.isOutMessage(boxId);
	}
	/**
	 * 返回图片的原图的路径
	 */
	public static String getImgDowned(String subject){
		if (!isPic(subject)) {
			Log.e(TAG, " wrong msg");
			return null;
		}
		
		String[] spl = subject.split(SPLIT_CHAR_REGEX);
		String fur = spl[2];
		return fur;
	}
	/**
	 * split takes a regular expression, and a bare | would match the empty string between every
	 * character, so the bar is wrapped in a character class. SPLIT_CHAR_STRING is the literal used
	 * for plain searches such as lastIndexOf.
	 */
	public static final String SPLIT_CHAR_REGEX = "[|]" ;
	public static final String SPLIT_CHAR_STRING = "|" ;
	/*
	 * 返回音频的路径.
	 */
	public static String getVoicePath(String msubject){
		Log.e(TAG, "========msubject error========" + msubject);
		String[] spl = msubject.split(SPLIT_CHAR_REGEX);
		int last = msubject.length();
		String tmp = null;
		// With three fields the text after the last bar is returned, and with four the fourth
		// field is returned. Any other field count gives null.
		if (spl.length == 3) {
			int idx = msubject.lastIndexOf(MediaUtil.SPLIT_CHAR_STRING, last);
			tmp = msubject.substring(idx + 1);
		}else if(spl.length == 4){
			tmp = spl[3];
		}
		return tmp;
	}
	/*
	 * 返回长度.
	 */
	public static String getVoiceLen(String msubject){
		String[] spl = msubject.split(SPLIT_CHAR_REGEX);
		String len = "";
		try {
			Integer.parseInt(spl[1]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A length that is missing, literally "null" or empty becomes "". For example,
		// "2|12|null|/v.amr" gives "12". The subject needs at least two fields.
		if ("null".equals(spl[1]) || TextUtils.isEmpty(spl[1])) {
			len = "";
		}else{
			len = spl[1];
		}
		Log.d(TAG, "====len===" + len);
		return len;
	}
	/*
	 * 返回缩率图的路径
	 */
	public static String getImgNail(String msubject){
		String[] spl = msubject.split(SPLIT_CHAR_REGEX);
		String nail = "";
		if ("null".equals(spl[1]) || TextUtils.isEmpty(spl[1])) {
			nail = "";
		}else{
			nail = spl[1];
		}
		Log.d(TAG, "====imgNail===" + nail);
		return nail;
	}
	/*
	 * 得到原图路径
	 */
	public static String getImgBig(String msubject) {
		String[] spl = msubject.split(SPLIT_CHAR_REGEX);
		String itnail = "";
		// Only a big-image path under MessUtil.PATH_SD_ROOT is returned. A remote URL or "null"
		// gives "", which cleanMedia treats as nothing to delete.
		if ("null".equals(spl[2]) || TextUtils.isEmpty(spl[2])) {
			itnail = "";
		}else if(spl[2].startsWith(MessUtil.PATH_SD_ROOT)){
			itnail = spl[2];
		}
		Log.d(TAG, "====getImgBig===" + itnail);
		return itnail;
	}

	/*
	 * 删除对应消息相关的文件
	 */
	public static void cleanMedia(String subject,int type){
		Log.d(TAG, "=====clean file===" + subject);
		// The thumbnail is deleted only when it lies under the media root, and its folder is
		// pruned only when that delete succeeds.
		if (isPic(subject)) {//图片
			String tthum = MediaUtil.getImgNail(subject);
			File thumf = new File(tthum);
			if (isInMediaRoot(tthum) && thumf.delete()) {
				String folder = tthum.substring(0, tthum.lastIndexOf("/"));
				delEmptyFolder(folder);
			}
			//删对应原图
			if (isDelYuanTu(subject, type)) {
				String tp = MediaUtil.getImgBig(subject);
				if (TextUtils.isEmpty(tp) || !isInMediaRoot(tp)) {
				}else {
					File fi = new File(tp);
					if (fi.delete()) {
						String folder = tp.substring(0, tp.lastIndexOf("/"));
						delEmptyFolder(folder);
					}
				}
			}
		}else if (isYuYin(subject)) {
			// Voice files are removed without pruning their folder.
			String tpre = getVoicePath(subject);
			if (isInMediaRoot(tpre)) {
				File file = new File(tpre);
				file.delete();
			}
		}
	}
	/*
	 * 路径是否位于本应用的存储目录之下
	 */
	private static boolean isInMediaRoot(String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		try {
			// Canonical paths resolve .. and symbolic links, so root/../x is rejected. Appending
			// the separator stops a sibling such as rootX, or the root itself, from matching.
			String root = new File(MessUtil.PATH_SD_ROOT).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(root + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	/*
	 * 删除本目录及上层空目录
	 */
	private static void delEmptyFolder(String folder) {
		File file = new File(folder);
		String parentF  = file.getParentFile().getPath();
		
		File[] files = file.listFiles();
		if (files == null) {
			file.delete();
			delEmptyFolder(parentF);
		}else{
			int c = files.length;
			// Climbing stops at the first folder that still has entries, lies outside the media
			// root or fails to delete.
			if (c == 0 && isInMediaRoot(folder) && file.delete()) {
				delEmptyFolder(parentF);
			}
		}
	}

	/*
	 * 删除存放在本地名字为 thId的文件夹中的相关文件
	 */
	public static void cleanThreadMedia(String thid){
		Log.d(TAG, "=====clean th===" + thid);
		String exf = MessUtil.pathCat(MessUtil.PATH_MESS,thid);
		File file = new File(exf);
		deleteDirOrFile(file);
	}
	/*
	 * 与用户的所有交谈文件，全删除
	 * */
	public static void cleanReceiverMedia(String account){
		// Targets the account folder under PATH_RECEIVE and hands it to deleteDirOrFile, so that
		// method's search under the mess folder applies.
		String path = MessUtil.pathCat(MessUtil.PATH_RECEIVE, account);
		File file = new File(path);
		deleteDirOrFile(file);
	}
	/*
	 * receiver file
	 */
	public static void cleanReceiveMedia(String phone){
		// Goes through deleteRecevierFile, which removes only the Attachment contents of the
		// account folder and then the folder itself if it is left empty.
		String acc = "" + NetUtils.getAccount(phone);
		Log.d(TAG, "=====clean_account==" + acc);
		if (TextUtils.isEmpty(acc)) {
			Log.d(TAG, "===acc register?====");
		}else{
			String path = MessUtil.pathCat(MessUtil.PATH_RECEIVE, acc);
			File file = new File(path);
			deleteRecevierFile(file);
		}
	}
	/*
	 * clean dir_files
	 */
	public static void deleteDirOrFile(File file) {
		String absolutePath = file.getAbsolutePath();
		// The path is cut right after the first "eCall" (5 characters), so "/sdcard/eCall/mess/42"
		// gives "/sdcard/eCall", whose "mess" child is then searched for the target.
		int endIndex = absolutePath.indexOf("eCall") + 5;
		String relpath = absolutePath.substring(0, endIndex);
		File mfile = new File(relpath);
		if (mfile.isDirectory()) {
			File[] farr = mfile.listFiles();
			if (farr != null) {
				for (int i = 0; i < farr.length; i++) {
					String name = farr[i].getName();
					if (name.equals("mess")) {
						deleteDirOrFile2(farr[i], absolutePath);
					}
				}
			}
		}
	}

	/** 刪除檔案或資料夾 */
	public static void deleteDirOrFile2(File file, String absolutePath) {
		// Deletes plain files in this folder, including files lying directly in the starting
		// folder. It descends only into the subfolder equal to absolutePath, so the target is
		// reached only when it is a direct child of the first folder. Folders themselves are never
		// deleted here.
		if (file.isDirectory()) {// 刪除目前資料夾中檔案
			File[] farr = file.listFiles();
			if (farr != null) {
				for (int i = 0; i < farr.length; i++) {
					if (farr[i].isDirectory()) {
						String path = farr[i].getAbsolutePath();
						if (path.equals(absolutePath)) {
							deleteDirOrFile2(farr[i], absolutePath);
						}
					} else {
						boolean bo = farr[i].delete();
						Log.e(TAG, farr[i].getName() + "delete() : " + bo);
					}
				}
			}
		} else {// 刪除目前檔案
			file.delete();
		}
	}

	/*
	 * clean receiver file
	 */
	public static void deleteRecevierFile(File file) {
		String absolutePath = file.getAbsolutePath();
		// Same cut as deleteDirOrFile, but the child searched is "Message".
		int endIndex = absolutePath.indexOf("eCall") + 5;
		String relpath = absolutePath.substring(0, endIndex);
		File mfile = new File(relpath);
		if (mfile.isDirectory()) {
			File[] farr = mfile.listFiles();
			if (farr != null) {
				for (int i = 0; i < farr.length; i++) {
					String name = farr[i].getName();
					if (name.equals("Message")) {
						deleteReceiverFile2(farr[i], absolutePath);
					}
				}
			}
		}
	}

	public static void deleteReceiverFile2(File file, String absolutePath) {
		// Unlike deleteDirOrFile2, loose files are left alone; only the subfolder equal to
		// absolutePath is passed to deleFile.
		if (file.isDirectory()) {// 刪除目前資料夾中檔案
			File[] farr = file.listFiles();
			if (farr != null) {
				for (int i = 0; i < farr.length; i++) {
					if (farr[i].isDirectory()) {
						String path = farr[i].getAbsolutePath();
						if (path.equals(absolutePath)) {
							File tparr = farr[i];
							deleFile(tparr);
						}
					}
				}
			}

		}
	}

	/** 刪除檔案或資料夾 */
	public static void deleFile(File file) {
		// Empties and removes the Attachment subfolder, then deletes the folder itself.
		// File.delete succeeds on a folder only once it is empty, so any other entries keep the
		// folder in place.
		File[] files = file.listFiles();
		for (int i = 0; i < files.length; i++) {
			String name = files[i].getName();
			if ("Attachment".equals(name)) {
				File[] ffs = files[i].listFiles();
				for (int j = 0; j < ffs.length; j++) {
					ffs[j].delete();
				}
				files[i].delete();
			}
		}
		file.delete();
	}
	/*
	 * 得到这段完整的路径的FILENAME
	 */
	public static String trimFilename(String tmp){
		String tf = null;
		// "/a/b/c.jpg" gives "c.jpg"; a path with no separator logs an error and returns null.
		int lastIndexOf = tmp.lastIndexOf(File.separator);
		if (lastIndexOf == -1) {
			Log.e(TAG, "====fullpath error==");
		}else {
			tf = tmp.substring(lastIndexOf + 1);
		}
		Log.d(LogD.Temp, "======trimf========" + tf);
		return tf;
	}
	
	/*
	 * 在dir中生成一个不重名的图片文件名
	 */
	public static String makePicName(String oldfle, String dir) {
		int i = 0;
		String fname = null;
		do {
			String pref = null;
			String suffer = null;
			// Splits at the first dot, so "img.v2.jpg" tries "img_0.v2.jpg", then "img_1.v2.jpg"
			// and so on, until no such file exists in dir. The returned path is absolute.
			int idex = oldfle.indexOf(".");
			if (idex == -1) {
				pref = oldfle;
				Log.w(TAG, "====oldfle==" + oldfle);
			} else {
				pref = oldfle.substring(0, idex);
				suffer = oldfle.substring(idex);
			}
			fname = pref + "_" + i + suffer;
			System.out.println(fname);
			i++;// 0开始递增
		} while (new File(MessUtil.pathCat(dir, fname)).exists());
		
		String fullpath = MessUtil.pathCat(dir, fname);
		File f = new File(fullpath);
		return f.getAbsolutePath();
	}

	/** 复制单个文件
	 * @param oldPath String 原文件路径 如：c:/fqf.txt
	 * @param newPath String 复制后路径 如：f:/fqf.txt
	 * @return boolean
	 */
	public static boolean copyFile(String oldPath,String newPath) {
		InputStream inStream = null;
		FileOutputStream outStream = null;
		try {
			int bytesum = 0;
			int byteread = 0;
			File oldfile = new File(oldPath);
			// A missing source returns false before any stream is opened.
			if (!oldfile.exists()) { //文件不存在时
				Log.e(TAG, "=======copyFile noexist===");
				return false;
			}
			inStream = new FileInputStream(oldPath); //读入原文件
			// FileOutputStream creates newPath or truncates an existing file there.
			outStream = new FileOutputStream(newPath);
			// Copies in 1444-byte chunks. Any exception makes the method return false, and the
			// finally block closes both streams in every case.
			byte[] buffer = new byte[1444];
			while ( (byteread = inStream.read(buffer)) != -1) {
				bytesum += byteread; //字节数 文件大小
				outStream.write(buffer, 0, byteread);
			}
			Log.d(TAG, "=======copyFile newPath===" + newPath);
			return true; 
		}
		catch (Exception e) {
			System.out.println("\ufffd\ufffd\ufffd\ufffd\ufffd\u013c\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			e.printStackTrace();

		}finally{
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;

	}

}
