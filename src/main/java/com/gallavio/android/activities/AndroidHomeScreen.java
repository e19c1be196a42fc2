/*
 * Runs a contacts sync screen that shows local and server contact counts and the account id,
 * starts manual and download syncs, and turns the auto sync service on or off. On creation it
 * builds the layout and starts worker threads that read the counts and login info. Each thread
 * reports back to mhandler, which updates the views on the main thread. Tapping the sync or
 * download row checks the network, may ask for confirmation, takes a screen-dim wake lock and runs
 * SyncmlUtil.sync on a worker thread. The switch binds to AutoSyncService, and once connected the
 * binder is told to stop or to update its sync mode according to the stopping flag. Much of the
 * state lives in static fields of Constants, which worker threads and the main thread both read
 * and write.
 */
package com.gallavio.android.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galtedex.coshipdialer.MainActivity;
import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.callback.IAccountStateCallback;
import com.galtedex.coshipdialer.packet.PacketAccountLoginInfo;
import com.galtedex.coshipdialer.packet.PacketAccountState;
import com.galtedex.coshipdialer.utils.BaseActivity;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.gallavio.android.Constants;
import com.gallavio.android.NotificationUtil;
import com.gallavio.android.SwitchView;
import com.gallavio.android.SyncmlStatuesReciver;
import com.gallavio.android.SyncmlUtil;
import com.gallavio.android.Util;
import com.gallavio.android.services.AutoSyncService;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Contacts sync screen: shows local and server contact counts, starts manual
 * upload and download syncs and controls the auto sync service.
 */
public class AndroidHomeScreen extends BaseActivity implements View.OnClickListener, SwitchView.OnSwitchChangeListener {

    private static final String TAG = "AndroidHomeScreen";
    
    /**
     * Message code that sync threads send to mhandler when SyncmlUtil.sync throws. It is kept
     * apart from 0, 1 and 2, which mhandler uses for count and account refreshes.
     */
    private static final int EVENT_SYNCML_EXCEPTION =100;
    private final int SETTINGS_ID = Menu.FIRST;
    private final int LOGOUT_ID = Menu.FIRST + 1;
    private final int ABOUT_ID = Menu.FIRST + 2;
    private final int SYNC_SOURCE_ID = Menu.FIRST;
    
    private Button syncAllButton;
    private LinearLayout rightLayout;

    private boolean screenLocked = false;

    /**
     * Static and public, so the lock from the latest manual or download sync can be reached
     * outside this instance. Each new sync overwrites the reference with a newly acquired lock.
     */
    public static PowerManager.WakeLock wakeLock;
    /**
     * Interval written under "SyncInterval" by the spinner listener, starting at 60. For example,
     * position 4 sets it to 60 × 168 = 10080.
     */
    private int time = 1 * 60;
    /**
     * Fixed copy of the starting value of time. The listener multiplies this field and not time,
     * so repeated selections do not compound.
     */
    private int minTimes=time;
    /**
     * Current connection to AutoSyncService. bindToService unbinds and replaces it, and onDestroy
     * releases it.
     */
    private AutoSyncServiceConnection serviceConnection;
    private boolean isFromBaseAct;
 
    private RelativeLayout selfLayout;
    public SharedPreferences sharedPre;
    private Spinner syncmlTimeSpinner;
    private SwitchView switchView;
    TextView mTextView;
    TextView status_view;
    private RelativeLayout timeLaout;
    private TextView local_text;
    private TextView server_text;
    private TextView account_text;
    private TextView handlertip;
    
    private TextView down_title;
    private TextView tip_text;

    private ImageView handlerIcon;
    private ImageView autoIcon;
    private ImageView downIcon;
    
    /**
     * Set only in onServiceConnected. While it is null, start and stop requests go through a new
     * bind and are applied once the connection arrives.
     */
    private AutoSyncService.AutoSyncBinder binder = null;
    /**
     * Tells onServiceConnected whether the pending bind was made to stop the service (true) or to
     * update its sync mode (false).
     */
    boolean stopping = false;
    private SyncmlStartReciver syncmlStartReciver;
    /**
     * Built in creatStart. It handles code 1234 from removeLading and code 234, which rebuilds the
     * whole view.
     */
    private Handler handler = null;
    /**
     * Set when the screen opens from a notification while Constants.context is null. mhandler's
     * case 1 and case 2 both check it and clear it, so the last_exception notice appears once.
     */
    private boolean lastException = false;
    private LinearLayout buttons;

