package com.galtedex.coshipdialer.phone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.provider.InformationProvider;
import com.galtedex.coshipdialer.utils.NetUtils;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneProxyConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Owns the SIP core: NetService creates it with createAndStart and ends it with destroy. While it
 * lives, the core's iterate() runs every ITERATE_INTERVAL ms on the main thread, the device's
 * network state is handed to the core, and the core's call, message and registration events are
 * handed to the listeners (see LinphoneSimpleListener) on the main thread, in the order the core
 * reported them.
 *
 * It also keeps what the screens ask about the last call: its state, the number dialled, the
 * call type and the account of the other side. Each call that ends goes to the phone's call log,
 * its row marked as a free call in the information provider.
 */
public class LinphoneManager {
	private static final String TAG = "LinphoneManager";
	/** Period of the core's iterate(), in milliseconds. */
	private static final int ITERATE_INTERVAL = 20;
	/** A proximity reading below this many centimetres counts as near. */
	private static final float PROXIMITY_NEAR_CM = 4.0f;

	private static LinphoneManager instance;
	private static final List<LinphoneSimpleListener> simpleListeners = new CopyOnWriteArrayList<LinphoneSimpleListener>();
	/** The proximity sensor listeners of the activities that started one; main thread only. */
	private static final Map<Activity, SensorEventListener> proximityListeners = new HashMap<Activity, SensorEventListener>();

	private final Context mContext;
	private final AudioManager mAudioManager;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private LinphoneCore mLc;
	private volatile boolean mDestroyed;
	private BroadcastReceiver mNetworkReceiver;

	private volatile LinphoneCall.State mCallState = LinphoneCall.State.Idle;
	private volatile String mOriginalNumber = "";
	private volatile int mLastCallType = -1;
	private volatile long mLastCallAccount = -1;
	/** True while newOutgoingCall is inviting, so OutgoingInit keeps the values it set. */
	private volatile boolean mPlacingCall;
	private volatile boolean mOnThePhone;
	private final AtomicInteger mMessageCount = new AtomicInteger();
	private MediaPlayer mPlayer;
	private boolean mAudioFocused;
	/** The calls under way, from their first state until they end; main thread only. */
	private final Map<LinphoneCall, CallRecord> mCallRecords = new HashMap<LinphoneCall, CallRecord>();

	/** What the call log takes of a call: who, which way, when it began, whether it connected. */
	private static final class CallRecord {
		final String userName;
		final boolean incoming;
		final long date = System.currentTimeMillis();
		boolean connected;

		CallRecord(String userName, boolean incoming) {
			this.userName = userName;
			this.incoming = incoming;
		}
	}

	private final Runnable mIterate = new Runnable() {
		@Override
		public void run() {
			LinphoneCore lc = mLc;
			if (lc != null && !mDestroyed) {
				lc.iterate();
				mHandler.postDelayed(this, ITERATE_INTERVAL);
			}
		}
	};

