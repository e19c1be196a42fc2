package com.galtedex.coshipdialer.settings;

import android.os.Bundle;
import android.widget.TextView;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.packet.PacketAccountLoginInfo;
import com.galtedex.coshipdialer.utils.NetUtils;

/**
 * Sets a first password for an account logged in through a third party, which has none yet.
 */
public class AccountActivity extends EditPassword {

	TextView mAccountText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAccountText = (TextView) findViewById(R.id.account_text);
		PacketAccountLoginInfo info = NetUtils.getAccountLoginInfo();
		if (info != null && info.lAccount != -1) {
			mAccountText.setText(getString(R.string.ecall_id_text) + info.lAccount);
		}
	}

	@Override
	int layout() {
		return R.layout.account_activity;
	}
}
