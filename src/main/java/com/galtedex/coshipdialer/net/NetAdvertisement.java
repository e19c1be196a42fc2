/*
 * Keeps a local copy of the advertisement package in step with the server on a background thread.
 * run starts a worker that first waits until NetService and the Linphone core report a reachable
 * network, then loops: it compares the locally saved version with the server's, downloads and
 * unzips the package when they differ or ad.xml is missing, and saves the new version. exit only
 * clears the shared volatile flag, which the worker checks at each loop top, so a sleeping worker
 * stops only after its current sleep ends.
 */
package com.galtedex.coshipdialer.net;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.galtedex.coshipdialer.mms.transaction.MmsModule;
import com.galtedex.coshipdialer.packet.PacketFileDownload;
import com.galtedex.coshipdialer.phone.LinphoneManager;
import com.galtedex.coshipdialer.service.NetService;
import com.galtedex.coshipdialer.utils.FileUtils;
import com.galtedex.coshipdialer.utils.NetUtils;

import java.io.File;
import java.io.IOException;

public class NetAdvertisement {
	public final String TAG = "NetAdvertisement";
	
    /**
     * 21,600,000 ms (six hours), the pause after a success or after a run of failures.
     */
    public static final int NORMAL_UPDATE_SKIP_TIME = 1000 * 60 * 60 * 6;
    /**
     * 300,000 ms (five minutes), the pause between retries.
     */
    public static final int FAIL_UPDATE_SKIP_TIME = 1000 * 60 * 5;
    public static final int FAIL_TRY_COUNT = 6;
    
    private Context mContext = null;
	/**
	 * Written by run and exit on the caller's thread and read by the worker, hence volatile.
	 */
	private volatile boolean mbWork = false;
	private Thread mThreadWork = null;
	
	public static final int INVALID_ADVERTISEMENT_VERSION = -1;
	public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().toString();
	public static final String ADVERTISEMENT_PATH = SDCARD_PATH + File.separator + "eCall" + File.separator + "Advertisement";
	public static final String ADVERTISEMENT_XML = "ad.xml";
	public static final String ADVERTISEMENT_XML_PATH = ADVERTISEMENT_PATH + File.separator + ADVERTISEMENT_XML;
	
	public NetAdvertisement(Context ctx){
		mContext = ctx;
	}
	
	public void exit() {
		mbWork = false;
	}
	
	/**
	 * Each call starts a new worker thread; mThreadWork keeps only the latest one.
	 */
	public void run(){
		mbWork = true;
		mThreadWork = new Thread() {
			public void run() {
				advertisementThread();
			}
		};
		mThreadWork.start();
	}
	
