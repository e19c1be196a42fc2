/*
 * Defines the transport methods that network classes override, each returning a neutral default
 * here, plus the CallBack interface the network layer uses to report events and read account
 * state. The defaults are: send returns 0, recv returns null, connect and disconnect return false,
 * sendPost and sendGet return null, and downloadFile returns -1. A caller that checks only for 0
 * from downloadFile, as NetAdvertisement does, therefore sees this default as a failed download.
 */
package com.galtedex.coshipdialer.net;

import com.galtedex.coshipdialer.callback.FileDownloadCallback;
import com.galtedex.coshipdialer.packet.PacketAccountLoginInfo;
import com.galtedex.coshipdialer.packet.PacketAccountState;
import com.galtedex.coshipdialer.packet.PacketContactInfoChanged;
import com.galtedex.coshipdialer.packet.PacketFileDownload;
import com.galtedex.coshipdialer.packet.PacketFileDownloadState;
import com.galtedex.coshipdialer.packet.PacketLoginState;
import com.galtedex.coshipdialer.packet.PacketMessage;
import com.galtedex.coshipdialer.packet.PacketMessageState;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;

public class NetBase extends NetError {
	
	public NetBase() {}
	
	public int send(byte[] byData) {
		return 0;
	}
	
	public byte[] recv() {
		return null;
	}
	
	public boolean connect() {
		return false;
	}
	
	public boolean disconnect() {
		return false;
	}
	
	/**
	 * hashMapParam holds POST form parameters by name; the default returns no entity.
	 */
	public HttpEntity sendPost(String strUrl, HashMap<String,String> hashMapParam) {
		return null;
	}
	
	public HttpEntity sendGet(String strUrl, String strParam) {
		return null;
	}
	
	/**
	 * The default reports -1 without touching the packet, state or callback.
	 */
	public int downloadFile(PacketFileDownload packetDownloadInfo, PacketFileDownloadState packetDownloadState, FileDownloadCallback callback) {
		return -1;
	}
	
	/**
	 * Covers login and account changes, incoming messages and send state, contact updates, file
	 * download progress and advertisement refresh, along with queries such as getPhoneNumber and
	 * isLoginSuccess that the network layer calls back for data.
	 */
	public interface CallBack {
		public void callOnAccountInfoChanged(boolean bChanged);
		public void callOnLoginChanged(PacketLoginState packetLoginState);
		public boolean callOnApplicationNew();
		public void callOnAccountUpdateBaseInfo(long lContactId, long lAccountId, String strMobile);
		public int updateLoginInfo(NetLogin.LoginInfo loginInfo);
		public void pushAvailTime(int nAvailTime);
		public void callOnOffline();
		public NetLogin.LoginInfo callGetLoginInfo();
		public long callGetAccountForce(String strMobile);
		public PacketAccountLoginInfo callGetAccountLoginInfo();
		public void KickAccount();
		public void switchNetWork(boolean bNet);
		public int getLoginType();
		public boolean isSipOnline();
		public boolean isLoginSuccess();
		public void onRefreshAccount();
		public boolean createAccountContactInfo(long lAccountId);
		/**
		 * Returns a boolean result to the caller, unlike the void account callbacks.
		 */
		public boolean onAdvertisementChanged();
		public void callContactInfoChanged(PacketContactInfoChanged packetContactInfoChanged);
		public String getPhoneNumber(long lAccountId);
		public String getPhoneNumberForce(long lAccountId);
		public void ResponsePreProcessCallFlow(NetPacket.PacketRCBK packetRCBK);
		public boolean onMessageSendStateChanged(PacketMessageState packetMessageState);
		public boolean onNewMessage(PacketMessage packetMessage);
		public long getLastSipLoginTime();
		public long getLastWakeupTime();
		public boolean isFreeTimeForRecvMessage();
		public ArrayList<String> getAllPhoneNumber();
		public long getAccount(String strCallNumber);
		public void accountStateCallback(PacketAccountState packetAccountState);
		public void updateContactInfo(ArrayList<NetContactManage.ContactInfo> arrayContactInfo);
		public boolean onFileDownloadStateChanged(PacketFileDownloadState packetDownloadState);
		public boolean isInitPhoneNumberSuccess();
		public boolean isSoftVersionOK();
		public void setSoftVersionFail();
	}
}
