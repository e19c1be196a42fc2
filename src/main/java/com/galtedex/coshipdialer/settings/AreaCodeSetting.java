/*
 * Dialog activity that asks for the local area code and saves it through
 * SettingsMain.SetLocalCode. It may be launched with a "number" extra. In that case, after saving
 * it dials the code joined to the number. Cancel closes the dialog without saving.
 */
package com.galtedex.coshipdialer.settings;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.utils.Utils;

public class AreaCodeSetting  extends Activity implements android.view.View.OnClickListener {

	TextView title;
	TextView tip;
	EditText areacode;
	Button cancel;
	Button done;
	
	String number ="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_done_cancel);
		
		// Without extras, number stays empty and Done only saves the code.
		number = getIntent().getExtras()==null? "" : 
				getIntent().getExtras().getString("number", "");
		Log.d("areacode", "areacode=="+number);
		title =(TextView) findViewById(R.id.dialog_title);
		title.setText(R.string.set_areacode);
		tip =(TextView) findViewById(R.id.dialog_text);
		tip.setText(R.string.set_areacode_text);
		tip.setVisibility(View.VISIBLE);
		areacode =(EditText) findViewById(R.id.dialog_edit);
		areacode.setVisibility(View.VISIBLE);
		// Restricts input to digits, so the check in onClick only has to look at the leading
		// digit.
		areacode.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		cancel =(Button) findViewById(R.id.dialog_cancel);
		done =(Button) findViewById(R.id.dialog_done);
		cancel.setOnClickListener(this);
		done.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_cancel:
			finish();
			break;
		case R.id.dialog_done:
			String code = areacode.getText().toString();
			if (TextUtils.isEmpty(code)) {
				Toast.makeText(this, R.string.not_null, Toast.LENGTH_SHORT).show();
			} else if(code.indexOf("0")!=0){
				Toast.makeText(this, R.string.local_areacode_error, Toast.LENGTH_SHORT).show();
			} else {
				SettingsMain.SetLocalCode(code);
				if (!TextUtils.isEmpty(number)) {
					// The code is prefixed directly, so code "010" and number "123" dial "010123".
					Utils.startCallActivity(this, code+number);
				}
				finish();
			}
			break;
		}
	}
	

}
