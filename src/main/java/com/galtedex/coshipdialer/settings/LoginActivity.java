/*
 * Lets the user sign in with a number and password, then shows the result and may start a
 * follow-up contact-sync login screen. A click on the login button checks both fields, saves the
 * number, shows a progress dialog and resolves the account on a worker thread before calling
 * NetUtils.login. The result comes back through iLoginStateCallback. That callback hands the state
 * to mHandler, which shows the toast and may finish the screen, and messages loginHandler, which
 * may start loginSyncml on a new thread. The login_state flag ties a callback to the login the
 * user started here.
 */
package com.galtedex.coshipdialer.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.callback.IAccountStateCallback;
import com.galtedex.coshipdialer.callback.ILoginStateCallback;
import com.galtedex.coshipdialer.packet.PacketAccountLoginInfo;
import com.galtedex.coshipdialer.packet.PacketAccountState;
import com.galtedex.coshipdialer.packet.PacketLoginState;
import com.galtedex.coshipdialer.utils.BaseActivity;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.gallavio.android.SyncmlUtil;
import com.gallavio.android.Util;
import com.gallavio.android.activities.AndroidLoginScreen;
import com.umeng.analytics.MobclickAgent;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * The same key is read in onCreate to prefill the number field and written on each login
	 * attempt that passes the empty-field checks.
	 */
	public static final String LOGIN_NUMBER = "number_preference";

	EditText mNumberEdit, mPasswordEdit;
	Button mLogin, mForgot;
	TextView mRegister;
	ProgressDialog mDialog;
	PacketLoginState mState;
	/**
	 * Written by the login worker thread; -1 means no account was found for the entered number.
	 */
	long account = -1;
	/**
	 * Set true by the worker just before NetUtils.login and cleared by the next login-state
	 * callback, so only that callback produces a result toast.
	 */
	boolean login_state = false;
	Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		
		mContext = getBaseContext();

		mNumberEdit = (EditText) findViewById(R.id.number_edit);
		mPasswordEdit = (EditText) findViewById(R.id.password_edit);

		mLogin = (Button) findViewById(R.id.login);
		mForgot = (Button) findViewById(R.id.forgot);
		mLogin.setOnClickListener(this);
		mForgot.setOnClickListener(this);

		mRegister = (TextView) findViewById(R.id.register);
		mRegister.setOnClickListener(this);

		String number = PreferenceManager.getDefaultSharedPreferences(this)
				.getString(LOGIN_NUMBER, "");
		mNumberEdit.setText(number);
		
		// Registered here and unregistered in onDestroy, so login results reach this screen only
		// while it exists.
		NetUtils.registerLoginStateCallback(iLoginStateCallback);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		NetUtils.unregisterLoginStateCallback(iLoginStateCallback);
	}


	/**
	 * As a binder stub its methods may run off the main thread, so it touches no views and passes
	 * work to the handlers instead.
	 */
	private ILoginStateCallback iLoginStateCallback = new ILoginStateCallback.Stub() {

		@Override
		public boolean onLoginChanged(PacketLoginState state)
				throws RemoteException {
			Log.d("LoginActivity", "loginstateChange");
			NetUtils.registerAccountStateCallback(iaccountStateCallback);
			if (login_state) {
				login_state = false;
				Message msg = new Message();
				msg.what = 101;
				msg.obj = state;
				mHandler.sendMessage(msg);
			}
			// sync_login is cleared on each login click, so a login change after such a click asks
			// loginHandler to consider starting the sync login.
			if(com.gallavio.android.Constants.sync_login == false){
				Message msg = new Message();
				msg.what = 0;
				loginHandler.sendMessage(msg);
			}
			return false;
		}
	};
	
	private Handler loginHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			Util.resetloginStatueEx(mContext);
			// isLogining is set before the thread starts, so another message that arrives while a
			// sync login is under way does not start a second one.
			if(!com.gallavio.android.Constants.isLogining && Util.checkLoginSyncml(mContext) && !Util.getLoginStatue()) {
				com.gallavio.android.Constants.isLogining = true;
				loginSyncml();
			}
		}
	};
	
	private void loginSyncml() {
		new Thread() {
			public void run() {
				super.run();
				PacketAccountLoginInfo nfo = NetUtils.getAccountLoginInfo();
				// A null info or a login type of 0 skips the contact-count request; the login
				// screen opens in either case.
				if(nfo != null && nfo.nLoginType != 0) {
					int restInt = Util.requestContactCount(com.gallavio.android.Constants.userName);
					com.gallavio.android.Constants.SERVER_CONTANCT_COUNT = restInt;
				}
				
				Log.e("LoginActivity","333333");
				Intent mIntent = new Intent(mContext, AndroidLoginScreen.class);
				// mContext is the base context, not an activity, and starting an activity from
				// such a context needs a new task.
				mIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(mIntent);
			};
		}.start();
	}

	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (mDialog != null)
				mDialog.dismiss();
			// What 100 is sent by the worker when no account was found; any other message carries
			// the PacketLoginState from the callback.
			if (msg.what == 100) {
				Toast.makeText(LoginActivity.this,
						R.string.login_failure_toast, Toast.LENGTH_SHORT)
						.show();
			} else {
				mState = (PacketLoginState) msg.obj;
				// Only login type 1 with state 0 counts as success. For example, type 1 with state
				// 2 shows the long failure toast and keeps the screen open.
				if (mState.nLoginType == 1
						&& mState.nLoginState == 0) {
					Toast.makeText(LoginActivity.this,
							R.string.login_success_toast, Toast.LENGTH_SHORT)
							.show();
					finish();
				} else
					Toast.makeText(LoginActivity.this,
							R.string.login_failure_toast, Toast.LENGTH_LONG)
							.show();
			}
		}
	};

	IAccountStateCallback iaccountStateCallback = new IAccountStateCallback.Stub() {

		@Override
		public void onRefreshAccount() throws RemoteException {

		}

		@Override
		public void onLoginStateChanged(int stateId) throws RemoteException {
			if (stateId == com.galtedex.coshipdialer.R.string.notification_account_kicked) {
				// 被踢下线了。 置为true，不进行同步
				Util.SetAccountKickState(true);
				SyncmlUtil.SyncCancel();
			} else if (stateId == 0) {
				// 登录成功。解锁
				Util.SetAccountKickState(false);
			}
		}

		@Override
		public void onAccountStateChanged(PacketAccountState packetAccountState)
				throws RemoteException {

		}

		@Override
		public void onAccountInfoChanged(boolean password) throws RemoteException {

		}

		@Override
		public void onAccountUpdateBaseInfo(long userId, long tenantId,
				String tenantName) throws RemoteException {

		}

		@Override
		public void onOffline() throws RemoteException {

		}
		
		@Override
		public void onPushAvailTime(int availTime) throws RemoteException {

		}
	};

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.forgot:
			startActivity(new Intent(this, ForgotActivity.class));
			break;
		case R.id.register:
			startActivity(new Intent(this, RegisterActivity.class));
			break;
		case R.id.login:
			com.gallavio.android.Constants.sync_login = false;
			
			String number = mNumberEdit.getText().toString();
			String password = mPasswordEdit.getText().toString();
			if (TextUtils.isEmpty(number)) {
				Toast.makeText(this, R.string.account_empty,
						Toast.LENGTH_SHORT).show();
				break;
			}
			if (TextUtils.isEmpty(password)) {
				Toast.makeText(this, R.string.password_empty,
						Toast.LENGTH_SHORT).show();
				break;
			}
			SharedPreferences mSharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor mEditor = mSharedPreferences.edit();
			mEditor.putString(LOGIN_NUMBER, number);
			mEditor.commit();

			mDialog = new ProgressDialog(this);
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setMessage(getResources().getString(R.string.progress));
			mDialog.show();

			new Thread(new Runnable() {
				@Override
				public void run() {
					// Up to five attempts. The loop stops at the first result other than -1, so
					// after five misses account is still -1 and the failure message is sent.
					for (int i = 0; i < 5; i++) {
						account = NetUtils.getAccountForce(number);
						if (account != -1)
							break;
					}
					if (account == -1) {
						mHandler.sendEmptyMessage(100);
					} else {
						Log.d("login", "account=== " + account);
						// Set before NetUtils.login so the flag is already true when the
						// login-state callback arrives.
						login_state = true;
						NetUtils.login(account, password);
					}
				}
			}).start();
			break;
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

}
