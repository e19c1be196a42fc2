/*
 * Sends the selected Wi-Fi network's name, password and capabilities to a device that connects
 * over TCP while the phone runs a hotspot. Pressing the button checks the typed password, locks
 * the form, starts a long spinning animation and calls openHotspot. openHotspot turns Wi-Fi off if
 * needed, polls the hotspot on once a second through main-thread handlers, and at the same time
 * listens on port 8090 from a background thread. Each client is served on its own thread and
 * reports progress to updateHandler, which moves the button text from sending to done. The network
 * comes from the static field set by the list screen, and onDestroy closes the server socket to
 * end the listener.
 */
package com.galtedex.coshipdialer.settings;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.utils.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class SettingsSetTelecontrollerActivity extends BaseActivity implements
        View.OnClickListener {
    private WifiManager wifiManager;
    private TextView wifiNameTextView;
    private EditText wifiPassTextView;
    private Button startButton;
    private String password;

    private static final int CONNECTED = 100;
    private static final int DONE = 101;
    private static final int ANIM_TIME = 10000;

    private ImageView startButtonBack;
    /**
     * Rotation runs from 360 * 10000 degrees down to 0. With the 20000000 ms duration set in
     * onClick, that is 3600000 degrees over 20000 s, so 180 degrees per second in the decreasing
     * direction.
     */
    private static PropertyValuesHolder rotation = PropertyValuesHolder.ofFloat("rotation", 360 * 10000f, 0f);

    private Handler handler;
    private Handler closeWifiHandler;
    private StratWifiApThread swat;
    private CloseWifiThread cwt;

    /**
     * Progress state, 0 until a client connects; updateHandler only moves it from 0 to CONNECTED
     * and then to DONE.
     */
    int nowState = 0;

    /**
     * Built on the main thread, so socket threads post here to touch views. CONNECTED arrives on
     * every read-loop pass and is ignored once DONE is reached. DONE counts only after CONNECTED
     * and stops the animation, while the button stays unclickable.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONNECTED:
                    if (nowState != DONE) {
                        nowState = CONNECTED;
                        startButton.setText(R.string.wifi_pass_sending);
                    }
                    break;
                case DONE:
                    if (nowState == CONNECTED) {
                        nowState = DONE;
                        startButton.setText(R.string.wifi_pass_send_done);
                        mAnimatorSet.cancel();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private AnimatorSet mAnimatorSet = new AnimatorSet();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.telecontroller_set);

        wifiNameTextView = (TextView) findViewById(R.id.set_select_ap_pass);
        wifiPassTextView = (EditText) findViewById(R.id.input_select_ap_pass);
        startButtonBack = (ImageView) findViewById(R.id.net_connecting_back);
        startButton = (Button) findViewById(R.id.start_select_ap_pass);
        startButton.setOnClickListener(this);

        // Reads the network picked on the list screen; that static field must be set before this
        // screen opens.
        wifiNameTextView
                .setText(SettingsTelecontrollerActivity.selectScanResults.SSID);
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public void onClick(View v) {
        password = wifiPassTextView.getText().toString();
        // An empty entry only shows a toast and leaves the form usable.
        if (password == null || password.length() <= 0) {
            Toast.makeText(this, R.string.password_empty, Toast.LENGTH_SHORT)
                    .show();
        } else {
            // Locking the button and the field keeps password fixed while socket threads read it,
            // and stops a second openHotspot call.
            startButton.setClickable(false);
            wifiPassTextView.setEnabled(false);
            startButton.setText(R.string.start_select_ap_passint);
            openHotspot(this);
            ObjectAnimator mObjectAnimator = ObjectAnimator.ofPropertyValuesHolder(startButtonBack, rotation).setDuration(20000000L);
            LinearInterpolator mLinearInterpolator = new LinearInterpolator();
            mObjectAnimator.setInterpolator(mLinearInterpolator);
            mAnimatorSet.play(mObjectAnimator);
            mAnimatorSet.start();
        }
    }

    /**
     * Hotspot setup and the listener start together; the listener does not wait for the hotspot to
     * come up. The ServerSocket runs off the main thread because beginListen blocks in accept, and
     * a bind failure is only logged.
     */
    private void openHotspot(Context mContext) {
        startWifiAp();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sever = new ServerSocket(8090);
                    beginListen();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * volatile because the listener thread assigns it and onDestroy closes it from the main
     * thread.
     */
    private volatile ServerSocket sever = null;

    /**
     * Loops on accept until the socket is closed. Closing it in onDestroy makes accept throw, the
     * exception is logged, and the next isClosed check ends the loop.
     */
    public void beginListen() {
        while (!sever.isClosed()) {
            try {
                final Socket socket = sever.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BufferedReader in = new BufferedReader(
                                    new InputStreamReader(socket
                                            .getInputStream(), "UTF-8"));
                            PrintWriter out = new PrintWriter(socket
                                    .getOutputStream());
                            String str;
                            // Line protocol: "start" gets one reply line, "end" or end of stream
                            // ends the session, and any other line is only printed.
                            while (!socket.isClosed()) {
                                updateHandler.sendEmptyMessage(CONNECTED);
                                str = in.readLine();
                                if (!TextUtils.isEmpty(str) && str.equals("start")) {
                                    // Reply format, with fields split by "::" and a trailing
                                    // separator:
                                    // wifiname::<SSID>::wificode::<password>::capabilities::<capabilities>::
                                    String massage = "wifiname::"
                                            + SettingsTelecontrollerActivity.selectScanResults.SSID
                                            + "::"
                                            + "wificode::"
                                            + password
                                            + "::"
                                            + "capabilities::"
                                            + SettingsTelecontrollerActivity.selectScanResults.capabilities
                                            + "::";

                                    out.println(massage);
                                    out.flush();
                                }
                                if (str == null || str.equals("end")) {
                                    break;
                                }
                                System.out.println(str);
                            }
                            socket.close();
                            try {
                                // DONE is sent one second after the socket closes; an IOException
                                // on this socket skips DONE entirely.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            updateHandler.sendEmptyMessage(DONE);
                        } catch (IOException e) {
                            e.printStackTrace();
                            try {
                                socket.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }).start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * onClick calls this, so both handlers are created on the main thread, and every retry posted
     * after the first pass runs there. When Wi-Fi is on, it is switched off first, and the hotspot
     * starts only once CloseWifiThread sees it disabled.
     */
    private void startWifiAp() {
        handler = new Handler();
        if (wifiManager.isWifiEnabled()) {
            closeWifiHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    startWifiApTh();
                    super.handleMessage(msg);
                }
            };
            cwt = new CloseWifiThread();
            Thread th = new Thread(cwt);
            th.start();
        } else {
            startWifiApTh();
        }
    }

    private void startWifiApTh() {
        swat = new StratWifiApThread();
        Thread th = new Thread(swat);
        th.start();
    }

    /**
     * The first pass runs on a fresh thread and later passes run on the main thread through
     * handler. After requesting the hotspot it checks again in one second; states 12 and 14 are
     * also checked again, and any other value ends the polling.
     */
    class StratWifiApThread implements Runnable {
        public StratWifiApThread() {

        }

        @Override
        public void run() {
            WifiUtil mWifiUtil = new WifiUtil();
            int apState = mWifiUtil.getWifiApState(wifiManager);
            // 11: hotspot disabled, 12: enabling, 14: failed
            if (apState == 11) {
                mWifiUtil.stratWifiAp(wifiManager);
                handler.postDelayed(swat, 1000);
            } else if (apState == 12
                    || apState == 14) {
                handler.postDelayed(swat, 1000);
            }
        }
    }

    /**
     * Polls the Wi-Fi state each second until it is disabled, then messages closeWifiHandler,
     * which starts the hotspot thread. In any other state, such as enabling or unknown, the chain
     * stops without starting the hotspot.
     */
    class CloseWifiThread implements Runnable {
        public CloseWifiThread() {

        }

        @Override
        public void run() {
            int wifiAp = wifiManager.getWifiState();
            if (wifiAp == WifiManager.WIFI_STATE_ENABLED) {
                wifiManager.setWifiEnabled(false);
                closeWifiHandler.postDelayed(cwt, 1000);
            } else if (wifiAp == WifiManager.WIFI_STATE_DISABLING) {
                closeWifiHandler.postDelayed(cwt, 1000);
            } else if (wifiAp == WifiManager.WIFI_STATE_DISABLED) {
                closeWifiHandler.sendEmptyMessage(0);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the server ends the loop in beginListen; client threads already running keep
        // their own sockets.
        if (sever != null) {
            try {
                sever.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
