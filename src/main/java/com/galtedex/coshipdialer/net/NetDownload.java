/*
 * Downloads queued files on up to five background threads and reports each result to NetService.
 * download() queues a request and starts a new thread while fewer than THREAD_COUNT are running.
 * Each thread takes requests from the front of the shared list and downloads with its own NetHttp,
 * passing itself as the progress callback. A thread exits once the list is empty. The context
 * given to the constructor must be a NetService, as both reporting paths cast it.
 */
package com.galtedex.coshipdialer.net;

import android.content.Context;
import android.os.Environment;

import com.galtedex.coshipdialer.callback.FileDownloadCallback;
import com.galtedex.coshipdialer.packet.PacketFileDownload;
import com.galtedex.coshipdialer.packet.PacketFileDownloadState;
import com.galtedex.coshipdialer.service.NetService;

import java.util.ArrayList;

public class NetDownload implements FileDownloadCallback {
	public final String TAG = "NetDownload";
	public static final boolean DEBUG = true;
	public final static String DOWNLOAD_PATH = Environment.getExternalStorageDirectory().toString();
	public static final int THREAD_COUNT = 5;
	// 需要下载的文件列表
	private ArrayList<PacketFileDownload> mListPacketFileDownload = null;
	// 上下文（NetService）
	private Context mContext = null;
	/**
	 * Guarded by the list's lock; lowered only when a thread leaves because the list is empty.
	 */
	private int mnDownloadThreadCounter = 0;
	private volatile boolean mbWork = true;

	/**
	 * @param context NetService 实例
	 */
	public NetDownload(Context context) {
		mContext = context;
		mListPacketFileDownload = new ArrayList<PacketFileDownload>();
	}

	public void exit() {
		mbWork = false;
	}

	/**
	 * 加入下载列表中并启动下载线程
	 */
	public int download(PacketFileDownload packetFileDownload){
		synchronized(mListPacketFileDownload){
			mListPacketFileDownload.add(packetFileDownload);
			if(mnDownloadThreadCounter < THREAD_COUNT){
				new Thread() {
					@ Override
					public void run() {
						downloadWork();
					}
				}.start();
				mnDownloadThreadCounter++;
			}			
		}
		return NetError.NET_ERROR_OK;
	}
	/**
	 * 下载工作函数
	 */
	private void downloadWork(){
		while(mbWork) {
	        try {
	        	PacketFileDownload packetFileDownload = null;
	        	synchronized(mListPacketFileDownload) {
	        		if(mListPacketFileDownload.size() > 0) {
	        			packetFileDownload = mListPacketFileDownload.get(0);
	        			mListPacketFileDownload.remove(0);
	        		}
	        	}
	        	if(null != packetFileDownload) {
	        		PacketFileDownloadState packetFileDownloadState = new PacketFileDownloadState();
	        		packetFileDownloadState.strFileDownloadID = packetFileDownload.strFileDownloadID;
					new NetHttp().downloadFile(packetFileDownload, packetFileDownloadState, this);
					// After the download, a state of 0 is kept with the percent set to 100; any
					// other state is reported as 1.
					if(0 == packetFileDownloadState.nFileDownloadState) {
						packetFileDownloadState.nFileDownloadState = 0;
						packetFileDownloadState.nFileDownloadPercent = 100;
					} else {
						packetFileDownloadState.nFileDownloadState = 1;
					}
					((NetService)mContext).onFileDownloadStateChanged(packetFileDownloadState);
	        	}

				// 判断下载列表中是否还有待下载的文件，没有则线程退出
				synchronized(mListPacketFileDownload) {
					if(mListPacketFileDownload.size() <= 0) {
						mnDownloadThreadCounter--;
						break;
					}
				}
	        } catch(Exception e) {
	        	e.printStackTrace();
	        }
	        try{
	        	Thread.sleep(1000);
	        }catch(Exception e){}
		}
	}
	
	/**
	 * Progress updates from NetHttp during a download go straight to NetService, whose return
	 * value is passed back.
	 */
	@Override
	public boolean onFileDownloadStateChanged(PacketFileDownloadState packetFileDownloadState){
		return ((NetService)mContext).onFileDownloadStateChanged(packetFileDownloadState);
	}
}
