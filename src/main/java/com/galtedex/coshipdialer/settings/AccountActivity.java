package com.galtedex.coshipdialer.settings;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.packet.PacketAccountLoginInfo;
import com.galtedex.coshipdialer.packet.PacketPassword;
import com.galtedex.coshipdialer.utils.BaseActivity;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * Sets a first password for an account logged in through a third party, which has none yet.
 */
public class AccountActivity extends BaseActivity implements View.OnClickListener {

	TextView mAccountText;
	EditText mNewEdit;
	EditText mConfirmEdit;
	Button mConfirm;
	ProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_activity);

		mAccountText = (TextView) findViewById(R.id.account_text);
		mNewEdit = (EditText) findViewById(R.id.password_edit);
		mConfirmEdit = (EditText) findViewById(R.id.password_confirm_edit);
		mConfirm = (Button) findViewById(R.id.confirm);
		mConfirm.setOnClickListener(this);

		PacketAccountLoginInfo info = NetUtils.getAccountLoginInfo();
		if (info != null && info.lAccount != -1) {
			mAccountText.setText(getString(R.string.ecall_id_text) + info.lAccount);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() != R.id.confirm) {
			return;
		}
		final String newPassword = mNewEdit.getText().toString();
		String confirm = mConfirmEdit.getText().toString();
		if (TextUtils.isEmpty(newPassword)) {
			Toast.makeText(this, R.string.not_null, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!newPassword.equals(confirm)) {
			Toast.makeText(this, R.string.wizard_passwords_unmatched, Toast.LENGTH_SHORT).show();
			return;
		}
		mDialog = new ProgressDialog(this);
		mDialog.setCancelable(false);
		mDialog.setMessage(getString(R.string.progress));
		mDialog.show();

		new Thread(new Runnable() {

			@Override
			public void run() {
				// With neither an old password nor a code, the password is set for the logged-in
				// account.
				PacketPassword packetPassword = new PacketPassword();
				packetPassword.strNewPassword = newPassword;
				mHandler.sendEmptyMessage(NetUtils.setPassword(packetPassword));
			}
		}).start();
	}

	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			if (msg.what == 1) {
				Toast.makeText(AccountActivity.this, R.string.save_success, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(AccountActivity.this, R.string.save_fail, Toast.LENGTH_SHORT).show();
			}
		}
	};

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
