/*
 * Asks the user to confirm sending. The message text passed in the "mess" extra is shown, and the
 * confirm and cancel views finish the activity with RESULT_OK or RESULT_CANCELED, which the caller
 * reads to decide whether to send.
 */
package com.galtedex.coshipdialer.mms;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.galtedex.coshipdialer.R;
import com.umeng.analytics.MobclickAgent;

public class SendConfirmAct extends Activity implements View.OnClickListener {
	private static final String TAG = SendConfirmAct.class.getSimpleName();
	private View confirmbut,cancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mms_send_confirm_layout);
		Log.d(TAG, "---oncreate--");
		String mess = getIntent().getStringExtra("mess");
		getIntent().getIntExtra("targetcount", 0) ;
		TextView tview  = (TextView) findViewById(R.id.title);
		TextView messv  = (TextView) findViewById(R.id.textview_message);
		messv.setText(mess);
		confirmbut = findViewById(R.id.confirm);
		cancel = findViewById(R.id.cancel);
		confirmbut.setOnClickListener(this);
		cancel.setOnClickListener(this);
		
	}
	@Override
	public void onClick(View v) {
	
		// Compares against the stored view references, so only the two registered views end the
		// activity.
		if(cancel==v){
			setResult(Activity.RESULT_CANCELED);
			finish();
		}else if(confirmbut ==v){
			setResult(Activity.RESULT_OK);	
			finish();
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Umeng analytics session start, paired with the call in onPause below.
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
