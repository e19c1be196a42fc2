/*
 * Tracks image downloads for messages, one task per message id, and reports progress to the
 * MessView registered for that id. addDownTask records the view in map, keyed by the id, and a
 * DownData in dataMap, keyed by the same id as a decimal string, then starts NetUtils.download.
 * The remote callback updates progress or ends the task. It changes both maps under this object's
 * monitor and posts view updates to mhandler. Completion or failure removes both entries, so
 * getTaskProgress then returns PROGRESS_NOEXIST. Create it on a Looper thread and call unregist
 * when done, since the constructor registers the callback with NetUtils.
 */
package com.galtedex.coshipdialer.mms;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.callback.IFileDownloadCallback;
import com.galtedex.coshipdialer.mms.view.MessageBox;
import com.galtedex.coshipdialer.packet.PacketFileDownload;
import com.galtedex.coshipdialer.packet.PacketFileDownloadState;
import com.galtedex.coshipdialer.utils.FileUtils;
import com.galtedex.coshipdialer.utils.NetUtils;

import java.io.File;
import java.util.HashMap;

public class DownMannager {
	private static final String TAG = DownMannager.class.getSimpleName();
	private static final int PROGRESS_NOEXIST = -100;
	private Handler mhandler;
	/**
	 * map holds the view to notify per message id; dataMap holds file path and progress per token;
	 * both are guarded by the DownMannager monitor.
	 */
	private HashMap<Long, MessView> map;
	private HashMap<String, DownData> dataMap;
	private Context mc;
	/**图片下载进度回调*/
	IFileDownloadCallback callback = new IFileDownloadCallback.Stub() {

		@Override
		public void onFileDownloadStateChanged(
				final PacketFileDownloadState packetFileDownloadState)
				throws RemoteException {
			final String tok=packetFileDownloadState.strFileDownloadID;
			synchronized (DownMannager.this) {
			// Tokens with no registered task are ignored.
			if(dataMap.containsKey(tok)){
				final MessView mv=map.get(getID(tok));
				final PacketFileDownloadState t=packetFileDownloadState;
			//下载中
			if(packetFileDownloadState.nFileDownloadState==2){
				dataMap.get(tok).progress=packetFileDownloadState.nFileDownloadPercent;
				Log.d(TAG, "===up percent========"+packetFileDownloadState.nFileDownloadPercent);
				mhandler.post(new Runnable() {
					@Override
					public void run() {
								mv.setProgress(getID(tok),t.nFileDownloadPercent);
					}
				});
			}else if(packetFileDownloadState.nFileDownloadState==0){
				//下载完成
				final String mfullFileName=dataMap.get(tok).fullname;
				// The finished file is passed through FileUtils.Base64FileToBinFile before anyone
				// is told it is done.
				FileUtils.Base64FileToBinFile(mfullFileName);
				String thumbnailPath=null;
				final String origPicPath=mfullFileName;
				Log.d(TAG, "==========thumbnailPath======"+thumbnailPath+"==="+origPicPath);
				//删除任务相关信息，再通知下载完成
				getID(tok);
				// Entries go before the post, so getTaskProgress reports PROGRESS_NOEXIST at once;
				// the posted runnable repeats the removal under the same lock.
				map.remove(Long.valueOf(getID(tok)));
				dataMap.remove(tok);
				mhandler.post(new Runnable() {
					
					@Override
					public void run() {
						long tid=getID(tok);
						synchronized (DownMannager.this) {
						map.remove(Long.valueOf(tid));
						dataMap.remove(tok);
						}
						Log.d(TAG, "====downsuccess========"+tid);
						mv.setProgressFinish(getID(tok),true,origPicPath);
						
					}
				});
			}else if(packetFileDownloadState.nFileDownloadState==1){
				//下载失败
				//删除残留文件及任务相关信息
				final String mfullFileName=dataMap.get(tok).fullname;
				// A partial file is deleted so a retry starts without it.
				if(new File(mfullFileName).exists()){
					new File(mfullFileName).delete();
				}
				map.remove(Long.valueOf(getID(tok)));
				dataMap.remove(tok);
				mhandler.post(new Runnable() {
					
					@Override
					public void run() {
						long tid=getID(tok);
						synchronized (DownMannager.this) {
						map.remove(Long.valueOf(tid));
						dataMap.remove(tok);
						}
						Log.d(TAG, "====downfail========"+tid);
						MessageBox.shortShow(mc, R.string.mms_down_img_failed);
						mv.setProgressFinish(getID(tok),false,mfullFileName);
						
					}
				});
				
				
			}
			}
			}
		}
	};