	private LinphoneManager(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Creates the manager and its core, and starts the core's timer. Called by NetService when it
	 * is created; a second call returns the manager already running.
	 */
	public static synchronized LinphoneManager createAndStart(Context context) {
		if (instance == null) {
			LinphoneManager manager = new LinphoneManager(context);
			LinphonePreferences.instance().setContext(manager.mContext);
			BluetoothManager.getInstance().initBluetooth(manager.mContext);
			manager.mLc = LinphoneCoreFactory.instance().createLinphoneCore(manager.mCoreListener, manager.mContext);
			instance = manager;
			manager.startNetworkWatch();
			manager.mHandler.postDelayed(manager.mIterate, ITERATE_INTERVAL);
		}
		return instance;
	}

	/** Stops the timer and destroys the core, ending its calls. Called by NetService when it ends. */
	public static synchronized void destroy() {
		if (instance == null) {
			return;
		}
		LinphoneManager manager = instance;
		instance = null;
		manager.mDestroyed = true;
		manager.mHandler.removeCallbacks(manager.mIterate);
		manager.stopNetworkWatch();
		try {
			manager.mLc.destroy();
		} catch (RuntimeException e) {
			Log.e(TAG, "destroying the core failed", e);
		}
		manager.mHandler.post(new Runnable() {
			@Override
			public void run() {
				manager.stopSound();
				manager.abandonAudioFocus();
			}
		});
	}

	/** Throws when the manager has not been created (or has been destroyed). */
	public static synchronized LinphoneManager getInstance() {
		if (instance == null) {
			throw new RuntimeException("LinphoneManager should be created before it is used");
		}
		return instance;
	}

	public static synchronized boolean isInstanciated() {
		return instance != null;
	}

	/** The core; throws when the manager has not been created. */
	public static synchronized LinphoneCore getLc() {
		return getInstance().mLc;
	}

	/** The core, or null when the manager has not been created or has been destroyed. */
	public static synchronized LinphoneCore getLcIfManagerNotDestroyedOrNull() {
		if (instance == null || instance.mDestroyed) {
			return null;
		}
		return instance.mLc;
	}

	/** Adds a listener, once; it may be added before the manager is created. */
	public static void addListener(LinphoneSimpleListener listener) {
		if (listener != null && !simpleListeners.contains(listener)) {
			simpleListeners.add(listener);
		}
	}

	public static void removeListener(LinphoneSimpleListener listener) {
		simpleListeners.remove(listener);
	}

	/**
	 * While the phone is held to the ear (the proximity sensor reads near), the activity's screen
	 * is dimmed and its content hidden, so the cheek presses nothing. Nothing happens on a device
	 * without the sensor.
	 */
	public static void startProximitySensorForActivity(final Activity activity) {
		if (proximityListeners.containsKey(activity)) {
			return;
		}
		SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		if (sensor == null) {
			return;
		}
		SensorEventListener listener = new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				if (event.values == null || event.values.length == 0) {
					return;
				}
				float range = event.sensor == null ? PROXIMITY_NEAR_CM
						: Math.min(event.sensor.getMaximumRange(), PROXIMITY_NEAR_CM);
				simulateProximitySensorNearby(activity, event.values[0] < range);
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};
		sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI);
		proximityListeners.put(activity, listener);
	}

	/** Stops what startProximitySensorForActivity started and shows the screen again. */
	public static void stopProximitySensorForActivity(Activity activity) {
		SensorEventListener listener = proximityListeners.remove(activity);
		if (listener == null) {
			return;
		}
		SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			sensorManager.unregisterListener(listener);
		}
		simulateProximitySensorNearby(activity, false);
	}

	private static void simulateProximitySensorNearby(Activity activity, boolean nearby) {
		WindowManager.LayoutParams params = activity.getWindow().getAttributes();
		params.screenBrightness = nearby ? 0.01f : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		activity.getWindow().setAttributes(params);
		View content = activity.findViewById(android.R.id.content);
		if (content != null) {
			content.setVisibility(nearby ? View.INVISIBLE : View.VISIBLE);
		}
	}

	Context getContext() {
		return mContext;
	}

	/** The state the core last reported for a call; Idle before the first call. */
	public LinphoneCall.State getCallState() {
		return mCallState;
	}

	/**
	 * Calls the SIP user strTo (a user name on the default account's domain, or a SIP address)
	 * and keeps it as the original number, with the caller's call type and the account called (-1
	 * when not known: then taken from strTo). False when the core refuses the call.
	 */
	public synchronized boolean newOutgoingCall(String strTo, int nCallType, long lAccount) {
		mOriginalNumber = strTo == null ? "" : strTo;
		mLastCallType = nCallType;
		mLastCallAccount = lAccount >= 0 ? lAccount : accountOf(strTo);
		mPlacingCall = true;
		try {
			mLc.invite(strTo);
			return true;
		} catch (LinphoneCoreException e) {
			Log.e(TAG, "cannot call " + strTo, e);
			return false;
		} finally {
			mPlacingCall = false;
		}
	}

	/** The SIP user of the last call: the one dialled, or the caller of an incoming call. */
	public String getOriginalNumber() {
		return mOriginalNumber;
	}

	/** The call type given to newOutgoingCall for the last call; -1 for other calls. */
	public int getLastCallType() {
		return mLastCallType;
	}

	/** The account of the other side of the last call, or -1 when it is not known. */
	public long getLastCallAccount() {
		return mLastCallAccount;
	}

	/** Takes the audio focus for a call, until the last call ends. */
	public void requestAudioFocus() {
		if (!mAudioFocused && mAudioManager != null) {
			int result = mAudioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			mAudioFocused = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}
	}

	private void abandonAudioFocus() {
		if (mAudioFocused && mAudioManager != null) {
			mAudioManager.abandonAudioFocus(null);
		}
		mAudioFocused = false;
	}

	/** Plays a raw sound, once or looping until the next sound or the end of the last call. */
	public void playSound(int resId, boolean loop) {
		stopSound();
		MediaPlayer player = MediaPlayer.create(mContext, resId);
		if (player == null) {
			Log.w(TAG, "cannot play sound " + resId);
			return;
		}
		player.setLooping(loop);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mPlayer == mp) {
					mPlayer = null;
				}
				mp.release();
			}
		});
		mPlayer = player;
		player.start();
	}

	private void stopSound() {
		if (mPlayer != null) {
			try {
				mPlayer.stop();
			} catch (IllegalStateException e) {
				Log.w(TAG, "sound already stopped", e);
			}
			mPlayer.release();
			mPlayer = null;
		}
	}

	/** Marks this side as busy in a call (set by the call screen while it shows). */
	public void changeStatusToOnThePhone() {
		mOnThePhone = true;
	}

	/** Marks this side as available again. */
	public void changeStatusToOnline() {
		mOnThePhone = false;
	}

	/** True between changeStatusToOnThePhone and changeStatusToOnline. */
	public boolean isOnThePhone() {
		return mOnThePhone;
	}

	public void routeAudioToSpeaker() {
		mLc.enableSpeaker(true);
		if (mAudioManager != null) {
			mAudioManager.setSpeakerphoneOn(true);
		}
	}

	public void routeAudioToReceiver() {
		mLc.enableSpeaker(false);
		if (mAudioManager != null) {
			mAudioManager.setSpeakerphoneOn(false);
		}
	}

	/** Answers an incoming call; false when the core cannot (the call is gone or not ringing). */
	public boolean acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) {
		if (call == null) {
			return false;
		}
		try {
			mLc.acceptCallWithParams(call, params);
			return true;
		} catch (LinphoneCoreException e) {
			Log.e(TAG, "accepting the call failed", e);
			return false;
		}
	}

	/** The account in a SIP user name: "*123" and "123" give 123; "#..." (a phone number) -1. */
	private static long accountOf(String userName) {
		if (userName == null || userName.startsWith("#")) {
			return -1;
		}
		String digits = userName.startsWith("*") ? userName.substring(1) : userName;
		try {
			return Long.parseLong(digits);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private void startNetworkWatch() {
		updateNetworkReachability();
		mNetworkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateNetworkReachability();
			}
		};
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		if (Build.VERSION.SDK_INT >= 33) {
			mContext.registerReceiver(mNetworkReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			mContext.registerReceiver(mNetworkReceiver, filter);
		}
	}

	private void stopNetworkWatch() {
		if (mNetworkReceiver != null) {
			try {
				mContext.unregisterReceiver(mNetworkReceiver);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "network receiver was not registered", e);
			}
			mNetworkReceiver = null;
		}
	}

	/** Tells the core whether the device has a connected network now. */
	private void updateNetworkReachability() {
		LinphoneCore lc = mLc;
		if (lc == null || mDestroyed) {
			return;
		}
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		lc.setNetworkReachable(info != null && info.isConnected());
	}

	/** Runs on the main thread after every call event, before the listeners hear of it. */
	private void updateAudioForCallState(LinphoneCall.State state) {
		if (mAudioManager == null) {
			return;
		}
		if (state == LinphoneCall.State.Connected || state == LinphoneCall.State.StreamsRunning) {
			mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		} else if ((state == LinphoneCall.State.CallReleased || state == LinphoneCall.State.Error)
				&& (mLc == null || mDestroyed || mLc.getCallsNb() == 0)) {
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
			stopSound();
			abandonAudioFocus();
		}
	}

	/** Runs on the main thread after every call event: keeps the call's record, and logs it when it ends. */
	private void recordCall(LinphoneCall call, LinphoneCall.State state) {
		CallRecord record = mCallRecords.get(call);
		if (state == LinphoneCall.State.IncomingReceived || state == LinphoneCall.State.OutgoingInit) {
			LinphoneAddress remote = call.getRemoteAddress();
			String userName = remote == null ? null : remote.getUserName();
			mCallRecords.put(call, new CallRecord(userName == null ? "" : userName,
					state == LinphoneCall.State.IncomingReceived));
		} else if (record != null && state == LinphoneCall.State.Connected) {
			record.connected = true;
		} else if (record != null && (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error)) {
			mCallRecords.remove(call);
			int type = !record.incoming ? CallLog.Calls.OUTGOING_TYPE
					: record.connected ? CallLog.Calls.INCOMING_TYPE : CallLog.Calls.MISSED_TYPE;
			addToCallLog(record, type, call.getDuration());
		}
	}

	/**
	 * Adds the call to the phone's call log under the other side's phone number (a temporary
	 * account, having none, under its prefixed account) and marks the row as a free call.
	 */
	private void addToCallLog(final CallRecord record, final int type, final int duration) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				long account = accountOf(record.userName);
				String number = record.userName.startsWith("#") ? record.userName.substring(1)
						: NetUtils.getPhoneNumberForce(account);
				if (TextUtils.isEmpty(number) && account >= 0) {
					number = mContext.getString(R.string.msg_prefix_temp_account) + account;
				}
				ContentValues values = new ContentValues();
				values.put(CallLog.Calls.NUMBER, number);
				values.put(CallLog.Calls.TYPE, type);
				values.put(CallLog.Calls.DATE, record.date);
				values.put(CallLog.Calls.DURATION, duration);
				ContentResolver resolver = mContext.getContentResolver();
				try {
					long id = ContentUris.parseId(resolver.insert(CallLog.Calls.CONTENT_URI, values));
					ContentValues mark = new ContentValues();
					mark.put("calllog_id", String.valueOf(id));
					resolver.insert(InformationProvider.CALLLOG_URI, mark);
				} catch (RuntimeException e) {
					Log.e(TAG, "cannot add the call to the call log", e);
				}
			}
		}).start();
	}

	/** Hears the core on the thread that made the change, and passes each event to the main thread. */
	private final LinphoneCoreListener mCoreListener = new LinphoneCoreListener() {
		@Override
		public void globalState(LinphoneCore lc, LinphoneCore.GlobalState state, String message) {
			Log.i(TAG, "global state " + state + ": " + message);
		}

		@Override
		public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg,
				final LinphoneCore.RegistrationState state, String message) {
			Log.i(TAG, "registration " + state + ": " + message);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					for (LinphoneSimpleListener listener : simpleListeners) {
						if (listener instanceof LinphoneSimpleListener.LinphoneOnRegistrationStateChangedListener) {
							((LinphoneSimpleListener.LinphoneOnRegistrationStateChangedListener) listener)
									.onRegistrationStateChanged(state);
						}
					}
				}
			});
		}

		@Override
		public void callState(LinphoneCore lc, final LinphoneCall call, final LinphoneCall.State state,
				final String message) {
			Log.i(TAG, "call " + call + " " + state + ": " + message);
			mCallState = state;
			if (state == LinphoneCall.State.IncomingReceived
					|| (state == LinphoneCall.State.OutgoingInit && !mPlacingCall)) {
				LinphoneAddress remote = call.getRemoteAddress();
				String userName = remote == null ? null : remote.getUserName();
				mOriginalNumber = userName == null ? "" : userName;
				mLastCallType = -1;
				mLastCallAccount = accountOf(userName);
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					updateAudioForCallState(state);
					recordCall(call, state);
					for (LinphoneSimpleListener listener : simpleListeners) {
						if (listener instanceof LinphoneSimpleListener.LinphoneOnCallStateChangedListener) {
							((LinphoneSimpleListener.LinphoneOnCallStateChangedListener) listener)
									.onCallStateChanged(call, state, message);
						}
					}
				}
			});
		}

		@Override
		public void messageReceived(LinphoneCore lc, LinphoneChatRoom room, final LinphoneChatMessage message) {
			final int id = mMessageCount.incrementAndGet();
			final LinphoneAddress from = message.getFrom() != null ? message.getFrom() : room.getPeerAddress();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					for (LinphoneSimpleListener listener : simpleListeners) {
						if (listener instanceof LinphoneSimpleListener.LinphoneOnMessageReceivedListener) {
							((LinphoneSimpleListener.LinphoneOnMessageReceivedListener) listener)
									.onMessageReceived(from, message, id);
						}
					}
				}
			});
		}
	};
}
