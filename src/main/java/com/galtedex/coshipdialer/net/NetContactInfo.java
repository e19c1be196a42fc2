/*
 * Keeps a contact's cached profile data in step with the server on a single background worker.
 * update() queues a request and starts the worker if none is running. The worker takes requests
 * one at a time in arrival order and works out which parts are both requested and out of date:
 * text, small photo, large photo and space background. It fetches those parts, writes them and
 * their versions through DialerDatabaseUtils, then tells NetContactManage about the change. When a
 * request carries a download ID, its outcome is reported back to the manager as a file download
 * state. The queue and the running-worker count share the queue's lock.
 */
package com.galtedex.coshipdialer.net;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.galtedex.coshipdialer.packet.PacketFileDownloadState;
import com.galtedex.coshipdialer.provider.DialerDatabaseUtils;
import com.galtedex.coshipdialer.utils.FileUtils;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.galtedex.coshipdialer.utils.Utils;

import java.io.File;
import java.util.ArrayList;

/*
 *  联系人信息管理类 
 */
public class NetContactInfo {
	public final String TAG = "NetContactInfo";
	public static final boolean DEBUG = true;
	public static final String INFO_TAG = "Info";
	public static final int INIT_VERSION = -1;
	public static final String BIGHEAD_FILE_NAME = "big_head.png";
	public static final String SMALLHEAD_FILE_NAME = "small_head.png";
	public static final String BACKGROUND_FILE_NAME = "back_ground.png";
	public final static String SDCARD_PATH = Environment.getExternalStorageDirectory().toString();
	/**
	 * Large photo and space background files go in a per-account folder under this path, such as
	 * .../eCall/User/12345/big_head.png for account 12345.
	 */
	public final static String CONTACT_PATH = SDCARD_PATH+File.separator+"eCall"+
	File.separator+"User";
	/**
	 * Caps the worker threads at one, so requests are handled strictly one after another in queue
	 * order.
	 */
	public static final int THREAD_COUNT = 1;
	// 需要更新的用户列表
	private ArrayList<UpdateContactInfo> mListUpdateContactInfo = null;
	// 网络接口实例
	private NetHttp mNetHttp = null;
	// 联系人管理实例
	private NetContactManage mNetContactManage = null;
	/**
	 * Number of running workers; read and changed only while holding the queue's lock, so update()
	 * and a worker that is about to exit agree on whether a new thread is needed.
	 */
	private int mnUpdateWorkThreadCounter = 0;
	/**
	 * Volatile so exit() on another thread is seen by the worker; it is only checked at the top of
	 * the loop, so the request in progress still runs to the end.
	 */
	private volatile boolean mbWork = true;
	
	/**
	 * @param netContactManage 联系人管理实例
	 */
	public NetContactInfo(NetContactManage netContactManage) {
		mNetContactManage = netContactManage;
		mListUpdateContactInfo = new ArrayList<UpdateContactInfo>();
		mNetHttp = new NetHttp();
	}

	public void exit(){
		mbWork = false;
	}
	
	/**
	 * 更新指定用户信息
	 */
	public int update(UpdateContactInfo updateContactInfo) {
		synchronized(mListUpdateContactInfo) {
			mListUpdateContactInfo.add(updateContactInfo);
			if(mnUpdateWorkThreadCounter < THREAD_COUNT) {
				new Thread() {
					@ Override
					public void run() {
						updateWork();
					}
				}.start();
				// Counted inside the lock right after start, so a second call cannot start another
				// worker before this one is counted.
				mnUpdateWorkThreadCounter++;
			}
		}
		return NetError.NET_ERROR_OK;
	}

