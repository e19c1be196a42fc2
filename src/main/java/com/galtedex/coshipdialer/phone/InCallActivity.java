package com.galtedex.coshipdialer.phone;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.callback.IFileDownloadCallback;
import com.galtedex.coshipdialer.callback.IPreProcessCallFlowCallback;
import com.galtedex.coshipdialer.net.NetCommon;
import com.galtedex.coshipdialer.net.NetPacket;
import com.galtedex.coshipdialer.packet.PacketFileDownloadState;
import com.galtedex.coshipdialer.packet.PacketMessage;
import com.galtedex.coshipdialer.phone.ui.LinphoneSliders;
import com.galtedex.coshipdialer.provider.DialerDatabase;
import com.galtedex.coshipdialer.utils.CallLogUtils;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.galtedex.coshipdialer.utils.PhotoLoder;
import com.galtedex.coshipdialer.utils.Utils;
import com.galtedex.coshipdialer.widget.RoundImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.mediastream.Log;

public class InCallActivity extends FragmentActivity implements LinphoneSimpleListener.LinphoneOnCallStateChangedListener,LinphoneSimpleListener.LinphoneOnCallEncryptionChangedListener,View.OnClickListener,LinphoneSliders.LinphoneSliderTriggered{
	public static final int DIALOG_CALL_ERROR = 0x01;

	private static final int SECONDS_BEFORE_HIDING_CONTROLS = 3000;
    private static final int SECONDS_BEFORE_DENYING_CALL_UPDATE = 30000;
    private static InCallActivity instance;
    public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().toString();
	public static final String RECORD_PATH = SDCARD_PATH +File.separator+"eCall"+File.separator+"Record";
	public static int nLightTime=20000;
	private static final int STATE_OUTGOING_INIT = 100;
	private static final int STATE_OUTGOING_MIEDIA = 101;
	private static final int STATE_OUTGOING_RINGING = 102;
	private static final int STATE_CONNECT = 103;
	private static final int STATE_FLOW_NOTREGISTERED = 104;
	private static final int STATE_FLOW_OFFLINE = 105;
	private static final int STATE_FLOW_NET_ERROR = 106;
	private static final int STATE_CALL_ERROR = 107;

	private static int mCallState=0;
	private boolean isAnimationDisabled;

	private LayoutInflater inflater;
	private ViewGroup container;
	private boolean isTransferAllowed;
	private int cameraNumber;
	private LinphoneCall mCall;
	private Dialog mDialog = null;
	//标识用户是否回复指令
	private boolean isStartCall = false;
	
	private BluetoothButtonReceiver blueReceiver;
	private SensorManager mManager;
	String photoUid=null;
	
	//service call back
	IFileDownloadCallback mIFileDownloadCallback = new IFileDownloadCallback.Stub() {

		@Override
		public void onFileDownloadStateChanged(
				PacketFileDownloadState packetFileDownloadState)
				throws RemoteException {
			if(packetFileDownloadState.nFileDownloadState==0 && photoUid!=null && photoUid.equals(packetFileDownloadState.strFileDownloadID)){
			if (PhotoLoder.USE_NET_HEAD){
				setCompanyBack(NetUtils.getUserPhotoUrl(mlAccount, 2, photoUid));
			}
			}
		}
	};
	
	IPreProcessCallFlowCallback mIPreProcessCallFlowCallback = new IPreProcessCallFlowCallback.Stub(){

		@Override
		public void onPreProcessCallFlowStateChanged(int nState)
				throws RemoteException {
			if(nState == 1){
				mStateHandler.sendEmptyMessage(STATE_FLOW_NOTREGISTERED);
				Log.i("PreProcessCallFlow", "outgoing call");
				
			}else if(nState == 2){
				mStateHandler.sendEmptyMessage(STATE_FLOW_OFFLINE);
				
			}else if(nState == 3){
				mStateHandler.sendEmptyMessage(STATE_FLOW_NET_ERROR);
				
			}else if(nState<0){
				mStateHandler.sendEmptyMessage(STATE_CALL_ERROR);
			}
			android.util.Log.i("PreProcessCallFlow", "[onPreProcessCallFlowStateChanged] nState="+nState);
		}
		
	};
	
