/*
 * Process-wide application object that other classes reach through the static getApplication().
 * onCreate only records the instance and posts a message delayed by 500 ms; that message binds and
 * starts NetService, sets up the MMS module and the PDU and thumbnail managers, and registers a
 * screen-on receiver that binds the service again whenever the screen turns on. When the binding
 * connects, the service proxy is stored and an account-state callback is registered that pushes
 * state changes into static UI refresh methods. The callback also records the last login-state
 * resource so isKickedout can compare it.
 */
package com.galtedex.coshipdialer;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.drm.DrmManagerClient;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.galtedex.coshipdialer.callback.IAccountStateCallback;
import com.galtedex.coshipdialer.contacts.BatchSelectContacts;
import com.galtedex.coshipdialer.contacts.ContactsMain;
import com.galtedex.coshipdialer.mms.transaction.MmsModule;
import com.galtedex.coshipdialer.mms.transaction.PduLoaderManager;
import com.galtedex.coshipdialer.mms.transaction.ThumbnailManager;
import com.galtedex.coshipdialer.packet.PacketAccountState;
import com.galtedex.coshipdialer.service.INetService;
import com.galtedex.coshipdialer.service.NetService;
import com.galtedex.coshipdialer.settings.SettingsAll;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.galtedex.coshipdialer.widget.ContactHeadImage;

public class DialerApplication extends Application {

    public static final String TAG = DialerApplication.class.getSimpleName();

    /**
     * Set in onCreate; getApplication returns null before the process has created the application.
     */
    private static DialerApplication mDialerApplication = null;
    private INetService mINetService = null;
    /**
     * Starts false, is set true by initOK (LogoActivity calls it) and is never cleared here.
     */
    private boolean mbInit = false;
    /**
     * Last resource ID from onLoginStateChanged; stays 0 until the first call, and no generated
     * resource ID is 0, so isKickedout starts out false.
     */
    private int mcurResId;
    private TelephonyManager mTelephonyManager = null;
    private PduLoaderManager mPduLoaderManager = null;
    private ThumbnailManager mThumbnailManager = null;
    private DrmManagerClient mDrmManagerClient = null;

    /**
     * Binding with BIND_AUTO_CREATE creates the service if needed, and the extra start keeps it
     * running once bindings are released. Each call binds again with the same connection; it is
     * repeated at screen-on and from LogoActivity.
     */
    public void bindNetService() {
        Intent serviceIntent = new Intent(this, NetService.class);

        this.bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE);
        this.startService(serviceIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mDialerApplication = this;

        // Heavy setup waits 500 ms; until then getPduLoaderManager and getThumbnailManager return
        // null.
        mHandlerLoader.sendEmptyMessageDelayed(0, 500);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Checked because low memory can be reported before the delayed setup has created the
        // managers.
        if (mPduLoaderManager != null) {
            mPduLoaderManager.onLowMemory();
        }
        if (mThumbnailManager != null) {
            mThumbnailManager.onLowMemory();
        }
    }

    public PduLoaderManager getPduLoaderManager() {
        return mPduLoaderManager;
    }

    public ThumbnailManager getThumbnailManager() {
        return mThumbnailManager;
    }

    /**
     * Created on first request with the application context and reused afterwards.
     */
    public DrmManagerClient getDrmManagerClient() {
        if (null == mDrmManagerClient) {
            mDrmManagerClient = new DrmManagerClient(getApplicationContext());
        }

        return mDrmManagerClient;
    }

    public ServiceConnection getServiceConnection() {
        return mServiceConnection;
    }

    /**
     * Null before the binding connects and again after onServiceDisconnected.
     */
    public INetService getService() {
        return mINetService;
    }

    public static DialerApplication getApplication() {
        return mDialerApplication;
    }

    public TelephonyManager getTelephonyManager() {
        if (mTelephonyManager == null) {
            mTelephonyManager = (TelephonyManager) getApplicationContext().getSystemService(
                    Context.TELEPHONY_SERVICE);
        }

        return mTelephonyManager;
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            mINetService = INetService.Stub.asInterface(service);
            // Removing the callback first keeps a repeated connection from registering it a second
            // time.
            NetUtils.unregisterAccountStateCallback(iaccountStateCallback);
            NetUtils.registerAccountStateCallback(iaccountStateCallback);
        }

        public void onServiceDisconnected(ComponentName name) {
            mINetService = null;
        }
    };

    private IAccountStateCallback iaccountStateCallback = new IAccountStateCallback.Stub() {

        @Override
        public void onAccountStateChanged(PacketAccountState accountState)
                throws RemoteException {
            // Each callback catches and prints any exception so a failing UI refresh is not thrown
            // back to the caller in the service.
            try {
                ContactHeadImage.refreshAllOnlineState(accountState);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAccountInfoChanged(boolean result) throws RemoteException {
        }

        @Override
        public void onRefreshAccount() throws RemoteException {
            try {
                ContactsMain.refresh();
                BatchSelectContacts.freshView();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onOffline() throws RemoteException {
            try {
                ContactHeadImage.refreshAllOfflineState();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onLoginStateChanged(int nResId) throws RemoteException {
            try{
            	 MainActivity.refreshNetState(nResId);
                 // Recorded only after refreshNetState returns; if that throws, the previous value
                 // is kept.
                 mcurResId = nResId;
                 
            }catch (Exception e) {
          	    e.printStackTrace();
            }
           
        }

        @Override
        public void onAccountUpdateBaseInfo(long iconAttach, long accountId,
                String newImqNo) throws RemoteException {
            // Narrowing casts keep only the low 32 bits of each long.
            int contactId = (int)iconAttach;
            int updateAccountId = (int)accountId;
            try {
                ContactHeadImage.refreshOneImage(contactId, updateAccountId, newImqNo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The same narrowing is repeated for the settings photo refresh.
            int photoContactId = (int)iconAttach;
            int photoAccountId = (int)accountId;
            try {
            	SettingsAll.refreshPhoto(photoContactId, photoAccountId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPushAvailTime(int nAvailTime) throws RemoteException {
            Log.i(TAG, "[onPushAvailTime] nAvailTime=" + nAvailTime);
        }
    };

    private Handler mHandlerLoader = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Binding is requested first; the MMS module and both managers are then built with the
            // application context.
            bindNetService();

            MmsModule.Init(getApplicationContext());

            mPduLoaderManager = new PduLoaderManager(getApplicationContext());
            mThumbnailManager = new ThumbnailManager(getApplicationContext());

            registScreenOnReceiver();
        }
    };

    private BroadcastReceiver mScreenOnReceiver = null;

    private void registScreenOnReceiver() {
        IntentFilter theFilter = new IntentFilter();
        theFilter.addAction(Intent.ACTION_SCREEN_ON);

        // The receiver binds the service again on every screen-on broadcast, which creates it
        // again if it is not running.
        mScreenOnReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    Log.i(TAG, "Receive android.intent.action.SCREEN_ON");
                    bindNetService();
                }
            }
        };

        // Registered on the application context so it lasts as long as the process; nothing here
        // unregisters it.
        getApplicationContext().registerReceiver(mScreenOnReceiver, theFilter);
    }

    public boolean isKickedout() {
        // True only when the last login-state resource was the kicked-out notification string.
        return mcurResId == R.string.notification_account_kicked;
    }

    public boolean isInit() {
        return mbInit;
    }

    public void initOK() {
        mbInit = true;
    }

}
