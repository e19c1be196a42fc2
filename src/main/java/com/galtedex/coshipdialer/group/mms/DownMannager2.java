/*
 * Tracks image downloads keyed by message id. addDownTask records the view to notify and a
 * DownData holding the target path, then hands a request to NetUtils. The callback registered in
 * the constructor receives state packets, updates progress or finishes the task, and posts view
 * updates to mhandler. Both maps are shared between callers and the callback thread and are only
 * touched while holding this instance's monitor. unregist detaches the callback, and setDownDir
 * must be called before any task with a positive thread id.
 */
package com.galtedex.coshipdialer.group.mms;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.callback.IFileDownloadCallback;
import com.galtedex.coshipdialer.mms.MediaUtil;
import com.galtedex.coshipdialer.mms.MessUtil;
import com.galtedex.coshipdialer.mms.view.MessageBox;
import com.galtedex.coshipdialer.packet.PacketFileDownload;
import com.galtedex.coshipdialer.packet.PacketFileDownloadState;
import com.galtedex.coshipdialer.utils.FileUtils;
import com.galtedex.coshipdialer.utils.NetUtils;

import java.io.File;
import java.util.HashMap;

public class DownMannager2 {
	
	private Context mc;
	private Handler mhandler;
	private static final String TAG = DownMannager2.class.getSimpleName();
	/**
	 * Message id to the view that receives progress; a present key means a task is active, and
	 * addDownTask ignores a second request for it.
	 */
	private HashMap<Long, MessViewIterface> map;
	/**
	 * Keyed by gettoken(msgid), the decimal text of the message id; holds the target path and the
	 * last reported percent.
	 */
	private HashMap<String, DownData> dataMap;
	/**
	 * Sentinel from getTaskProgress when either map has no entry for the message.
	 */
	private static final int PROGRESS_NOEXIST = -100;
	
	public interface MessViewIterface {
		public void setProgressFinish(long msgid, boolean suc, String path);
		
		public void setProgress(long msgid, int progress);
		
		public String getImgUrl();
		
		public long getMsgid();
		
		public long getThreadId();
	}
	
	public static class DownData {
		int progress;
		String fullname;
		
		public DownData(String fullName) {
			this.fullname = fullName;
		}
	}
	
	public DownMannager2(Context context) {
		this.mc = context;
		// The no-argument Handler binds to the constructing thread's Looper, so every posted view
		// update runs on that thread.
		mhandler = new Handler();
		map = new HashMap<Long, MessViewIterface>();
		dataMap = new HashMap<String, DownData>();
		NetUtils.registerFileDownloadCallback(callback);
	}
	
	/**
	 * Example: msgid 42 and thid 7 give token "42" and a file under getDownDir() + "7/" named
	 * after the URL.
	 */
	public synchronized void addDownTask(long msgid, MessViewIterface mv, long thid) {
		final String token = gettoken(msgid);
		Log.d(TAG, "===========reqpic======");
		if (map.containsKey(msgid)) {
			Log.w(TAG, "===========reqpic ignore" + msgid);
			return;
		}
		map.put(msgid, mv);
		final PacketFileDownload packinfo = new PacketFileDownload();
		packinfo.strFileDownloadID = token;
		packinfo.strUrl = mv.getImgUrl();
		String fullFileName = createFileName(thid, MediaUtil.getFileName(packinfo.strUrl));
		packinfo.strFileName = fullFileName;
		final DownData downData = new DownData(fullFileName);
		dataMap.put(token, downData);
		Log.d(TAG, "======packinfo==" + packinfo.strUrl);
		Log.d(TAG, "======packinfo==" + packinfo.strFileName);
		
		// Both maps are filled before the request goes out, so the callback can find this token
		// whichever thread it arrives on.
		NetUtils.download(packinfo);
	}
	
