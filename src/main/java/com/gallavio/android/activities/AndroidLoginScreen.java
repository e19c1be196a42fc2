/*
 * Shows the user name being logged in, then runs the login off the main thread. It initialises the
 * app, builds a SyncConfig from the server URL and credentials read once in onCreate, and asks the
 * server to authenticate. The credentials go into the stored configuration only when they are
 * accepted. The result is posted back to the main thread, where onLoginResult writes the login
 * state and finishes. Constants.androidLoginScreen points at this screen from onCreate until its
 * own onDestroy.
 */
package com.gallavio.android.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.settings.SettingsAdvert;
import com.galtedex.coshipdialer.utils.BaseActivity;
import com.gallavio.android.AndroidConfiguration;
import com.gallavio.android.AndroidCustomization;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.Constants;
import com.gallavio.android.NotificationUtil;
import com.gallavio.syncml.spds.SyncConfig;
import com.gallavio.syncml.spds.SyncManager;

/**
 * Logs in to the sync server at Constants.serverUrl with Constants.userName and userPassword,
 * then closes. A login the server accepts sets the sync client up, keeps the credentials, sets
 * the login state that Util reads (Constants.sync_login and HAVE_LOGIN) and shows the login
 * notification; a refused one leaves the state logged out and says so.
 */
public class AndroidLoginScreen extends BaseActivity {

    private static final String TAG = "AndroidLoginScreen";

    /**
     * Created while the activity is built on the main thread, so runnables posted to it run there,
     * where toasts, notifications and finish() belong.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_screen);
        // Published so other code can reach the open screen; onDestroy clears it only if it still
        // points here.
        Constants.androidLoginScreen = this;

        TextView account = (TextView) findViewById(R.id.username);
        account.setText(getString(R.string.ecall_id_text) + Constants.userName);

        final Context context = getApplicationContext();
        // Copied before the thread starts, so the login uses the values present now even if the
        // Constants fields change during the network call.
        final String syncUrl = Constants.serverUrl;
        final String userName = Constants.userName;
        final String password = Constants.userPassword;
        new Thread() {
            @Override
            public void run() {
                AppInitializer initializer = AppInitializer.getInstance(context);
                // init has to run first, since the configuration read next supplies the user agent
                // and device config.
                initializer.init();
                AndroidConfiguration configuration = initializer.getConfiguration();

                SyncConfig syncConfig = new SyncConfig();
                syncConfig.syncUrl = syncUrl;
                syncConfig.lastServerUrl = syncUrl;
                syncConfig.userName = userName;
                syncConfig.password = password;
                syncConfig.preferredAuthType = AndroidCustomization.getInstance().getDefaultAuthType();
                syncConfig.userAgent = configuration.getUserAgent();
                syncConfig.deviceConfig = configuration.getDeviceConfig();
                // authenticate blocks on the network, which is why this runs on a worker thread.
                final boolean accepted = new SyncManager(syncConfig).authenticate();
                Log.e(TAG, "login of " + userName + " accepted: " + accepted);
                // A refused login leaves the previously saved URL and credentials untouched.
                if (accepted) {
                    configuration.setSyncUrl(syncUrl);
                    configuration.setUsername(userName);
                    configuration.setPassword(password);
                    configuration.save();
                }
                // The result goes back through the main-thread handler, because onLoginResult
                // touches UI and finishes the activity.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onLoginResult(accepted, userName);
                    }
                });
            }
        }.start();
    }

    private void onLoginResult(boolean accepted, String userName) {
        // The shared preferences may not be loaded yet, so they are opened here from the named
        // private file.
        if (Constants.sharedPre == null) {
            Constants.sharedPre = getSharedPreferences(Constants.syncml_setting_share_name, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor edit = Constants.sharedPre.edit();
        edit.putBoolean(Constants.HAVE_LOGIN, accepted);
        // commit writes synchronously, so HAVE_LOGIN is stored before the screen finishes.
        edit.commit();
        Constants.sync_login = accepted;
        // Cleared whatever the result.
        Constants.isLogining = false;
        if (accepted) {
            NotificationUtil.showLoginFication(this, userName);
        } else {
            Toast.makeText(this, R.string.syncml_failed_login, Toast.LENGTH_LONG).show();
        }
        SettingsAdvert.freshSyncText();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer login screen created before this one is destroyed keeps its reference.
        if (Constants.androidLoginScreen == this) {
            Constants.androidLoginScreen = null;
        }
    }
}
