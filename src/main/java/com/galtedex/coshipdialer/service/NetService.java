/*
 * onCreate publishes the instance, starts the SIP core with this service as its listener, builds
 * the network workers with this service as their NetBase.CallBack and starts them, then watches
 * connectivity; isReady turns true only after all of that. Clients reach the service through the
 * INetService stub, most of whose methods hand straight to the login or contacts worker. Worker
 * and SIP events come back through the NetBase.CallBack and listener methods, which fan them out
 * to the CallbackList of the matching kind and, for messages, to the store that holds the message
 * row. The pre-processed call flow shares its state between binder threads through mCallFlowLock,
 * and sent messages are tracked in mMapMessageStore until their final state.
 */
package com.galtedex.coshipdialer.service;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.callback.IAccountStateCallback;
import com.galtedex.coshipdialer.callback.IAppUpdateCallback;
import com.galtedex.coshipdialer.callback.IContactInfoCallback;
import com.galtedex.coshipdialer.callback.IFileDownloadCallback;
import com.galtedex.coshipdialer.callback.ILoginStateCallback;
import com.galtedex.coshipdialer.callback.IMessageCallback;
import com.galtedex.coshipdialer.callback.IPreProcessCallFlowCallback;
import com.galtedex.coshipdialer.group.mms.NetMessageReceiverForGroup;
import com.galtedex.coshipdialer.mms.db.QThread;
import com.galtedex.coshipdialer.mms.free.NetMessageReceiverFree;
import com.galtedex.coshipdialer.mms.transaction.NetmsgReceiver;
import com.galtedex.coshipdialer.mms.transaction.Telephony;
import com.galtedex.coshipdialer.net.NetAdvertisement;
import com.galtedex.coshipdialer.net.NetBase;
import com.galtedex.coshipdialer.net.NetCommon;
import com.galtedex.coshipdialer.net.NetContactManage;
import com.galtedex.coshipdialer.net.NetDownload;
import com.galtedex.coshipdialer.net.NetLogin;
import com.galtedex.coshipdialer.net.NetMessage;
import com.galtedex.coshipdialer.net.NetMessageChatRobot;
import com.galtedex.coshipdialer.net.NetPacket;
import com.galtedex.coshipdialer.net.NetUpgrade;
import com.galtedex.coshipdialer.packet.PacketAccountInfo;
import com.galtedex.coshipdialer.packet.PacketAccountLoginInfo;
import com.galtedex.coshipdialer.packet.PacketAccountState;
import com.galtedex.coshipdialer.packet.PacketApplicationUpgrade;
import com.galtedex.coshipdialer.packet.PacketContactInfo;
import com.galtedex.coshipdialer.packet.PacketContactInfoChanged;
import com.galtedex.coshipdialer.packet.PacketFileDownload;
import com.galtedex.coshipdialer.packet.PacketFileDownloadState;
import com.galtedex.coshipdialer.packet.PacketLoginState;
import com.galtedex.coshipdialer.packet.PacketMessage;
import com.galtedex.coshipdialer.packet.PacketMessageState;
import com.galtedex.coshipdialer.packet.PacketPassword;
import com.galtedex.coshipdialer.packet.PacketSetSignin;
import com.galtedex.coshipdialer.phone.LinphoneManager;
import com.galtedex.coshipdialer.phone.LinphoneSimpleListener;
import com.galtedex.coshipdialer.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

/**
 * The app's network service. It starts the SIP core and the network workers (login, contacts,
 * messages, chat robot, downloads, upgrade and advert checks), answers the INetService calls that
 * NetUtils makes, and hands the workers' events to the registered binder callbacks and to the
 * message stores.
 */
