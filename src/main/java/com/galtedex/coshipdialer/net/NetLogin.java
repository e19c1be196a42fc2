/*
 * Keeps a dialer account logged in to the service's login, heartbeat and SIP servers, using five
 * worker threads that share the flags of one instance. run starts them. The login thread picks or
 * registers an account, posts the login over HTTP and then sets up the Linphone SIP account. Once
 * login succeeds, the heartbeat-login thread opens a TCP session to the heartbeat server, and two
 * more threads send periodic heartbeats and read server commands over that session. The last
 * thread refreshes SIP registration every five minutes, while onCommand dispatches server commands
 * such as kick, SIP server switch or call pre-checks and reports state changes through the
 * NetService that mContext must be.
 */
package com.galtedex.coshipdialer.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.galtedex.coshipdialer.DialerApplication;
import com.galtedex.coshipdialer.packet.PacketLoginState;
import com.galtedex.coshipdialer.phone.LinphoneManager;
import com.galtedex.coshipdialer.phone.LinphonePreferences;
import com.galtedex.coshipdialer.provider.DialerDatabaseUtils;
import com.galtedex.coshipdialer.service.NetService;
import com.galtedex.coshipdialer.utils.AppUtils;
import com.galtedex.coshipdialer.utils.FileUtils;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.galtedex.coshipdialer.utils.SimUtils;
import com.galtedex.coshipdialer.utils.Utils;
import com.gallavio.android.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.linphone.core.LinphoneCoreException;

/**
 * Construct it with the NetService as context, since several methods cast mContext to it, call run
 * once to start the threads, and steer it with login, loginSwitch, loginAuto, logout and exit.
 */
public class NetLogin {
	public static final boolean DEBUG = true;
	public static final String TAG = "NetLogin";

	public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().toString();//获取SDCard路径
	public static final String APPLICATION_PATH = SDCARD_PATH + File.separator + "eCall";
	private static final String NOMEDIA_TAG = ".nomedia";
	/**
	 * Reply timeout in milliseconds: once a heartbeat is outstanding, 60 000 ms without an answer
	 * closes the connection.
	 */
	public final int HEARTBEAT_TIME_OUT = 60 * 1000;
	/**
	 * Counted in heartbeatOutThread ticks of about one second, so a heartbeat goes out roughly
	 * every 30 seconds.
	 */
	public final int LOGIN_HEARTBEAT_SERVER_TIME_COUNT = 30;
	public final int HEARTBEAT_TIME_COUNT = LOGIN_HEARTBEAT_SERVER_TIME_COUNT;
	/**
	 * Cap on failed auto-login passes; with one pass per second the auto branch stops after 720
	 * failures, at least twelve minutes, until something calls resetTryLoginCount.
	 */
	private static final int TRY_LOGIN_MAX = 720;
	private Thread mThreadWork = null;
	private Thread mThreadLoginSip = null;
	private Thread mThreadHeartbeatOut = null;
	private Thread mThreadRecvIn = null;
	private Thread mThreadHeartbeatLogin = null;
	/**
	 * Cleared by exit; every worker loop tests it at the top of each pass.
	 */
	private volatile boolean mbWork = false;
	/**
	 * Static, so the setting is shared by every NetLogin instance; heartbeatOutThread sends only
	 * while this flag or the once flag is set.
	 */
	private static boolean mbEnableHeartbeat = true;//是否启用心跳动包, 控制发送
	/**
	 * Forces one heartbeat even when heartbeats are disabled, skipping the tick counter; cleared
	 * right after the next send attempt.
	 */
	private static boolean mbEnableOnceHeartbeat = false; //保证至少发送一次, 控制发送
	/**
	 * When false, the auto branch of loginThread picks no account; it is set from the stored login
	 * mode at thread start and cleared by a kick.
	 */
	private boolean mbAutoLogin = true;
	private boolean mbLoginSuccess = false;
	private boolean mbSipLoginSuccess = false;
	private boolean mbHeartbeatTimeOut = false;
	private boolean mbSipSwitch = false;
	private boolean mbSoftVersionOk = true;
	private boolean mbHeartBeatLoginSuccess = false;
	private Context mContext = null;
	/**
	 * -1 until a login is attempted; 0, 1 or 2 selects which stored account slot is used, and 1
	 * also changes the type sent in the login request.
	 */
	private int mnLoginType = -1;
	private int mnTryLoginCount = 0;
	/**
	 * Ticks since the last heartbeat was sent; connectHeartBeatServer sets it to
	 * HEARTBEAT_TIME_COUNT so the first heartbeat leaves on the first tick.
	 */
	private int mnHeartbeatTimeCount = 1;
	/**
	 * Heartbeats sent minus heartbeat replies received, guarded by mHandlerHeartbeatLost; above
	 * zero means a reply is outstanding.
	 */
	private int mnHeartbeatLost = 0; //丢心跳包计数
	/**
	 * Shared current login record; writers and getLoginInfo lock on this object.
	 */
	private LoginInfo mLoginInfo = null;
	private NetUdp mNetUdp = null;
	/**
	 * Time of the last heartbeat from the server, or of the send that made one reply outstanding;
	 * loginHeartbeatThread measures the timeout from it.
	 */
	private long mlInLastHeartbeatTime = 0;
	private long mlOutLastHeartbeatTime = 0;
	private static String mstrAccount = "";
	private static String mstrDomain = "";
	/**
	 * These four handlers only serve as lock objects here: login/SIP account changes, SIP state,
	 * the heartbeat connection and the lost counter.
	 */
	private Handler mHandlerLogin = null;
	private Handler mHandlerSipLogin = null;
	private Handler mHandlerNetTcp = null;
	private Handler mHandlerHeartbeatLost = null;
	private LinphonePreferences mLinphonePreferences = null;
	/**
	 * Sent unchanged as every heartbeat; this class never sets its data.
	 */
	private NetPacket.TCPPacketVersion2 mTCPPacketVersion2 = null;
	/**
	 * Heartbeat TCP connection, null when closed; it is replaced and cleared only while holding
	 * mHandlerNetTcp.
	 */
	private NetTcp mNetTcp = null;
	private long mlLastWakeupTime = 0;
	private long LastSipLoginTime =0;
	/**
	 * Set by a kick while in manual mode; blocks the manual branch of loginThread until
	 * loginSwitch clears it.
	 */
	private boolean mBkick = false;
	/**
	 * Consumed by the next login request, which then sends type 2 instead of 1 for a type-1
	 * account.
	 */
	private boolean mbByHand = false; //record whether the login is done by hand.
	/**
	 * Handlers are created on the constructing thread, which therefore needs a Looper, even though
	 * they are only used as locks.
	 */
	public NetLogin(Context context) {
		mContext = context;
		mLoginInfo = new NetLogin.LoginInfo();
		mLinphonePreferences = LinphonePreferences.instance();
		mHandlerLogin = new Handler();
		mHandlerSipLogin = new Handler();
		mHandlerNetTcp = new Handler();
		mHandlerHeartbeatLost = new Handler();
		mTCPPacketVersion2 = new NetPacket.TCPPacketVersion2();
	}
	
	public void autoLogin() {
		mbAutoLogin = true;
	}
	
