/*
 * Password reset screen. "Get code" trims a leading +86 or 86 from the phone number, requests a
 * verification code on a background thread and starts a 60-second countdown on the button.
 * "Confirm" sends that number, the code and the new password on another thread. It then posts the
 * integer result to mHandler, where 1 means success. Both threads share the number field, so
 * confirming before requesting a code sends an empty number.
 */
package com.galtedex.coshipdialer.settings;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.packet.PacketPassword;
import com.galtedex.coshipdialer.utils.BaseActivity;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.umeng.analytics.MobclickAgent;

public class ForgotActivity extends BaseActivity implements View.OnClickListener{
	
	EditText phoneEdit;
	EditText verifyEdit;
	EditText passwordEdit;
	Button mGetCode;
	Button mConfirm;
	ProgressDialog mDialog;
	
	String number="";
	
	/**
	 * Length of the countdown in seconds, one tick per second.
	 */
	private static final int MAX_CODE_TIME = 60;
	
	/**
	 * Positive while a countdown runs; a tap on "Get code" while it is positive does nothing.
	 */
	int mTimer = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_activity);
		
		phoneEdit = (EditText) findViewById(R.id.number_edit);
		verifyEdit = (EditText) findViewById(R.id.verify_edit);
		passwordEdit = (EditText) findViewById(R.id.password_edit);
		mGetCode = (Button) findViewById(R.id.get_verify_code);
		mConfirm = (Button) findViewById(R.id.confirm);

		mGetCode.setOnClickListener(this);
		mConfirm.setOnClickListener(this);
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.get_verify_code:
			if(mTimer > 0){
				break;
			}
			number = phoneEdit.getText().toString();
			if (TextUtils.isEmpty(number)) {
				Toast.makeText(this, R.string.not_null, Toast.LENGTH_SHORT).show();
			} else {
				// "+86123" becomes "123" and "86123" becomes "123"; any other number is sent
				// unchanged.
				if (number.indexOf("+86")==0) {
					number = number.substring(3);
				} else if (number.indexOf("86")==0){
					number = number.substring(2); 
				}
				
				mGetCode.setEnabled(false);
				mTimer = MAX_CODE_TIME ;
				// The first tick is sent at once, so the label changes without waiting a second.
				mTimeHandler.sendEmptyMessage(1);
				
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						Log.d("Forgot", "forgot number="+number);
						// Runs off the UI thread, and its result is not used here.
						NetUtils.checkPhoneNumber(number);
					}
				}).start();
			}
			break;
		case R.id.confirm:
			final String password = passwordEdit.getText().toString();
			final String verify = verifyEdit.getText().toString();
			if (TextUtils.isEmpty(password) || TextUtils.isEmpty(verify)) {
				Toast.makeText(this, R.string.not_null, Toast.LENGTH_SHORT).show();
			} else {
				mDialog = new ProgressDialog(this);
				// Not cancelable, so the screen waits for the server's answer.
				mDialog.setCancelable(false);
				mDialog.setMessage(getString(R.string.progress));
				mDialog.show();
				
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						PacketPassword packetPassword = new PacketPassword();
						packetPassword.strCode = verify;
						packetPassword.strNewPassword = password;
						packetPassword.strPhoneNumber = number;
						int upload = NetUtils.setPassword(packetPassword);
						// The integer result travels as msg.what.
						mHandler.sendEmptyMessage(upload);
					}
				}).start();
			}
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
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch the
	 * button.
	 */
	Handler mTimeHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Post-decrement tests the old value: starting at 60 the label shows 59 down to 0, and
			// the next tick finds 0, leaves mTimer at -1 and falls to the else branch.
			if (mTimer--> 0){
				mGetCode.setText(getString(R.string.get_verify_code) + "(" + mTimer + ")");
				mTimeHandler.sendEmptyMessageDelayed(1, 1000);
			}else{
				// Resets the -1 left by the post-decrement so the next click passes the mTimer > 0
				// check.
				mTimer = 0;
				mGetCode.setEnabled(true);
				mGetCode.setText(R.string.get_again);
			}
		}   
		 
	 };
	 
	 Handler mHandler= new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mDialog.dismiss();
			// Any result other than 1 keeps the screen open so the user can try again.
			if (msg.what==1) {
				Toast.makeText(ForgotActivity.this, R.string.save_success, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(ForgotActivity.this, R.string.save_fail, Toast.LENGTH_SHORT).show();
			}
		}
	};
}
