/*
 * Lists nearby Wi-Fi networks, strongest first, and opens the password screen for the one tapped.
 * While the screen is resumed, a polling thread reads the scan list every 2.5 seconds, sorts it
 * and hands it to mHandler on the main thread, which swaps the list and refreshes WifiAdapter. The
 * tapped entry is kept in the static selectScanResults for SettingsSetTelecontrollerActivity to
 * read.
 */
package com.galtedex.coshipdialer.settings;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.utils.BaseListActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SettingsTelecontrollerActivity extends BaseListActivity {
    private static final int MAX_RSSI = -55;
    private static final int MIN_RSSI = -100;

    private WifiAdmin mWifiAdmin;
    private WifiAdapter mWifiAdapter;
    private List<ScanResult> scanResults;

    private boolean paused = false;
    private volatile Thread pollThread;

    /**
     * Shared with the password screen, which reads SSID and capabilities from it; each tap
     * overwrites it.
     */
    public static ScanResult selectScanResults;

    private int[] allSignalImages = {R.drawable.signal1, R.drawable.signal2,
            R.drawable.signal3, R.drawable.signal4,};

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The list is replaced only here on the main thread, so getCount and getView read the
            // same list between refreshes.
            scanResults = (List<ScanResult>) msg.obj;
            mWifiAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.telecontroller_main);
        mWifiAdmin = new WifiAdmin(this);
        mWifiAdapter = new WifiAdapter(LayoutInflater.from(this));
        this.setListAdapter(mWifiAdapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // position indexes the list the adapter last showed; the polling thread changes it only
        // through mHandler.
        selectScanResults = scanResults.get(position);
        startActivity(new Intent(this, SettingsSetTelecontrollerActivity.class));
    }

    /**
     * Returns a drawable id, not a level. numLevels must be 2 to 4, since it divides by numLevels
     * - 1 and indexes four images. With 4, partitionSize = 45 / 3 = 15, so -70 gives 30 / 15 = 2,
     * the third image. The middle branch reaches indexes 0 to 2, and -55 or above takes the last
     * image.
     */
    public int calculateSignalLevel(int rssi, int numLevels) {
        if (rssi <= MIN_RSSI)
            return allSignalImages[0];
        else if (rssi >= MAX_RSSI)
            return allSignalImages[numLevels - 1];
        else {
            int partitionSize = (MAX_RSSI - MIN_RSSI) / (numLevels - 1);
            return allSignalImages[(rssi - MIN_RSSI) / partitionSize];
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        paused = false;
        mWifiAdmin.OpenWifi();
        mWifiAdmin.StartScan();

        (pollThread = new Thread() {
            public void run() {
                // The thread runs only while it is still the current pollThread. onPause clears
                // the field and each onResume replaces it, so an old thread stops after its next
                // sleep; paused also skips scanning in the meantime.
                for (; pollThread == this; ) {
                    if (!paused) {
                        List<ScanResult> results = mWifiAdmin.GetWifiList();
                        Collections.sort(results, new ScanResultComparator());
                        mHandler.obtainMessage(0, results).sendToTarget();
                    }

                    try {
                        sleep(2500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        paused = true;
        pollThread = null;
    }

    class ScanResultComparator implements Comparator<ScanResult> {

        @Override
        public int compare(ScanResult lhs, ScanResult rhs) {
            // Sorts by level, highest first: compare(-40, -80) = -80 - (-40) = -40, so -40 comes
            // first.
            return rhs.level - lhs.level;
        }
    }

    class WifiAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;

        public WifiAdapter(LayoutInflater mLayoutInflater) {
            this.mLayoutInflater = mLayoutInflater;
        }

        @Override
        public int getCount() {
            return scanResults != null ? scanResults.size() : 0;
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
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(
                        R.layout.telecontroller_item, parent, false);
            }

            ScanResult mResult = scanResults.get(position);

            TextView ap_name = (TextView) convertView.findViewById(R.id.ap_name);
            ap_name.setText(mResult.SSID);

            ImageView signal_strength = (ImageView) convertView.findViewById(R.id.signal_strength);
            signal_strength.setImageResource(calculateSignalLevel(mResult.level, 4));

            // Rows form a grouped list. A lone row gets the single shape; otherwise the first,
            // last and middle rows get the top, bottom and center shapes.
            if (getCount() == 1) {
                convertView.setBackgroundResource(R.drawable.list_item_single);
            } else if (position == 0) {
                convertView.setBackgroundResource(R.drawable.list_item_top);
            } else if (position == getCount() - 1) {
                convertView.setBackgroundResource(R.drawable.list_item_bottom);
            } else {
                convertView.setBackgroundResource(R.drawable.list_item_center);
            }

            return convertView;
        }
    }
}
