/*
 * Splash screen that waits for NetService before opening MainActivity. After checking the version
 * and showing the logo, it posts a message delayed by 500 ms; if the service is ready by then it
 * proceeds at once, otherwise it binds the service and a background thread polls until it is
 * ready, then hands control back to the main thread. onServiceReady registers MainActivity as the
 * activity for incoming events and starts it one second later, passing along the launch data, then
 * finishes. onDestroy cancels the pending message, posted runnables and the polling thread.
 */
package com.galtedex.coshipdialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.galtedex.coshipdialer.service.NetService;
import com.gallavio.android.Util;

public class LogoActivity extends Activity {
    private ServiceWaitThread mThread;
    private Handler mHandler;
    /**
     * Set in onDestroy and checked by the runnable the thread posts, since polling can end after
     * the activity is gone.
     */
    private boolean mDestroyed;
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.checkVersion(getBaseContext());
        this.setContentView(R.layout.logo);
        // Created on the main thread, so posts from the polling thread run there.
        mHandler = new Handler();
        mHandlerWork.sendEmptyMessageDelayed(0, 500);
        // Marks the application as initialised; isInit reads this flag.
        DialerApplication.getApplication().initOK();
    }

    private Handler mHandlerWork = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (NetService.isReady()) {
                onServiceReady();
            } else {
                ((DialerApplication) getApplication()).bindNetService();
                mThread = new ServiceWaitThread();
                mThread.start();
            }
        }
    };

    private class ServiceWaitThread extends Thread {
        public void run() {
            // Polls every 30 ms off the main thread, with no timeout, until the service reports
            // ready or the thread is interrupted.
            while (!NetService.isReady()) {
                try {
                    sleep(30);
                } catch (InterruptedException e) {
                    return;
                }
            }

            mHandler.post(new Runnable() {
                public void run() {
                    if (!mDestroyed) {
                        onServiceReady();
                    }
                }
            });

            // Cleared when done so onDestroy has no thread left to interrupt.
            mThread = null;
        }
    }

    @Override
    protected void onDestroy() {
        mDestroyed = true;
        mHandlerWork.removeMessages(0);
        // Also drops the delayed start of MainActivity, so nothing launches after this activity is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
        ServiceWaitThread thread = mThread;
        if (thread != null) {
            thread.interrupt();
        }
        super.onDestroy();
    }

    private void onServiceReady() {
    	final Class<? extends Activity> classToStart = MainActivity.class;
    	
        NetService.instance().setActivityToLaunchOnIncomingReceived(classToStart);

        mHandler.postDelayed(new Runnable() {
            public void run() {
            	// Forwards the data URI of the intent that opened the splash screen.
            	LogoActivity.this.startActivity(new Intent().setClass(LogoActivity.this, classToStart).setData(
                    getIntent().getData()));
            	LogoActivity.this.finish();
            }
        }, 1000);
    }
}