    @Override
    public void onCreate(Bundle icicle) {
    	
        super.onCreate(icicle);
        mContext=this;
        // Starts the server-count thread before the layout exists. Its result reaches mhandler on
        // the main thread only after onCreate returns, and by then inititSyncmlView has found
        // server_text and down_title.
        updateContanctNum();
        
        if (Constants.context==null){
        	 Log.e(TAG, "Constants.context    is null "); 
        }else{
        	 Log.e(TAG, "Constants.context    is not  null "); 
        }
        
        // When launched from a notification with no shared context, this activity becomes
        // Constants.context and lastException is set for the one-time notice.
        if (getIntent().getBooleanExtra("notification_tag", false)&&Constants.context==null){
        	lastException=true;
        	Constants.context= this;
        }
        MainActivity.initStyle(this);
        // Publishes this instance so other code can reach it, for example to call removeLading.
        Constants.androidHomeScreen = this;
        isFromBaseAct = this.getIntent().getBooleanExtra("isFromBaseAct", false);
        // Must be set before inititSyncmlView, which reads SYNC_MODE and the spinner position from
        // these preferences.
        sharedPre = getSharedPreferences("syncml",Context.MODE_PRIVATE);
        inititSyncmlView();
        // Creates handler after the views exist, because code 1234 touches mTextView, down_title
        // and the icons.
        creatStart();

        // Listens for Constants.AUTO_SYNCML_ACTION to follow auto syncs. It is unregistered in
        // onDestroy.
        syncmlStartReciver = new SyncmlStartReciver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.AUTO_SYNCML_ACTION);
        registerReceiver(syncmlStartReciver, filter);
        
        // The callback may finish this screen when the account is kicked. It is unregistered in
        // onDestroy.
        NetUtils.registerAccountStateCallback(iaccountStateCallback);
        
