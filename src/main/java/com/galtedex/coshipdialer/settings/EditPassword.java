/*
 * Checks the typed passwords on the main thread when confirm is clicked, shows a progress dialog,
 * then sends them to the server from a background thread. The result code comes back through
 * mHandler, which closes the dialog and either finishes the screen or keeps it open with a failure
 * toast. Subclasses change the screen by overriding layout(). A layout without the old password
 * field leaves mOldEdit null, and the request then carries a null old password.
 */
package com.galtedex.coshipdialer.settings;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.packet.PacketPassword;
import com.galtedex.coshipdialer.utils.BaseActivity;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * Changes the password of the logged-in account: the old password, then the new one twice.
 * AccountActivity's screen, a first password, has no old password's field.
 */
public class EditPassword extends BaseActivity implements View.OnClickListener {

	/**
	 * Null when the layout from layout() has no old password field; onClick then skips its check
	 * and sends null.
	 */
	EditText mOldEdit;
	EditText mNewEdit;
	EditText mConfirmEdit;
	Button mConfirm;
	ProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the findViewById calls, since the lookups search whichever layout the
		// subclass picked.
		setContentView(layout());

		mOldEdit = (EditText) findViewById(R.id.old_password_edit);
		mNewEdit = (EditText) findViewById(R.id.password_edit);
		mConfirmEdit = (EditText) findViewById(R.id.password_confirm_edit);
		mConfirm = (Button) findViewById(R.id.confirm);
		mConfirm.setOnClickListener(this);
	}

	int layout() {
		return R.layout.edit_password;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() != R.id.confirm) {
			return;
		}
		// With neither an old password nor a code, the password is set for the logged-in account.
		final String oldPassword = mOldEdit == null ? null : mOldEdit.getText().toString();
		final String newPassword = mNewEdit.getText().toString();
		String confirm = mConfirmEdit.getText().toString();
		// Example: an empty old password field gives the not_null toast, but with no such field
		// only an empty new password does.
		if ((mOldEdit != null && TextUtils.isEmpty(oldPassword)) || TextUtils.isEmpty(newPassword)) {
			Toast.makeText(this, R.string.not_null, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!newPassword.equals(confirm)) {
			Toast.makeText(this, R.string.wizard_passwords_unmatched, Toast.LENGTH_SHORT).show();
			return;
		}
		// Not cancellable, so it stays up until handleMessage dismisses it.
		mDialog = new ProgressDialog(this);
		mDialog.setCancelable(false);
		mDialog.setMessage(getString(R.string.progress));
		mDialog.show();

		new Thread(new Runnable() {

			@Override
			public void run() {
				PacketPassword packetPassword = new PacketPassword();
				packetPassword.strOldPassword = oldPassword;
				packetPassword.strNewPassword = newPassword;
				// 1 means the server took the new password.
				mHandler.sendEmptyMessage(NetUtils.setPassword(packetPassword));
			}
		}).start();
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views even though the worker thread sends the message.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			// Any other code keeps the screen open so the user can try again.
			if (msg.what == 1) {
				Toast.makeText(EditPassword.this, R.string.save_success, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(EditPassword.this, R.string.save_fail, Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause below so the analytics session covers only the visible time.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
