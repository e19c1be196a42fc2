package com.galtedex.coshipdialer.service;

import com.galtedex.coshipdialer.callback.IAccountStateCallback;
import com.galtedex.coshipdialer.callback.IAppUpdateCallback;
import com.galtedex.coshipdialer.callback.IContactInfoCallback;
import com.galtedex.coshipdialer.callback.IFileDownloadCallback;
import com.galtedex.coshipdialer.callback.ILoginStateCallback;
import com.galtedex.coshipdialer.callback.IMessageCallback;
import com.galtedex.coshipdialer.callback.IPreProcessCallFlowCallback;
import com.galtedex.coshipdialer.packet.PacketAccountInfo;
import com.galtedex.coshipdialer.packet.PacketAccountLoginInfo;
import com.galtedex.coshipdialer.packet.PacketApplicationUpgrade;
import com.galtedex.coshipdialer.packet.PacketContactInfo;
import com.galtedex.coshipdialer.packet.PacketFileDownload;
import com.galtedex.coshipdialer.packet.PacketLoginState;
import com.galtedex.coshipdialer.packet.PacketMessage;
import com.galtedex.coshipdialer.packet.PacketPassword;
import com.galtedex.coshipdialer.packet.PacketSetSignin;

/**
 * The interface NetService returns from onBind; utils/NetUtils wraps every call.
 */
interface INetService {
	int download(in PacketFileDownload packetFileDownload);
	int sendMessage(in PacketMessage packetMessage);

	String getContactNameByAccountID(long lAccount);
	String getContactNameByPhoneNumber(String strPhoneNumber);
	int getPhoneNumberState(String strPhoneNumber);
	int getContactIdState(int nContactId);
	long getContactIdByPhoneNumber(String strPhoneNumber);
	long[] getAccountByContactId(long lContactId);
	long[] getAllContactId();
	long getAccount(String strPhoneNumber);
	long getAccountForce(String strPhoneNumber);
	String getPhoneNumber(long lAccount);
	String getPhoneNumberForce(long lAccount);
	boolean isContactPhoneNumber(String strPhoneNumber);
	List<PacketContactInfo> getContactInfoListByDigit(String strDigit);
	String getUserPhotoUrl(long lAccount, int nPhotoType, String strDownloadId);
	void onOffline();
	void forceUpdateAccountState();

	PacketAccountLoginInfo getAccountLoginInfo();
	PacketLoginState getAccountState();
	int getLoginStateRes();
	boolean GetLoginMode();
	void loginAuto();
	void loginSwitch(long lAccount, String strPassword);
	void login(long lAccount, String strPassword);
	void logout();
	void loginSip();
	int checkPhoneNumber(String strPhoneNumber);
	int setPassword(in PacketPassword packetPassword);
	int isSetPassword();
	PacketAccountLoginInfo registerAccountBySMS(String strPhoneNumber, String strCode);
	int setAccountInfo(in PacketAccountInfo packetAccountInfo);
	int getAvailTime();
	int getSigninStatus();
	PacketSetSignin SetSignin();
	PacketApplicationUpgrade getApplicationUpgrade();

	void callAccount(long lAccount);
	void callPhoneForce(String strPhoneNumber);
	int callPhoneIntelligent(String strPhoneNumber);
	int cancelCallPhoneIntelligent();
	int CheckRealCall();

	void registerAccountStateCallback(IAccountStateCallback callback);
	void unregisterAccountStateCallback(IAccountStateCallback callback);
	void registerLoginStateCallback(ILoginStateCallback callback);
	void unregisterLoginStateCallback(ILoginStateCallback callback);
	void registerAppUpdateCallback(IAppUpdateCallback callback);
	void unregisterAppUpdateCallback(IAppUpdateCallback callback);
	void registerFileDownloadCallback(IFileDownloadCallback callback);
	void unregisterFileDownloadCallback(IFileDownloadCallback callback);
	void registerPreProcessCallFlowCallback(IPreProcessCallFlowCallback callback);
	void unregisterPreProcessCallFlowCallback(IPreProcessCallFlowCallback callback);
	void registerMessageCallback(IMessageCallback callback);
	void unregisterMessageCallback(IMessageCallback callback);
	void registerContactInfoCallback(IContactInfoCallback callback);
	void unregisterContactInfoCallback(IContactInfoCallback callback);
}