        // If Util.getCanRunstatus is false, sets run and posts task to start the 5-second
        // local-count refresh.
        if (!Util.getCanRunstatus()) {
        	run=true;
			mhandler.post(task);
		}
        
    }
    
    /**
     * Builds handler on the main thread's Looper. Code 1234 ends the manual-sync display: it saves
     * the current time, removes the ongoing notification and sets all three icon animations to 0.
     * It also clears run, so task stops rescheduling after its next pass. Code 234 rebuilds the
     * layout through inititSyncmlView.
     */
    private void creatStart() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1234) {
                    updateTheLastTime();
                    NotificationUtil.removeNotification(AndroidHomeScreen.this, Constants.SYNCML_GOING_NOTICFIATION_ID);
                    // The null checks matter because onDestroy nulls the icons, so a late 1234
                    // message skips the animation calls.
                    if (handlerIcon != null) {
                        NotificationUtil.changeAnimation(AndroidHomeScreen.this, handlerIcon, 0);
                    }
                    if (autoIcon != null) {
                        NotificationUtil.changeAnimation(AndroidHomeScreen.this, autoIcon, 0);
                    }
                    if (downIcon != null) {
                        NotificationUtil.changeAnimation(AndroidHomeScreen.this, downIcon, 0);
                    }
                    run=false;
                } else if (msg.what == 234) {
                    inititSyncmlView();
                }
            }
        };
    }
    
    /**
     * Stores the current time as thelasttime and shows it in mTextView. freshTimeView then rereads
     * that value, shows time_layout and starts new count and account threads.
     */
    private void updateTheLastTime() {
        // 保存同步的时间信息
        long time = System.currentTimeMillis();
        SharedPreferences mPref = getSharedPreferences("syncml",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mPref.edit();
        edit.putLong("thelasttime", time);
        edit.commit();
        SimpleDateFormat formatter = new SimpleDateFormat(getResources().getString(R.string.time_format));
        Date curDate = new Date(time);
        String str = formatter.format(curDate);
        if (mTextView != null) {
            mTextView.setText(str);
        }

        freshTimeView();
        // Grey down_title marks an empty server, matching onClick, where down_layout does nothing
        // when the server count is 0.
        if (Constants.SERVER_CONTANCT_COUNT==0) {
        	down_title.setTextColor(Color.GRAY);
		}else{
			down_title.setTextColor(Color.BLACK);
		}
    }
    
    /**
     * Sets the layout and looks up every view again, replacing all view fields. It is called from
     * onCreate and from handler code 234. It restores the switch from SYNC_MODE and the spinner
     * from Constants.spase_time, attaches their listeners, and resumes the animation that
     * Util.getRunningstatus reports.
     */
    private void inititSyncmlView() {
        Log.d(TAG, "inititSyncmlView");
        setContentView(R.layout.syncml_main_layout);
        rightLayout = (LinearLayout) findViewById(R.id.right_layout);
        handlerIcon = (ImageView) findViewById(R.id.handler_icon);
        autoIcon = (ImageView) findViewById(R.id.syncml_icon);
        downIcon = (ImageView) findViewById(R.id.down_icon);
        selfLayout = (RelativeLayout) findViewById(R.id.self_layout);
        mTextView = (TextView) findViewById(R.id.last_time);
        timeLaout = (RelativeLayout) findViewById(R.id.time_layout);
        local_text = (TextView) findViewById(R.id.local_text);
        server_text = (TextView) findViewById(R.id.server_text);
        account_text = (TextView) findViewById(R.id.account_text); 

        handlertip = (TextView) findViewById(R.id.tip_text11);
        handlertip.setTextColor(Color.GRAY);
        down_title = (TextView) findViewById(R.id.handler_text00);
        tip_text = (TextView) findViewById(R.id.tip_text);
        tip_text.setTextColor(Color.GRAY);
        
        if (Constants.SERVER_CONTANCT_COUNT==0) {
        	down_title.setTextColor(Color.GRAY);
		}else{
			down_title.setTextColor(Color.BLACK);
		}
   
        // Needs timeLaout, mTextView and handlertip, which are found above. It also starts the
        // local-count and account threads.
        freshTimeView();
        Context c = getApplicationContext();

        // The five labels are in the same order as the cases in onItemSelected. Reordering them
        // would store an interval different from the one the label shows.
        String[] times = new String[] {c.getResources().getString(R.string.syncml_time1),
                c.getResources().getString(R.string.syncml_time2),
                c.getResources().getString(R.string.syncml_time3),
                c.getResources().getString(R.string.syncml_time4),
                c.getResources().getString(R.string.syncml_time5)};
        
        syncmlTimeSpinner = (Spinner) findViewById(R.id.time_spinner01);

        ArrayAdapter adapter = new ArrayAdapter<String>(AndroidHomeScreen.this, android.R.layout.simple_spinner_item, times);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        switchView = (SwitchView) findViewById(R.id.syncml_switch);
        // 0 = manual sync, 1 = auto sync
        sync_mode = sharedPre.getInt("SYNC_MODE", 0);
        // This anonymous listener saves SYNC_MODE as 1 or 0 before starting or stopping the
        // service. Unlike the activity's own onSwitchChanged, it does not touch the spinner's
        // clickable state.
        switchView.setOnSwitchChangeListener(new SwitchView.OnSwitchChangeListener() {
            @Override
            public void onSwitchChanged(boolean open) {
                SharedPreferences.Editor edit = sharedPre.edit();
                edit.putInt("SYNC_MODE", open?1:0);
                edit.commit();
                if (open) {
                	MobclickAgent.onEvent(AndroidHomeScreen.this, "sync_contacts");
                    startAutoSyncService();
                } else {
                    stopAutoSyncService();
                }
               
            }
        });

        // A stored value other than 0 or 1 leaves the switch in its layout default.
        if (sync_mode == 0) {
            switchView.setSwitchStatus(false);
        } else if (sync_mode == 1) {
            switchView.setSwitchStatus(true);
        }

        syncmlTimeSpinner.setAdapter(adapter);
        // Restores the saved position. Android may fire onItemSelected for it, which only rewrites
        // the same stored values.
        syncmlTimeSpinner.setSelection(sharedPre.getInt(Constants.spase_time, 0));

        syncmlTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                if (null != sharedPre) {
                    switch (arg2) {
                        case 0:
                            time = minTimes * 1;
                            break;
                        case 1:
                            time = minTimes * 2;
                            break;
                        case 2:
                        	   time = minTimes * 12;
                            break;
                        case 3:
                            time = minTimes * 24;
                            break;
                        case 4:
                                time = minTimes * 168;
                            break;
                        default:
                            break;
                    }
                    SharedPreferences.Editor editor = sharedPre.edit();
                    editor.putInt(Constants.spase_time, arg2);
                    editor.putInt("SyncInterval", time);
                    editor.commit();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Resumes the animation for a sync already running: 0 animates autoIcon, 1 handlerIcon and
        // 2 downIcon. Any other value leaves all icons still.
        int num = Util.getRunningstatus();
        if (num == 0) {
            NotificationUtil.changeAnimation(this, autoIcon, 1);
        } else if (num == 1) {
            NotificationUtil.changeAnimation(this, handlerIcon, 1);
        } else if (num == 2) {
            NotificationUtil.changeAnimation(this, downIcon, 1);
        }

      // Both rows send taps to onClick, which tells them apart by view id.
      RelativeLayout mRelativeLayout=(RelativeLayout) findViewById(R.id.handler_layout);
        mRelativeLayout.setOnClickListener(this);
        RelativeLayout mDownLayout=(RelativeLayout) findViewById(R.id.down_layout);
        mDownLayout.setOnClickListener(this);
        status_view = (TextView) findViewById(R.id.status_view);
       
    }
    
    /**
     * A stored time of 0 means no sync has been recorded, so time_layout is hidden. Either way it
     * starts the local-count and account threads, whose results come back as mhandler codes 0 and
     * 2.
     */
    private void freshTimeView() {
        SharedPreferences pre = getSharedPreferences("syncml", Context.MODE_PRIVATE);
        long timesss = pre.getLong("thelasttime", 0);
        if (timesss != 0) {
            timeLaout.setVisibility(View.VISIBLE);
            SimpleDateFormat formatter = new SimpleDateFormat(getResources()
                    .getString(R.string.time_format));
            Date curDate = new Date(timesss);
            String str = formatter.format(curDate);
            mTextView.setText("" + str);
            // handlertip changes only when Constants.has_sync_one is set. Otherwise it keeps its
            // layout text.
            if (Constants.has_sync_one) {
            	handlertip.setText(R.string.str_syn_tip_onclickk);
			}
           
        } else {
            timeLaout.setVisibility(View.GONE);
        }
        getLocalContacts();
        getEcallId();
    }
    
    /**
     * Runs Util.getLocalContacts off the main thread, then sends code 0. mhandler then writes
     * Constants.LOCAL_CONTANCT_COUNT into local_text on the main thread, so the worker never
     * touches views.
     */
    private void getLocalContacts(){
        new Thread(){
        	@Override
				public void run() {
        		Util.getLocalContacts(mContext);
                mhandler.sendEmptyMessage(0);
				}
        }.start();
    }

    /**
     * Queries the server count for Constants.userName only when login info exists and nLoginType
     * is non-zero, storing it in Constants.SERVER_CONTANCT_COUNT. Otherwise the previous count
     * stays. Code 1 is sent in both cases, so mhandler refreshes server_text and the down_title
     * colour.
     */
    private void getServerContacts(){
        new Thread(){
            @Override
                public void run() {
            	PacketAccountLoginInfo info = NetUtils.getAccountLoginInfo();
            	if(info!=null&&info.nLoginType!=0){
            		Util.getLocalContacts(Constants.context);
                	int restInt = Util.requestContactCount(Constants.userName);
                	Constants.SERVER_CONTANCT_COUNT=restInt;
            	}
                mhandler.sendEmptyMessage(1);
                }
        }.start();
    	
    }
    
	/**
	 * Fetches login info off the main thread into packetAccountLoginInfo. The field is written
	 * before code 2 is sent, so mhandler reads the new value when it shows lAccount.
	 */
	private void getEcallId() {
		new Thread() {   
			@Override
			public void run() {
				packetAccountLoginInfo = NetUtils.getAccountLoginInfo();
				mhandler.sendEmptyMessage(2);
			}
		}.start();
	}

	/**
	 * Sets all three labels from the current shared values on the calling thread. A negative
	 * server count shows empty text. It fetches login info itself and reads the label prefix
	 * through Constants.context.
	 */
	private void updataContanctNum(){
        local_text.setText(""+Constants.LOCAL_CONTANCT_COUNT);
        if (Constants.SERVER_CONTANCT_COUNT<0) {
        	server_text.setText("");
		}else{
			server_text.setText(""+Constants.SERVER_CONTANCT_COUNT);
		}
        PacketAccountLoginInfo info = NetUtils.getAccountLoginInfo();
        if(info!=null){
            account_text.setText(Constants.context.getResources().getString(
					R.string.ecall_id_text) + info.lAccount);
        }
	}

    /**
     * The spinner is clickable only while the switch is open, then the service is started or
     * stopped. Unlike the listener set in inititSyncmlView, this does not save SYNC_MODE.
     */
    @Override
    public void onSwitchChanged(boolean open) {
        if (open) {
            syncmlTimeSpinner.setClickable(true);
        } else {
            syncmlTimeSpinner.setClickable(false);

        }
        if (open) {
        	
            startAutoSyncService();
        } else {
            stopAutoSyncService();
            
        }
    }

    /**
     * Drops any previous connection, then calls bindService up to three times, sleeping 500 ms
     * after each refusal, including the last. attempts goes 1, 2, 3, and the loop ends at 3 or on
     * the first success. A successful bind only means the request was accepted: binder arrives
     * later in onServiceConnected, which reads stopping.
     */
    protected void bindToService() {
        Intent intent = new Intent(mContext, AutoSyncService.class);
        int attempts = 0;
        boolean conn;

        // Unbinding first keeps a single connection, so onDestroy has only serviceConnection to
        // release.
        if (serviceConnection != null) {
            mContext.unbindService(serviceConnection);
            serviceConnection = null;
        }

        do {
            Log.e(TAG, "Connecting to the auto sync service");
            serviceConnection = new AutoSyncServiceConnection();
            conn = mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            if (!conn) {
                Log.e(TAG, "Cannot connect to the AutoSync service");
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // Ignore
                }
            }
        } while (++attempts < 3 && !conn);

        // Binding failed all three times, so no onServiceConnected follows and the pending start
        // or stop is not applied.
        if (!conn) {
            Log.e(TAG, "Scheduled sync will not work because the service failed to start");
        }
    }

    /**
     * With a binder, stops the service at once. Otherwise stopping is set before binding, because
     * onServiceConnected reads it to decide what to do.
     */
    protected void stopAutoSyncService() {
        if (binder == null) {
            stopping = true;
            bindToService();
        } else {
            Log.e(TAG, "Stopping scheduling service");
            binder.stop();
        }
    }

    /**
     * With a binder, calls updateSyncMode directly. Otherwise it clears stopping and binds, and
     * onServiceConnected then makes the same call.
     */
    protected void startAutoSyncService() {
        Log.e(TAG, "Firing an explicit intent to start the auto sync service");
        if (binder != null) {
            binder.updateSyncMode();
        } else {
            stopping = false;
            bindToService();
        }
    }

    /**
     * Casts the IBinder to AutoSyncService.AutoSyncBinder, which works only when the service
     * returns that local binder type. It then applies the pending request recorded in stopping.
     */
    private class AutoSyncServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(TAG, "AutoSync service connected");
            binder = (AutoSyncService.AutoSyncBinder)service;
            if (stopping) {
                binder.stop();
            } else {
                binder.updateSyncMode();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only defers to the superclass; the layout is not rebuilt here.
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onDestroy() {
        // Releases what onCreate and bindToService took: the service binding, the broadcast
        // receiver and the account callback. Icons are nulled so a late 1234 message skips its
        // animation calls, and queued task posts are removed.
        super.onDestroy();
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
        if(syncmlStartReciver!=null){
            unregisterReceiver(syncmlStartReciver);
            syncmlStartReciver=null;
        }
        handlerIcon = null;
        autoIcon = null;
        downIcon = null;
        mhandler.removeCallbacks(task);
    	NetUtils.unregisterAccountStateCallback(iaccountStateCallback);
    }
    
    
    int sync_mode;
    /**
     * Set to this activity in onCreate. It is used for binding, dialogs, toasts and local-count
     * reads.
     */
    Context mContext;

    @Override
    public void onClick(View v) {
        // Both rows first need Util.getCanRunstatus and a network connection from checkRecover.
        // handler_layout runs SyncmlUtil.sync with this activity, and down_layout runs the
        // code-205 variant.
        switch (v.getId()) {
            case R.id.handler_layout:
            	MobclickAgent.onEvent(this, "sync_contacts");
                if (Util.getCanRunstatus() && checkRecover()) {
                    // 手动同步
                    if (Constants.has_sync_one) {
                        // After a first sync, a local count below the server count needs
                        // confirmation first. For example, with 40 local and 55 on the server,
                        // str_syn_tip_serverthanlocal is shown and the sync starts only on OK.
                        if (Constants.LOCAL_CONTANCT_COUNT < Constants.SERVER_CONTANCT_COUNT) {
                        	AlertDialog alertDialog =new  AlertDialog.Builder(mContext)   
                                    .setTitle(R.string.str_syn_tip) 
                                    .setMessage(getResources()
                        					.getString(R.string.str_syn_tip_serverthanlocal))
                                    .setPositiveButton(android.R.string.ok,
                                    		new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog,int which) {
				                                            // Rechecked when OK is pressed, because the run
				                                            // status may have changed while the dialog was open.
				                                            if (Util.getCanRunstatus()) {
				                                                NotificationUtil.showSyncmlFication(AndroidHomeScreen.this);
				                                                NotificationUtil.changeAnimation(AndroidHomeScreen.this, handlerIcon, 1);
				                                                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				                                                // A screen-dim wake lock keeps the device awake
				                                                // while the sync thread works.
				                                                wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "BackUpDataMsg---lock");
				                                                wakeLock.acquire();
				                                                // Set on the main thread before the sync thread starts,
				                                                // which may end at once.
				                                                Constants.SYNCML_GOING = true;
				                                                // On success, run is set and task is posted, so the
				                                                // local count refreshes every 5 seconds until
				                                                // handler code 1234 clears run. On an exception,
				                                                // Util.syncmlEnd is called and
				                                                // EVENT_SYNCML_EXCEPTION makes mhandler show the
				                                                // syncml_exception toast.
				                                                new Thread() {
				                                                    @Override
				                                                    public void run() {
				                                                        super.run();
				                                                        try {
				                                                            SyncmlUtil.sync(AndroidHomeScreen.this);
				                                                            run=true;
				                                                            mhandler.post(task);
				                                                        } catch (Exception e) {
				                                                        	Util.syncmlEnd();
				                                                        	mhandler.sendEmptyMessage(EVENT_SYNCML_EXCEPTION);
				                                                            if (e != null) {
				                                                                e.printStackTrace();
				                                                            }
				                                                        }
				                                                    }
				                                                }.start();
				                                            }
														}
													}
                                    )
                                    
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .create();   
                            alertDialog.show();
                            
                            
                            // Leaves the switch so the direct start below does not also run; in
                            // this case the sync begins only from the dialog.
                            break;
                        }
                        // Local count is at least the server count, so the same sync starts
                        // without asking.
                        if (Util.getCanRunstatus()) {
                            NotificationUtil.showSyncmlFication(AndroidHomeScreen.this);
                            NotificationUtil.changeAnimation(AndroidHomeScreen.this, handlerIcon, 1);
                            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "BackUpDataMsg---lock");
                            wakeLock.acquire();
                            Constants.SYNCML_GOING = true;
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    try {
                                        SyncmlUtil.sync(AndroidHomeScreen.this);
                                        run=true;
                                        mhandler.post(task);
                                    } catch (Exception e) {
                                    	Util.syncmlEnd();
                                    	mhandler.sendEmptyMessage(EVENT_SYNCML_EXCEPTION);
                                        if (e != null) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }.start();

                        }
                        break;
                    }

                    // Path when Constants.has_sync_one is not set: the sync starts at once, with
                    // no count comparison.
                    if (Util.getCanRunstatus()) {
                        NotificationUtil.showSyncmlFication(AndroidHomeScreen.this);
                        NotificationUtil.changeAnimation(AndroidHomeScreen.this, handlerIcon, 1);
                        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "BackUpDataMsg---lock");
                        wakeLock.acquire();
                        Constants.SYNCML_GOING = true;
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                try {
                                    SyncmlUtil.sync(AndroidHomeScreen.this);
                                    run=true;
                                    mhandler.post(task);
                                } catch (Exception e) {
                                    Util.syncmlEnd();
                                    mhandler.sendEmptyMessage(EVENT_SYNCML_EXCEPTION);
                                    if (e != null) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }.start();
                    }
                }

                break;
            // The download always asks first, and it sets Constants.downSyncmlGoing instead of
            // SYNCML_GOING. It runs SyncmlUtil.sync with Constants.context and code 205.
            case R.id.down_layout:
            	Log.e(TAG, "...down_layout..."); 
            	MobclickAgent.onEvent(this, "sync_contacts");
                if (Util.getCanRunstatus() && checkRecover()) {
                	// With a server count of 0 there is nothing to download, so the tap does
                	// nothing; down_title is grey in this state.
                	if (Constants.SERVER_CONTANCT_COUNT==0) {
							break;
					}
                    // 从服务器下载联系人
                AlertDialog alertDialog =new  AlertDialog.Builder(mContext)   
            				.setTitle(R.string.str_down_tip) 
            				.setMessage(getResources()
            						.getString(R.string.str_down_tip_serverdown))
            				.setPositiveButton(android.R.string.ok,
            						new DialogInterface.OnClickListener() {
            							
            							public void onClick(DialogInterface dialog,
            									int which) {
            								// Unlike the manual-sync dialog, OK here starts the
            								// download without rechecking Util.getCanRunstatus.
            								NotificationUtil
            										.showSyncmlFication(AndroidHomeScreen.this);
            								NotificationUtil
            										.changeAnimation(
            												AndroidHomeScreen.this,
            												downIcon, 1);
            								PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            								wakeLock = pm
            										.newWakeLock(
            												PowerManager.SCREEN_DIM_WAKE_LOCK,
            												"BackUpDataMsg---lock");
            								wakeLock.acquire();
            								// Set on the main thread before the worker starts, so
            								// the flag is already up if the sync finishes at once.
            								Constants.downSyncmlGoing = true;
            								new Thread() {
            									@Override
            									public void run() {
            										super.run();
            										try {
            											SyncmlUtil.sync(
            													Constants.context,
            													205);
            											run=true;
            											// Restarts the 5-second local-count refresh once the
            											// download call returns.
            											mhandler.post(task);
            										} catch (Exception e) {
            											if (e != null) {
            												Util.syncmlEnd();
            												mhandler.sendEmptyMessage(EVENT_SYNCML_EXCEPTION);
            												e.printStackTrace();
            											}
            										}
            									}
            								}.start();
            							}
            						}
            				)
            				
            				.setNegativeButton(android.R.string.cancel, null)
            				.create();   
        		alertDialog.show();

                }

                break;


            default:
                break;
        }
    }
    
   /**
    * The flag extra, defaulting to 0, drives the auto-sync indicator. FLAG_START sets
    * Constants.autoSyncmlGoing, shows the ongoing notification and animates autoIcon. FLAG_END
    * clears the flag, removes that notification and stops the animation. Other values are only
    * logged.
    */
   public class SyncmlStartReciver extends BroadcastReceiver{

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            int flag = arg1.getIntExtra("flag", 0);
            Log.e(TAG, "==========onReceive============flag = " + flag);
            if (flag == SyncmlStatuesReciver.FLAG_START) {
                Constants.autoSyncmlGoing=true;
                NotificationUtil.showSyncmlFication(AndroidHomeScreen.this);
                NotificationUtil.changeAnimation(AndroidHomeScreen.this, autoIcon, 1);
            } else if (flag == SyncmlStatuesReciver.FLAG_END) {
                Constants.autoSyncmlGoing=false;
                NotificationUtil.removeNotification(AndroidHomeScreen.this, Constants.SYNCML_GOING_NOTICFIATION_ID);
                NotificationUtil.changeAnimation(AndroidHomeScreen.this, autoIcon, 0);
            }
        }
        
    }
   
   /**
    * Entry point for code holding Constants.androidHomeScreen to end the manual-sync display. It
    * does nothing until creatStart has built handler.
    */
   public void removeLading() {
       if (handler != null) {
           handler.sendEmptyMessage(1234);
       }
   }
   
   /**
    * Public refresh that only starts the server-count thread. The local count and account id are
    * refreshed by freshTimeView and task.
    */
   public void updateContanctNum(){
	   Log.e(TAG, " ...updateContanctNum..."); 
	   getServerContacts();
   }
   
   
   /**
    * Only onLoginStateChanged acts. The account-kicked string id records the kick state, cancels
    * SyncML syncing and closes this screen. An id of 0 clears the kick state, and any other id is
    * only logged.
    */
   IAccountStateCallback iaccountStateCallback=new IAccountStateCallback.Stub() {
   	
   	@Override
   	public void onRefreshAccount() throws RemoteException {
   		
   	}
   	
   	@Override
   	public void onOffline() throws RemoteException {
   		
   	}
   	
   	@Override
   	public void onLoginStateChanged(int nResId) throws RemoteException {
   		Log.e(TAG, "...nResId:"+nResId); 
   		if(nResId==R.string.notification_account_kicked){
   			Log.e(TAG, "...onLoginStateChanged..."); 
   			Util.SetAccountKickState(true);
   			SyncmlUtil.SyncCancel();
   			finish();
   		}else if(nResId==0){
   			Log.e(TAG, "...notification_started..."); 
   			Util.SetAccountKickState(false);
   		}
   	}
   	
   	@Override
   	public void onAccountStateChanged(PacketAccountState packetAccountState)
   			throws RemoteException {
   		
   	}
   	
   	@Override
   	public void onAccountInfoChanged(boolean bSuccess) throws RemoteException {
   		
   	}

	@Override
	public void onAccountUpdateBaseInfo(long lContactId, long lAccountId,
			String strPhoneNumber) throws RemoteException {
		
	}

	@Override
	public void onPushAvailTime(int nAvailTime) throws RemoteException {
		
	}
   };
   
   /**
    * Returns true when mobile data or Wi-Fi is connected. With neither, it shows net_check_fail
    * and returns false, so both onClick paths stop before any dialog or sync.
    */
   private boolean checkRecover(){
       boolean is = false;
       
       if (!Util.isMobileConnected(this)&&!Util.isWifiConnected(this)) {
           Toast.makeText(this, getResources().getString(R.string.net_check_fail), Toast.LENGTH_SHORT).show();
       }else{
           is=true;
       }
       
       return is;
   }
   
   /**
    * Counts the passes of task that rescheduled; it only feeds the log.
    */
   int count=0;
   /**
    * Gate for task's rescheduling: set before each post of task and cleared by handler code 1234.
    */
   boolean  run=true;
   // Refreshes the local contact count every 5 seconds while run is set
   private final  Runnable task =new Runnable() {
		
		
		@Override
		public void run() {
			// Checks run before reading counts. Once run is cleared, the pending pass still reads
			// the local count once but queues no further pass.
			if (run) {
				mhandler.postDelayed(this, 5000);
	            count++;
	            Log.e(TAG, " count:"+count);
			}
			getLocalContacts();
		}
	};

	/**
	 * Main-thread receiver for the worker threads: 0 is the local count, 1 the server count, 2 the
	 * account id and EVENT_SYNCML_EXCEPTION the sync failure toast. It is created when the
	 * activity object is built, so it uses that thread's Looper.
	 */
	private Handler mhandler = new Handler(){
		
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
                local_text.setText(""+Constants.LOCAL_CONTANCT_COUNT);
                // A negative server count is not shown. Case 0 hides server_text, while case 1 and
                // updataContanctNum set empty text instead.
                if (Constants.SERVER_CONTANCT_COUNT<0) {
                	server_text.setVisibility(View.INVISIBLE);
				}else{
					server_text.setVisibility(View.VISIBLE);
					server_text.setText(""+Constants.SERVER_CONTANCT_COUNT);
				}
				break;
			case 1:
				if (Constants.SERVER_CONTANCT_COUNT<0) {
                	server_text.setText("");
				}else{
					server_text.setText(""+Constants.SERVER_CONTANCT_COUNT);
				}
				// Clears lastException after showing the notice. Whichever of case 1 and case 2
				// arrives first hides rightLayout and shows the toast, and the other then skips
				// it.
				if (lastException) {
					rightLayout.setVisibility(View.GONE);
			        Toast.makeText(mContext, mContext.getResources().getString(R.string.last_exception),Toast.LENGTH_LONG).show();
			        lastException=false;
			        NotificationUtil.removeNotification(mContext, Constants.SYNCML_GOING_NOTICFIATION_ID);
				}
				
				if (Constants.SERVER_CONTANCT_COUNT==0) {
                	down_title.setTextColor(Color.GRAY);
				}else{
					down_title.setTextColor(Color.BLACK);
				}
				break;
			case 2:
				if (lastException) {
					try {
						rightLayout.setVisibility(View.GONE);
						Toast.makeText(mContext, mContext.getResources().getString(R.string.last_exception),Toast.LENGTH_LONG).show();
						lastException=false;
						NotificationUtil.removeNotification(mContext, Constants.SYNCML_GOING_NOTICFIATION_ID);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
				// Skips the update when the login info is not fetched, account_text is missing or
				// Constants.context is unset.
				if(null!=packetAccountLoginInfo&&null!=account_text&&Constants.context!=null){
		            account_text.setText(Constants.context.getResources().getString(
							R.string.ecall_id_text) + packetAccountLoginInfo.lAccount);
                }
				break;
			case EVENT_SYNCML_EXCEPTION:
				Toast.makeText(mContext, mContext.getResources().getString(R.string.syncml_exception),Toast.LENGTH_LONG).show();
				break;
			}
		};
	};
	/**
	 * Written by the getEcallId thread and read by mhandler case 2. It stays null until the first
	 * fetch returns.
	 */
	PacketAccountLoginInfo packetAccountLoginInfo;

	Runnable mRunnable = new Runnable(){
		
		public void run() {
			updataContanctNum();
		};
	};
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the onPause call, so the analytics session covers only the time the screen
		// is in the foreground.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