	public DownMannager(Context c) {
		super();
		this.mc = c;
		// Handler() binds to the calling thread's Looper, so the constructor must run on such a
		// thread, normally the UI thread.
		mhandler = new Handler();
		map = new HashMap<Long, MessView>();
		dataMap = new HashMap<String, DownData>();
		NetUtils.registerFileDownloadCallback(callback);
	}

	public void unregist() {
		NetUtils.unregisterFileDownloadCallback(callback);
	}
	
	/**
	 * A second request for an id already in map is ignored; the URL comes from the message subject
	 * and the file path from createFileName.
	 */
	public synchronized void addDownTask(long msgid, MessView mv,long thid){
		String sub=mv.getMessageItem().getSubject();
		String gettoken = gettoken(msgid);
			Log.d(TAG, "===========reqpic======");
			if(map.containsKey(msgid)){//已有下载任务
				Log.w(TAG, "===========reqpic ignore"+msgid);
			}else{//开启新任务
				map.put(msgid, mv);
				PacketFileDownload packinfo = new PacketFileDownload();
				packinfo.strFileDownloadID = gettoken;
				packinfo.strUrl = MediaUtil.getImgUrl(sub);
				String fullFileName = createFileName(thid,
						MediaUtil.getFileName(packinfo.strUrl));
				packinfo.strFileName=fullFileName;
				dataMap.put(gettoken, new DownData(fullFileName));
				Log.d(TAG, "======packinfo=="+packinfo.strUrl);
				Log.d(TAG, "======packinfo=="+packinfo.strFileName);
				NetUtils.download(packinfo);
			}
	}
	
	/**
	 * Points an existing task at a new view, for example a rebuilt list row, so later progress
	 * reaches it; a missing DownData is only logged.
	 */
	public synchronized void checkDownTask(long msgid, MessView mv){
		mv.getMessageItem().getSubject();
		String gettoken = gettoken(msgid);
			map.put(msgid, mv);
			DownData d = dataMap.get(gettoken);
			if (d==null) {
				Log.e(TAG, "====data errr======="+d);
			}
	}
	
	/**得到下载的图片百分比进度
	 * @return int 下载中返回下载进度，
	 * PROGRESS_NOEXIST(-100)表示，该任务已下载完成或者下载失败*/
	public synchronized int getTaskProgress(long msgid){
		// Returns the last percent stored by the callback, for example 40 after a 40% update, and
		// starts at 0.
		if(map.containsKey(msgid)){
			return dataMap.get(gettoken(msgid)).progress;
		}else{
			return PROGRESS_NOEXIST;
		}
	}
	
	public static class DownData {
		String fullname;
		int progress;

		public DownData(String tfullname) {
			this.fullname = tfullname;
		}
	}

	private String gettoken(long msgid) {
		// The token is the decimal id, 123 becoming "123"; getID parses it back.
		String tok = "" + msgid;
		return tok;
	}
	
	private long getID(String tk) {
		return Long.parseLong(tk);
	}
	
	private String createFileName(long thid, String fname) {
		String PATH_MESS_THREAD = MessUtil.PATH_MESS + thid + "/";
		String tmFileName = null;
		// For thread 7 the path is PATH_MESS + "7/" + fname, and that folder is created; ids of 0
		// or less use PATH_MESS_NOTHREAD. The no-thread folder is created in both cases.
		if (thid > 0) {
			tmFileName = PATH_MESS_THREAD + fname;
			if (!new File(PATH_MESS_THREAD).exists()) {
				new File(PATH_MESS_THREAD).mkdirs();
			}
		} else {
			tmFileName = MessUtil.PATH_MESS_NOTHREAD + fname;
		}
		if (!new File(MessUtil.PATH_MESS_NOTHREAD).exists()) {
			new File(MessUtil.PATH_MESS_NOTHREAD).mkdirs();
		}
		return tmFileName;
	}
}