	private Handler setBackHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			mCallPhoto.setImageBitmap(mImage);
		}
	};
	
	private void setCompanyBack(String path) {
		if (path == null)
			return ;
		
			try {
				mImage = BitmapFactory.decodeFile(path);

			} catch (Exception e) {
				e.printStackTrace();
			} catch(java.lang.OutOfMemoryError e){
				if (mImage==null){
				System.gc();
				System.runFinalization();
				mImage = BitmapFactory.decodeFile(path);
				}
			}
			if (mImage != null)
		setBackHandler.sendEmptyMessage(0);
	}
	private String mstrPhoneNumber="";
	private String getPhoneNumber="";
	private boolean isSpeakerEnabled = false, isMicMuted = false;
	private boolean isVideoEnabled; 
	private boolean mbIsRecord = false, isVisiblePad=false, isVideoCallPaused = false;

	private boolean isConferenceRunning = false;
	private boolean showCallListInVideo;
	private PowerManager mPowerManager = null;
	private PowerManager.WakeLock mWakeLockProximity = null;
	private RelativeLayout inCallContainer;
	private RelativeLayout inComingCallContainer;
	private Handler mHandler = new Handler();
	private Handler mControlsHandler = new Handler();
	private ImageView mImageViewCallQuality = null;
	private TextView mTextViewUserName = null;
	private TextView mTextViewPhoneNumber = null;
	private TextView mTextViewCalling = null;
	private View mWeatherView = null;
	private ImageView mImageViewWeather = null;
	private ImageView mImageViewHangUp = null;
	private TextView mTextViewSpeaker = null;
	private TextView mTextViewMic = null;
	private TextView mTextViewPause = null;
	private TextView mTextViewNumpad = null;
	private ImageView mImageViewAnimation1 = null;
	private ImageView mImageViewAnimation2 = null;
	private ImageView mImageViewCallType=null;
	private TextView mTextViewLastCall = null;
	private LinphoneSliders mIncomingCallWidget;
	private ListView mListViewSms = null;
	private SlidingDrawer mSlidingDrawerSms = null;
	private RoundImageView mCallPhoto = null;
	private ViewGroup mControlsLayout;
	private Runnable mControls;
	private Runnable mCallQualityUpdater;
	View blackView;
	private boolean mbCancelAnimation = false;
	private boolean inCallFlag=false;
	private Animation slideInTopToBottom;
	private Animation slideInRightToLeft;
	private Animation slideInBottomToTop;
	private Animation slideOutBottomToTop;
	private Animation slideOutLeftToRight;
	private Animation slideOutTopToBottom;

	private TextView mTextViewDuration;
	private Chronometer mChronometer = null;

	private Animation mAnimationUserPhoto1 = null;
	private Animation mAnimationUserPhoto2 = null;
	private Numpad numpad ;
	private TableLayout callsList;
	private ArrayList<Sms_Refuse> mListSmsRefuse = null;
	private SmsAdapter mSmsAdapter = null;
	private SmsRefuseTask mSmsRefuseTask = null;
    private long mlAccount=-1;
    private Handler refreshHandler=new Handler();
	Bitmap mImage = null;
	
	public static InCallActivity instance() {
		return instance;
	}

	public static boolean isInstanciated() {
		return  instance != null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance=this;
		setContentView(R.layout.incall);
		Log.d("IncallActivity oncreate");
		isVideoEnabled = (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("VideoEnabled"));
		getPhoneNumber= getIntent().getExtras() != null ? getIntent().getExtras().getString("number", "") : "";
		if(!TextUtils.isEmpty(getPhoneNumber)){
			mstrPhoneNumber=getPhoneNumber;
		}
		this.isTransferAllowed = getApplicationContext().getResources().getBoolean(R.bool.allow_transfers);
		this.showCallListInVideo = getApplicationContext().getResources().getBoolean(R.bool.show_current_calls_above_video);
		
		isSpeakerEnabled = LinphoneManager.getLcIfManagerNotDestroyedOrNull().isSpeakerEnabled(); //Reset speaker state at the beginning of a call
		isAnimationDisabled = (getApplicationContext().getResources().getBoolean(R.bool.disable_animations) ||
							   !LinphonePreferences.instance().areAnimationsEnabled());
		mManager=(SensorManager)getSystemService(Context.SENSOR_SERVICE);

		LinphoneCall.State state = LinphoneManager.getInstance().getCallState();
		inCallFlag=(state != LinphoneCall.State.IncomingReceived);
		Log.d("IncallActivity inCallFlag== "+inCallFlag);
			if (findViewById(R.id.fragmentContainer) != null) {
				Log.d("IncallActivity initui");
				initUI();
				if (savedInstanceState != null) {
					// Restore the state saved before the activity was recreated
					isSpeakerEnabled = savedInstanceState.getBoolean("Speaker");
					isMicMuted = savedInstanceState.getBoolean("Mic");
					isVideoCallPaused = savedInstanceState.getBoolean("VideoCallPaused");
					mCallState=savedInstanceState.getInt("CallState");
					mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
					enableAndRefreshInCallActions();
					return;
			    }
				setCallControlsVisibleAndRemoveCallbacks();
				mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
				if(inCallFlag){
				mWakeLockProximity = mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "suspendRunner");
				mWakeLockProximity.acquire(nLightTime*1000);
				}
				
			}
		
		NetUtils.registerFileDownloadCallback(mIFileDownloadCallback);
		
			
			if(BluetoothManager.getInstance().isBluetoothHeadsetAvailable())	{
				BluetoothManager.getInstance().routeAudioToBluetooth();
				mHandler.postDelayed(new Runnable(){
					public void run(){
						BluetoothManager.getInstance().routeAudioToBluetooth();
						
					}
				}, 500);
			}
		
			if(!TextUtils.isEmpty(getPhoneNumber) && inCallFlag){
				
				LinphoneManager.getInstance().requestAudioFocus();
				LinphoneManager.getInstance().playSound(R.raw.call_connect, false);
				Log.d("IncallActivity getPhoneNumber");
				mHandler.post(new Runnable(){
					public void run(){
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								Utils.startCall(instance, getPhoneNumber);
							}
						}).start();
						
						}
		
						    
					});
		
			}

		if((LinphoneCall.State.OutgoingInit ==state)||(LinphoneCall.State.OutgoingProgress == state) || (LinphoneCall.State.OutgoingRinging ==state)||(LinphoneCall.State.IncomingReceived == state)){
             mHandlerAnimationUserPhoto1.sendEmptyMessageDelayed(0, 600);
			 mHandlerAnimationUserPhoto2.sendEmptyMessageDelayed(0, 900);
		}
		
		//蓝牙输入
		 android.util.Log.i("BluetoothKeyReceiver","Register bluetooth key broadcast");
		 AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		 am.registerMediaButtonEventReceiver(new ComponentName(this, BluetoothKeyReceiver.class));
		 IntentFilter filter = new IntentFilter();
		 filter.addAction("com.galtedex.coshipdialer.phone.bluekeyboard");
		 blueReceiver = new BluetoothButtonReceiver();
		 registerReceiver(blueReceiver, filter);
		
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("Speaker", isSpeakerEnabled);
		outState.putBoolean("Mic", isMicMuted);
		outState.putBoolean("VideoCallPaused", isVideoCallPaused);
		outState.putInt("CallState", mCallState);
		super.onSaveInstanceState(outState);
	}

	private void initUI() {
		
		mImageViewCallQuality = (ImageView)findViewById(R.id.imageview_callquality);
		mTextViewUserName = (TextView)findViewById(R.id.textview_username);
		mTextViewPhoneNumber = (TextView)findViewById(R.id.textview_phonenumber);
		mTextViewCalling = (TextView)findViewById(R.id.textview_calling);
		
		mImageViewHangUp = (ImageView)findViewById(R.id.imageview_hangup);
		mTextViewSpeaker = (TextView)findViewById(R.id.imageview_speaker);
		mTextViewMic = (TextView)findViewById(R.id.imageview_mic);
		mTextViewPause = (TextView)findViewById(R.id.imageview_pause);
		mTextViewNumpad = (TextView)findViewById(R.id.imageview_numpad);
		
		mImageViewAnimation1 = (ImageView)findViewById(R.id.imageview_user_photo_animation1);
		mImageViewAnimation2 = (ImageView)findViewById(R.id.imageview_user_photo_animation2);
		
		mChronometer = (Chronometer)findViewById(R.id.chronometer_calltimer);
		mTextViewLastCall = (TextView)findViewById(R.id.textview_lastcall);
		mImageViewCallType=(ImageView)findViewById(R.id.calltype);
		mTextViewDuration=(TextView)findViewById(R.id.duration);
		inCallContainer = (RelativeLayout)findViewById(R.id.incall_container);
		inComingCallContainer = (RelativeLayout)findViewById(R.id.incoming_container);
		
		mIncomingCallWidget = (LinphoneSliders)findViewById(R.id.sliding_widget);
		mIncomingCallWidget.setOnTriggerListener(this);
		mSlidingDrawerSms = (SlidingDrawer)findViewById(R.id.slidingdrawer_sms);
		mListViewSms = (ListView)findViewById(R.id.listview_sms);
		mImageViewSms = (ImageView)findViewById(R.id.imageview_sms);
		
		mCallPhoto = (RoundImageView)findViewById(R.id.imageview_user_photo);
		blackView = findViewById(R.id.blackview);

		mWeatherView = findViewById(R.id.weather_container);
		mTemperature = (TextView)findViewById(R.id.temperature);
		mWeatherText = (TextView)findViewById(R.id.weather_detail);

		mImageViewWeather = (ImageView)findViewById(R.id.weather_icon);

		mImageViewHangUp.setOnClickListener(this);
		mTextViewSpeaker.setOnClickListener(this);
		mTextViewMic.setOnClickListener(this);
		mTextViewNumpad.setOnClickListener(this);
		mTextViewPause.setOnClickListener(this);
		
		LinphoneCall.State state = LinphoneManager.getInstance().getCallState();
		if(state != LinphoneCall.State.StreamsRunning){
			mTextViewPause.setEnabled(false);
		}
		
		numpad = (Numpad)findViewById(R.id.numpad);
		
		mTextViewSpeaker.setBackgroundResource(R.drawable.incall_speaker_off);
		mTextViewMic.setBackgroundResource(R.drawable.incall_mic_mute_off);
		mTextViewPause.setBackgroundResource(R.drawable.incall_pause_off);
		mTextViewNumpad.setBackgroundResource(R.drawable.incall_numpad_off);
		
		mAnimationUserPhoto1 = new AlphaAnimation(1.0f, 0.0f);
		mAnimationUserPhoto1.setDuration(900);
		mAnimationUserPhoto1.setInterpolator(new AccelerateInterpolator());
		mAnimationUserPhoto1.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation){
			}
			@Override
			public void onAnimationEnd(Animation animation){
				mImageViewAnimation1.setImageResource(0);
                 mHandlerAnimationUserPhoto1.sendEmptyMessageDelayed(0, 300);
			}
			@Override
			public void onAnimationRepeat(Animation animation){
				
			}
		});
		
		mAnimationUserPhoto2 = new AlphaAnimation(1.0f, 0.0f);
		mAnimationUserPhoto2.setDuration(600);
		mAnimationUserPhoto2.setInterpolator(new AccelerateInterpolator());
		mAnimationUserPhoto2.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation){
				
			}
			@Override
			public void onAnimationEnd(Animation animation){
				mImageViewAnimation2.setImageResource(0);
				mHandlerAnimationUserPhoto2.sendEmptyMessageDelayed(0, 600);
			}
			@Override
			public void onAnimationRepeat(Animation animation){
				
			}
		});
		
		mSlidingDrawerSms.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event){
				
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					mImageViewSms.setImageResource(R.drawable.incoming_sms_top); 
				}
				return false;
			}			
			
		});
		
		mImageViewSms.setImageResource(R.drawable.incoming_sms_bottom);
		mSlidingDrawerSms.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener(){
			@Override
			public void onDrawerOpened(){
				mImageViewSms.setImageResource(R.drawable.incoming_sms_top);
			}
			
		});
		mSlidingDrawerSms.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener(){

			@Override
			public void onDrawerClosed() {
				mImageViewSms.setImageResource(R.drawable.incoming_sms_bottom_normal);
			}
			
		});

		mListSmsRefuse = new ArrayList<Sms_Refuse>();
		mSmsAdapter = new SmsAdapter(this);
		mSmsRefuseTask = new SmsRefuseTask();
		mSmsRefuseTask.execute();
		mListViewSms.setAdapter(mSmsAdapter);
		mListViewSms.setCacheColorHint(0);
    	
		mListViewSms.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				final PacketMessage packetMessage = new PacketMessage();
				packetMessage.strMessageID = "Incomingcall";
				Sms_Refuse sms_refuse=null;
				synchronized(mListSmsRefuse){
					if(position <= mListSmsRefuse.size()){
						sms_refuse = mListSmsRefuse.get(position);
						packetMessage.strText = sms_refuse.strTitle;
						packetMessage.strVoiceUrl = sms_refuse.strFileUrl;
						packetMessage.nVoiceTime = sms_refuse.mTimer;
					}
				}

				// The caller's account: the one refreshCallList found, else the one in the SIP user
				// name (-1 for a caller from a phone number, "#..."), as callSimPhone takes it.
				long lCallerAccount = mlAccount >= 0 ? mlAccount : LinphoneManager.getInstance().getLastCallAccount();
				if((sms_refuse.strFileUrl != null)&& (!TextUtils.isEmpty(sms_refuse.strFileUrl))){
					packetMessage.nMessageType = 2;
					packetMessage.strPhoneNumber = mstrPhoneNumber;
					packetMessage.lAccount = lCallerAccount;
				}else{
					packetMessage.nMessageType = 0;
					packetMessage.lAccount = lCallerAccount;
				}
				
		        new Thread(new Runnable() {
					
					public void run() {
						int what = NetUtils.sendMessage(packetMessage);
						refuseHandler.sendEmptyMessage(what);
					} 
				}).start();
		        onRightHandleTriggered();
					
			}

		});
		if(!inCallFlag){
			int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
	                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
	                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
			getWindow().addFlags(flags);
		}		
		else{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		//change incoming view and incall view
		changeInComingView(inCallFlag);
		LinphoneManager.getInstance().changeStatusToOnThePhone();
		startCallQuality();
		
		mChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
			
			@Override
			public void onChronometerTick(Chronometer chronometer) {
				String money = calcFreeMoney(chronometer.getBase());
				String callinfo = getResources().getString(R.string.free_text,money);
				int start = callinfo.indexOf(money);
				int end = start+money.length();
				SpannableStringBuilder style=new SpannableStringBuilder(callinfo);
	            style.setSpan(new ForegroundColorSpan(0xFF12FF00),start,end,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);               
	            style.setSpan(new AbsoluteSizeSpan(20,true),start,end,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);					
				mTextViewCalling.setText(style);
			}
		});
	}
	
	private void changeInComingView(boolean flag){
		if(flag){
			inCallContainer.setVisibility(View.VISIBLE);
			inComingCallContainer.setVisibility(View.GONE);
		}else{
			inCallContainer.setVisibility(View.GONE);
			inComingCallContainer.setVisibility(View.VISIBLE);
		}
	}
	
	private void startCallQuality() {
		
		mImageViewCallQuality.setVisibility(View.VISIBLE);
		// once every 1000 ms
		refreshHandler.postDelayed(mCallQualityUpdater = new Runnable() {
			LinphoneCall mCurrentCall = LinphoneManager.getLc().getCurrentCall();
			public void run() {
				mCurrentCall = LinphoneManager.getLc().getCurrentCall();
				if (mCurrentCall == null) {
					// call terminated abruptly, stop refreshing
					mCallQualityUpdater = null;
					} else {
					int oldQuality = 0;
					float newQuality = mCurrentCall
							.getCurrentQuality();
					if ((int) newQuality != oldQuality) {
						updateQualityOfSignalIcon(newQuality);
						}
					refreshHandler.postDelayed(this, 1000);
					}
				}
			}, 1000);
		}
	void updateQualityOfSignalIcon(float quality) {
		if(quality >= 4){
			mImageViewCallQuality.setImageResource(R.drawable.incall_quality_indicator_4);
		}else if(quality >= 3){
			mImageViewCallQuality.setImageResource(R.drawable.incall_quality_indicator_3);
		}else if(quality >= 2){
			mImageViewCallQuality.setImageResource(R.drawable.incall_quality_indicator_2);
		}else if(quality >= 1){
			mImageViewCallQuality.setImageResource(R.drawable.incall_quality_indicator_1);
		}else{
			mImageViewCallQuality.setImageResource(R.drawable.incall_quality_indicator_0);
		}
	}
	private String calcFreeMoney(long lStartTime){
		 DecimalFormat decimalFormat = new DecimalFormat("##0.0");
        long lTime = (SystemClock.elapsedRealtime()/1000-lStartTime/1000)+1;
        //防异常
        if(lTime <=0) {
            lTime = 1;
        }
        //计费1分钟
        String showResult = decimalFormat.format((lTime/60+(0!=lTime%60?1:0))* 0.3f);
        return showResult;
    }
	
	private void refreshInCallActions() {
		if(mHandler == null){
			mHandler = new Handler();
		}
		mHandler.post(new Runnable(){
			public void run(){
				// Speaker
				if(isSpeakerEnabled){
					mTextViewSpeaker.setBackgroundResource(R.drawable.incall_speaker_on);
					mTextViewSpeaker.setTextColor(getResources().getColorStateList(R.drawable.incall_text_color_on));
				}else{
					mTextViewSpeaker.setBackgroundResource(R.drawable.incall_speaker_off);
					mTextViewSpeaker.setTextColor(getResources().getColorStateList(R.drawable.incall_text_color_off));
				}
				
				// Mic
				if(isMicMuted){
					mTextViewMic.setBackgroundResource(R.drawable.incall_mic_mute_on);
					mTextViewMic.setTextColor(getResources().getColorStateList(R.drawable.incall_text_color_on));
				}else{
					mTextViewMic.setBackgroundResource(R.drawable.incall_mic_mute_off);
					mTextViewMic.setTextColor(getResources().getColorStateList(R.drawable.incall_text_color_off));
				}
			}
		});
	}
	
	private void enableAndRefreshInCallActions() {
		if(mHandler == null){
			mHandler = new Handler();
		}
		mHandler.post(new Runnable(){
			public void run(){
				mTextViewMic.setEnabled(true);
				mTextViewNumpad.setEnabled(true);
				mTextViewPause.setEnabled(true);
				refreshInCallActions();
				
			}
		});
	}
	
	@Override
	public void onClick(View v){
		int id = v.getId();
        if(isVideoEnabled){
            displayVideoCallControlsIfHidden();
        }
        if (id == R.id.imageview_mic) {
        	toggleMicro();
        } else if(id == R.id.imageview_speaker){
        	toggleSpeaker();
        } else if (id == R.id.imageview_record) {
        	// recording is not handled here
        } else if (id == R.id.imageview_pause) {
        	pauseOrResumeCall();
        } else if (id == R.id.imageview_hangup){
        	hangUp();
        }else if(id == R.id.imageview_numpad){
        	isVisiblePad=!isVisiblePad;
    		if(isVisiblePad){
    			numpad.setVisibility(View.VISIBLE);
    			mTextViewNumpad.setBackgroundResource(R.drawable.incall_numpad_on);
    			mTextViewNumpad.setTextColor(getResources().getColorStateList(R.drawable.incall_text_color_on));
    		}else{
    			numpad.setVisibility(View.GONE);
    			mTextViewNumpad.setBackgroundResource(R.drawable.incall_numpad_off);
    			mTextViewNumpad.setTextColor(getResources().getColorStateList(R.drawable.incall_text_color_off));
    		}
        } 
	}

	private void callSimPhone(){
		if(TextUtils.isEmpty(mstrPhoneNumber)){
			new Thread(){
				@Override
				public void run(){
					if(mlAccount < 0){
						mlAccount = LinphoneManager.getInstance().getLastCallAccount();
								}
					mstrPhoneNumber = NetUtils.getPhoneNumberForce(mlAccount);
					mHandlerCallSimPhone.sendEmptyMessage(0);					
				}			
			}.start();	
		}else{
			mHandlerCallSimPhone.sendEmptyMessage(0);
		}	   
	}
	private void reCall(){
		if(mstrPhoneNumber.contains(getString(R.string.msg_prefix_temp_account))){
			Utils.startCall(instance, mstrPhoneNumber);
		}else{
			NetUtils.callPhoneForce(instance, mstrPhoneNumber);
		}

	}
	private void sendSms(){
		if(TextUtils.isEmpty(mstrPhoneNumber)){
			new Thread(){
				@Override
				public void run(){
					if(mlAccount < 0){
						mlAccount = LinphoneManager.getInstance().getLastCallAccount();
								}
					mstrPhoneNumber = NetUtils.getPhoneNumberForce(mlAccount);
					mHandlerSendSms.sendEmptyMessage(0);					
				}			
			}.start();	
		}else{
			mHandlerSendSms.sendEmptyMessage(0);
		}	   
	}
	
	private void showAudioView() {
		LinphoneManager.startProximitySensorForActivity(this);
		replaceFragmentVideoByAudio();
		setCallControlsVisibleAndRemoveCallbacks();
	}

	private void showVideoView() {
		if (!BluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
			Log.w("Bluetooth not available, using speaker");
			LinphoneManager.getInstance().routeAudioToSpeaker();
			isSpeakerEnabled = true;
		}
		LinphoneManager.stopProximitySensorForActivity(this);
		replaceFragmentAudioByVideo();
		displayVideoCallControlsIfHidden();
	}
	
	private void replaceFragmentVideoByAudio() {
	}
	
	private void replaceFragmentAudioByVideo() {
	}

	private void toggleMicro() {
		LinphoneCore lc = LinphoneManager.getLc();
		isMicMuted = !isMicMuted;
		lc.muteMic(isMicMuted);
		if(isMicMuted){
			mTextViewMic.setBackgroundResource(R.drawable.incall_mic_mute_on);
			mTextViewMic.setTextColor(getResources().getColorStateList(R.drawable.incall_text_color_on));
		}else{
			mTextViewMic.setBackgroundResource(R.drawable.incall_mic_mute_off);
			mTextViewMic.setTextColor(getResources().getColorStateList(R.drawable.incall_text_color_off));
		}
	}

	private void toggleSpeaker() {
		isSpeakerEnabled = !isSpeakerEnabled;
		if (isSpeakerEnabled) {
			mTextViewSpeaker.setBackgroundResource(R.drawable.incall_speaker_on); 
			mTextViewSpeaker.setTextColor(getResources().getColorStateList(R.drawable.incall_text_color_on));
			LinphoneManager.getLc().enableSpeaker(isSpeakerEnabled);
	    } else {
	    	mTextViewSpeaker.setBackgroundResource(R.drawable.incall_speaker_off); 
	    	mTextViewSpeaker.setTextColor(getResources().getColorStateList(R.drawable.incall_text_color_off));
	    	LinphoneManager.getInstance().routeAudioToReceiver();
	    }
	}
	
	private void pauseOrResumeCall() {
		LinphoneCore lc = LinphoneManager.getLc();
		LinphoneCall call = lc.getCurrentCall();
		pauseOrResumeCall(call);
	}
	
	public void pauseOrResumeCall(LinphoneCall call) {
		LinphoneCore lc = LinphoneManager.getLc();
		if (call!=null && LinphoneUtils.isCallRunning(call)) {
			if (call.isInConference()) {
				lc.removeFromConference(call);
				if (lc.getConferenceSize() <= 1) { //Only us
					lc.leaveConference();
				}
			} else {
				lc.pauseCall(call);
				if (isVideoEnabled) {
					isVideoCallPaused = true;
					showAudioView();
				}
				mTextViewPause.setBackgroundResource(R.drawable.incall_pause_on);
				mTextViewPause.setTextColor(getResources().getColorStateList(R.drawable.incall_text_color_on));
			}			
		} else {
			List<LinphoneCall> pausedCalls = LinphoneUtils.getCallsInState(lc, Arrays.asList(LinphoneCall.State.Paused));
			if (pausedCalls.size() == 1) {
				LinphoneCall callToResume = pausedCalls.get(0);
				if (call!=null && callToResume.equals(call) || call==null ) {
					lc.resumeCall(callToResume);
					if (isVideoCallPaused) {
						isVideoCallPaused = false;
						showVideoView();	
					}
					mTextViewPause.setBackgroundResource(R.drawable.incall_pause_off);
					mTextViewPause.setTextColor(getResources().getColorStateList(R.drawable.incall_text_color_off));
				}
			}
			else if(call!=null){
				lc.resumeCall(call);
				if (isVideoCallPaused) {
					isVideoCallPaused = false;
					showVideoView();	
				}
				mTextViewPause.setBackgroundResource(R.drawable.incall_pause_off);
				mTextViewPause.setTextColor(getResources().getColorStateList(R.drawable.incall_text_color_off));
			}
		}
	}

	private void hangUp() {
		if(isStartCall){
			LinphoneCore lc = LinphoneManager.getLc();
			LinphoneCall currentCall = lc.getCurrentCall();
			
			if (currentCall != null) {
				lc.terminateCall(currentCall);
				return;
			} 
		}
		Utils.cancelPreProcessCallFlow(instance);
		int realCall = NetUtils.CheckRealCall();
		Log.d("hangup== realCall ==="+realCall);
		if(realCall == 0){
			finish();
		}else{
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				while (true) {
					Log.d("hangup==" + isStartCall);
					if (isStartCall) {
						LinphoneCore lc = LinphoneManager.getLc();
						LinphoneCall currentCall = lc.getCurrentCall();

						if (currentCall != null) {
							lc.terminateCall(currentCall);
						} else if (lc.isInConference()) {
							lc.terminateConference();
						} else {
							lc.terminateAllCalls();
						}
						return;
					}
					if (instance == null) {
						return;
					}
					// 切记，安卓不允许在U线程上进行睡眠操作，否则会导致ANR
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
		}
	}
	
	private void enterConference() {
		LinphoneCore lc = LinphoneManager.getLc();
		lc.addAllToConference();
	}
	
	public void pauseOrResumeConference() {
		LinphoneCore lc = LinphoneManager.getLc();
        if (lc.isInConference()) {
            lc.leaveConference();
        } else {
            lc.enterConference();
        }
	}
	

	public void displayVideoCallControlsIfHidden() {
		if (mControlsLayout == null) return;
		if (mControlsLayout.getVisibility() != View.VISIBLE) {
			if (isAnimationDisabled) {
				mControlsLayout.setVisibility(View.VISIBLE);
				callsList.setVisibility(showCallListInVideo ? View.VISIBLE : View.GONE);
				if (cameraNumber > 1) {
				}
			} else {
				Animation animation = slideInBottomToTop; 
				animation.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
						mControlsLayout.setVisibility(View.VISIBLE);
						callsList.setVisibility(showCallListInVideo ? View.VISIBLE : View.GONE);
						if (cameraNumber > 1) {
						}
					}
					public void onAnimationRepeat(Animation animation) {}
					public void onAnimationEnd(Animation animation) {
						animation.setAnimationListener(null);
					}
				});
				mControlsLayout.startAnimation(animation);
				if (cameraNumber > 1) {
				}
			}
		}
		resetControlsHidingCallBack();
	}
	
	public void resetControlsHidingCallBack() {
		if (mControlsHandler != null && mControls != null) {
			mControlsHandler.removeCallbacks(mControls);
		}
		mControls = null;
		if (isVideoEnabled && mControlsHandler != null) {
			mControlsHandler.postDelayed(
				mControls = new Runnable() {
					public void run() {
						hideNumpad();
					}
				}, 
			SECONDS_BEFORE_HIDING_CONTROLS);
		}
	}
	
	public void setCallControlsVisibleAndRemoveCallbacks() {
		if (mControlsHandler != null && mControls != null) {
			mControlsHandler.removeCallbacks(mControls);
		}
		mControls = null;
	}

	private void hideNumpad(){
	}

	private void hideOrDisplayNumpad() {
	}

	private void hideAnimatedPortraitCallOptions() {
		Animation animation = slideOutLeftToRight;
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (isTransferAllowed) {
				}
				animation.setAnimationListener(null);
			}
		});

		if (isTransferAllowed) {
		}
	}

	private void hideOrDisplayCallOptions() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		}
	}

	public void goBackToDialer() {
		Intent intent = new Intent();
		intent.putExtra("Transfer", false);
		setResult(5, intent);
		finish();
	}

	private void goBackToDialerAndDisplayTransferButton() {
		Intent intent = new Intent();
		intent.putExtra("Transfer", true);
		setResult(5, intent);
		finish();
	}

	private void acceptCallUpdate(boolean accept) {
		if (timer != null) {
			timer.cancel();
		}
		LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
		if (call != null) {
			LinphoneCallParams params = call.getCurrentParamsCopy();
			if (accept) {
				params.setVideoEnabled(true);
				LinphoneManager.getLc().enableVideo(true, true);
			}
			try {
				LinphoneManager.getLc().acceptCallUpdate(call, params);
			} catch (LinphoneCoreException e) {
				e.printStackTrace();
			}
		}
	}
	
	private CountDownTimer timer;
	private TextView mTemperature;
	private TextView mWeatherText;
	private ImageView mImageViewSms;
	
	public void startIncomingCallActivity() {
		inCallFlag=false;
		changeInComingView(inCallFlag);
	}
	
	@Override
	public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
		isStartCall = true;
		if (LinphoneManager.getLc().getCallsNb() == 0) {
			Log.d("TAG" , "Changed state CallReleased");
			finish();
			return;
		}
		if(LinphoneCall.State.CallReleased == state){
			Log.d("TAG" , "Changed state CallReleased");
			finish();
			return;
		}
		if(LinphoneCall.State.OutgoingInit == state){
		}
		
		if(LinphoneCall.State.OutgoingRinging == state){
			mStateHandler.sendEmptyMessage(STATE_OUTGOING_RINGING);
		}

		if(LinphoneCall.State.Connected == state){
			mbCancelAnimation = true;
			mStateHandler.sendEmptyMessage(STATE_CONNECT);
		}
		
		if (state != LinphoneCall.State.IncomingReceived) {
			if (state == LinphoneCall.State.StreamsRunning) {
				call.getCurrentParamsCopy().getVideoEnabled();
				
				LinphoneManager.getLc().enableSpeaker(isSpeakerEnabled);
				Log.d("isMicMuted =" + isMicMuted);
				enableAndRefreshInCallActions();
			}
			
			refreshInCallActions();
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					refreshCallList(getResources());
				}
			});
			
		}
	}
	
	@Override
	public void onCallEncryptionChanged(LinphoneCall call, boolean encrypted,
			String authenticationToken) {
	}
	
	@Override
	protected void onResume() {
		instance=this;
		mManager.registerListener(mSensorListener, mManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
		
		super.onResume();
		MobclickAgent.onResume(this);
		
		LinphoneManager.addListener(this);
		
		LinphoneCall.State state = LinphoneManager.getInstance().getCallState();
		Log.d("IncallActivity onresume getPhoneNumber =="+getPhoneNumber);
		NetUtils.registerPreProcessCallFlowCallback(mIPreProcessCallFlowCallback);
		if(TextUtils.isEmpty(getPhoneNumber)){
			refreshCallList(getResources());
			mStateHandler.sendEmptyMessage(mCallState);

			isStartCall = true;
			if(!inCallFlag && state == LinphoneCall.State.IncomingReceived){
				LinphoneManager.addListener(this);
				
				if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
					List<LinphoneCall> calls = LinphoneUtils.getLinphoneCalls(LinphoneManager.getLc());
					for (LinphoneCall call : calls) {
						if (LinphoneCall.State.IncomingReceived == call.getState()) {
							mCall = call;
							break;
						}
					}
				}
				
				if (mCall == null) {
					Log.e("Couldn't find incoming call");
					finish();
					return;
				}
				mCall.getRemoteAddress();
			}
		}else{
			refreshCallList(getPhoneNumber);
			mTextViewCalling.setText(R.string.incall_outgoing_text);
			if(mstrPhoneNumber.contains(getString(R.string.msg_prefix_temp_account))){
				mTextViewUserName.setText(mstrPhoneNumber.replaceAll(getString(R.string.msg_prefix_temp_account),getString(R.string.ecall_temp_id)));
			}else{
				mTextViewUserName.setText(NetUtils.getContactNameByPhoneNumber(getPhoneNumber));
			}
		}
		if(isStartCall){
			Log.d("isstartcall");
			if(mCall == null || !LinphoneUtils.isCallRunning(mCall))   {
				LinphoneCore lc = LinphoneManager.getLc();
				List<LinphoneCall> pausedCalls = LinphoneUtils.getCallsInState(lc, Arrays.asList(LinphoneCall.State.Paused));
				if (pausedCalls.size() == 1) {
					LinphoneCall callToResume = pausedCalls.get(0);
					if (  mCall!=null && callToResume.equals(mCall) || mCall==null ) {
						lc.resumeCall(callToResume);
					}
				}
			}
			if(LinphoneCall.State.CallReleased == state){
				finish();
			}
		}
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		if (mControlsHandler != null && mControls != null)
			mControlsHandler.removeCallbacks(mControls);
		mControls = null;
		if (!isVideoEnabled)
			LinphoneManager.stopProximitySensorForActivity(this);
		LinphoneManager.removeListener(this);
		NetUtils.unregisterPreProcessCallFlowCallback(mIPreProcessCallFlowCallback);
		if(mManager!=null){
			mManager.unregisterListener(mSensorListener);
		}
	}
	
	@Override
	protected void onDestroy() {
		//蓝牙输入disable
		android.util.Log.i("BluetoothKeyReceiver","Unregister bluetooth key broadcast");
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		am.unregisterMediaButtonEventReceiver(new ComponentName(this, BluetoothKeyReceiver.class));
		if (blueReceiver != null) {
			unregisterReceiver(blueReceiver);
		}
		NetUtils.unregisterFileDownloadCallback(mIFileDownloadCallback);
		
		if(mImage != null){
			mImage.recycle();
		}
		
		LinphoneManager.getInstance().changeStatusToOnline();
		// The caller photo's pulse (mHandlerAnimationUserPhoto1/2) ends with the screen.
		mbCancelAnimation = true;
		if (mControlsHandler != null && mControls != null)
			mControlsHandler.removeCallbacks(mControls);
		mControls = null;
		mControlsHandler = null;
		mHandler = null;
		if (mCallQualityUpdater != null)
			refreshHandler.removeCallbacks(mCallQualityUpdater);
		mCallQualityUpdater = null;
		
		unbindDrawables(findViewById(R.id.topLayout));
		
        instance = null;
		super.onDestroy();
		if (mbIsRecord) {
			LinphoneManager.getLc().stopConferenceRecording();
		}
		
		if(mWakeLockProximity !=null){
			mWakeLockProximity.release();
		}
		System.gc();
	}
	
    private void unbindDrawables(View view) {
    	if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
    	if (view instanceof ImageView) {
    		view.setOnClickListener(null);
    	}
    	if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            	unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (LinphoneUtils.onKeyVolumeAdjust(keyCode))
			return true;
		if (LinphoneUtils.onKeyBackGoHome(this, keyCode, event))
			return true;
		return super.onKeyDown(keyCode, event);
	}
	private void refreshCallList(final String number){
		if(!TextUtils.isEmpty(number)){
			new Thread(){ 
				public void run(){
					long lAccount = NetUtils.getAccountForce(number);
					if(lAccount >0){
						mlAccount = lAccount;						
					}
					String numberOwn = Utils.queryNumberOwn(number, InCallActivity.this);
					Message msg = new Message();
					msg.obj=numberOwn;
					mHandlerRefresh.sendMessage(msg);
				}			
			}.start();	
	    }
	}
	public void refreshCallList(Resources resources) {
		LinphoneCall[] calls = LinphoneManager.getLc().getCalls();
		// only the first call is shown
		if (calls.length > 0) {
			final LinphoneCall call = calls[0];
			String sipUri = call.getRemoteAddress().asStringUriOnly();
			LinphoneAddress lAddress = null;
			try {
				lAddress = LinphoneCoreFactory.instance().createLinphoneAddress(sipUri);
			} catch (LinphoneCoreException e) {
				Log.e("Incall activity cannot parse remote address", e);
				lAddress = LinphoneCoreFactory.instance().createLinphoneAddress("uknown", "unknown", "unkonown");
			}
			final String strUserName = lAddress.getUserName();
			Log.d("incallactivity refreshcall strUserName ="+strUserName);
			new Thread(){ 
				public void run(){
					//取得电话号码
					long lAccount = -1;
					if(strUserName.indexOf("#") == 0){
						mstrPhoneNumber=strUserName.substring(1);
						lAccount = NetUtils.getAccountForce(mstrPhoneNumber);
					}else if(strUserName.indexOf("*") == 0){
						try{
							lAccount = Long.valueOf(strUserName.substring(1));
							}catch(Exception e){
								
							}
						mstrPhoneNumber=NetUtils.getPhoneNumber(lAccount);
					}else{
						mstrPhoneNumber = NetUtils.getPhoneNumberForce(Utils.stringToNumber(strUserName));
						if(mstrPhoneNumber != null && !TextUtils.isEmpty(mstrPhoneNumber)){
							lAccount = NetUtils.getAccountForce(mstrPhoneNumber);
						}else{
							lAccount = Utils.stringToNumber(strUserName);
						}
					}
					if(lAccount >= 0){
						
						mlAccount = lAccount;
					}
					
					String numberOwn = Utils.queryNumberOwn(mstrPhoneNumber, InCallActivity.this);
					
					Message msg = new Message();
					msg.obj=numberOwn;
					mHandlerRefresh.sendMessage(msg);
				}			
			}.start();						
			registerCallDurationTimer(call);
		}
	}
	
	private Handler mHandlerRefresh = new Handler(){
		@Override
		public void handleMessage(Message msg){
			String numberOwn = (String)msg.obj;
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					NetPacket.PacketWeatherData mPacketWeatherData = null;
					try {
						String city = "";
						if(mlAccount<0){
							city = Utils.queryNumberOwnToCity(mstrPhoneNumber,InCallActivity.this);
						}
						mPacketWeatherData = NetCommon.getPacketWeatherData(mlAccount,city);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(mPacketWeatherData != null){
						Log.d("mPacketWeatherData "+mPacketWeatherData.nCity+" "+mPacketWeatherData.nWeather);
						Message msg = new Message();
						msg.obj = mPacketWeatherData;
						mHandlerWeather.sendMessage(msg);
					}
				}
			}).start();
			
			if(TextUtils.isEmpty(mstrPhoneNumber)){
				mstrPhoneNumber=getResources().getString(R.string.msg_prefix_temp_account)+NetUtils.getContactNameByAccountID(mlAccount);
			}
			Log.d("handerrefresh number "+mstrPhoneNumber+" acount== "+mlAccount);
			if(!TextUtils.isEmpty(mstrPhoneNumber)&&!mstrPhoneNumber.contains(getString(R.string.msg_prefix_temp_account))){
				mTextViewUserName.setText(NetUtils.getContactNameByPhoneNumber(mstrPhoneNumber));
			}else{
				mTextViewUserName.setText(getString(R.string.ecall_temp_id)+mlAccount);
			}
			mTextViewPhoneNumber.setText(mstrPhoneNumber==null ? "":mstrPhoneNumber.replaceAll(getResources().getString(R.string.msg_prefix_temp_account), "") +" "+numberOwn);
			if(PhotoLoder.USE_NET_HEAD){
				
				photoUid=Utils.getGUID();
				String bmPath=NetUtils.getUserPhotoUrl(mlAccount, 2, photoUid);
				if(bmPath != null){
					setCompanyBack(bmPath);
				}else{
					ContentResolver mContentResolver=getContentResolver();
					Uri uri = ContentUris.withAppendedId(DialerDatabase.AccountContactInfo.CONTENT_URI,mlAccount);
					InputStream imgIn = PhotoLoder.openCompanyPhotoInputStream(mContentResolver, uri);
					if(imgIn != null){
					mImage = BitmapFactory.decodeStream(imgIn);
					mCallPhoto.setImageBitmap(mImage);
					try {
						imgIn.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					}
				}
			}else{
			//用号码取得联系人头像
				if(!mstrPhoneNumber.contains(getString(R.string.msg_prefix_temp_account)) && !TextUtils.isEmpty(mstrPhoneNumber) && instance!= null){
					byte[] photo = getPhotoByNumber(InCallActivity.instance(), mstrPhoneNumber);
					if(photo != null){
						mImage = BitmapFactory.decodeByteArray(photo, 0, photo.length);
						mCallPhoto.setImageBitmap(mImage);
					}
				}
			}
			//呼叫历史记录
			CallLogUtils calllog=Utils.getLastCallLog(InCallActivity.this,mstrPhoneNumber);
			if(calllog!=null){
				mImageViewCallType.setImageResource(Utils.setTypeImage(calllog.getType(),calllog.isIsnetcall()));
				mTextViewLastCall.setText(calllog.getCallLog());
				mTextViewDuration.setText(formatDuration(calllog.getDuration()));
			}else{
				mTextViewLastCall.setText(R.string.no_call_history);
			}
		}
	};
	
	Handler mHandlerWeather = new Handler(){
		@Override
		public void handleMessage(Message msg){
			NetPacket.PacketWeatherData mPacketWeatherData = (NetPacket.PacketWeatherData) msg.obj;
			mTemperature.setText(String.valueOf(mPacketWeatherData.nMinTemp)+"-"+String.valueOf(mPacketWeatherData.nMaxTemp));
			mWeatherText.setText(mPacketWeatherData.nWeather);
			mWeatherView.setVisibility(View.VISIBLE);
			mImageViewWeather.setBackgroundResource(getWeatherResource(mPacketWeatherData.nWeather));
			AnimationDrawable anim = (AnimationDrawable) mImageViewWeather.getBackground();
			anim.start();
		}
	};
	
	private int getWeatherResource(String weather){
		int res=0;
		if(weather.contains("\ufffd\ufffd")){
			res = R.anim.rain;
		}else if(weather.contains("\ufffd\ufffd")){
			res = R.anim.sunshine;
		}else if(weather.contains("\u0469")){
			res = R.anim.rain;
		}else if(weather.contains("\ufffd\ufffd")){
			res = R.anim.lightning;
		}else if(weather.contains("\ufffd\ufffd")){
			res = R.anim.wind;
		}else if(weather.contains("\u0328\ufffd\ufffd")){
			res = R.anim.typhoon;
		}else if(weather.contains("\ufffd\ufffd")){
			res = R.anim.overcast;
		}else{
			res = R.anim.sunshine;
		}		
		return res;
	}
	
	private byte[] getPhotoByNumber(Context context, String number) {
		byte[] photobyte = null;
		Uri filterUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,Uri.encode(number));
		Cursor cursorCantacts = context.getContentResolver().query(filterUri, null, null, null, null);
		 if (cursorCantacts != null && cursorCantacts.moveToFirst() ){
			 cursorCantacts.getLong(cursorCantacts.getColumnIndex("contact_id"));
			 String photoUri = cursorCantacts.getString(cursorCantacts.getColumnIndex("photo_uri"));
			 if(photoUri!= null){
				 try{
					 AssetFileDescriptor  fd = context.getContentResolver()
		            .openAssetFileDescriptor(Uri.parse(photoUri), "r"); 
				 byte[] buffer = new byte[16 * 1024];
				 FileInputStream fis = fd.createInputStream(); 
				 
				 ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
				 int size = -1;
										try { 
											while((size = fis.read(buffer)) != -1) { 
												baos.write(buffer, 0, size); 
											} 
											photobyte = baos.toByteArray(); 
										} finally { 
											fis.close(); 
											fd.close(); 
										} 
						 	  }  catch(IOException e) {
						 		  
						 	  }
				}
			 }
		 if (cursorCantacts != null) {
			 cursorCantacts.close();
		 }
		 
			return photobyte;
	}
	
	private String formatDuration(final long elapsedSeconds) {
		final long minutes;
		final long seconds;
		long duration = elapsedSeconds;

		if (duration >= 60) {
			minutes = duration / 60;
			duration -= minutes * 60;
		} else {
			minutes = 0;
		}

		seconds = duration;
		final String timeStr = getString(R.string.callDetailsDurationFormat, minutes, seconds);
		return timeStr;
	}
	
	private void registerCallDurationTimer(LinphoneCall call) {
		int callDuration = call.getDuration();

		if (callDuration != 0 || call.getState() == LinphoneCall.State.StreamsRunning) {
			mChronometer.setVisibility(View.VISIBLE);

			mChronometer.setBase(SystemClock.elapsedRealtime() - 1000 * callDuration);
			mChronometer.start();
		}
	}
    Handler mDelayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if(msg.what==1){
        		finish();
        	}
        }
    };
    Handler mStateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	mCallState=msg.what;
        	switch (msg.what) {
	        	case STATE_OUTGOING_RINGING:
	        		mTextViewCalling.setText(R.string.incall_outringing_text);
	        		break;
	        	case STATE_CONNECT:
	        		mChronometer.setVisibility(View.VISIBLE);
		        	break;
	        	case STATE_OUTGOING_INIT:
	        		break;
	        	case STATE_OUTGOING_MIEDIA:
	        		break;
	        	case STATE_FLOW_NOTREGISTERED:
	        		mTextViewCalling.setText(R.string.incall_outmedia_text_unsign);
	        		break;
	        	case STATE_FLOW_OFFLINE:
	        		mTextViewCalling.setText(R.string.incall_outmedia_text_offline);
	        		break;
	        	case STATE_FLOW_NET_ERROR:
					mTextViewCalling.setText(R.string.incall_outmedia_text_net_error);
	        		break;
	        	case STATE_CALL_ERROR:
	        		if(instance != null)
	        			Toast.makeText(instance, R.string.net_error_toast, Toast.LENGTH_SHORT).show();
	        		finish();
	        		break;
        	}
        }
    };

    private class ViewHolder {
        TextView textViewTitle;
        ImageView imageViewType;
    }
    
    private class SmsRefuseTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params){
			try{
				synchronized(mListSmsRefuse){
					mListSmsRefuse = Utils.getSmsRefuseList(InCallActivity.this);
				}
			}catch(Exception e){ 
				e.printStackTrace();
			}

			return null;
		}
	    
		@Override
		protected void onPostExecute(String result){
			mSmsAdapter.notifyDataSetChanged();
		}

    }
    

    public static class Sms_Refuse{
    	public String strTitle = "";
    	public String strFileUrl = "";
    	public int mTimer = 0;
    	
    	public Sms_Refuse(String title, String url, int time){
    		strTitle = title;
    		strFileUrl = url;
    		mTimer = time;
    	}
    	
    }
    
    private class SmsAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		

		public SmsAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			synchronized (mListSmsRefuse) {
				int nLength = mListSmsRefuse.size();
				return nLength;
			}
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null){
				convertView = mInflater.inflate(R.layout.incoming_list_item, parent, false);
				
				viewHolder = new ViewHolder();
				viewHolder.textViewTitle = (TextView)convertView.findViewById(R.id.textview_title);
				viewHolder.imageViewType = (ImageView)convertView.findViewById(R.id.imageview_type);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder)convertView.getTag();
			}

			synchronized (mListSmsRefuse) {
				if (position <= mListSmsRefuse.size()){
					Sms_Refuse sms_refuse = mListSmsRefuse.get(position);
					viewHolder.textViewTitle.setText(sms_refuse.strTitle);
				}
			}
			
			String url = mListSmsRefuse.get(position).strFileUrl;
			
			if((url != null)&& (!TextUtils.isEmpty(url))){
				viewHolder.imageViewType.setImageResource(R.drawable.voice_refuse_icon);
			}else{
				viewHolder.imageViewType.setImageResource(R.drawable.sms_refuse_icon);
			}
			
			return convertView;
		}
    	
    }
    
    private Handler mHandlerAnimationUserPhoto1 = new Handler(){
		@Override
		public void handleMessage(Message msg){
			if(!mbCancelAnimation){
				mImageViewAnimation1.setImageResource(R.drawable.incall_user_photo_background);
				mImageViewAnimation1.startAnimation(mAnimationUserPhoto1);	
			}
			
		}
	};
	
	private Handler mHandlerAnimationUserPhoto2 = new Handler(){
		@Override
		public void handleMessage(Message msg){
			if(!mbCancelAnimation){
				mImageViewAnimation2.setImageResource(R.drawable.incall_user_photo_background2);
             mImageViewAnimation2.startAnimation(mAnimationUserPhoto2);
			}	
		}
	};
	private Handler mHandlerSendSms = new Handler(){
		@Override
		public void handleMessage(Message msg){
		}
	};
	private Handler mHandlerCallSimPhone=new Handler(){
		@Override
		public void handleMessage(Message msg){
			if(!TextUtils.isEmpty(mstrPhoneNumber)){
				Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", mstrPhoneNumber, null));
				MobclickAgent.onEvent(InCallActivity.this, "call_sim");
				startActivity(phoneIntent);
			}
			finish();
		}
	};
	
	Handler refuseHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 0:
					Toast.makeText(InCallActivity.this, R.string.send_success, Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText(InCallActivity.this, R.string.send_failed, Toast.LENGTH_SHORT).show();
						break;
			}
		}
	};

	
	class BluetoothButtonReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
			android.util.Log.i("BluetoothKeyReceiver","Register bluetooth button"+inCallFlag);
				if (inCallFlag) {
					hangUp();
				}else{
					answer();
					
				}
		}
	}

	SensorEventListener mSensorListener = new SensorEventListener() {
		  
        @Override
        public void onSensorChanged(SensorEvent event) {
			android.util.Log.d("IncallActivity", "onSensorChanged");
        	if(inCallFlag&&!isSpeakerEnabled){
			float[] its = event.values;
			android.util.Log.d("IncallActivity", "its array:" + its + "sensor type :" + event.sensor.getType() + " proximity type:" + Sensor.TYPE_PROXIMITY);
			if(its != null && event.sensor.getType() == Sensor.TYPE_PROXIMITY){
				System.out.println("its[0]:" + its[0]);
				if(its[0] == 0.0){
					System.out.println("hands up");
					android.util.Log.d("IncallActivity", "hands up in calling activity");
					blackView.setVisibility(View.VISIBLE);
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}else{
					System.out.println("hands moved");
					android.util.Log.d("IncallActivity", "hands moved in calling activity");
					blackView.setVisibility(View.GONE);
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}
        	}
        }
  
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        	android.util.Log.d("IncallActivity", "onAccuracyChanged");
        }
    }; 
       
	@Override
	public void onRightHandleTriggered() {
		decline();
	}

    @Override
    public void onLeftHandleTriggered() {
       answer();
    }
    
	private void answer() {
		LinphoneCallParams params = LinphoneManager.getLc().createDefaultCallParameters();

		boolean isLowBandwidthConnection = !LinphoneUtils.isHightBandwidthConnection(this);

		if (isLowBandwidthConnection) {
			params.enableLowBandwidth(true);
			Log.d("Low bandwidth enabled in call params");
		}
		if(mCall == null){
			finish();
		}
		if (!LinphoneManager.getInstance().acceptCallWithParams(mCall, params)) {
			Toast.makeText(this, R.string.couldnt_accept_call, Toast.LENGTH_LONG).show();
		} else {
			final LinphoneCallParams remoteParams = mCall.getRemoteParams();
			if (remoteParams != null && remoteParams.getVideoEnabled() && LinphonePreferences.instance().shouldAutomaticallyAcceptVideoRequests()) {
				inCallFlag = true;
				changeInComingView(true);
				isVideoEnabled = true;
				mWakeLockProximity = mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "suspendRunner");
				mWakeLockProximity.acquire(nLightTime*1000);
			} else {
				inCallFlag = true;
				changeInComingView(true);
				isVideoEnabled = false;
				mWakeLockProximity = mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "suspendRunner");
				mWakeLockProximity.acquire(nLightTime*1000);
			}
		}
	}
	
	private void decline() {
		LinphoneManager.getLc().terminateCall(mCall);
	}
}