	/**
	 * Stores the mode under the LoginMode key: true means manual, as set by loginSwitch, and false
	 * means auto, as set by loginAuto.
	 */
	private void SetLoginMode(boolean mode){
		Context context = DialerApplication.getApplication().getApplicationContext();
		SharedPreferences  prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean("LoginMode", mode);
		e.commit();
	}
	
	/**
	 * Defaults to false, the auto mode, when nothing is stored or reading fails; loginThread
	 * rereads it on every pass.
	 */
	public static boolean GetLoginMode(){
		boolean mode = false;
		try {
			Context context = DialerApplication.getApplication().getApplicationContext();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			mode = prefs.getBoolean("LoginMode", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mode;
	}
	
	/**
	 * Going back to auto mode only needs logout: clearing mbLoginSuccess lets loginThread run its
	 * auto branch on the next pass.
	 */
	public void loginAuto() {
		mbAutoLogin = true;
		mbByHand = false;
		SetLoginMode(false);
		logout();
	}
	
	/**
	 * Saves the given credentials as the type-1 account and clears any kick block; loginThread's
	 * manual branch picks them up on its next pass because logout cleared mbLoginSuccess.
	 */
	public void loginSwitch(long lAccount, String strPassword) {
		mbAutoLogin = false;
		mbByHand = true;
		mBkick = false;
		SetLoginMode(true);
		logout();
		
		// login
		NetContactManage.AccountInfo accountInfo = new NetContactManage.AccountInfo();
		accountInfo.lAccount = lAccount;
		accountInfo.strPassword = strPassword;
		DialerDatabaseUtils.saveAccountInfo(accountInfo, 1);
	}
	
	/**
	 * Two sentinel accounts with an empty password are special: -1 only turns auto login back on,
	 * and -100 logs out and re-enables it when SIM state is 1. Any other pair is saved as the
	 * type-1 account, but only when SIM state is 1; otherwise only the retry counter changes.
	 */
	public void login(long lAccount, String strPassword) {
		if (lAccount == -1L &&
				TextUtils.isEmpty(strPassword)) {
			autoLogin();
		} else if (lAccount == -100L &&
				TextUtils.isEmpty(strPassword)) {
			if (1 == SimUtils.getSimState()) {
				logout();
				autoLogin();
			}
		} else {
			if (1 == SimUtils.getSimState()) {
				logout();
				
				// login
				NetContactManage.AccountInfo accountInfo = new NetContactManage.AccountInfo();
				accountInfo.lAccount = lAccount;
				accountInfo.strPassword = strPassword;
				DialerDatabaseUtils.saveAccountInfo(accountInfo, 1);
				
				autoLogin();
				// Set after autoLogin so the next request for this type-1 account sends type 2.
				mbByHand = true;
			}
		}
		// Resetting the counter lets the auto branch run again even after it has reached
		// TRY_LOGIN_MAX.
		resetTryLoginCount();
	}
	
	public void logout() {
		// Only a type-1 account is removed from the database; type 0 and type 2 accounts stay
		// stored and are reused by the next auto login.
		if (mnLoginType == 1) {
			DialerDatabaseUtils.deleteAccountInfoByType(1);
		}
		mbLoginSuccess = false;
		// SIP accounts are removed at once; the heartbeat session is closed later by
		// loginHeartbeatThread when it sees mbLoginSuccess false.
		logoutSipServer();
		mLoginInfo.bLogin = false;
	}
	
	public void exit() {
		// Threads finish their current sleep before noticing, so loginSipThread can take up to
		// five minutes to end.
		mbWork = false;
	}
	/**
	 * Starts the five worker loops on new threads. They share this instance's flags, and locks
	 * exist only around SIP account changes, the heartbeat connection, the lost counter, the SIP
	 * state and mLoginInfo.
	 */
	public void run() {
		mbWork = true;
		mThreadWork = new Thread(){
			@Override
			public void run() {
				loginThread();
			}
		};
		
		mThreadHeartbeatLogin = new Thread() {
			@Override
			public void run() {
				loginHeartbeatThread();
			}
		};
		
		mThreadLoginSip = new Thread() {
			@Override
			public void run() {
				loginSipThread();
			}
		};
		mThreadHeartbeatOut = new Thread() {
			@Override
			public void run() {
				heartbeatOutThread();
			}
		};
		mThreadRecvIn = new Thread() {
			@Override
			public void run() {
				recvInThread();
			}
		};
		mThreadWork.start();
		mThreadLoginSip.start();
		mThreadHeartbeatLogin.start();
		mThreadHeartbeatOut.start();
		mThreadRecvIn.start();
	}
	
	/**
	 * Compares the stored IMSI with the current one and falls back to ICCID only when both IMSIs
	 * are empty. Example: both IMSIs empty, stored ICCID A and current ICCID B gives true. An
	 * empty value against a non-empty one also counts as a change, and an exception returns true,
	 * so the caller drops the stored account whenever in doubt.
	 */
	private boolean isCardChanged(LoginInfo loginInfo) {
		boolean bRet = true;
		boolean bChanged = false;
		try {
			String strIMSI = SimUtils.getIMSI();
			String strICCID = SimUtils.getICCID();
			
			if (TextUtils.isEmpty(loginInfo.strIMSI)) {
				if (!TextUtils.isEmpty(strIMSI)) {
					bChanged = true;
				}
			} else {
				if (TextUtils.isEmpty(strIMSI)) {
					bChanged = true;
				} else if (!loginInfo.strIMSI.equals(strIMSI)) {
					bChanged = true;
				}
			}
			
			if (!bChanged) {
				if (TextUtils.isEmpty(loginInfo.strIMSI) &&
						TextUtils.isEmpty(strIMSI)) {
					if (TextUtils.isEmpty(loginInfo.strICCID)) {
						if (!TextUtils.isEmpty(strICCID)) {
							bChanged = true;
						}
					} else {
						if (TextUtils.isEmpty(strICCID)) {
							bChanged = true;
						} else if (!loginInfo.strICCID.equals(strICCID)) {
							bChanged = true;
						}
					}
				}
			}
		
			bRet = bChanged;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bRet;
	}
	
	public void resetTryLoginCount() {
		mnTryLoginCount = 0;
	}

	/**
	 * Blocks until the service reports the phone number initialised, then runs one pass per
	 * second. Manual mode logs in the stored type-1 account with no retry cap. Auto mode chooses
	 * an account by SIM state, registers one when none is stored, and counts failures against
	 * TRY_LOGIN_MAX. A disabled software version logs out of SIP and ends the thread.
	 */
	public void loginThread() {
		Log.v(TAG, "login thread start!");
		boolean bLogin = false;
		LoginInfo loginInfo = null;
		NetPacket.PacketLoginAccount packetLoginAccount = null;

		while (mbWork && !((NetService) mContext).isInitPhoneNumberSuccess())
        {
            try {
                Thread.sleep(500);
            } catch (Exception e) {
            }
        }

        //初始化登录方式
        mbAutoLogin = !GetLoginMode();

		while (mbWork) {
			bLogin = false;
			loginInfo = null;
			packetLoginAccount = null;
			try {
				// Manual branch, taken whenever the stored mode is manual; the retry cap does not
				// apply here.
				if (mbSoftVersionOk && !mbLoginSuccess 
						&& NetService.isReady() && LinphoneManager.getLc().isNetworkReachable()
				        && GetLoginMode()) {
					Log.v(TAG, "not auto login, mBkick=" + mBkick);
					if (!mBkick) {
						//登录类型由账户信息获取
						loginInfo = DialerDatabaseUtils.getAccountInfo(1);
						mnLoginType = 1;

						// With no stored type-1 account nothing happens, and the pass is retried a
						// second later.
						if (loginInfo == null) {//手动模式登录账号为空，直接返回
						    Log.i(TAG, "loginInfo=NULL");
						} else {
							// login
							packetLoginAccount = login(loginInfo, mbAutoLogin);
							if (packetLoginAccount == null) {
							    Log.i(TAG, "packetLoginAccount=NULL");
							} else {
								// The reply is copied under the mLoginInfo lock so getLoginInfo
								// never sees a half-updated record; the country code is emptied so
								// it is requested again after the heartbeat login.
								synchronized (mLoginInfo) {
									mLoginInfo.lAccount = packetLoginAccount.lAccount;
									mLoginInfo.strPassword = packetLoginAccount.strPassword;
									mLoginInfo.strToken = packetLoginAccount.strToken;
									saveToken(mLoginInfo.strToken);
									mLoginInfo.strSipServerAddress = packetLoginAccount.strSipServerAddress;
									mLoginInfo.strHeartbeatServerAddress = packetLoginAccount.strHeartbeatServerAddress;
									mLoginInfo.nSipServerPort = packetLoginAccount.nSipServerPort;
									mLoginInfo.nHeartbeatServerPort = packetLoginAccount.nHeartbeatServerPort;
									mLoginInfo.nLoginType = mnLoginType;
									mLoginInfo.lTime = System.currentTimeMillis();
									mLoginInfo.nLoginState = 0;
									mLoginInfo.strCountryCode = "";
									mLoginInfo.bLogin = true;
									// Any netRet other than 1 is a failure: the record is kept but
									// marked not logged in with state 1.
									if (packetLoginAccount.netRet != 1) {
										mLoginInfo.bLogin = false;
										mLoginInfo.nLoginState = 1;
									}
								}

								// Dropping the old heartbeat session makes loginHeartbeatThread
								// reconnect with the new server address and credentials.
								closeHeartBeatConnect();
								mbLoginSuccess = true;
								loginSipServer();
								
								PacketLoginState packetLoginState = new PacketLoginState();
								packetLoginState.lAccount = mLoginInfo.lAccount;
								packetLoginState.lTime = mLoginInfo.lTime;
								packetLoginState.nErrorCode = packetLoginAccount.netRet;
								packetLoginState.nLoginState = 0;
								if (packetLoginAccount.netRet != 1) {
									packetLoginState.nLoginState = 1;
								}
								packetLoginState.nLoginType = mnLoginType;
								
								((NetService)mContext).updateLoginInfo(mLoginInfo);
								((NetService)mContext).callOnLoginChanged(packetLoginState);
								// On failure the flag is cleared only after listeners have been
								// told, so the next pass tries again; -103 also removes the stored
								// type-1 account.
								if (packetLoginAccount.netRet != 1) {
									mbLoginSuccess = false;
									
									if (packetLoginAccount.netRet == -103) {
										DialerDatabaseUtils.deleteAccountInfoByType(1);
									}
								}
								
								// 上传设备信息
								if (mbLoginSuccess) {
									// Device info is uploaded only after a successful login, using
									// the new token.
									NetCommon.uploadDeviceInfo(mLoginInfo.lAccount, 
											mLoginInfo.strToken);
								}
							}
						}
					}
				} else if(mbSoftVersionOk && !mbLoginSuccess && mnTryLoginCount < TRY_LOGIN_MAX && NetService.isReady() && LinphoneManager.getLc().isNetworkReachable()){
					if (mbAutoLogin) {
						Log.v(TAG, "auto login");
						// SIM state 1 prefers a stored type-1 account, then a stored type-0
						// account, and otherwise registers a new type-0 account.
						if (1 == SimUtils.getSimState()) {
							// no sim card
							// account
							loginInfo = DialerDatabaseUtils.getAccountInfo(1);
							if (loginInfo != null) {
								mnLoginType = 1;
								Log.v(TAG, "no sim card, account login");
								bLogin = true;
							} else {
								// temp
								mnLoginType = 0;
								Log.v(TAG, "no sim card, temp account login");
								loginInfo = DialerDatabaseUtils.getAccountInfo(0);
								if (loginInfo != null) {
									bLogin = true;
								} else {
									loginInfo = registerAccount(mnLoginType);
									if (loginInfo != null) {
										bLogin = true;
									}
								}
							}
						} else {
							// Any other SIM state uses type 2, but only state 5 goes on; other
							// states skip the login and count as a failed pass.
							mnLoginType = 2;
							if (5 == SimUtils.getSimState()) {
								// sim card
								// sim card account
								Log.v(TAG, "sim card found, sim card account login");
								loginInfo = DialerDatabaseUtils.getAccountInfo(2);
								if (loginInfo != null) {
									// A stored type-2 account whose card identity no longer
									// matches is deleted, and a new one is registered in its
									// place.
									if (isCardChanged(loginInfo)) {
										DialerDatabaseUtils.deleteAccountInfoByType(loginInfo.nLoginType);
										loginInfo = null;
									}
								}
								
								if (loginInfo != null) {
									bLogin = true;
								} else {
									loginInfo = registerAccount(mnLoginType);
									if (loginInfo != null) {
										bLogin = true;
									}
								}
							} else {
								Log.v(TAG, "sim card found, sim card is not ready");
							}
						}
					}
					if (bLogin) {
						// login
						packetLoginAccount = login(loginInfo, mbAutoLogin);
						if(packetLoginAccount == null){
						    Log.i(TAG, "packetLoginAccount=NULL");
						} else {
							synchronized (mLoginInfo) {
								mLoginInfo.lAccount = packetLoginAccount.lAccount;
								mLoginInfo.strPassword = packetLoginAccount.strPassword;
								mLoginInfo.strToken = packetLoginAccount.strToken;
								saveToken(mLoginInfo.strToken);
								mLoginInfo.strSipServerAddress = packetLoginAccount.strSipServerAddress;
								mLoginInfo.strHeartbeatServerAddress = packetLoginAccount.strHeartbeatServerAddress;
								mLoginInfo.nSipServerPort = packetLoginAccount.nSipServerPort;
								mLoginInfo.nHeartbeatServerPort = packetLoginAccount.nHeartbeatServerPort;
								mLoginInfo.nLoginType = mnLoginType;
								mLoginInfo.lTime = System.currentTimeMillis();
								mLoginInfo.nLoginState = 0;
								mLoginInfo.strCountryCode = "";
								mLoginInfo.bLogin = true;
								if (packetLoginAccount.netRet != 1) {
									mLoginInfo.bLogin = false;
									mLoginInfo.nLoginState = 1;
								}
							}
						
							closeHeartBeatConnect();
							mbLoginSuccess = true;
							loginSipServer();
							
							PacketLoginState packetLoginState = new PacketLoginState();
							packetLoginState.lAccount = mLoginInfo.lAccount;
							packetLoginState.lTime = mLoginInfo.lTime;
							packetLoginState.nErrorCode = packetLoginAccount.netRet;
							packetLoginState.nLoginState = 0;
							if (packetLoginAccount.netRet != 1) {
								packetLoginState.nLoginState = 1;
							}
							packetLoginState.nLoginType = mnLoginType;
							
							((NetService)mContext).updateLoginInfo(mLoginInfo);
							((NetService)mContext).callOnLoginChanged(packetLoginState);
							if (packetLoginAccount.netRet != 1) {
								mbLoginSuccess = false;
								
								if (packetLoginAccount.netRet == -103) {
									DialerDatabaseUtils.deleteAccountInfoByType(1);
								}
							}
							
							// 上传设备信息
							if (mbLoginSuccess) {
								NetCommon.uploadDeviceInfo(mLoginInfo.lAccount, 
										mLoginInfo.strToken);
							}
						}
					}
					
					// Success resets the counter, and every failed pass adds one, including a pass
					// where no account was chosen. Example: 720 failed passes in a row stop this
					// branch until resetTryLoginCount.
					if (mbLoginSuccess) {
						mnTryLoginCount = 0;
					} else {
						mnTryLoginCount++;
					}
				} else if(!mbSoftVersionOk) {
					mbLoginSuccess = false;
					logoutSipServer();
					// the software version is disabled, stop the login thread
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				Thread.sleep(1 * 1000);
			} catch (Exception e) {
			}
		}
		
		Log.v(TAG, "login thread end!");
	}
	/**
	 * Stored in the syncml preferences file so that getToken can read it statically through
	 * Constants.context.
	 */
	private void saveToken(String token) {
		if(mContext != null) {
		    SharedPreferences share = mContext.getSharedPreferences("syncml", 0);
		    share.edit().putString("token", token).commit();
		}
	}
	/**
	 * Returns an empty string when Constants.context is not set or no token has been saved.
	 */
	public static String getToken() {
		String ret = "";
		if(Constants.context != null) {
		    SharedPreferences share = Constants.context.getSharedPreferences("syncml", 0);
		    ret = share.getString("token", "");
		}else{
			Log.v(TAG, "Constants.context is null");
		}
		return ret;
	}
	/**
	 * Each second, while logged in and the network is reachable, it either checks the reply
	 * timeout or tries to connect; while logged out it closes the session. Example: a heartbeat
	 * sent at t=0 with no reply leaves mnHeartbeatLost at 1 and the reference time at 0, so the
	 * first check after t=60 s disconnects and the next pass reconnects.
	 */
	public void loginHeartbeatThread() {
		while (mbWork) {
			try {
				if (mbLoginSuccess) {
					if (NetService.isReady() && LinphoneManager.getLc().isNetworkReachable()) {
						if (mbHeartBeatLoginSuccess) {
							
							synchronized (mHandlerHeartbeatLost) {
								if (mnHeartbeatLost > 0) {
									long lCurrentTime = System.currentTimeMillis();
									// A current time earlier than the reference means the clock
									// moved back; restarting the reference avoids waiting for the
									// clock to catch up.
									if (lCurrentTime < mlInLastHeartbeatTime) {
										//时间重置
										mlInLastHeartbeatTime = lCurrentTime;
									} else {
										if (mlInLastHeartbeatTime + HEARTBEAT_TIME_OUT < lCurrentTime) {
											Log.v(TAG, "heartbeat time out, disconnect");
											closeHeartBeatConnect();
										}
									}
								}
							}
						} else {
							connectHeartBeatServer();
							
							// After a failed attempt it waits 4 s plus the 1 s pass sleep, so
							// connections are retried about every five seconds.
							if (!mbHeartBeatLoginSuccess) {
								try {
									Thread.sleep(4 * 1000);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				} else {
					closeHeartBeatConnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				Thread.sleep(1 * 1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Works from a snapshot of the login record and needs a non-empty heartbeat address with a
	 * port above 1024; otherwise it does nothing. After connecting it sends the account and
	 * password and reads one reply inline through recvPacket, so onCommand sets
	 * mbHeartBeatLoginSuccess before this method checks it. Holding mHandlerNetTcp keeps
	 * closeHeartBeatConnect from swapping the connection meanwhile.
	 */
	private void connectHeartBeatServer() {
		synchronized (mHandlerNetTcp) {
			LoginInfo loginInfo = getLoginInfo();
			if (loginInfo != null) {
				if (!TextUtils.isEmpty(loginInfo.strHeartbeatServerAddress) &&
						loginInfo.nHeartbeatServerPort > 1024) {
					Log.v(TAG, "connect heartbeat server");
					mbHeartBeatLoginSuccess = false;
					mnHeartbeatLost = 0;
					// The full count makes the first heartbeat go out on the first tick after the
					// login.
					mnHeartbeatTimeCount = HEARTBEAT_TIME_COUNT;
					mNetTcp = new NetTcp(loginInfo.strHeartbeatServerAddress, loginInfo.nHeartbeatServerPort, 2, 0);
					if (mNetTcp.connect()) {
						//连接成功，登录心跳服务器
						NetPacketBuild netPacketBuild = new NetPacketBuild();
						NetPacket.TCPPacketVersion2 tcpPacketVersion2 = new NetPacket.TCPPacketVersion2();
						tcpPacketVersion2.strData = netPacketBuild.buildLoginRealServer(mLoginInfo.lAccount, mLoginInfo.strPassword);
						if (mNetTcp.sendPacket(tcpPacketVersion2) > 0) {
							recvPacket();
						}
						if (mbHeartBeatLoginSuccess) {
							Log.v(TAG, "login heartbeat server success");
						} else {
							Log.v(TAG, "login heartbeat server fail");
							mNetTcp.disconnect();
						}
					} else {
						Log.v(TAG, "connect heartbeat server fail");
					}
				}
			}
		}
	}
	
	/**
	 * Does nothing when no connection exists; otherwise it resets the login flag and the lost
	 * counter so the next connect starts clean.
	 */
	private void closeHeartBeatConnect() {
		synchronized (mHandlerNetTcp) {
			if (mNetTcp != null) {
				NetUtils.Log(TAG, "disconnect heartbeat server");
				mNetTcp.disconnect();
				mNetTcp = null;
				mbHeartBeatLoginSuccess = false;
				mnHeartbeatLost = 0;
			}
		}
	}
	
    /**
     * mark the app version as disabled, which stops the app login
     */
	public void setSoftVersionFail() {
		mbSoftVersionOk = false;
	}
	
	public boolean isSoftVersionOK() {
		return mbSoftVersionOk;
	}
	/**
	 * Creates the app folder and its .nomedia file once, then every five minutes re-registers SIP
	 * when logged in but the service reports SIP offline. The sleep comes first, so the first
	 * check runs five minutes after start.
	 */
	public void loginSipThread() {
		try {
			createDefaultDirectory();
			createDefaultFile();	
		} catch (Exception e) {
			e.printStackTrace();
		}
		while (mbWork) {
			try {
				Thread.sleep(5 * 60 * 1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (mbLoginSuccess && NetService.isReady() && !((NetService) mContext).isSipOnline() && LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
					LinphoneManager.getLc().refreshRegisters();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * .nomedia is the Android marker that keeps the media scanner out of the folder; an existing
	 * regular file is left as it is.
	 */
	private synchronized boolean createDefaultFile() {
        String strFile = APPLICATION_PATH + File.separator + NOMEDIA_TAG;
        
        File file = new File(strFile);
        if (file.exists() && !file.isDirectory()) {
            return true;
        }
        
        boolean bRet = FileUtils.saveFile(strFile, null);
        return bRet;
    }
	
	/**
	 * Only types 0 and 2 can be registered; other types return null without contacting the server.
	 * New credentials are saved to the database under the given type with local contact version -2
	 * and then returned, and any failure, including an exception, gives null.
	 */
	private LoginInfo registerAccount(int nLoginType) {
		LoginInfo loginInfo = null;
		try {
			Log.v(TAG, "register account start");
			if (2 == nLoginType ||
					nLoginType == 0) {
				NetTcp netTcp = new NetTcp(NetServerInfo.REGISTER_SERVER_IP_ADDRESS, 10000);
				if (netTcp.connect()) {
					Log.v(TAG, "connect login server success");
					NetRegister netRegister = new NetRegister(mContext, netTcp);
					NetPacket.PacketRegisterAccount packetRegisterAccount = netRegister.register(nLoginType);
					if (packetRegisterAccount != null) {
						loginInfo = new NetLogin.LoginInfo();
						NetContactManage.AccountInfo accountInfo = new NetContactManage.AccountInfo();
						loginInfo.lAccount = packetRegisterAccount.lAccount;
						loginInfo.strPassword = packetRegisterAccount.strPassword;
						loginInfo.strIMSI = packetRegisterAccount.strIMSI;
						loginInfo.strICCID = packetRegisterAccount.strICCID;
						loginInfo.strGUID = packetRegisterAccount.strGUID;
						
						accountInfo.lAccount = packetRegisterAccount.lAccount;
						accountInfo.strPassword = packetRegisterAccount.strPassword;
						accountInfo.strIMSI = packetRegisterAccount.strIMSI;
						accountInfo.strGUID = packetRegisterAccount.strGUID;
						accountInfo.strICCID = packetRegisterAccount.strICCID;
						accountInfo.nLocalContactVersion = -2;
						DialerDatabaseUtils.saveAccountInfo(accountInfo, nLoginType);
					}
					netTcp.disconnect();
				} else {
					Log.v(TAG, "connect login server fail");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			loginInfo = null;
		}
		return loginInfo;
	}
	
	/**
	 * Posts the credentials to the login URL and parses the first response line longer than one
	 * character after trimming. It never returns null: a missing reply, an unparsable line or an
	 * exception yields a packet with netRet -1. When the server answers with account -1 and an
	 * empty password, the request's own credentials are kept.
	 */
	private NetPacket.PacketLoginAccount login(LoginInfo loginInfo, boolean bAutoLogin) {
		NetPacket.PacketLoginAccount packetLoginAccount = null;
		try {
			NetHttp netHttp = new NetHttp();
			NetPacketParser netPacketParser = new NetPacketParser();
			HashMap<String, String> hashMapParam = new HashMap<String, String>();

			//登录类型由手动——自动的过程中需要改变
			hashMapParam.put("type", String.valueOf(mnLoginType == 1 ? 
				mbByHand == true ? 2 : 1
			        : 1));
			mbByHand = false;
			hashMapParam.put("acct", String.valueOf(loginInfo.lAccount));
			hashMapParam.put("pwd", loginInfo.strPassword);
			hashMapParam.put("guid", Utils.getPhoneGUID(mContext));	
			hashMapParam.put("ver", String.valueOf(AppUtils.getApplicationVersion()));
			hashMapParam.put("way", "2");
			HttpEntity httpEntity = netHttp.sendPost(NetServerInfo.LOGIN_SERVER_URL, hashMapParam);
			if (httpEntity != null) {
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpEntity.getContent(), "UTF-8"));
				try {
				while (true) {
					String strLine = null;
					strLine = bufferedReader.readLine();
					if (strLine != null) {
						strLine = strLine.trim();
						// Blank or one-character lines are skipped, and the loop breaks after the
						// first longer line or at end of stream.
						if (strLine.length() <= 1) {
							continue;
						}
					}
					if (strLine != null) {
						packetLoginAccount = netPacketParser.parserLoginAccount(strLine);
						if (packetLoginAccount != null) {
							if (packetLoginAccount.lAccount == -1L &&
									TextUtils.isEmpty(packetLoginAccount.strPassword)) {
								packetLoginAccount.lAccount = loginInfo.lAccount;
								packetLoginAccount.strPassword = loginInfo.strPassword;
							}
						}
					}
					break;
				}
				} finally {
					bufferedReader.close();
				}
			}
		} catch (Exception e) {
			packetLoginAccount = null;
		}
		if (packetLoginAccount == null) {
			packetLoginAccount = new NetPacket.PacketLoginAccount();
			packetLoginAccount.netRet = -1;
		}
		return packetLoginAccount;
	}
	
	public void logoutSipServer() {
		synchronized (mHandlerLogin) {
			try {
				deleteAllSipAccount();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Does nothing unless the record has an account above -1, a password, a SIP address and a
	 * positive port. Otherwise it replaces every Linphone account with one for this account, using
	 * address:port as the domain; for example host and port 5060 give host:5060. SIP login state
	 * is reset to false with a fresh timestamp, and setSipSwitch also resets the retry counter.
	 */
	public void loginSipServer() {
		synchronized (mHandlerLogin) {
			if (mLoginInfo != null
				&& (mLoginInfo.lAccount > -1L)
				&& !TextUtils.isEmpty(mLoginInfo.strPassword)
				&& !TextUtils.isEmpty(mLoginInfo.strSipServerAddress)
				&& (mLoginInfo.nSipServerPort > 0)) {
				try {
					deleteAllSipAccount();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
				setSipLoginState(false);
				try {
					saveCreatedAccount(String.valueOf(mLoginInfo.lAccount),
						mLoginInfo.strPassword,
						mLoginInfo.strSipServerAddress + ":" + mLoginInfo.nSipServerPort);
					if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
						LinphoneManager.getLc().refreshRegisters();
					}
					
					setSipSwitch(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Joins the numbers with |, so ["100", "200"] becomes "100|200", and posts them with the
	 * account and token. Returns null when any argument is empty, when there is no reply, or on
	 * any exception, including null arguments. Only the first response line longer than one
	 * character after trimming is parsed.
	 */
	private NetPacket.PacketContactInfo getPhoneNumberInfoFromServer(String strAccount, String strToken, ArrayList<String> listPhoneNumber) {
		NetPacket.PacketContactInfo PacketContactInfo = null;
		try {
			String strPhoneNumber = "";
			if (strAccount.length() > 0 &&
					strToken.length() > 0 && listPhoneNumber.size() > 0) {
				NetHttp netHttp = new NetHttp();
				NetPacketParser netPacketParser = new NetPacketParser();
				HashMap<String, String> hashMapParam = new HashMap<String, String>();
				for (int i = 0; i < listPhoneNumber.size(); i++) {
					if (i != 0) {
						strPhoneNumber += "|";
					}
					strPhoneNumber += listPhoneNumber.get(i);
				}
				hashMapParam.put("acct", strAccount);
				hashMapParam.put("token", strToken);
				hashMapParam.put("num", strPhoneNumber);
				HttpEntity httpEntity = netHttp.sendPost(NetServerInfo.FULL_CONTACTINFO_SERVER_URL, hashMapParam);
				if (httpEntity != null) {
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpEntity.getContent(), "UTF-8"));
					
					String strLine = null;
					while (true) {
						strLine = bufferedReader.readLine();
						if (strLine == null) {
							break;
						}
						strLine = strLine.trim();
						if (strLine.length() > 1) {
							break;
						}
					}
					bufferedReader.close();
					if (strLine != null) {
						PacketContactInfo = netPacketParser.parserSendAllPhoneNumber(strLine);
					}
				}
			}
		} catch (Exception e) {
			PacketContactInfo = null;
		}
		return PacketContactInfo;
	}
	
	/**
	 * Static value set by saveCreatedAccount; it is empty until the first SIP account is saved.
	 */
	public static String getAccount() {
		return mstrAccount;
	}
	
	public static String getDomain() {
		return mstrDomain;
	}
	
	/**
	 * The static account and domain are recorded before the Linphone save, so they are kept even
	 * when that save throws.
	 */
	public void saveCreatedAccount(String strAccount, String strPassword, String strDomain) {
		mstrAccount = strAccount;
		mstrDomain = strDomain;
		
		LinphonePreferences.AccountBuilder builder = new LinphonePreferences.AccountBuilder(LinphoneManager.getLc())
			.setUsername(strAccount).setDomain(strDomain).setPassword(strPassword);
        builder.setExpires("660");
		try {
			builder.saveNewAccount();
		} catch (LinphoneCoreException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes from the last index down to 0, so removing one entry cannot shift an entry that is
	 * still to be visited.
	 */
	private void deleteAllSipAccount() {
		// Deleting accounts
		int nAccountTotal = mLinphonePreferences.getAccountCount();
		for (int i = nAccountTotal - 1; i >= 0; i--) {
			mLinphonePreferences.deleteAccount(i);
		}
	}
	
	private void setSipSettings(Context context, NetPacket.PacketLoginAccount packetLoginAccount) {
		
	}
	
	public static void enableOnceHeartbeat() {
		mbEnableOnceHeartbeat = true;
	}
	
	public static void enableHeartbeat(boolean bEnable) {
		mbEnableHeartbeat = bEnable;
	}
	
	/**
	 * Ticks once a second, and sendHeartbeatPacket counts these ticks, so the tick rate sets the
	 * heartbeat interval. Runs only while both the login and the heartbeat-server login have
	 * succeeded.
	 */
	public void heartbeatOutThread() {
		while (mbWork) {
			try {
				if (mbLoginSuccess && mbHeartBeatLoginSuccess) {
					if (mbEnableHeartbeat || mbEnableOnceHeartbeat) {
						sendHeartbeatPacket();
						// The once flag is cleared even when sendHeartbeatPacket found no
						// connection.
						mbEnableOnceHeartbeat = false;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				Thread.sleep(1 * 1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Polls the connection once a second, but only after the heartbeat login succeeded; before
	 * that, connectHeartBeatServer reads the login reply itself.
	 */
	public void recvInThread() {
		while (mbWork) {
			try {
				if (mbLoginSuccess && mbHeartBeatLoginSuccess) {
					recvPacket();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				Thread.sleep(1 * 1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Works on a local copy of mNetTcp, so a concurrent closeHeartBeatConnect that nulls the field
	 * does not affect this call. Packets of any type other than TCPPacketVersion2 are dropped.
	 */
	private void recvPacket() {
		NetPacket.TCPPacketBase tcpPacketBase = null;
		NetPacket.TCPPacketVersion2 tcpPacketVersion2 = null;
		NetTcp netTcp = mNetTcp;
		if (netTcp != null) {
			tcpPacketBase = netTcp.recvPacket();
			if (tcpPacketBase != null) {
				if (tcpPacketBase instanceof NetPacket.TCPPacketVersion2) {
					tcpPacketVersion2 = (NetPacket.TCPPacketVersion2)tcpPacketBase;
                    if(NetService.TOGGLE_LOG) Log.i(TAG, "received from server, tcpPacketVersion2.strData=" + tcpPacketVersion2.strData);
					onCommand(tcpPacketVersion2);
				}
			}
		}
	}
	
	/**
	 * An empty payload and a parsed heartbeat packet both count as heartbeat replies: they refresh
	 * the receive time and lower the outstanding count. Other packets are dispatched by type,
	 * unknown types and parse failures are ignored, and exceptions are only logged.
	 */
	private void onCommand(NetPacket.TCPPacketVersion2 tcpPacketVersion2) {
		try {
			if (TextUtils.isEmpty(tcpPacketVersion2.strData)) {
				//收到心跳包
				Log.v(TAG, "server send heartbeat");
				mlInLastHeartbeatTime = System.currentTimeMillis();
				synchronized (mHandlerHeartbeatLost) {
					mnHeartbeatLost--;
					Log.v(TAG, "-- mnHeartbeatLost: " + mnHeartbeatLost);
				}
			} else {
				NetPacketParser netPacketParser = new NetPacketParser();
				NetPacket.PacketBase packetBase = netPacketParser.parserCommandPacket(tcpPacketVersion2.strData);				
				if (packetBase != null) {
					if (packetBase instanceof NetPacket.PacketHeartbeat) {
						//收到心跳包
						Log.v(TAG, "server send heartbeat");
						mlInLastHeartbeatTime = System.currentTimeMillis();
						synchronized (mHandlerHeartbeatLost) {
							mnHeartbeatLost--;
							Log.v(TAG, "-- mnHeartbeatLost: " + mnHeartbeatLost);
						}
					} else if (packetBase instanceof NetPacket.PacketWakeup) {
						//收到唤醒动包
						Log.v(TAG, "server send wakeup");
						refreshSipRegisters();
					} else if (packetBase instanceof NetPacket.PacketLoginRealServer) {
						//收到登录实服务器响应
						Log.v(TAG, "server send login state: " + packetBase.nRet);
						// A reply of 1 completes the heartbeat login that connectHeartBeatServer
						// is waiting for; the country code is then requested once per login, since
						// each login empties it.
						if (1 == packetBase.nRet) {
							mbHeartBeatLoginSuccess = true;
							if (TextUtils.isEmpty(mLoginInfo.strCountryCode)) {
								getCountryCode();
							}
						}
					}
					else if(packetBase instanceof NetPacket.PacketKick)
					{
						if (NetService.TOGGLE_LOG)
                            Log.i(TAG, "server send kick commond");
						// A kick clears SIP accounts and login state and turns auto login off, so
						// the auto branch picks no account; in manual mode mBkick also blocks the
						// manual branch until loginSwitch.
						deleteAllSipAccount();
						mbAutoLogin = false;
						mLoginInfo.nLoginState = 3;
						mbLoginSuccess = false;
						if(GetLoginMode()) 
							mBkick = true;
						
						PacketLoginState packetLoginState = new PacketLoginState();
						packetLoginState.lAccount = mLoginInfo.lAccount;
						packetLoginState.lTime = mLoginInfo.lTime;
						packetLoginState.nErrorCode = 0;
						packetLoginState.nLoginState = 3;
						packetLoginState.nLoginType = mnLoginType;
						((NetService)mContext).callOnLoginChanged(packetLoginState);
						((NetService)mContext).KickAccount();
					}
					else if (packetBase instanceof NetPacket.PacketSW) {
		                    if (NetService.TOGGLE_LOG)
                                Log.i(TAG, "server send PacketSW commond");
	                        // The new SIP server is written under the mLoginInfo lock, and
	                        // registration is redone with it straight away.
	                        synchronized (mLoginInfo) {
			                mLoginInfo.strSipServerAddress = ((NetPacket.PacketSW)packetBase).strSipIP;
			                mLoginInfo.nSipServerPort = ((NetPacket.PacketSW)packetBase).nPort;
			                loginSipServer();
		                    }
		              } else if (packetBase instanceof NetPacket.PacketRT) {
		                    if (NetService.TOGGLE_LOG)
                                Log.i(TAG, "server send PacketRT commond");
	                        ((NetService)mContext).pushAvailTime(((NetPacket.PacketRT) packetBase).nAvailTime);
	                    } else if (packetBase instanceof NetPacket.PacketRCBK) {
	                    	if (NetService.TOGGLE_LOG)
                                Log.i(TAG, "server send PacketRCBK response");
	                    	((NetService)mContext).ResponsePreProcessCallFlow((NetPacket.PacketRCBK) packetBase);
	                    } else if (packetBase instanceof NetPacket.PacketNC) {
	                    	if (NetService.TOGGLE_LOG)
                                Log.i(TAG, "server send PacketNC request");
	                    	HandleRequestForPreProcessCallFlow((NetPacket.PacketNC) packetBase);
	                    } else if (packetBase instanceof NetPacket.PacketGCBK) {
	                    	if (NetService.TOGGLE_LOG)
                                Log.i(TAG, "server send PacketGCBK response");
	                    	// Answer to the request sent by getCountryCode.
	                    	mLoginInfo.strCountryCode = ((NetPacket.PacketGCBK)packetBase).strCountryCode;
	                    }
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Records the time only when a core exists to refresh.
	 */
	private void refreshSipRegisters() {
		try {
			if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
				LinphoneManager.getLc().refreshRegisters();
				mlLastWakeupTime = System.currentTimeMillis();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A stored time in the future means the clock moved back; pulling it to now keeps the value
	 * from ever being later than now.
	 */
	public long getLastWakeupTime() {
		if(mlLastWakeupTime > System.currentTimeMillis()) {
			mlLastWakeupTime = System.currentTimeMillis();
		}
		return mlLastWakeupTime;
	}
	/**
	 * Sends when the counter has reached HEARTBEAT_TIME_COUNT or a one-off heartbeat was
	 * requested, then restarts the counter at 1; otherwise it only counts the tick. Example: after
	 * a send the counter goes 1, 2, ... 30 over the next 29 ticks and the 30th tick sends, so
	 * heartbeats go out about every 30 s. Only the first outstanding heartbeat sets the timeout
	 * reference.
	 */
	private void sendHeartbeatPacket() {
		NetTcp netTcp = mNetTcp;
		if (netTcp != null) {
			if (mnHeartbeatTimeCount >= HEARTBEAT_TIME_COUNT || mbEnableOnceHeartbeat) {
				mnHeartbeatTimeCount = 1;
				Log.v(TAG, "client send heartbeat");
				netTcp.sendPacket(mTCPPacketVersion2);
				mlOutLastHeartbeatTime = System.currentTimeMillis();
				synchronized (mHandlerHeartbeatLost) {
					mnHeartbeatLost++;
					if (1 == mnHeartbeatLost) {
						mlInLastHeartbeatTime = mlOutLastHeartbeatTime;
					}
					Log.v(TAG, "++ mnHeartbeatLost: " + mnHeartbeatLost);
				}
			} else {
				mnHeartbeatTimeCount++;
			}
		}
	}
	
	public int getLoginType() {
		return mnLoginType;
	}
	
	public boolean isLoginSuccess() {
		return mbLoginSuccess;
	}
	
	public boolean isbHeartBeatLoginSuccess() {
		return mbHeartBeatLoginSuccess;
	}
	
	/**
	 * Returns a copy taken under the lock so callers can read it without holding mLoginInfo; it is
	 * null only if copying throws.
	 */
	public LoginInfo getLoginInfo() {
		LoginInfo loginInfo = null;
		try {
			loginInfo = new NetLogin.LoginInfo();
			synchronized (mLoginInfo) {
				NetLogin.LoginInfo.clone(loginInfo, mLoginInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
			loginInfo = null;
		}
		return loginInfo;
	}
	
	
    private synchronized boolean createDefaultDirectory() {
        return FileUtils.createDirectory(APPLICATION_PATH);
    }
    
	public boolean isSipLoginSuccess() {
		return mbSipLoginSuccess;
	}
	
	public boolean isSipSwitch() {
		return mbSipSwitch;
	}
	
	/**
	 * Besides the flag, it resets the auto-login retry counter, so a network change or a new SIP
	 * login gives auto login a fresh set of attempts.
	 */
	public void setSipSwitch(boolean bSwitch) {
		Log.v(TAG, "set sip switch " + (bSwitch ? "on" : "off"));
		synchronized (mHandlerSipLogin) {
			mbSipSwitch = bSwitch;
		}
		resetTryLoginCount();
	}
	
	/**
	 * Turning the network off also drops the heartbeat session; turning it on only sets the flag,
	 * and loginHeartbeatThread reconnects when the network is reachable.
	 */
	public void switchNetWork(boolean bConnect) {
		Log.v(TAG, "net switch " + (bConnect ? "on" : "off"));
		setSipSwitch(bConnect);
		if (!mbSipSwitch) {
			closeHeartBeatConnect();
		}
	}
	/**
	 * The timestamp is refreshed on every state change, and getLastSipLoginTime reads it.
	 */
	public void setSipLoginState(boolean bSuccess) {
		synchronized (mHandlerSipLogin) {
			mbSipLoginSuccess = bSuccess;
			LastSipLoginTime = System.currentTimeMillis();
		}
	}
	/**
	 * Clamps a future timestamp left by a clock moved back to now.
	 */
	public long getLastSipLoginTime()
	{
		if(LastSipLoginTime>System.currentTimeMillis()){
			LastSipLoginTime = System.currentTimeMillis();
		}
		return LastSipLoginTime;
	}
	
	/**
	 * Must be called while the heartbeat connection is open, since it writes to mNetTcp directly.
	 * Returns 0 when any bytes were sent and -1 otherwise; countTest only labels the log line.
	 */
	public int startPreProcessCallFlow(int countTest, String strCallid, long lAccount){
		NetPacketBuild netPacketBuild = new NetPacketBuild();
		NetPacket.TCPPacketVersion2 tcpPacketVersion2 = new NetPacket.TCPPacketVersion2();	
		tcpPacketVersion2.strData = netPacketBuild.buildRequestStatusForCall(strCallid, lAccount);
		if(NetService.TOGGLE_LOG) Log.i("PreProcessCallFlow", "[Request"+ countTest + "]send query data to server, data=" + tcpPacketVersion2.strData);
		int nlength = mNetTcp.sendPacket(tcpPacketVersion2);
		return nlength > 0 ? 0 : -1;
	}
	
	/**
	 * Needs an open heartbeat connection too, and returns 0 whatever the send result.
	 */
	public int canceltPreProcessCallFlow(String strCallid){
		NetPacketBuild netPacketBuild = new NetPacketBuild();
		NetPacket.TCPPacketVersion2 tcpPacketVersion2 = new NetPacket.TCPPacketVersion2();	
		tcpPacketVersion2.strData = netPacketBuild.buildCancelRequestStatusForCall(strCallid);
		if(NetService.TOGGLE_LOG) Log.i("PreProcessCallFlow", "[canceltPreProcessCallFlow]send cancel data to server, data=" + tcpPacketVersion2.strData);
		int nlength = mNetTcp.sendPacket(tcpPacketVersion2);
		if (nlength > 0) {
		}
		return 0;
	}
	
	/**
	 * Answers a server query about a call only when both logins succeeded, returning -1 otherwise.
	 * The reply carries result 1, an empty reason, status 1 when a Linphone core existed to
	 * refresh registration (0 otherwise) and a network class: no active network gives 2, Wi-Fi 1,
	 * mobile subtype 13 gives 4, the listed subtypes 3 and anything else 2.
	 */
	public int HandleRequestForPreProcessCallFlow(NetPacket.PacketNC packetNC) {
		int nRespStatus = 0;
		if ((!mbLoginSuccess) || (!mbHeartBeatLoginSuccess)) {
			if(NetService.TOGGLE_LOG) Log.i("PreProcessCallFlow", "[HandleRequestForPreProcessCallFlow]login server or heartbeat server is not connected, mbLoginSuccess=" + mbLoginSuccess  + ", mbHeartBeatLoginSuccess" + mbHeartBeatLoginSuccess);
			return -1;
		}
		if(NetService.TOGGLE_LOG) Log.i("PreProcessCallFlow", "[HandleRequestForPreProcessCallFlow]received server request, packetNC.strCallid" + packetNC.strCallid + ", packetNC.lAccountFrom" + packetNC.lAccountFrom);
			
		//refresh sip registers
		if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
			LinphoneManager.getLc().refreshRegisters();
			nRespStatus = 1; // 0 means FAIL.
		}
		
		//1 WIFI  2 2G  3 3G  4 LTE
		int nNetWorkType = 2;
		ConnectivityManager connectivityManager = (ConnectivityManager)NetService.instance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo == null) {
			nNetWorkType = 2;
		} else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			//mobile subtypes: 3,5,6,8,9,10,12,14,15,17-->3  13-->4  others-->2
			switch (activeNetInfo.getSubtype()) {
			case 3:
			case 5:
			case 6:
			case 8:
			case 9:
			case 10:
			case 12:
			case 14:
			case 15:
			case 17:
				nNetWorkType = 3;
				break;
			case 13:
				nNetWorkType = 4;
				break;
			default:
				nNetWorkType = 2;
			}
		} else if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			nNetWorkType = 1;
		}
		
		String reason = "";
		int nResult = 1;
		
		NetPacketBuild netPacketBuild = new NetPacketBuild();
		NetPacket.TCPPacketVersion2 tcpPacketVersion2 = new NetPacket.TCPPacketVersion2();
		tcpPacketVersion2.strData = netPacketBuild.buildReplyToRequestStatusForCall(nResult, reason, packetNC.strCallid, nRespStatus, nNetWorkType);
		if(NetService.TOGGLE_LOG) Log.i("PreProcessCallFlow", "[HandleRequestForPreProcessCallFlow]send replyToRequest data to server, data=" + tcpPacketVersion2.strData);
		mNetTcp.sendPacket(tcpPacketVersion2);
		
		return 0;
	}
	
	/**
	 * Only sends the request; the answer arrives later as a PacketGCBK handled in onCommand.
	 * Always returns 0.
	 */
	public int getCountryCode() {
		NetPacketBuild netPacketBuild = new NetPacketBuild();
		NetPacket.TCPPacketVersion2 tcpPacketVersion2 = new NetPacket.TCPPacketVersion2();	
		tcpPacketVersion2.strData = netPacketBuild.buildGetCountriesCode();
		if (mNetTcp.sendPacket(tcpPacketVersion2) > 0) {
		}
		return 0;
	}
	
	/**
	 * Defaults mark an empty record: account -1, empty strings, zero ports and type and state -1;
	 * loginSipServer treats account -1 or an empty password as unset.
	 */
	public static class LoginInfo {
		public long lAccount;
		public String strPassword;
		public String strToken;
		public String strSipServerAddress;
		public String strHeartbeatServerAddress;
		public String strIMSI;
		public String strICCID;
		public String strGUID;
		public int nSipServerPort;
		public int nHeartbeatServerPort;
		public int nLoginType;
		public int nLoginState;
		public int nErrorCode;
		public long lTime;
		public boolean bLogin;
		public String strCountryCode;
		public LoginInfo() {
			lAccount = -1;
			strPassword = "";
			strToken = "";
			strSipServerAddress = "";
			strHeartbeatServerAddress = "";
			strIMSI = "";
			strICCID = "";
			strGUID = "";
			nSipServerPort = 0;
			nHeartbeatServerPort = 0;
			nLoginType = -1;
			nLoginState = -1;
			nErrorCode = 0;
			lTime = 0;
			bLogin = false;
			strCountryCode = "";
		}
		/**
		 * Copies every field from source to destination; the password, token and both server
		 * addresses are rebuilt with new String, which throws on null, and getLoginInfo then
		 * returns null.
		 */
		public static void clone(LoginInfo loginInfoDes, LoginInfo loginInfoSrc) {
			loginInfoDes.lAccount = loginInfoSrc.lAccount;
			loginInfoDes.strPassword = new String(loginInfoSrc.strPassword);
			loginInfoDes.strToken = new String(loginInfoSrc.strToken);
			loginInfoDes.strSipServerAddress = new String(loginInfoSrc.strSipServerAddress);
			loginInfoDes.strHeartbeatServerAddress = new String(loginInfoSrc.strHeartbeatServerAddress);
			loginInfoDes.strIMSI = loginInfoSrc.strIMSI;
			loginInfoDes.strICCID = loginInfoSrc.strICCID;
			loginInfoDes.strGUID = loginInfoSrc.strGUID;
			loginInfoDes.nSipServerPort = loginInfoSrc.nSipServerPort;
			loginInfoDes.nHeartbeatServerPort = loginInfoSrc.nHeartbeatServerPort;
			loginInfoDes.nLoginType = loginInfoSrc.nLoginType;
			loginInfoDes.nLoginState = loginInfoSrc.nLoginState;
			loginInfoDes.nErrorCode = loginInfoSrc.nErrorCode;
			loginInfoDes.lTime = loginInfoSrc.lTime;
			loginInfoDes.bLogin = loginInfoSrc.bLogin;
			loginInfoDes.strCountryCode = loginInfoSrc.strCountryCode;
		}
	}
}