public class NetService extends Service implements NetBase.CallBack,
		LinphoneSimpleListener.LinphoneOnRegistrationStateChangedListener,
		LinphoneSimpleListener.LinphoneOnCallStateChangedListener {
	/**
	 * Also tags the errors that CallbackList logs.
	 */
	public static final String TAG = "NetService";
	/** Logs the packets exchanged with the servers. */
	public static boolean TOGGLE_LOG = true;

	/** Requests sent for one pre-processed call, and how long each waits for the answer. */
	private static final int CALL_FLOW_TRY_COUNT = 3;
	/**
	 * With 3 tries of 3000 ms each, a callee that never answers holds callPhoneIntelligent for
	 * about 9 seconds before it falls back to the gateway.
	 */
	private static final long CALL_FLOW_WAIT_TIME = 3 * 1000;

	/**
	 * The notification id that removeMessageNotification cancels, both on request and when the
	 * service is destroyed.
	 */
	private static final int MESSAGE_NOTIF_ID = 3;

	/** Where the row of a sent message lives, so its send state reaches the right store. */
	private static final int MESSAGE_STORE_NONE = 0;
	/**
	 * findMessageStore picks FREE or GROUP from the free message table and SMS from the SMS table;
	 * NONE means only the message callbacks hear of a state.
	 */
	private static final int MESSAGE_STORE_FREE = 1;
	private static final int MESSAGE_STORE_GROUP = 2;
	private static final int MESSAGE_STORE_SMS = 3;

	/**
	 * Set in onCreate and cleared at the end of onDestroy; static so that instance() reaches the
	 * service without a binder.
	 */
	private static NetService instance = null;
	/**
	 * Volatile because isReady is read from other threads; cleared first in onDestroy so that
	 * readers see the service as not ready before anything is torn down.
	 */
	private static volatile boolean mbReady = false;

	private NetLogin mNetLogin = null;
	private NetContactManage mNetContactManage = null;
	private NetMessage mNetMessage = null;
	private NetMessageChatRobot mNetMessageChatRobot = null;
	private NetDownload mNetDownload = null;
	private NetUpgrade mNetUpgrade = null;
	private NetAdvertisement mNetAdvertisement = null;

	/**
	 * Defaults to MainActivity; null turns off the launch in onCallStateChanged.
	 */
	private Class<? extends Activity> mIncomingReceivedActivity = MainActivity.class;
	private BroadcastReceiver mNetworkReceiver = null;
	/**
	 * Null until the first connectivity broadcast arrives, so that first state is recorded without
	 * being reported as a switch.
	 */
	private Boolean mbNetworkConnected = null;

	/**
	 * One list per callback kind, each kept apart so that unregistering from one kind leaves the
	 * others untouched.
	 */
	private final CallbackList<IAccountStateCallback> mAccountStateCallbacks = new CallbackList<IAccountStateCallback>();
	private final CallbackList<ILoginStateCallback> mLoginStateCallbacks = new CallbackList<ILoginStateCallback>();
	private final CallbackList<IAppUpdateCallback> mAppUpdateCallbacks = new CallbackList<IAppUpdateCallback>();
	private final CallbackList<IFileDownloadCallback> mFileDownloadCallbacks = new CallbackList<IFileDownloadCallback>();
	private final CallbackList<IPreProcessCallFlowCallback> mPreProcessCallFlowCallbacks = new CallbackList<IPreProcessCallFlowCallback>();
	private final CallbackList<IMessageCallback> mMessageCallbacks = new CallbackList<IMessageCallback>();
	private final CallbackList<IContactInfoCallback> mContactInfoCallbacks = new CallbackList<IContactInfoCallback>();

	/** key = message id, value = MESSAGE_STORE_*; kept from the send until its final state. */
	private final HashMap<String, Integer> mMapMessageStore = new HashMap<String, Integer>();

	/**
	 * State of the pre-processed call, guarded by mCallFlowLock: the call id sent to the server,
	 * its answer, whether the caller cancelled, and whether a SIP call was placed (CheckRealCall).
	 */
	private final Object mCallFlowLock = new Object();
	private String mstrCallFlowId = null;
	/**
	 * Filled only by ResponsePreProcessCallFlow for the current call id and cleared at the start
	 * of each flow.
	 */
	private NetPacket.PacketRCBK mPacketRCBK = null;
	private boolean mbCallFlowCancel = false;
	/**
	 * Set before a SIP call is tried and cleared when it fails or when the core has no calls left.
	 */
	private boolean mbRealCall = false;

	/**
	 * Both conditions are needed: instance is set at the start of onCreate, while mbReady turns
	 * true only at its end.
	 */
	public static boolean isReady() {
		return instance != null && mbReady;
	}

	/**
	 * Throws when the service has not been created yet.
	 */
	public static NetService instance() {
		// Valid from the start of onCreate until the end of onDestroy.
		if (instance != null) {
			return instance;
		}
		throw new RuntimeException("NetService not instantiated yet");
	}

	/**
	 * Steps run in this order: the instance is published, the SIP core is started with this
	 * service as its listener, the workers are built with this service as their callback and then
	 * started, and the connectivity receiver is registered. NetDownload is built here but is not
	 * started with run().
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		LinphoneManager.createAndStart(this);
		LinphoneManager.addListener(this);

		mNetContactManage = new NetContactManage(this);
		mNetLogin = new NetLogin(this);
		mNetMessage = new NetMessage(this);
		mNetMessageChatRobot = new NetMessageChatRobot(this);
		mNetDownload = new NetDownload(this);
		mNetUpgrade = new NetUpgrade(this);
		mNetAdvertisement = new NetAdvertisement(this);

		mNetContactManage.run();
		mNetLogin.run();
		mNetMessage.run();
		mNetMessageChatRobot.run();
		mNetUpgrade.run();
		mNetAdvertisement.run();

		registerNetworkReceiver();

		// Set last, so isReady stays false while any worker is still starting.
		mbReady = true;
		Log.i(TAG, "service ready");
	}

	/**
	 * The system recreates the service after killing it; the intent is not read, so a null intent
	 * on restart makes no difference.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every client gets the same stub, so all of them share one set of callback lists.
		return mBinder;
	}

	@Override
	public void onDestroy() {
		// Cleared first so isReady turns false before the workers and the core stop.
		mbReady = false;

		if (mNetworkReceiver != null) {
			try {
				// Guarded because unregisterReceiver throws IllegalArgumentException for a
				// receiver that is not registered.
				unregisterReceiver(mNetworkReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mNetworkReceiver = null;
		}

		// All seven workers are told to exit, NetDownload included, before the SIP core is
		// destroyed.
		mNetContactManage.exit();
		mNetLogin.exit();
		mNetMessage.exit();
		mNetMessageChatRobot.exit();
		mNetDownload.exit();
		mNetUpgrade.exit();
		mNetAdvertisement.exit();

		LinphoneManager.removeListener(this);
		// mNetMessage is removed from the SIP listeners as well, before the core is destroyed.
		LinphoneManager.removeListener(mNetMessage);
		LinphoneManager.destroy();

		removeMessageNotification();
		// Cleared last, so instance() keeps working while the teardown above runs.
		instance = null;
		super.onDestroy();
	}

	/**
	 * The activity started when a call comes in while MainActivity is not running.
	 */
	public void setActivityToLaunchOnIncomingReceived(Class<? extends Activity> activity) {
		// The class is read only in onCallStateChanged, when a call comes in.
		mIncomingReceivedActivity = activity;
	}

	public void removeMessageNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// getSystemService may return null, so cancel is only called on a manager that exists.
		if (notificationManager != null) {
			notificationManager.cancel(MESSAGE_NOTIF_ID);
		}
	}

	/**
	 * The status bar text of the main screen for the login state, 0 when all is well.
	 */
	public int getLoginStateRes() {
		// The checks have a priority: a refused version wins over a kick, and a kick wins over SIP
		// being offline; with a bad version and a kick at the same time, the version text is
		// shown.
		if (!mNetLogin.isSoftVersionOK()) {
			return R.string.notification_register_version_failure;
		}
		NetLogin.LoginInfo loginInfo = mNetLogin.getLoginInfo();
		if (loginInfo != null && PacketLoginState.LoginState.LOGIN_KICK == loginInfo.nLoginState) {
			return R.string.notification_account_kicked;
		}
		if (!isSipOnline()) {
			return R.string.notification_register_failure;
		}
		return 0;
	}

	private void pushLoginStateRes() {
		// Recomputed from the three inputs on every push, so callers only need to call it after
		// any of them may have changed.
		int nResId = getLoginStateRes();
		for (IAccountStateCallback callback : mAccountStateCallbacks.getAll()) {
			try {
				callback.onLoginStateChanged(nResId);
			} catch (Exception e) {
				mAccountStateCallbacks.onCallbackFailed(callback, e);
			}
		}
	}

	// ---- SIP engine events ----

	@Override
	public void onRegistrationStateChanged(LinphoneCore.RegistrationState state) {
		// Only these three states change the SIP login flag; states in progress return before any
		// push.
		if (LinphoneCore.RegistrationState.RegistrationOk == state) {
			mNetLogin.setSipLoginState(true);
		} else if (LinphoneCore.RegistrationState.RegistrationFailed == state
				|| LinphoneCore.RegistrationState.RegistrationCleared == state) {
			mNetLogin.setSipLoginState(false);
		} else {
			return;
		}
		pushLoginStateRes();
	}

	@Override
	public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
		if (LinphoneCall.State.IncomingReceived == state) {
			// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
			// context.
			if (!MainActivity.isInstanciated() && mIncomingReceivedActivity != null) {
				Intent intent = new Intent(this, mIncomingReceivedActivity);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		} else if (LinphoneCall.State.CallReleased == state || LinphoneCall.State.Error == state) {
			LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
			// The flag is cleared only once no call is left, so ending one of two calls keeps
			// CheckRealCall at 1; a destroyed core counts as no calls.
			if (lc == null || lc.getCallsNb() == 0) {
				synchronized (mCallFlowLock) {
					mbRealCall = false;
				}
			}
		}
	}

	// ---- network state ----

	private void registerNetworkReceiver() {
		// Delivered on the main thread, so mbNetworkConnected is only read and written there.
		mNetworkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
				boolean bConnected = networkInfo != null && networkInfo.isConnected();
				// The sticky broadcast delivered at registration only records the first state.
				if (mbNetworkConnected == null) {
					mbNetworkConnected = bConnected;
				} else if (mbNetworkConnected != bConnected) {
					mbNetworkConnected = bConnected;
					// Only a real change of state reaches the workers, so repeated broadcasts for
					// the same state do nothing.
					switchNetWork(bConnected);
				}
			}
		};
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// The exported flag of registerReceiver exists from API 33; older releases use the
		// two-argument form.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mNetworkReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(mNetworkReceiver, filter);
		}
	}

	// ---- NetBase.CallBack: what the workers report and ask ----

	@Override
	public void callOnAccountInfoChanged(boolean bChanged) {
		// Each dispatch loop walks a snapshot of the list and catches errors one callback at a
		// time, so a failing client never stops the others; dead ones are dropped in
		// onCallbackFailed.
		for (IAccountStateCallback callback : mAccountStateCallbacks.getAll()) {
			try {
				callback.onAccountInfoChanged(bChanged);
			} catch (Exception e) {
				mAccountStateCallbacks.onCallbackFailed(callback, e);
			}
		}
	}

	@Override
	public void callOnLoginChanged(PacketLoginState packetLoginState) {
		for (ILoginStateCallback callback : mLoginStateCallbacks.getAll()) {
			try {
				callback.onLoginChanged(packetLoginState);
			} catch (Exception e) {
				mLoginStateCallbacks.onCallbackFailed(callback, e);
			}
		}
		// The login state may have changed the status text, so it is pushed after the login
		// callbacks run.
		pushLoginStateRes();
	}

	@Override
	public boolean callOnApplicationNew() {
		for (IAppUpdateCallback callback : mAppUpdateCallbacks.getAll()) {
			try {
				callback.onApplicationNew();
			} catch (Exception e) {
				mAppUpdateCallbacks.onCallbackFailed(callback, e);
			}
		}
		// Returns true whether or not any callback was registered.
		return true;
	}

	@Override
	public void callOnAccountUpdateBaseInfo(long lContactId, long lAccountId, String strMobile) {
		for (IAccountStateCallback callback : mAccountStateCallbacks.getAll()) {
			try {
				callback.onAccountUpdateBaseInfo(lContactId, lAccountId, strMobile);
			} catch (Exception e) {
				mAccountStateCallbacks.onCallbackFailed(callback, e);
			}
		}
		// The contact callbacks get the account and contact ids only; strMobile goes to the
		// account state callbacks alone.
		PacketContactInfoChanged packetContactInfoChanged = new PacketContactInfoChanged();
		packetContactInfoChanged.lAccount = lAccountId;
		packetContactInfoChanged.lContactId = lContactId;
		callContactInfoChanged(packetContactInfoChanged);
	}

	@Override
	public int updateLoginInfo(NetLogin.LoginInfo loginInfo) {
		return mNetContactManage.updateLoginInfo(loginInfo);
	}

	@Override
	public void pushAvailTime(int nAvailTime) {
		for (IAccountStateCallback callback : mAccountStateCallbacks.getAll()) {
			try {
				callback.onPushAvailTime(nAvailTime);
			} catch (Exception e) {
				mAccountStateCallbacks.onCallbackFailed(callback, e);
			}
		}
	}

	@Override
	public void callOnOffline() {
		for (IAccountStateCallback callback : mAccountStateCallbacks.getAll()) {
			try {
				callback.onOffline();
			} catch (Exception e) {
				mAccountStateCallbacks.onCallbackFailed(callback, e);
			}
		}
	}

	@Override
	public NetLogin.LoginInfo callGetLoginInfo() {
		return mNetLogin.getLoginInfo();
	}

	@Override
	public long callGetAccountForce(String strMobile) {
		return mNetContactManage.getAccountForce(strMobile);
	}

	@Override
	public PacketAccountLoginInfo callGetAccountLoginInfo() {
		// Only the account, password, login type and login flag are copied into the packet; the
		// token stays in the service.
		NetLogin.LoginInfo loginInfo = mNetLogin.getLoginInfo();
		if (loginInfo == null) {
			return null;
		}
		PacketAccountLoginInfo packetAccountLoginInfo = new PacketAccountLoginInfo();
		packetAccountLoginInfo.lAccount = loginInfo.lAccount;
		packetAccountLoginInfo.strPassword = loginInfo.strPassword;
		packetAccountLoginInfo.nLoginType = loginInfo.nLoginType;
		packetAccountLoginInfo.bLogin = loginInfo.bLogin;
		return packetAccountLoginInfo;
	}

	/**
	 * The server kicked this account (it logged in on another phone): the contacts' accounts are
	 * no longer known to be online, and the status bar offers to log in again.
	 */
	@Override
	public void KickAccount() {
		// The contacts' accounts are marked offline first, so the pushed status text follows the
		// new state.
		mNetContactManage.onOffline();
		pushLoginStateRes();
	}

	@Override
	public void switchNetWork(boolean bNet) {
		// The login worker hears both directions, while the contacts worker only hears when the
		// network is lost.
		mNetLogin.switchNetWork(bNet);
		if (!bNet) {
			mNetContactManage.onOffline();
		}
	}

	@Override
	public int getLoginType() {
		return mNetLogin.getLoginType();
	}

	@Override
	public boolean isSipOnline() {
		return mNetLogin.isSipLoginSuccess();
	}

	@Override
	public boolean isLoginSuccess() {
		return mNetLogin.isLoginSuccess();
	}

	@Override
	public void onRefreshAccount() {
		for (IAccountStateCallback callback : mAccountStateCallbacks.getAll()) {
			try {
				callback.onRefreshAccount();
			} catch (Exception e) {
				mAccountStateCallbacks.onCallbackFailed(callback, e);
			}
		}
	}

	@Override
	public boolean createAccountContactInfo(long lAccountId) {
		return mNetContactManage.createAccountContactInfo(lAccountId);
	}

	@Override
	public boolean onAdvertisementChanged() {
		for (IAppUpdateCallback callback : mAppUpdateCallbacks.getAll()) {
			try {
				callback.onAdvertisementChanged();
			} catch (Exception e) {
				mAppUpdateCallbacks.onCallbackFailed(callback, e);
			}
		}
		return true;
	}

	@Override
	public void callContactInfoChanged(PacketContactInfoChanged packetContactInfoChanged) {
		for (IContactInfoCallback callback : mContactInfoCallbacks.getAll()) {
			try {
				callback.onContactInfoChanged(packetContactInfoChanged);
			} catch (Exception e) {
				mContactInfoCallbacks.onCallbackFailed(callback, e);
			}
		}
	}

	@Override
	public String getPhoneNumber(long lAccountId) {
		return mNetContactManage.getPhoneNumber(lAccountId);
	}

	@Override
	public String getPhoneNumberForce(long lAccountId) {
		return mNetContactManage.getPhoneNumberForce(lAccountId);
	}

	/**
	 * The server's answer (RC_BK) to a pre-processed call request; only the answer to the call
	 * being set up is kept.
	 */
	@Override
	public void ResponsePreProcessCallFlow(NetPacket.PacketRCBK packetRCBK) {
		// A null packet is ignored before the lock is taken.
		if (packetRCBK == null) {
			return;
		}
		synchronized (mCallFlowLock) {
			// An answer is kept only while a flow is running and carries its call id; a late
			// answer to a finished or earlier flow finds a null or different id and is dropped.
			if (mstrCallFlowId != null && mstrCallFlowId.equals(packetRCBK.strCallid)) {
				mPacketRCBK = packetRCBK;
				// Wakes the wait in askCallee.
				mCallFlowLock.notifyAll();
			}
		}
	}

	private void onPreProcessCallFlowStateChanged(int nCallFlowState) {
		// The states sent are -1 failure, 0 app-to-app, 1 no account, 2 offline and 3 2G or not
		// sent; a cancelled flow returns -2 without calling this.
		for (IPreProcessCallFlowCallback callback : mPreProcessCallFlowCallbacks.getAll()) {
			try {
				callback.onPreProcessCallFlowStateChanged(nCallFlowState);
			} catch (Exception e) {
				mPreProcessCallFlowCallbacks.onCallbackFailed(callback, e);
			}
		}
	}

	/**
	 * A sent message changed state: the store that holds its row records it, then the message
	 * callbacks hear of it.
	 */
	@Override
	public boolean onMessageSendStateChanged(PacketMessageState packetMessageState) {
		Integer store;
		// A success or a failure is final: its map entry is removed, while an intermediate state
		// leaves the entry for later states.
		boolean bFinal = PacketMessageState.MessageState.STATE_SUCCESS == packetMessageState.nMessageState
				|| PacketMessageState.MessageState.STATE_FAIL == packetMessageState.nMessageState;
		synchronized (mMapMessageStore) {
			store = bFinal ? mMapMessageStore.remove(packetMessageState.strMessageID)
					: mMapMessageStore.get(packetMessageState.strMessageID);
		}
		// When the map has no entry, the store is looked up again from the rows; a row that has
		// left the outbox gives MESSAGE_STORE_NONE, and then only the callbacks hear of the state.
		int nStore = store != null ? store : findMessageStore(packetMessageState.strMessageID);
		// A failing store handler is only logged, so the message callbacks below still run.
		try {
			switch (nStore) {
			case MESSAGE_STORE_FREE:
				NetMessageReceiverFree.HandleStateChangedNetmsg(this, packetMessageState);
				break;
			case MESSAGE_STORE_GROUP:
				NetMessageReceiverForGroup.HandleStateChangedNetmsg(this, packetMessageState);
				break;
			case MESSAGE_STORE_SMS:
				NetmsgReceiver.HandleStateChangedNetmsg(this, packetMessageState);
				break;
			default:
				Log.i(TAG, "no stored message for state of " + packetMessageState.strMessageID);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (IMessageCallback callback : mMessageCallbacks.getAll()) {
			try {
				callback.onMessageSendStateChanged(packetMessageState);
			} catch (Exception e) {
				mMessageCallbacks.onCallbackFailed(callback, e);
			}
		}
		return true;
	}

	/**
	 * A message came in. The packet names no conversation kind, so it goes to the free messages
	 * (which also file adverts and robot replies), then to the message callbacks.
	 */
	@Override
	public boolean onNewMessage(PacketMessage packetMessage) {
		try {
			// Filed before the callbacks run, so a listener that queries the store can already
			// find the message.
			NetMessageReceiverFree.HandleReceivedPacketMessage(this, packetMessage);
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (IMessageCallback callback : mMessageCallbacks.getAll()) {
			try {
				callback.onNewMessage(packetMessage);
			} catch (Exception e) {
				mMessageCallbacks.onCallbackFailed(callback, e);
			}
		}
		return true;
	}

	@Override
	public long getLastSipLoginTime() {
		return mNetLogin.getLastSipLoginTime();
	}

	@Override
	public long getLastWakeupTime() {
		return mNetLogin.getLastWakeupTime();
	}

	/**
	 * True while no call is ringing or running.
	 */
	@Override
	public boolean isFreeTimeForRecvMessage() {
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		// A missing or destroyed core counts as free time.
		return lc == null || lc.getCallsNb() == 0;
	}

	@Override
	public ArrayList<String> getAllPhoneNumber() {
		return mNetContactManage.getAllPhoneNumber();
	}

	@Override
	public long getAccount(String strCallNumber) {
		return mNetContactManage.getAccount(strCallNumber);
	}

	@Override
	public void accountStateCallback(PacketAccountState packetAccountState) {
		for (IAccountStateCallback callback : mAccountStateCallbacks.getAll()) {
			try {
				callback.onAccountStateChanged(packetAccountState);
			} catch (Exception e) {
				mAccountStateCallbacks.onCallbackFailed(callback, e);
			}
		}
	}

	/**
	 * The named local contacts changed: each is reported to the contact info callbacks.
	 */
	@Override
	public void updateContactInfo(ArrayList<NetContactManage.ContactInfo> arrayContactInfo) {
		if (arrayContactInfo == null) {
			return;
		}
		for (NetContactManage.ContactInfo contactInfo : arrayContactInfo) {
			// Only the contact id is filled in; the account is left at the packet's default.
			PacketContactInfoChanged packetContactInfoChanged = new PacketContactInfoChanged();
			packetContactInfoChanged.lContactId = contactInfo.lContactId;
			callContactInfoChanged(packetContactInfoChanged);
		}
	}

	@Override
	public boolean onFileDownloadStateChanged(PacketFileDownloadState packetDownloadState) {
		for (IFileDownloadCallback callback : mFileDownloadCallbacks.getAll()) {
			try {
				callback.onFileDownloadStateChanged(packetDownloadState);
			} catch (Exception e) {
				mFileDownloadCallbacks.onCallbackFailed(callback, e);
			}
		}
		return true;
	}

	@Override
	public boolean isInitPhoneNumberSuccess() {
		return mNetContactManage.isInitPhoneNumberSuccess();
	}

	@Override
	public boolean isSoftVersionOK() {
		return mNetLogin.isSoftVersionOK();
	}

	/**
	 * The server no longer accepts this version: login stops, and the update screens and the
	 * status bar are told.
	 */
	@Override
	public void setSoftVersionFail() {
		// The login worker learns of the failure before the callbacks and the status push run, so
		// getLoginStateRes already returns the version failure text.
		mNetLogin.setSoftVersionFail();
		for (IAppUpdateCallback callback : mAppUpdateCallbacks.getAll()) {
			try {
				callback.onApplicationChanged();
			} catch (Exception e) {
				mAppUpdateCallbacks.onCallbackFailed(callback, e);
			}
		}
		pushLoginStateRes();
	}

	// ---- messages ----

	private int sendMessage(PacketMessage packetMessage) {
		// The store is recorded before the send, so a state that comes back at once already finds
		// it; a message with no store is not recorded.
		int nStore = findMessageStore(packetMessage.strMessageID);
		if (MESSAGE_STORE_NONE != nStore) {
			synchronized (mMapMessageStore) {
				mMapMessageStore.put(packetMessage.strMessageID, nStore);
			}
		}
		// Chat robot messages go to their own worker, and every other type goes to the message
		// worker; the worker's result is returned as it is.
		if (PacketMessage.MessageType.MESSAGE_CHATROBOT == packetMessage.nMessageType) {
			return mNetMessageChatRobot.sendMessage(packetMessage);
		}
		return mNetMessage.sendMessage(packetMessage);
	}

	/**
	 * The message id is the row id of the outgoing message: a row of the free message table
	 * (a group row when its conversation is a group chat), or a free message row of the SMS table
	 * (protocol "netmsg") sent from an SMS conversation. Only rows still waiting in the outbox
	 * count.
	 */
	private int findMessageStore(String strMessageID) {
		long lId;
		try {
			// A non-numeric, zero or negative id names no row and gives MESSAGE_STORE_NONE.
			lId = Long.parseLong(strMessageID);
		} catch (Exception e) {
			return MESSAGE_STORE_NONE;
		}
		if (lId <= 0) {
			return MESSAGE_STORE_NONE;
		}
		Cursor cursor = null;
		try {
			// Columns follow the projection: 0 is convtype and 1 is boxid. Example: row 57 in the
			// outbox with convtype CONTYPE_MMSCHAT gives GROUP, and any other convtype gives FREE.
			cursor = getContentResolver().query(ContentUris.withAppendedId(QThread.MessageSQL.CONTENT_URI, lId),
					new String[] { QThread.MessageSQL.convtype, QThread.MessageSQL.boxid }, null, null, null);
			if (cursor != null && cursor.moveToFirst()
					&& QThread.MessageSQL.MESSAGE_TYPE_OUTBOX == cursor.getInt(1)) {
				return QThread.CONTYPE_MMSCHAT == cursor.getInt(0) ? MESSAGE_STORE_GROUP : MESSAGE_STORE_FREE;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				// Reset so that, if the second query throws before assigning, the second finally
				// does not close this cursor again.
				cursor = null;
			}
		}
		try {
			// Here column 0 is the type and column 1 the protocol; only an outbox row with
			// protocol "netmsg" counts as a free message sent from an SMS conversation.
			cursor = getContentResolver().query(ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, lId),
					new String[] { Telephony.Sms.TYPE, Telephony.Sms.PROTOCOL }, null, null, null);
			if (cursor != null && cursor.moveToFirst()
					&& Telephony.Sms.MESSAGE_TYPE_OUTBOX == cursor.getInt(0)
					&& "netmsg".equals(cursor.getString(1))) {
				return MESSAGE_STORE_SMS;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return MESSAGE_STORE_NONE;
	}

	// ---- calls ----

	/**
	 * Places the SIP call; false when the core refuses it. The call counts for CheckRealCall from
	 * here on.
	 */
	private boolean placeCall(String strTo, int nCallType, long lAccount) {
		synchronized (mCallFlowLock) {
			// Set before the core is asked, so CheckRealCall already reports 1 while the call is
			// being set up; a refusal or an exception clears it again below.
			mbRealCall = true;
		}
		boolean bRet = false;
		try {
			bRet = LinphoneManager.getInstance().newOutgoingCall(strTo, nCallType, lAccount);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!bRet) {
			synchronized (mCallFlowLock) {
				mbRealCall = false;
			}
		}
		return bRet;
	}

	/** An app-to-app call to the account. */
	private void callAccount(long lAccount) {
		// The account number itself is the destination, with call type 1.
		placeCall(String.valueOf(lAccount), 1, lAccount);
	}

	/** A call to the phone number, through the server's phone gateway. */
	private void callPhoneForce(String strPhoneNumber) {
		// Uses the same gateway form as callPhoneIntelligent: the number behind '#', call type 2,
		// and no account (-1).
		placeCall("#" + strPhoneNumber, 2, -1);
	}

	/**
	 * Calls a number the cheapest way that reaches the callee: when the callee has an account,
	 * the server asks the callee's phone (over its heartbeat link) to get ready, and an answer
	 * from a good network gives an app-to-app call. A callee without an account, offline, or on a
	 * poor network is called through the phone gateway instead (a temporary account, having no
	 * number, is called directly). Each outcome is told to the pre-process callbacks; the state is
	 * returned.
	 */
	private int callPhoneIntelligent(String strPhoneNumber) {
		// Runs on the caller's binder thread and blocks it through askCallee. A fresh GUID and
		// reset fields start the flow, so nothing from an earlier flow can leak into it.
		String strCallId = Utils.getGUID();
		synchronized (mCallFlowLock) {
			mstrCallFlowId = strCallId;
			mPacketRCBK = null;
			mbCallFlowCancel = false;
			mbRealCall = false;
		}
		// Stays -1 when the number is empty or the user is not logged in, and in that case no call
		// is placed.
		int nState = -1;
		long lAccount = -1;
		boolean bDirect = false;
		try {
			if (!TextUtils.isEmpty(strPhoneNumber) && mNetLogin.isLoginSuccess()) {
				String strTempPrefix = getString(R.string.msg_prefix_temp_account);
				if (strPhoneNumber.startsWith(strTempPrefix)) {
					// the request still wakes the callee's phone up
					lAccount = Long.parseLong(strPhoneNumber.substring(strTempPrefix.length()));
					askCallee(strCallId, lAccount);
					nState = 0;
				} else {
					lAccount = mNetContactManage.getAccountForce(strPhoneNumber);
					// A number without an account (state 1) skips the request and goes to the
					// gateway.
					nState = lAccount < 0 ? 1 : askCallee(strCallId, lAccount);
				}
				// Only state 0 calls the account directly; states 1, 2 and 3 go through the
				// gateway, passing the account, which is -1 for state 1.
				bDirect = (0 == nState);
			}
		} catch (Exception e) {
			e.printStackTrace();
			nState = -1;
		}
		synchronized (mCallFlowLock) {
			mstrCallFlowId = null;
			if (mbCallFlowCancel) {
				// A cancelled flow returns -2 without telling the callbacks or placing a call.
				return -2;
			}
			// from here a cancel finds no flow, and CheckRealCall reports the call being placed
			mbRealCall = nState >= 0;
		}
		onPreProcessCallFlowStateChanged(nState);
		if (nState >= 0) {
			// Example: number 5551234 with account 777 answering from a good network places "777"
			// as type 1; a 2G answer places "#5551234" as type 2 with account 777.
			boolean bPlaced = bDirect ? placeCall(String.valueOf(lAccount), 1, lAccount)
					: placeCall("#" + strPhoneNumber, 2, lAccount);
			if (!bPlaced) {
				nState = -1;
				// A call the core refuses is reported as a second state, -1, after the first.
				onPreProcessCallFlowStateChanged(nState);
			}
		}
		return nState;
	}

	/**
	 * Sends the request up to CALL_FLOW_TRY_COUNT times and waits for the answer: 0 answered from
	 * a good network, 2 offline (refused or no answer), 3 answered from a 2G network or the request
	 * could not be sent.
	 */
	private int askCallee(String strCallId, long lAccount) {
		// The same call id is sent on every try and mPacketRCBK is not reset between tries, so an
		// answer that arrives during any wait counts. A failed send ends the loop at once with 3,
		// which sends the call to the gateway.
		for (int i = 1; i <= CALL_FLOW_TRY_COUNT; i++) {
			int nSend;
			try {
				nSend = mNetLogin.startPreProcessCallFlow(i, strCallId, lAccount);
			} catch (Exception e) {
				e.printStackTrace();
				nSend = -1;
			}
			if (nSend != 0) {
				return 3;
			}
			synchronized (mCallFlowLock) {
				// The deadline is fixed once per try and each wait gets only the time left, so
				// wakeups without an answer do not stretch the 3 seconds.
				long lEnd = System.currentTimeMillis() + CALL_FLOW_WAIT_TIME;
				long lWait;
				while (mPacketRCBK == null && !mbCallFlowCancel
						&& (lWait = lEnd - System.currentTimeMillis()) > 0) {
					try {
						mCallFlowLock.wait(lWait);
					} catch (InterruptedException e) {
						// An interrupt ends this try's wait early; the checks below still run, and
						// then the next try starts.
						break;
					}
				}
				if (mbCallFlowCancel) {
					return 2;
				}
				if (mPacketRCBK != null) {
					if (NetPacket.PacketRCBK.STATUS_CALLED_SUCCESS != mPacketRCBK.nStatus) {
						return 2;
					}
					return NetPacket.PacketRCBK.NTYPE_2G == mPacketRCBK.nNtype ? 3 : 0;
				}
			}
		}
		// No answer after all three tries counts as offline.
		return 2;
	}

	/**
	 * Stops a pre-processed call that has not been placed yet, and tells the server.
	 */
	private int cancelCallPhoneIntelligent() {
		String strCallId;
		synchronized (mCallFlowLock) {
			// mstrCallFlowId is set only between the start of callPhoneIntelligent and the end of
			// its asking, so a cancel after that point finds null and has no effect.
			strCallId = mstrCallFlowId;
			if (strCallId == null) {
				return 0;
			}
			mbCallFlowCancel = true;
			// Wakes askCallee, which then returns 2 and lets callPhoneIntelligent return -2.
			mCallFlowLock.notifyAll();
		}
		try {
			// The server is told outside the lock, so this network request does not hold up
			// ResponsePreProcessCallFlow.
			mNetLogin.canceltPreProcessCallFlow(strCallId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * 1 while a SIP call placed by this service is on its way or running, so the call screen waits
	 * for it to hang it up; 0 when there is none.
	 */
	private int CheckRealCall() {
		synchronized (mCallFlowLock) {
			// The flag is set by placeCall and callPhoneIntelligent and cleared by failed
			// placements and by onCallStateChanged once no call remains.
			return mbRealCall ? 1 : 0;
		}
	}

	// ---- account ----

	/**
	 * After a logout the contacts worker stops syncing for the old login.
	 */
	private void afterLoginRequest() {
		NetLogin.LoginInfo loginInfo = mNetLogin.getLoginInfo();
		// Only a login info that says logged out is passed to the contacts worker here.
		if (loginInfo != null && !loginInfo.bLogin) {
			mNetContactManage.updateLoginInfo(loginInfo);
		}
		pushLoginStateRes();
	}

	private int getAvailTime() {
		NetLogin.LoginInfo loginInfo = mNetLogin.getLoginInfo();
		// Without a login, -1 is returned and no server request is made; getSigninStatus and
		// SetSignin follow the same rule, with null for SetSignin.
		if (loginInfo == null || !mNetLogin.isLoginSuccess()) {
			return -1;
		}
		return NetCommon.getAvailTime(loginInfo.lAccount, loginInfo.strToken);
	}

	private int getSigninStatus() {
		NetLogin.LoginInfo loginInfo = mNetLogin.getLoginInfo();
		if (loginInfo == null || !mNetLogin.isLoginSuccess()) {
			return -1;
		}
		return NetCommon.getSigninStatus(loginInfo.lAccount, loginInfo.strToken);
	}

	private PacketSetSignin SetSignin() {
		NetLogin.LoginInfo loginInfo = mNetLogin.getLoginInfo();
		if (loginInfo == null || !mNetLogin.isLoginSuccess()) {
			return null;
		}
		return NetCommon.SetSignin(loginInfo.lAccount, loginInfo.strToken);
	}

	private int setAccountInfo(PacketAccountInfo packetAccountInfo) {
		int nRet = mNetContactManage.setAccountInfo(packetAccountInfo);
		// A result of 0 is reported as a change; any other result is reported as no change.
		callOnAccountInfoChanged(0 == nRet);
		return nRet;
	}

	// ---- the binder ----

	private final INetService.Stub mBinder = new INetService.Stub() {

		// The stub's methods run on binder threads for clients in other processes and on the
		// caller's thread for clients in this process, so the workers are reached from several
		// threads.
		@Override
		public int download(PacketFileDownload packetFileDownload) throws RemoteException {
			return mNetDownload.download(packetFileDownload);
		}

		@Override
		public int sendMessage(PacketMessage packetMessage) throws RemoteException {
			return NetService.this.sendMessage(packetMessage);
		}

		@Override
		public String getContactNameByAccountID(long lAccount) throws RemoteException {
			return mNetContactManage.getContactNameByAccountID(lAccount);
		}

		@Override
		public String getContactNameByPhoneNumber(String strPhoneNumber) throws RemoteException {
			return mNetContactManage.getContactNameByPhoneNumber(strPhoneNumber);
		}

		@Override
		public int getPhoneNumberState(String strPhoneNumber) throws RemoteException {
			return mNetContactManage.getPhoneNumberState(strPhoneNumber);
		}

		@Override
		public int getContactIdState(int nContactId) throws RemoteException {
			return mNetContactManage.getContactIdState(nContactId);
		}

		@Override
		public long getContactIdByPhoneNumber(String strPhoneNumber) throws RemoteException {
			return mNetContactManage.getContactIdByPhoneNumber(strPhoneNumber);
		}

		@Override
		public long[] getAccountByContactId(long lContactId) throws RemoteException {
			return mNetContactManage.getAccountByContactId(lContactId);
		}

		@Override
		public long[] getAllContactId() throws RemoteException {
			return mNetContactManage.getAllContactId();
		}

		@Override
		public long getAccount(String strPhoneNumber) throws RemoteException {
			return mNetContactManage.getAccount(strPhoneNumber);
		}

		@Override
		public long getAccountForce(String strPhoneNumber) throws RemoteException {
			return mNetContactManage.getAccountForce(strPhoneNumber);
		}

		@Override
		public String getPhoneNumber(long lAccount) throws RemoteException {
			return mNetContactManage.getPhoneNumber(lAccount);
		}

		@Override
		public String getPhoneNumberForce(long lAccount) throws RemoteException {
			return mNetContactManage.getPhoneNumberForce(lAccount);
		}

		@Override
		public boolean isContactPhoneNumber(String strPhoneNumber) throws RemoteException {
			return mNetContactManage.isContactPhoneNumber(strPhoneNumber);
		}

		@Override
		public List<PacketContactInfo> getContactInfoListByDigit(String strDigit) throws RemoteException {
			return mNetContactManage.getContactInfoListByDigit(strDigit);
		}

		@Override
		public String getUserPhotoUrl(long lAccount, int nPhotoType, String strDownloadId) throws RemoteException {
			return mNetContactManage.getUserPhotoUrl(lAccount, nPhotoType, strDownloadId);
		}

		@Override
		public void onOffline() throws RemoteException {
			mNetContactManage.onOffline();
		}

		@Override
		public void forceUpdateAccountState() throws RemoteException {
			mNetContactManage.forceUpdateAccountState();
		}

		@Override
		public PacketAccountLoginInfo getAccountLoginInfo() throws RemoteException {
			return callGetAccountLoginInfo();
		}

		@Override
		public PacketLoginState getAccountState() throws RemoteException {
			return mNetContactManage.getAccountState();
		}

		@Override
		public int getLoginStateRes() throws RemoteException {
			return NetService.this.getLoginStateRes();
		}

		@Override
		public boolean GetLoginMode() throws RemoteException {
			return NetLogin.GetLoginMode();
		}

		@Override
		public void loginAuto() throws RemoteException {
			mNetLogin.loginAuto();
			afterLoginRequest();
		}

		@Override
		public void loginSwitch(long lAccount, String strPassword) throws RemoteException {
			mNetLogin.loginSwitch(lAccount, strPassword);
			afterLoginRequest();
		}

		@Override
		public void login(long lAccount, String strPassword) throws RemoteException {
			mNetLogin.login(lAccount, strPassword);
			afterLoginRequest();
		}

		@Override
		public void logout() throws RemoteException {
			mNetLogin.logout();
			afterLoginRequest();
		}

		@Override
		public void loginSip() throws RemoteException {
			// Unlike the other login calls, no status push follows; onRegistrationStateChanged
			// pushes once the SIP result arrives.
			mNetLogin.loginSipServer();
		}

		@Override
		public int checkPhoneNumber(String strPhoneNumber) throws RemoteException {
			return mNetContactManage.checkPhoneNumber(strPhoneNumber);
		}

		@Override
		public int setPassword(PacketPassword packetPassword) throws RemoteException {
			return mNetContactManage.setPassword(packetPassword);
		}

		@Override
		public int isSetPassword() throws RemoteException {
			return mNetContactManage.isSetPassword();
		}

		@Override
		public PacketAccountLoginInfo registerAccountBySMS(String strPhoneNumber, String strCode) throws RemoteException {
			return mNetContactManage.registerAccountBySMS(strPhoneNumber, strCode);
		}

		@Override
		public int setAccountInfo(PacketAccountInfo packetAccountInfo) throws RemoteException {
			return NetService.this.setAccountInfo(packetAccountInfo);
		}

		@Override
		public int getAvailTime() throws RemoteException {
			return NetService.this.getAvailTime();
		}

		@Override
		public int getSigninStatus() throws RemoteException {
			return NetService.this.getSigninStatus();
		}

		@Override
		public PacketSetSignin SetSignin() throws RemoteException {
			return NetService.this.SetSignin();
		}

		@Override
		public PacketApplicationUpgrade getApplicationUpgrade() throws RemoteException {
			return NetCommon.getApplicationUpgrade();
		}

		@Override
		public void callAccount(long lAccount) throws RemoteException {
			NetService.this.callAccount(lAccount);
		}

		@Override
		public void callPhoneForce(String strPhoneNumber) throws RemoteException {
			NetService.this.callPhoneForce(strPhoneNumber);
		}

		@Override
		public int callPhoneIntelligent(String strPhoneNumber) throws RemoteException {
			// Blocks the calling thread for the whole flow, up to about 9 seconds of waiting.
			return NetService.this.callPhoneIntelligent(strPhoneNumber);
		}

		@Override
		public int cancelCallPhoneIntelligent() throws RemoteException {
			// Always returns 0, whether or not a flow was running.
			return NetService.this.cancelCallPhoneIntelligent();
		}

		@Override
		public int CheckRealCall() throws RemoteException {
			return NetService.this.CheckRealCall();
		}

		@Override
		public void registerAccountStateCallback(IAccountStateCallback callback) throws RemoteException {
			// The current states are sent only for a new registration, so registering the same
			// binder again does not repeat them.
			if (mAccountStateCallbacks.register(callback)) {
				// a new listener hears the accounts' current states
				mNetContactManage.onRegisterAccountStateCallback();
			}
		}

		@Override
		public void unregisterAccountStateCallback(IAccountStateCallback callback) throws RemoteException {
			mAccountStateCallbacks.unregister(callback);
		}

		@Override
		public void registerLoginStateCallback(ILoginStateCallback callback) throws RemoteException {
			mLoginStateCallbacks.register(callback);
		}

		@Override
		public void unregisterLoginStateCallback(ILoginStateCallback callback) throws RemoteException {
			mLoginStateCallbacks.unregister(callback);
		}

		@Override
		public void registerAppUpdateCallback(IAppUpdateCallback callback) throws RemoteException {
			mAppUpdateCallbacks.register(callback);
		}

		@Override
		public void unregisterAppUpdateCallback(IAppUpdateCallback callback) throws RemoteException {
			mAppUpdateCallbacks.unregister(callback);
		}

		@Override
		public void registerFileDownloadCallback(IFileDownloadCallback callback) throws RemoteException {
			mFileDownloadCallbacks.register(callback);
		}

		@Override
		public void unregisterFileDownloadCallback(IFileDownloadCallback callback) throws RemoteException {
			mFileDownloadCallbacks.unregister(callback);
		}

		@Override
		public void registerPreProcessCallFlowCallback(IPreProcessCallFlowCallback callback) throws RemoteException {
			mPreProcessCallFlowCallbacks.register(callback);
		}

		@Override
		public void unregisterPreProcessCallFlowCallback(IPreProcessCallFlowCallback callback) throws RemoteException {
			mPreProcessCallFlowCallbacks.unregister(callback);
		}

		@Override
		public void registerMessageCallback(IMessageCallback callback) throws RemoteException {
			mMessageCallbacks.register(callback);
		}

		@Override
		public void unregisterMessageCallback(IMessageCallback callback) throws RemoteException {
			mMessageCallbacks.unregister(callback);
		}

		@Override
		public void registerContactInfoCallback(IContactInfoCallback callback) throws RemoteException {
			mContactInfoCallbacks.register(callback);
		}

		@Override
		public void unregisterContactInfoCallback(IContactInfoCallback callback) throws RemoteException {
			mContactInfoCallbacks.unregister(callback);
		}
	};

	/**
	 * The registered callbacks of one kind. A callback is known by its binder, so the same one
	 * registered twice is kept once. Callers walk a snapshot, so a callback may register or
	 * unregister while it is being called; one whose process died is dropped.
	 */
	private static class CallbackList<T extends IInterface> {
		private final CopyOnWriteArrayList<T> mList = new CopyOnWriteArrayList<T>();

		/** False when the callback was null or already registered. */
		public synchronized boolean register(T callback) {
			// Synchronized so that the check and the add happen together; two proxies of the same
			// remote object share a binder and count as one callback.
			if (callback == null || find(callback.asBinder()) != null) {
				return false;
			}
			mList.add(callback);
			return true;
		}

		public synchronized void unregister(T callback) {
			if (callback == null) {
				return;
			}
			T registered = find(callback.asBinder());
			if (registered != null) {
				mList.remove(registered);
			}
		}

		/**
		 * Returns the live copy-on-write list, so each for-each loop walks a snapshot taken when
		 * it starts.
		 */
		public List<T> getAll() {
			return mList;
		}

		public void onCallbackFailed(T callback, Exception e) {
			// A client whose process has died is dropped, while any other error is only logged and
			// the callback stays registered.
			if (e instanceof DeadObjectException) {
				mList.remove(callback);
			} else {
				Log.e(TAG, "callback failed", e);
			}
		}

		private T find(IBinder binder) {
			for (T item : mList) {
				// Binders are compared by identity, which is how proxies of the same remote object
				// are told apart from others.
				if (item.asBinder() == binder) {
					return item;
				}
			}
			return null;
		}
	}
}
