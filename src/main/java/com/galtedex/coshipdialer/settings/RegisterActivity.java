/*
 * Registers an account in two steps: the views are handled on the main thread and the network work
 * runs on background threads. Requesting a code stores the typed number, disables the button and
 * starts a countdown driven by mTimeHandler, while checkPhoneNumber runs on its own thread.
 * Confirm sends that stored number, not whatever the field holds now, together with the typed
 * code. On a valid account the worker thread also logs in, then posts the result to mHandler,
 * which saves the number and closes the screen or reports failure.
 */
package com.galtedex.coshipdialer.settings;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.packet.PacketAccountLoginInfo;
import com.galtedex.coshipdialer.utils.BaseActivity;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * Registers an account for a phone number: a verification code is sent to the number, and the
 * code registers the account, which is then logged in.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Seconds before another code may be requested.
	 */
	private static final int MAX_CODE_TIME = 60;

	EditText phoneEdit;
	EditText verifyEdit;
	Button mGetCode;
	Button mConfirm;
	ProgressDialog mDialog;

	/** The number the last code was sent to. */
	String number = "";
	/**
	 * Seconds left in the countdown; while it is above 0 the code button does nothing. Read and
	 * written only on the main thread.
	 */
	int mTimer = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_activity);

		phoneEdit = (EditText) findViewById(R.id.number_edit);
		verifyEdit = (EditText) findViewById(R.id.verify_edit);
		mGetCode = (Button) findViewById(R.id.get_verify_code);
		mConfirm = (Button) findViewById(R.id.confirm);
		mGetCode.setOnClickListener(this);
		mConfirm.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.get_verify_code:
			if (mTimer > 0) {
				break;
			}
			number = phoneEdit.getText().toString().trim();
			if (TextUtils.isEmpty(number)) {
				Toast.makeText(this, R.string.not_null, Toast.LENGTH_SHORT).show();
				break;
			}
			mGetCode.setEnabled(false);
			mTimer = MAX_CODE_TIME;
			mTimeHandler.sendEmptyMessage(1);
			// A final copy for the thread, taken before number can change again.
			final String codeNumber = number;
			new Thread(new Runnable() {

				@Override
				public void run() {
					// The server checks the number and sends the code to it.
					NetUtils.checkPhoneNumber(codeNumber);
				}
			}).start();
			break;
		case R.id.confirm:
			final String code = verifyEdit.getText().toString().trim();
			// An empty number means no code has been requested yet.
			if (TextUtils.isEmpty(number) || TextUtils.isEmpty(code)) {
				Toast.makeText(this, R.string.not_null, Toast.LENGTH_SHORT).show();
				break;
			}
			mDialog = new ProgressDialog(this);
			// Not cancelable, so confirm cannot be pressed again until mHandler dismisses the
			// dialog.
			mDialog.setCancelable(false);
			mDialog.setMessage(getString(R.string.progress));
			mDialog.show();
			final String registerNumber = number;
			new Thread(new Runnable() {

				@Override
				public void run() {
					PacketAccountLoginInfo info = NetUtils.registerAccountBySMS(registerNumber, code);
					// A null info or an lAccount of -1 is a failed registration; login is tried
					// only on success.
					if (info != null && info.lAccount != -1) {
						NetUtils.login(info.lAccount, info.strPassword);
					}
					Message msg = mHandler.obtainMessage(0, info);
					mHandler.sendMessage(msg);
				}
			}).start();
			break;
		default:
			break;
		}
	}

	Handler mTimeHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Checks, then decrements. Starting at 60, the label first shows 59 and shows 0 after
			// 59 more seconds. One second later mTimer is 0, drops to -1 here, and is reset to 0.
			if (mTimer-- > 0) {
				mGetCode.setText(getString(R.string.get_verify_code) + "(" + mTimer + ")");
				mTimeHandler.sendEmptyMessageDelayed(1, 1000);
			} else {
				mTimer = 0;
				mGetCode.setEnabled(true);
				mGetCode.setText(R.string.get_again);
			}
		}
	};

	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			PacketAccountLoginInfo info = (PacketAccountLoginInfo) msg.obj;
			if (info != null && info.lAccount != -1) {
				// The login screens fill in this number next time.
				SharedPreferences.Editor editor = PreferenceManager
						.getDefaultSharedPreferences(RegisterActivity.this).edit();
				editor.putString(LoginActivity.LOGIN_NUMBER, number);
				editor.commit();
				Toast.makeText(RegisterActivity.this, R.string.register_success, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(RegisterActivity.this, R.string.register_fail, Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the pending countdown messages, so they no longer touch the views of a finished
		// screen.
		mTimeHandler.removeMessages(1);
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
