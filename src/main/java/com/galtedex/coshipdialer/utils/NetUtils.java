/*
 * Gives the rest of the app one static entry point to the INetService held by DialerApplication.
 * Each query fetches the service anew through getApplication(), calls it, and turns a missing
 * service or any exception into a fixed fallback (-1, 0, null, "" or false) instead of throwing.
 * Callers therefore have to treat these fallbacks as "no answer", since none of the calls retries.
 * Every callback registration goes through registerCallback into NetRegisterCallback. A few
 * helpers run without the service: the advertisement version stored in the default
 * SharedPreferences, reading the SIM operator, and waiting until the network is ready.
 */
package com.galtedex.coshipdialer.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.IInterface;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.galtedex.coshipdialer.DialerApplication;
import com.galtedex.coshipdialer.callback.IAccountStateCallback;
import com.galtedex.coshipdialer.callback.IAppUpdateCallback;
import com.galtedex.coshipdialer.callback.IContactInfoCallback;
import com.galtedex.coshipdialer.callback.IFileDownloadCallback;
import com.galtedex.coshipdialer.callback.ILoginStateCallback;
import com.galtedex.coshipdialer.callback.IMessageCallback;
import com.galtedex.coshipdialer.callback.IPreProcessCallFlowCallback;
import com.galtedex.coshipdialer.net.NetCommon;
import com.galtedex.coshipdialer.net.NetRegisterCallback;
import com.galtedex.coshipdialer.packet.PacketAccountInfo;
import com.galtedex.coshipdialer.packet.PacketAccountLoginInfo;
import com.galtedex.coshipdialer.packet.PacketApplicationUpgrade;
import com.galtedex.coshipdialer.packet.PacketContactInfo;
import com.galtedex.coshipdialer.packet.PacketFileDownload;
import com.galtedex.coshipdialer.packet.PacketLoginState;
import com.galtedex.coshipdialer.packet.PacketMessage;
import com.galtedex.coshipdialer.packet.PacketPassword;
import com.galtedex.coshipdialer.packet.PacketSetSignin;
import com.galtedex.coshipdialer.phone.LinphoneManager;
import com.galtedex.coshipdialer.service.INetService;
import com.galtedex.coshipdialer.service.NetService;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class NetUtils {
	/**
	 * Compile-time switch read only by Log(String, String); while it is true, every message passed
	 * there is written at verbose level.
	 */
	public static final boolean DEBUG = true;
	public static final String TAG = "NetUtils";
	/**
	 * Preference key shared by saveAdvertisementVersion and getAdvertisementVersion, so both
	 * always read and write the same entry.
	 */
	public static final String ADVERTISEMENT_VERSION = "advertisement_version";
	
	/** 注册回调接口 **/
	//版本更新接口
	public static void registerAppUpdateCallback(IAppUpdateCallback callback) {
		registerCallback(callback);
	}
	public static void unregisterAppUpdateCallback(IAppUpdateCallback callback) {
		unregisterCallback(callback);
	}
	//注册登陆状态接口
	public static void registerAccountStateCallback(IAccountStateCallback callback) {
		registerCallback(callback);
	}
	public static void unregisterAccountStateCallback(IAccountStateCallback callback) {
		unregisterCallback(callback);
	}
	//注册获取消息接口
	public static void registerMessageCallback(IMessageCallback callback) {
		registerCallback(callback);
	}
	public static void unregisterMessageCallback(IMessageCallback callback) {
		unregisterCallback(callback);
	}
	//注册 文件下载接口
	public static void registerFileDownloadCallback(IFileDownloadCallback callback) {
		registerCallback(callback);
	}
	public static void unregisterFileDownloadCallback(IFileDownloadCallback callback) {
		unregisterCallback(callback);
	}
	// 注册通讯录信息接口
	public static void registerContactInfoCallback(IContactInfoCallback callback) {
		registerCallback(callback);
	}
	public static void unregisterContactInfoCallback(IContactInfoCallback callback) {
		unregisterCallback(callback);
	}
	// 注册登录状态接口(登录提示)
	public static void registerLoginStateCallback(ILoginStateCallback callback) {
		registerCallback(callback);
	}
	public static void unregisterLoginStateCallback(ILoginStateCallback callback) {
		unregisterCallback(callback);
	}
	// 注册呼叫预处理接口
	public static void registerPreProcessCallFlowCallback(IPreProcessCallFlowCallback callback) {
		registerCallback(callback);
	}
	public static void unregisterPreProcessCallFlowCallback(IPreProcessCallFlowCallback callback)
	{
		unregisterCallback(callback);
	}
	/** 注册回调接口 **/
	public static void registerCallback(IInterface callback) {
		NetRegisterCallback.registerCallback(callback);
	}
	public static void unregisterCallback(IInterface callback) {
		NetRegisterCallback.unregisterCallback(callback);
	}
	
	/** 内部方法接口 **/
	public static int download(PacketFileDownload item) {
		int nRet = 0;
		try {
			INetService mINetService = NetUtils.getApplication().getService();
			if(null != mINetService) {
				nRet = mINetService.download(item);
			}
		} catch(Exception e) {
			nRet = -1;
		}
		return nRet;
	}
	/**
	 * Uses the same fallbacks as download: 0 when no service is present, and -1 with a printed
	 * stack trace on failure.
	 */
	public static int sendMessage(PacketMessage messageInfo) {
		int nRet = 0;
		try {
			INetService mINetService = NetUtils.getApplication().getService();
			if(null != mINetService) {
				nRet = mINetService.sendMessage(messageInfo);
			}
		} catch(Exception e) {
			nRet = -1;
			e.printStackTrace();
		}
		return nRet;
	}
	/**
	 * 根据用户ID查询联系人姓名
	 */
	public static String getContactNameByAccountID(long lAccount) {
		String strRet = "";
		try {
			INetService mINetService = NetUtils.getApplication().getService();
			if(null != mINetService) {
				strRet = mINetService.getContactNameByAccountID(lAccount);
			}
		} catch(Exception e) {
			strRet = "";
			e.printStackTrace();
		}
		return strRet;
	}
	/**
	 * strPhoneNumber must be non-null, because indexOf runs before the try block. A leading "+86"
	 * or "86" is removed before the lookup, so "+8613800000000" and "8613800000000" are both
	 * looked up as "13800000000".
	 */
	public static String getContactNameByPhoneNumber(String strPhoneNumber) {
		String strRet = "";
		if(strPhoneNumber.indexOf("+86") == 0) {
			strPhoneNumber = strPhoneNumber.substring(3);
		} else if(strPhoneNumber.indexOf("86") == 0) {
			strPhoneNumber = strPhoneNumber.substring(2);
		}
		try {
			INetService mINetService = NetUtils.getApplication().getService();
			if(null != mINetService) {
				strRet = mINetService.getContactNameByPhoneNumber(strPhoneNumber);
			}
		} catch(Exception e) {
			strRet = "";
			e.printStackTrace();
		}
		return strRet;
	}
	/**
	 * Negative versions are ignored, so the stored value is never below 0. That keeps -1 free to
	 * mean "nothing stored" in getAdvertisementVersion. commit() writes synchronously on the
	 * calling thread.
	 */
	public static void saveAdvertisementVersion(int nVersion) {
		if(nVersion < 0) {
			return;
		}
		try {
			SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(NetUtils.getApplication());
			SharedPreferences.Editor editor = shared.edit();
			editor.putInt(ADVERTISEMENT_VERSION, nVersion);
			editor.commit();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns -1 both when no version was ever saved and when reading the preferences fails.
	 */
	public static int getAdvertisementVersion() {
		int nRet = -1;
		try {
			SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(NetUtils.getApplication());
			nRet = shared.getInt(ADVERTISEMENT_VERSION, -1);
		} catch(Exception e) {
			nRet = -1;
			e.printStackTrace();
		}
		return nRet;
	}
	/**
	 * Returns only 1 or 2. An empty number, a missing service or a failed call leave the default
	 * 2. Any value from the service other than 2 is folded into 1, so a service reply of 0 or 3
	 * also comes back as 1.
	 */
	public static int getPhoneNumberOnlineStatus(String strPhoneNumber) {
		int nState = 2;
		if(!TextUtils.isEmpty(strPhoneNumber)) {
			try {
				INetService mINetService = NetUtils.getApplication().getService();
				if(null != mINetService) {
					nState = mINetService.getPhoneNumberState(strPhoneNumber);
				}
			} catch(Exception e) {
			}
			if(2 != nState) {
				nState = 1;
			}
		}
		return nState;
	}
	/**
	 * Strips the prefix the same way as getContactNameByPhoneNumber and has the same non-null
	 * precondition. Returns -1 when there is no service or the call fails.
	 */
	public static long getContactIdByPhoneNumber(String strPhoneNumber) {
		long lRet = -1;
		if(strPhoneNumber.indexOf("+86") == 0) {
			strPhoneNumber = strPhoneNumber.substring(3);
		} else if(strPhoneNumber.indexOf("86") == 0) {
			strPhoneNumber = strPhoneNumber.substring(2);
		}
		try {
			INetService mINetService = NetUtils.getApplication().getService();
			if(null != mINetService) {
				lRet = mINetService.getContactIdByPhoneNumber(strPhoneNumber);
			}
		} catch(Exception e) {
			lRet = -1;
			e.printStackTrace();
		}
		return lRet;
	}
	/**
	 * Returns null, not an empty array, when there is no service or the call fails, so callers
	 * must null-check before reading the array.
	 */
	public static long[] getAccountByContactId(long lContactId) {
		long[] lRet = null;
		try {
			INetService mINetService = NetUtils.getApplication().getService();
			if(null != mINetService) {
				lRet = mINetService.getAccountByContactId(lContactId);
			}
		} catch(Exception e) {
			lRet = null;
			e.printStackTrace();
		}
		return lRet;
	}
	/**
	 * Returns null when unavailable. A non-null result is whatever object the service returned.
	 */
	public static PacketAccountLoginInfo getAccountLoginInfo() {
		PacketAccountLoginInfo ret = null;
		try {
			INetService mINetService = NetUtils.getApplication().getService();
			if(null != mINetService) {
				ret = mINetService.getAccountLoginInfo();
			}
		} catch(Exception e) {
			ret = null;
			e.printStackTrace();
		}
		return ret;
	}
	public static PacketLoginState getAccountState() {
		PacketLoginState ret = null;
		try {
			INetService mINetService = NetUtils.getApplication().getService();
			if(null != mINetService) {
				ret = mINetService.getAccountState();
			}
		} catch(Exception e) {
			ret = null;
			e.printStackTrace();
		}
		return ret;
	}
	/**
	 * Uses -1 as the fallback for both a missing service and a thrown call, so -1 from the service
	 * itself cannot be told apart from a failure.
	 */
	public static int checkPhoneNumber(String strPhoneNumber) {
		int nRet = -1;
		try {
			INetService mINetService = NetUtils.getApplication().getService();
			if(null != mINetService) {
				nRet = mINetService.checkPhoneNumber(strPhoneNumber);
			}
		} catch(Exception e) {
			nRet = -1;
			e.printStackTrace();
		}
		return nRet;
	}
	public static int setPassword(PacketPassword packet) {
		int nRet = -1;
		try {
			INetService mINetService = NetUtils.getApplication().getService();
			if(null != mINetService) {
				nRet = mINetService.setPassword(packet);
			}
		} catch(Exception e) {
			nRet = -1;
			e.printStackTrace();
		}
		return nRet;
	}
	/**
	 * Returns null if the service is absent or registration throws. Callers should treat null as
	 * "not registered".
	 */
	public static PacketAccountLoginInfo registerAccountBySMS(String strPhoneNumber, String strSmsCode) {
		PacketAccountLoginInfo packetAccountLogin = null;
		try {
			INetService mINetService = NetUtils.getApplication().getService();
			if(null != mINetService) {
				packetAccountLogin = mINetService.registerAccountBySMS(strPhoneNumber, strSmsCode);
			}
		} catch(Exception e) {
			packetAccountLogin = null;
			e.printStackTrace();
		}
		return packetAccountLogin;
	}
	public static long getAccount(String strPhoneNumber) {
		long lRet = -1;
		try {
			INetService mINetService = NetUtils.getApplication().getService();
			if(null != mINetService) {
				lRet = mINetService.getAccount(strPhoneNumber);
			}
		} catch(Exception e) {
			lRet = -1;
			e.printStackTrace();
		}
		return lRet;
	}
	/**
	 * This and the other void commands below are fire-and-forget: the caller gets no signal
	 * whether the service was reachable or the call succeeded.
	 */
	public static void onOffline() {
		try {
			INetService mINetService = NetUtils.getApplication().getService();
			if(null != mINetService) {
				mINetService.onOffline();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	public static void forceUpdateAccountState() {
		try {
			INetService mINetService = NetUtils.getApplication().getService();
			if(null != mINetService) {
				mINetService.forceUpdateAccountState();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	public static String getPhoneNumber(long lAccount) {
		String strPhoneNumber = "";
		try {
			INetService mINetService = NetUtils.getApplication().getService();
			if(null != mINetService) {
				strPhoneNumber = mINetService.getPhoneNumber(lAccount);
			}
		} catch(Exception e) {
			strPhoneNumber = "";
			e.printStackTrace();
		}
		return strPhoneNumber;
	}
	/**
	 * Reads straight from NetCommon without going through the service, so none of the fallback
	 * handling used elsewhere applies here.
	 */
	public static float getApplicationServerVersion() {
		return NetCommon.getApplicationServerVersion();
	}
	public static PacketApplicationUpgrade getApplicationUpgrade() {
		PacketApplicationUpgrade packet = null;
		try {
			INetService mINetService = NetUtils.getApplication().getService();
			if(null != mINetService) {
				packet = mINetService.getApplicationUpgrade();
			}
		} catch(Exception e) {
			packet = null;
			e.printStackTrace();
		}
		return packet;
	}
	public static int setAccountInfo(PacketAccountInfo packet) {
		int nRet = -1;
		try {
			INetService mINetService = NetUtils.getApplication().getService();
			if(null != mINetService) {
				nRet = mINetService.setAccountInfo(packet);
			}
		} catch(Exception e) {
			nRet = -1;
			e.printStackTrace();
		}
		return nRet;
	}
	public static List<PacketContactInfo> getContactInfoListByDigit(String strDigit) {
		List<PacketContactInfo> ret = null;
		try {
			INetService mINetService = NetUtils.getApplication().getService();
			if(null != mINetService) {
				ret = mINetService.getContactInfoListByDigit(strDigit);
			}
		} catch(Exception e) {
			ret = null;
			e.printStackTrace();
		}
		return ret;
	}
	/**
	 * Falls back to 0 rather than -1, unlike most int queries in this class.
	 */
	public static int getLoginStateRes() {
		int nRet = 0;
		try {
			INetService mINetService = NetUtils.getApplication().getService();
			if(null != mINetService) {
				nRet = mINetService.getLoginStateRes();
			}
		} catch(Exception e) {
			nRet = 0;
			e.printStackTrace();
		}
		return nRet;
	}
	public static boolean isAccountOnline(String strAccount) {
		return true;
	}
	public static String getUserPhotoUrl(long lAccount, int nPhotoType, String localPath) {
		String strRet = "";
		try {
			INetService mINetService = NetUtils.getApplication().getService();
			if(null != mINetService) {
				strRet = mINetService.getUserPhotoUrl(lAccount, nPhotoType, localPath);
			}
		} catch(Exception e) {
			e.printStackTrace();
			strRet = "";
		}
		return strRet;
	}
	/**
	 * getSimOperator yields the operator code as a string. Three groups of three codes map to 0, 1
	 * and 2, and an empty string, any other code or an exception give -1.
	 */
	public static int getSimNetType() {
		int nRet = -1;
		try {
			TelephonyManager telephonyManager = (TelephonyManager)NetUtils.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
			String imsi = telephonyManager.getSimOperator();
			if(!TextUtils.isEmpty(imsi)) {
				if(imsi.equals("46000") || imsi.equals("46002") || imsi.equals("46007")) {
					nRet = 0;	//中国移动
				} else if(imsi.equals("46001") || imsi.equals("46006") || imsi.equals("46009")) {
					nRet = 1;	//中国联通
				} else if(imsi.equals("46003") || imsi.equals("46005") || imsi.equals("46011")) {
					nRet = 2;	//中国电信
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			nRet = -1;
		}
		return nRet;
	}
	public static boolean isContactPhoneNumber(String strPhoneNumber) {
		boolean bRet = false;
		try {
			INetService mINetService = NetUtils.getApplication().getService();
			if(null != mINetService) {
				bRet = mINetService.isContactPhoneNumber(strPhoneNumber);
			}
		} catch(Exception e) {
			bRet = false;
			e.printStackTrace();
		}
		return bRet;
	}
	/**
	 * Same contract as getAccount: -1 when the service is missing or the call fails.
	 */
	public static long getAccountForce(String strPhoneNumber) {
		long lRet = -1;
		try {
			INetService mINetService = NetUtils.getApplication().getService();
			if(null != mINetService) {
				lRet = mINetService.getAccountForce(strPhoneNumber);
			}
		} catch(Exception e) {
			lRet = -1;
			e.printStackTrace();
		}
		return lRet;
	}
	public static String getPhoneNumberForce(long lAccount) {
		String strRet = "";
		try {
			INetService mINetService = NetUtils.getApplication().getService();
			if(null != mINetService) {
				strRet = mINetService.getPhoneNumberForce(lAccount);
			}
		} catch(Exception e) {
			strRet = "";
			e.printStackTrace();
		}
		return strRet;
	}
	/**
	 * Falls back to false when there is no service or the call throws.
	 */
	public static boolean GetLoginMode() {
		boolean nRet = false;
		try {
			INetService mINetService = NetUtils.getApplication().getService();
			if(null != mINetService) {
				nRet = mINetService.GetLoginMode();
			}
		} catch(Exception e) {
			nRet = false;
			e.printStackTrace();
		}
		return nRet;
	}
	public static void loginAuto() {
		try {
			INetService mINetService = NetUtils.getApplication().getService();
			if(null != mINetService) {
				mINetService.loginAuto();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Hands the credentials to the service unchanged and does not check them here.
	 */
	public static void loginSwitch(long lAccount, String lPassword) {
		try {
			INetService mINetService = NetUtils.getApplication().getService();
			if(null != mINetService) {
				mINetService.loginSwitch(lAccount, lPassword);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	public static void login(long lAccount, String lPassword) {
		try {
			INetService mINetService = NetUtils.getApplication().getService();
			if(null != mINetService) {
				mINetService.login(lAccount, lPassword);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	public static void logout() {
		try {
			INetService mINetService = NetUtils.getApplication().getService();
			if(null != mINetService) {
				mINetService.logout();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	public static void loginSip() {
		try {
			INetService mINetService = NetUtils.getApplication().getService();
			if(null != mINetService) {
				mINetService.loginSip();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	public static void callAccount(long lAccount) {
		try {
			INetService mINetService = NetUtils.getApplication().getService();
			if(null != mINetService) {
				mINetService.callAccount(lAccount);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * The analytics event is sent before the service is reached, so it is counted even when no
	 * service is bound or the call then fails. The service comes from the given context's
	 * application context instead of getApplication(). Errors are logged under tag "test" without
	 * a stack trace.
	 */
	public static void callPhoneForce(Context context,String strPhoneNumber) {
		MobclickAgent.onEvent(context,"call_free");
		
		try {
			INetService mINetService = ((DialerApplication)context.getApplicationContext()).getService();
			if(null != mINetService) {
				mINetService.callPhoneForce(strPhoneNumber);
			}
		} catch(Exception e) {
			Log.d("test", "call free errro");
		}
	}
	/**
	 * Uses -1 as the fallback. Any other value is passed through from the service as it is.
	 */
	public static int isSetPassword() {
		int nRet = -1;
		try {
			INetService mINetService = NetUtils.getApplication().getService();
			if(null != mINetService) {
				nRet = mINetService.isSetPassword();
			}
		} catch(Exception e) {
			nRet = -1;
			e.printStackTrace();
		}
		return nRet;
	}
	public static void forceDownloadAdvertisement() {
	}
	/**
	 * Polling interval in milliseconds for waitNetOk's readiness loop.
	 */
	private static final int WAIT_NET_SLEEP = 1000;
	public static void waitNetOk() {
		// Blocks the calling thread with no timeout until both the service and the network report
		// ready, polling once per WAIT_NET_SLEEP (1000 ms). Keep it off the main thread. An
		// interrupt ends the wait early and the interrupt flag is restored.
		while(!NetService.isReady() || !LinphoneManager.getLc().isNetworkReachable()) {
			try {
				Thread.sleep(WAIT_NET_SLEEP);
			} catch(InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			} catch(Exception e) {
			}
		}
	}
	/**
	 * Writes only while DEBUG is true. Any exception from logging is printed and swallowed, so a
	 * logging call never throws to the caller.
	 */
	public static void Log(String strTag, String strMsg) {
		if(DEBUG) {
			try {
				android.util.Log.v(strTag, strMsg);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Any exception, including an interrupt, is printed and swallowed. The method can therefore
	 * return before lTime ms have passed, and the caller is not told.
	 */
	public static void sleep(long lTime) {
		try {
			Thread.sleep(lTime);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Every service-backed method here resolves DialerApplication through this. The cast requires
	 * the application context to be a DialerApplication, or a ClassCastException is thrown.
	 */
	public static DialerApplication getApplication() {
		return (DialerApplication) DialerApplication.getApplication().getApplicationContext();
	}
	/**
	 * Returns -1 when there is no service or the call throws. Other values come from the service
	 * unchanged.
	 */
	public static int getAvailTime() {
		int nAvailTime = -1;
		try {
			INetService mINetService = NetUtils.getApplication().getService();
			if(null != mINetService) {
				nAvailTime = mINetService.getAvailTime();
			}
		} catch(Exception e) {
			nAvailTime = -1;
			e.printStackTrace();
		}
		return nAvailTime;
	}
	/**
	 * Same fallback rule as getAvailTime: -1 for a missing service or a failed call.
	 */
	public static int getSigninStatus() {
		int nSignStatus = -1;
		try {
			INetService mINetService = NetUtils.getApplication().getService();
			if(null != mINetService) {
				nSignStatus = mINetService.getSigninStatus();
			}
		} catch(Exception e) {
			nSignStatus = -1;
			e.printStackTrace();
		}
		return nSignStatus;
	}
	/**
	 * Returns null when unavailable, so callers must check for null before reading the packet's
	 * fields.
	 */
	public static PacketSetSignin SetSignin() {
		PacketSetSignin ret = null;
		try {
			INetService mINetService = NetUtils.getApplication().getService();
			if(null != mINetService) {
				ret = mINetService.SetSignin();
			}
		} catch(Exception e) {
			ret = null;
			e.printStackTrace();
		}
		return ret;
	}
	/**
	 * Falls back to 0 when there is no service or the call throws, so callers cannot tell a
	 * failure from a real 0 returned by the service.
	 */
	public static int CheckRealCall() {
		int ret = 0;
		try {
			INetService mINetService = NetUtils.getApplication().getService();
			if(null != mINetService) {
				ret = mINetService.CheckRealCall();
			}
		} catch(Exception e) {
			ret = 0;
			e.printStackTrace();
		}
		return ret;
	}
}