	/**
	 * 更新工作函数
	 */
	private void updateWork(){
		// 联系人ID，在多次更新之间保留
		long contactId = -1;
		while(mbWork){
			try {
				// Each break updateOne ends the current request early and falls through to the
				// empty-queue check below, so every outcome still reaches the exit test.
				updateOne: {
				UpdateContactInfo updateContactInfo = null;
				synchronized(mListUpdateContactInfo) {//取一个用户进行信息更新
					if(mListUpdateContactInfo.size() > 0){
						updateContactInfo = mListUpdateContactInfo.get(0);
						mListUpdateContactInfo.remove(0);
					}
				}
				// Empty queue: nothing to do, go straight to the exit check.
				if(null == updateContactInfo){
					break updateOne;
				}
				// 设定更新请求类型
				boolean bUpdateText = false;
				boolean bUpdateSmallPhoto = false;
				boolean bUpdatePhoto = false;
				boolean bUpdateSpace = false;
				// Each type asks only for certain parts, and UPDATE_BASE asks for text and small
				// photo; an unknown type asks for nothing, which later leads to the no-update
				// path.
				switch(updateContactInfo.nUpdateType){
				case UpdateType.UPDATE_BASE:
					bUpdateText = true;
					bUpdateSmallPhoto = true;
					break;
				case UpdateType.UPDATE_TEXT:
					bUpdateText = true;
					break;
				case UpdateType.UPDATE_SMALL_PHOTO:
					bUpdateSmallPhoto = true;
					break;
				case UpdateType.UPDATE_PHOTO:
					bUpdatePhoto = true;
					break;
				case UpdateType.UPDATE_SPACE:
					bUpdateSpace = true;
					break;
				}
				NetLogin.LoginInfo loginInfo = mNetContactManage.getLoginInfo();
				// Without a login no request can be made, so the request is dropped and reported
				// with state 1, the same value used when parts fail to download.
				if(null == loginInfo){
					if (!TextUtils.isEmpty(updateContactInfo.strFileDownloadID)) {
						this.onFileDownloadStateChanged(updateContactInfo.strFileDownloadID,
								1);						
					}
					break updateOne;
				}
				NetContactManage.AccountContactInfo accountContactInfo = new NetContactManage.AccountContactInfo();
				accountContactInfo.lAccount = updateContactInfo.lAccount;
				accountContactInfo.strName = null;
                // Versions left at INIT_VERSION mean the caller did not know them, so the server's
                // versions are fetched and written into the request; the small photo takes the
                // server's photo version, as the reply carries no separate one. If the query
                // fails, the versions stay at -1 and the request ends on the no-update path.
                if (-1 == updateContactInfo.nPhotoVersion
                        && -1 == updateContactInfo.nSmallPhotoVersion
                        && -1 == updateContactInfo.nTextVersion
                        && -1 == updateContactInfo.nSpaceVersion) {// 版本都是默认值时，向服务器查询版本信息
                    NetPacket.PacketQuyvInfo packetQuyvInfo = NetCommon
                            .getPacketQuyvInfo(loginInfo.lAccount,
                                    loginInfo.strToken, updateContactInfo.lAccount);
                    if(null != packetQuyvInfo
                            && 1 == packetQuyvInfo.nRet) {
                        if(DEBUG){
                            NetUtils.Log(TAG, "getAccountInfoVersion success!");
                            NetUtils.Log(TAG, "server account: "+updateContactInfo.lAccount);
                            NetUtils.Log(TAG, "server photoversion: "+packetQuyvInfo.nPhotoVersion);
                            NetUtils.Log(TAG, "server textversion: "+packetQuyvInfo.nTextVersion);
                            NetUtils.Log(TAG, "server spaceversion: "+packetQuyvInfo.nSpaceVersion);
                        }
                        updateContactInfo.nPhotoVersion = packetQuyvInfo.nPhotoVersion;
                        updateContactInfo.nSmallPhotoVersion = packetQuyvInfo.nPhotoVersion;
                        updateContactInfo.nTextVersion = packetQuyvInfo.nTextVersion;
                        updateContactInfo.nSpaceVersion = packetQuyvInfo.nSpaceVersion;
                    }else{
                        if(DEBUG)NetUtils.Log(TAG, "getAccountInfoVersion fail!");
                    }
                }
                boolean bNeedUpdate = false;// 是否需要更新
                // Local versions are compared only when at least one target version is known.
                if(-1 != updateContactInfo.nPhotoVersion
                		|| -1 != updateContactInfo.nSmallPhotoVersion
                		|| -1 != updateContactInfo.nTextVersion
                		|| -1 != updateContactInfo.nSpaceVersion){
	                // 本地版本信息 - 获取用户文本、照片、空间版本号
	                NetContactManage.AccountInfoVersion accountInfoVersion = DialerDatabaseUtils.getAccountInfoVersion(
	                		updateContactInfo.lAccount);
	                // No local record yet: the account's number is looked up, and only when a
	                // valid number comes back is a record inserted and a fresh version object made
	                // for the comparison; otherwise accountInfoVersion stays null and nothing is
	                // updated.
	                if(null == accountInfoVersion){// 账户信息还没有查询或创建过，直接查询并创建
	                	// quyNumEx接口查询账户号码
	                	NetPacket.PacketQuyNumEx packetQuyNumEx = NetCommon.getPacketQuyNumEx(loginInfo.lAccount, 
	                			loginInfo.strToken, updateContactInfo.lAccount);
	                	if(null != packetQuyNumEx){
	                		if(1 == packetQuyNumEx.nRet){
	                			packetQuyNumEx.strPhoneNumber = Utils.getValidPhoneNumber(packetQuyNumEx.strPhoneNumber);
	                			if(!TextUtils.isEmpty(packetQuyNumEx.strPhoneNumber)){
		                			DialerDatabaseUtils.insertDBAccountContactInfoRecord(updateContactInfo.lAccount,
		                					packetQuyNumEx.strPhoneNumber);
		                			accountInfoVersion = new NetContactManage.AccountInfoVersion();
		                			accountInfoVersion.lAccount = updateContactInfo.lAccount;
	                			}
	                		}
	                	}
	                }
			        if(DEBUG){
			        	if(null != accountInfoVersion){
			        		NetUtils.Log(TAG, "client account: "+updateContactInfo.lAccount);
			        		NetUtils.Log(TAG, "client photoversion: "+accountInfoVersion.nPhotoVersion);
			        		NetUtils.Log(TAG, "client textversion: "+accountInfoVersion.nTextVersion);
			        		NetUtils.Log(TAG, "client spaceversion: "+accountInfoVersion.nSpaceVersion);
			        	}
					}
	                if(null != accountInfoVersion){
	                	// Each flag survives only if the type asked for that part and the local
	                	// version differs from the target. Example: UPDATE_BASE with local text 3,
	                	// target text 3, local small photo 2 and target 5 leaves only
	                	// bUpdateSmallPhoto true.
	                	bUpdateText &= accountInfoVersion.nTextVersion != updateContactInfo.nTextVersion;
	                	bUpdateSmallPhoto &= accountInfoVersion.nSmallPhotoVersion != updateContactInfo.nSmallPhotoVersion;
	                	bUpdatePhoto &= accountInfoVersion.nPhotoVersion != updateContactInfo.nPhotoVersion;
	                	bUpdateSpace &= accountInfoVersion.nSpaceVersion != updateContactInfo.nSpaceVersion;
	                	bNeedUpdate = bUpdateText || bUpdateSmallPhoto || bUpdatePhoto || bUpdateSpace;
	                }
                }
				// Reached when nothing is out of date, when no target version is known, or when no
				// local record could be made; state 4 is reported.
				if(!bNeedUpdate){// 不需要更新时，不下载文本、照片、空间，也不发送更新通知
					if(DEBUG)NetUtils.Log(TAG, "account all version is default, skip update!");
					if (!TextUtils.isEmpty(updateContactInfo.strFileDownloadID)) {
						this.onFileDownloadStateChanged(updateContactInfo.strFileDownloadID,
								4);
					}
					break updateOne;// 不需要更新
				}
				// Cleared by any part whose fetch fails; all requested parts are tried before the
				// result is checked.
				boolean bUpdateSuccess = true;
        		// 文本信息
        		if (bUpdateText) {// 更新联系人文本信息
        			NetPacket.PacketAccountInfo packetAccountInfo = NetCommon.getAccountInfo(
        					loginInfo.lAccount, loginInfo.strToken, updateContactInfo.lAccount);
            		if(null != packetAccountInfo){
    					if(DEBUG)NetUtils.Log(TAG, "getAccountInfo success!");
    					accountContactInfo.strName = packetAccountInfo.strNickname;
    					accountContactInfo.strMood = packetAccountInfo.strMood;
    					// The text version is recorded only together with the received name and
    					// mood.
    					accountContactInfo.nTextVersion = updateContactInfo.nTextVersion;
            		}else{
    					if(DEBUG)NetUtils.Log(TAG, "getAccountInfo fail!");
    					bUpdateSuccess = false;
            		}
        		}
            	// 缩略照片，直接写入数据库
        		if(bUpdateSmallPhoto) {
        			NetPacket.PacketDownPhoto packetDownPhotoSmall = NetCommon.getPacketDownPhoto(loginInfo.lAccount,loginInfo.strToken,updateContactInfo.lAccount,true);
	    			if((null != packetDownPhotoSmall)&&(1 == packetDownPhotoSmall.nRet)
							&&(!TextUtils.isEmpty(packetDownPhotoSmall.strPhotoUrl))) {
	    				if(DEBUG)NetUtils.Log(TAG, "getPacketDownPhoto small success!");
	    				// strPhotoUrl is used as a local file path here: its bytes are read into
	    				// the record, and the version is set only when the file was not empty.
	    				accountContactInfo.bySmallPicture = FileUtils.getFileBytes(packetDownPhotoSmall.strPhotoUrl);
						if(accountContactInfo.bySmallPicture.length > 0){
							accountContactInfo.nSmallPhotoVersion = updateContactInfo.nSmallPhotoVersion;
						}
					}else{
    					if(DEBUG)NetUtils.Log(TAG, "getPacketDownPhoto small fail!");
    					bUpdateSuccess = false;
	    			}
        		}
            	// 大照片，需要下载并且保存在文件中
        		if(bUpdatePhoto) {
        			NetPacket.PacketDownPhoto packetDownPhoto = NetCommon.getPacketDownPhoto(loginInfo.lAccount,loginInfo.strToken,updateContactInfo.lAccount,false);
					if((null != packetDownPhoto)&&(1 == packetDownPhoto.nRet)
							&&(!TextUtils.isEmpty(packetDownPhoto.strPhotoUrl))) {
	    				if(DEBUG)NetUtils.Log(TAG, "getPacketDownPhoto success!");
						String strPhotoDirectory = CONTACT_PATH+File.separator+updateContactInfo.lAccount;
						// Destination comes first in copyFile; the source at strPhotoUrl is
						// deleted only after a successful copy, and a failed copy marks the
						// request failed.
						String strPhotoFileName = strPhotoDirectory+File.separator+BIGHEAD_FILE_NAME;
						// 复制到本地用户头像目录
						if(FileUtils.copyFile(strPhotoFileName, packetDownPhoto.strPhotoUrl)) {
							// 拷贝完成，删除临时文件
							FileUtils.deleteFile(packetDownPhoto.strPhotoUrl);
							// 设置头像文件路径
							accountContactInfo.strPictureurl = strPhotoFileName;
							accountContactInfo.nPhotoVersion = updateContactInfo.nPhotoVersion;
						} else {
							bUpdateSuccess = false;
						}
					}else{
    					if(DEBUG)NetUtils.Log(TAG, "getPacketDownPhoto fail!");
    					bUpdateSuccess = false;
	    			}
        		}
        		// 空间背景
        		if(bUpdateSpace) {
        			NetPacket.PacketDownSpace packetDownSpace = NetCommon.getPacketDownSpace(loginInfo.lAccount,loginInfo.strToken,updateContactInfo.lAccount);
					// Only a missing reply marks failure here; if the folder or the Base64-decoded
					// file cannot be written, the request still goes on but records no space path
					// or version.
					if(null != packetDownSpace) {
	    				if(DEBUG)NetUtils.Log(TAG, "getPacketDownSpace success!");
						String strPhotoDirectory = CONTACT_PATH+File.separator+updateContactInfo.lAccount;
						String strPhotoFileName = strPhotoDirectory+File.separator+BACKGROUND_FILE_NAME;
						if(FileUtils.createDirectory(strPhotoDirectory)
								&& FileUtils.Base64StringToBinFile(packetDownSpace.strPhoto, strPhotoFileName)) {
							accountContactInfo.strSpaceurl = strPhotoFileName;
							accountContactInfo.nSpaceVersion = updateContactInfo.nSpaceVersion;
						}
					}else{
    					if(DEBUG)NetUtils.Log(TAG, "getPacketDownSpace fail!");
    					bUpdateSuccess = false;
	    			}
        		}
        		// Any failed part stops the request before the database write, so nothing from
        		// this request is stored; state 1 is reported.
        		if(!bUpdateSuccess){// 如果更新失败（照片下载失败）
					if (!TextUtils.isEmpty(updateContactInfo.strFileDownloadID)) {
						this.onFileDownloadStateChanged(updateContactInfo.strFileDownloadID,
								1);						
					}
        			break updateOne;// 一旦下载失败，则不更新数据库
        		}
				// 更新图像和文本版本信息
        		DialerDatabaseUtils.updateAccountContactInfoVersionInfo(accountContactInfo);
        		// Type 0 accounts notify with the contact ID, or with a phone number when there is
        		// no device contact; type 1 notifies with ID -1 and an empty number; other types
        		// send no notification but still report state 0.
        		switch(NetContactManage.AccountType.getAccountType(updateContactInfo.lAccount)){
        		case 0:// 用户账户
        			contactId = mNetContactManage.getContactIdByAccount(updateContactInfo.lAccount);
        			String strPhoneNumber = "";
        			if(contactId <= -1){// 不是通用设备联系人，用被叫显示号码查询
        				strPhoneNumber = mNetContactManage.getPhoneNumberForce(updateContactInfo.lAccount);
        				// When no phone number can be found, one is built from a fixed prefix plus
        				// the account number so the notification still carries a number.
        				if(TextUtils.isEmpty(strPhoneNumber)){
        					strPhoneNumber = "034503450345"+updateContactInfo.lAccount;
        				}
        			}
        			if(DEBUG)Log.v(TAG, "notify update user info: "+contactId+", "+updateContactInfo.lAccount);
					mNetContactManage.onAccountUpdateBaseInfo(contactId, 
							updateContactInfo.lAccount, strPhoneNumber);
        			break;
        		case 1:// 广告账户
        			contactId = -1;
        			if(DEBUG)Log.v(TAG, "notify update advertisement info: "+contactId+
        					", "+updateContactInfo.lAccount);
					mNetContactManage.onAccountUpdateBaseInfo(contactId, 
							updateContactInfo.lAccount, "");
        			break;
        		}
				// State 0 marks a finished update, matching the success value NetDownload reports.
				if (!TextUtils.isEmpty(updateContactInfo.strFileDownloadID)) {
					this.onFileDownloadStateChanged(updateContactInfo.strFileDownloadID,
							0);						
				}
				}

				// 判断待更新用户信息列表中是否还有更多的信息，没有则线程退出并退出更新
				synchronized(mListUpdateContactInfo) {
					// Checked under the lock shared with update(): the counter is lowered and the
					// loop left in the same step, so a request queued just after is either seen
					// here or makes update() start a new worker.
					if(mListUpdateContactInfo.size() <= 0) {
						mnUpdateWorkThreadCounter--;
						break;
					}
				}
			} catch (Exception e) {
				// An exception drops the current request and the loop goes on after the pause,
				// with the worker still counted.
				e.printStackTrace();
			}
			try {
				// One-second pause between requests, also after a failed one.
				Thread.sleep(1000);
			} catch (Exception e) {}
		}
	}
	
	
	/**
	 * Wraps the ID and state into a packet for the manager; errors thrown while reporting are
	 * printed and swallowed so they cannot end the worker loop.
	 */
	private void onFileDownloadStateChanged(String strFileDownloadID, int nFileDownloadState) {
		try{
			PacketFileDownloadState packetFileDownloadState = new PacketFileDownloadState();
			packetFileDownloadState.strFileDownloadID = strFileDownloadID;
			packetFileDownloadState.nFileDownloadState = nFileDownloadState;
			mNetContactManage.onFileDownloadStateChanged(packetFileDownloadState);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 联系人信息更新类型定义
	 */
	public static class UpdateType{
		public static final int UPDATE_BASE = 0;
		public static final int UPDATE_TEXT = 1;
		public static final int UPDATE_SMALL_PHOTO = 2;
		public static final int UPDATE_PHOTO = 3;
		public static final int UPDATE_SPACE = 4;
	}
	
	/**
	 * 需要更新的联系人信息
	 */
	public static class UpdateContactInfo {
		public String strFileDownloadID = "";
		public long lAccount = -1; // 账户
		public int nUpdateType = UpdateType.UPDATE_TEXT; // 更新类型
		public int nTextVersion = INIT_VERSION; // 文本信息版本
		public int nSmallPhotoVersion = INIT_VERSION; // 小照片版本
		public int nPhotoVersion = INIT_VERSION; // 大照片版本
		public int nSpaceVersion = INIT_VERSION; // 空间版本
	}
}