	/**
	 * Packets for tokens missing from dataMap are dropped, including those of tasks that have
	 * already finished or failed.
	 */
	IFileDownloadCallback callback = new IFileDownloadCallback.Stub() {

		// States: 0 = finished, 1 = failed, 2 = in progress
		@Override
		public void onFileDownloadStateChanged(PacketFileDownloadState state1)
				throws RemoteException {
			final PacketFileDownloadState t = state1;
			final String tok = state1.strFileDownloadID;
			synchronized (DownMannager2.this) {
			if (!dataMap.containsKey(tok)) {
				return;
			}
			// The view is captured before the maps are cleared, so the posted runnable still has
			// it once the entries are gone.
			final MessViewIterface mv = map.get(getID(tok));
			if (t.nFileDownloadState == 0) {
				String mfullFileName = dataMap.get(tok).fullname;
				// The downloaded file is converted in place from Base64 to binary before success
				// is reported with its path.
				FileUtils.Base64FileToBinFile(mfullFileName);
				final String thumbnailPath = null;
				final String origPicPath = mfullFileName;
				Log.d(TAG, "==========thumbnailPath======" + thumbnailPath + "===" + origPicPath);
				getID(tok);
				// Entries are removed at once so later packets for this token are dropped; the
				// runnable's second removal finds nothing, and HashMap.remove on a missing key
				// does nothing.
				map.remove(getID(tok));
				dataMap.remove(tok);
				mhandler.post(new Runnable() {
					
					@Override
					public void run() {
						long tid = getID(tok);
						synchronized (DownMannager2.this) {
							map.remove(tid);
							dataMap.remove(tok);
						}
						Log.d(TAG, "====downsuccess========" + tid);
						mv.setProgressFinish(getID(tok), true, origPicPath);
					}
				});
			} else if (t.nFileDownloadState == 2) {
				int progress = t.nFileDownloadPercent;
				// Storing the percent lets getTaskProgress answer for a view that rebinds through
				// checkDownTask.
				dataMap.get(tok).progress = progress;
				Log.d(TAG, "===up percent========" + progress);
				mhandler.post(new Runnable() {
					
					@Override
					public void run() {
						mv.setProgress(getID(tok), t.nFileDownloadPercent);
					}
				});
			} else if (t.nFileDownloadState == 1) {
				final String mfullFileName = dataMap.get(tok).fullname;
				File f = new File(mfullFileName);
				// The partial file is deleted on failure, but its path is still handed to the view
				// with suc false.
				if (f.exists()) f.delete();
				map.remove(getID(tok));
				dataMap.remove(tok);
				mhandler.post(new Runnable() {
					
					@Override
					public void run() {
						long tid = getID(tok);
						synchronized (DownMannager2.this) {
							map.remove(tid);
							dataMap.remove(tok);
						}
						Log.d(TAG, "====downfail========" + tid);
						MessageBox.shortShow(mc, R.string.mms_down_img_failed);
						mv.setProgressFinish(getID(tok), false, mfullFileName);
					}
				});
			}
			}
		}
	};
	
	/**
	 * Rebinds a new view to a running task so later callbacks reach it. The put happens even when
	 * no DownData exists, and a later addDownTask for this id then returns early.
	 */
	public synchronized void checkDownTask(long msgid, MessViewIterface mv) {
		String token = gettoken(msgid);
		map.put(msgid, mv);
		DownData data = dataMap.get(token);
		if (data == null) {
			Log.e(TAG, "====data errr=======" + data);
		}
	}
	
	/**
	 * Example: an active task at 37 percent returns 37, and an unknown id returns -100.
	 */
	public synchronized int getTaskProgress(long msgid) {
		if (map.containsKey(msgid)) {
			DownData data = dataMap.get(gettoken(msgid));
			return data == null ? PROGRESS_NOEXIST : data.progress;
		} else {
			return PROGRESS_NOEXIST;
		}
	}
	
	/**
	 * gettoken and getID are inverses: 42 becomes "42" and back to 42.
	 */
	private String gettoken(long msgid) {
		return "" + msgid;
	}
	
	private long getID(String tk) {
		return Long.parseLong(tk);
	}
	
	/**
	 * thid 7 gives getDownDir() + "7/" + fname and creates that directory; thid 0 or below puts
	 * the file directly in PATH_MESS_NOTHREAD, which is created in both cases.
	 */
	private String createFileName(long thid, String fname) {
		String tmFileName;
		if (thid > 0) {
			String dir = getDownDir() + thid + "/";
			tmFileName = dir + fname;
			if (!new File(dir).exists()) {
				new File(dir).mkdirs();
			}
		} else {
			tmFileName = MessUtil.PATH_MESS_NOTHREAD + fname;
		}
		if (!new File(MessUtil.PATH_MESS_NOTHREAD).exists()) {
			new File(MessUtil.PATH_MESS_NOTHREAD).mkdirs();
		}
		return tmFileName;
	}
	
	public void unregist() {
		NetUtils.unregisterFileDownloadCallback(callback);
	}
	
	private String mParentDir;
	/**
	 * The thread id is appended directly to this path, so it must end with a separator.
	 */
	public void setDownDir(String pathMessFree){
		mParentDir = pathMessFree;
	}
	
	private String getDownDir(){
		return mParentDir;
	}
}