	//更新服务
    public void advertisementThread() {
    	boolean bUpdateSuccess = false;
    	int nFailCount = 1;
    	long lSleepTime = NORMAL_UPDATE_SKIP_TIME;
    	
    	//到网络可用
    	while(mbWork){
    		try{
    			// Polls every 10 seconds; exceptions, such as from getLc, are printed and the poll
    			// simply repeats.
    			if(true == NetService.isReady() && LinphoneManager.getLc().isNetworkReachable()){
    				break;
    			}
    		}
    		catch(Exception ex){
    			ex.printStackTrace();
    		}
    		try {
    			Thread.sleep(1000*10);
    		}
    		catch(Exception ex){
    		}
    	}
    	
    	while(mbWork){
    		//检查服务器和本地的版本号，一致的话就不下载了
    		bUpdateSuccess = false;
    		try{
	    		if(true == NetService.isReady() && LinphoneManager.getLc().isNetworkReachable()){
		    		int nLocalAdvertisementVersion = NetUtils.getAdvertisementVersion();
		    		int nServerAdvertisementVersion = NetCommon.getAdvertisementVersion();
		    		
		    		// Downloads when the server version is valid or ad.xml is missing, and then
		    		// only if the versions differ or the file is missing.
		    		if((INVALID_ADVERTISEMENT_VERSION != nServerAdvertisementVersion) || (false == MmsModule.CommonMethods.IsFileExist(ADVERTISEMENT_XML_PATH))){
		    			if(nServerAdvertisementVersion != nLocalAdvertisementVersion || false == MmsModule.CommonMethods.IsFileExist(ADVERTISEMENT_XML_PATH)){
		    				NetPacket.PacketGetADData packet = NetCommon.getPacketGetADData();
		    				if(null != packet){
		    					if(true == downloadFile(packet.strDataUrl)){
		    						// The version is saved only after download and unzip both
		    						// succeed, so a failed attempt is retried on a later pass.
		    						NetUtils.saveAdvertisementVersion(nServerAdvertisementVersion);
		    						Log.v(TAG, "advertisement download success!");
		    						((NetService) mContext).onAdvertisementChanged();
		    						// bUpdateSuccess also stays false when the versions already
		    						// match, so an up-to-date check takes the five-minute path.
		    						bUpdateSuccess = true;
		    					}
		    				}
		    			}
		    		}
	    		}
    		}
    		catch(Exception ex){
    			//update exception
    			ex.printStackTrace();
    			bUpdateSuccess = false;
    		}
    		
    		//update success or last fail, reset the sleep time, or is fail, set the sleep time
    		if(bUpdateSuccess || nFailCount > FAIL_TRY_COUNT){
    			// With nFailCount starting at 1, six consecutive non-successes raise it to 7 with
    			// five-minute sleeps; the seventh sees 7 > 6, resets to 1 and sleeps six hours.
    			nFailCount = 1;
    			lSleepTime = NORMAL_UPDATE_SKIP_TIME;
    		}
    		else{
    			nFailCount++;
    			lSleepTime = FAIL_UPDATE_SKIP_TIME;
    		}
    		
    		try {
    			Thread.sleep(lSleepTime);
    		}
    		catch(Exception ex){
    			
    		}
    	}
    }
    
    private synchronized boolean createDefaultDirectory(){
    	return FileUtils.createDirectory(ADVERTISEMENT_PATH);
    }

    /**
     * Returns true only when the HTTP download returns 0 and unzipping succeeds; the zip is
     * deleted only in that case.
     */
    private boolean downloadFile(String strDataUrl){
    	boolean bRet = false;
        NetHttp netHttp = new NetHttp();
        PacketFileDownload packetFileDownload = new PacketFileDownload();

        //下载文件到默认目录
        createDefaultDirectory();

        String strFile = FileUtils.getFileNameFromUrl(strDataUrl);
        // Rejects a URL whose file name cannot be taken or would resolve outside the advertisement
        // directory.
        if (null == strFile || !isInsideDirectory(ADVERTISEMENT_PATH, new File(ADVERTISEMENT_PATH, strFile))){
        	return false;
        }

        packetFileDownload.strFileName = ADVERTISEMENT_PATH + "/" + strFile;
        packetFileDownload.strUrl = strDataUrl;

        //下载文件，下一步，解压出来
        if (0 == netHttp.downloadFile(packetFileDownload, null, null)){
            if (true == FileUtils.unZipFile(packetFileDownload.strFileName, ADVERTISEMENT_PATH)){
                FileUtils.deleteFile(packetFileDownload.strFileName);
                bRet = true;
            }
        }
        else{
        	bRet = false;
        }
        
        return bRet;
    }

    /**
     * With base /sdcard/eCall/Advertisement, the name ../x.zip resolves to /sdcard/eCall/x.zip and
     * fails the prefix test; the appended separator also rejects a sibling such as Advertisement2.
     */
    private static boolean isInsideDirectory(String strBase, File file){
    	try{
    		String strBasePath = new File(strBase).getCanonicalPath();
    		String strPath = file.getCanonicalPath();
    		return strPath.startsWith(strBasePath + File.separator);
    	}
    	catch(IOException ex){
    		return false;
    	}
    }
}
