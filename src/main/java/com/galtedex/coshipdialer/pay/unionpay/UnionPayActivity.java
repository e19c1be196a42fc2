package com.galtedex.coshipdialer.pay.unionpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.galtedex.coshipdialer.pay.PayNetUtils;
import com.galtedex.coshipdialer.pay.PaySureActivity;
import com.gallavio.android.Constants;
import com.unionpay.UPPayAssistEx;

import java.util.HashMap;
import java.util.Map;

/**
 * A UnionPay purchase: asks the pay server for the transaction number (tn) of the order set
 * with setParamter, starts the UnionPay plugin with it and reads the plugin's "pay_result".
 * Each outcome reaches eventCallBack with one of PaySureActivity's EVENT_ codes.
 */
public abstract class UnionPayActivity extends Activity {

	private static final String TAG = "UnionPayActivity";

	private final Handler mTnHandler = new Handler();
	private Map<String, String> mParamter = new HashMap<String, String>();

	/**
	 * The order posted with the tn request.
	 */
	public void setParamter(Map<String, String> paramter) {
		mParamter = paramter;
	}

	/**
	 * Requests the tn off the main thread, between onstartTn and endTn, then starts the plugin.
	 */
	public void initPayParameter() {
		if (!PayNetUtils.isOpenNetwork(this)) {
			eventCallBack(PaySureActivity.EVENT_ENTWORK_DISABLE);
			return;
		}
		onstartTn();
		final Map<String, String> paramter = mParamter;
		new Thread() {
			@Override
			public void run() {
				final String tn = PayNetUtils.getRequest(Constants.TN_URL_01, paramter);
				mTnHandler.post(new Runnable() {
					@Override
					public void run() {
						endTn();
						startPay(tn == null ? "" : tn.trim());
					}
				});
			}
		}.start();
	}

	private void startPay(String tn) {
		Log.v(TAG, "tn = " + tn);
		if (TextUtils.isEmpty(tn)) {
			eventCallBack(PaySureActivity.EVENT_GET_TN_FAILE);
		} else if (!TextUtils.isDigitsOnly(tn)) {
			eventCallBack(PaySureActivity.EVENT_GET_TN_WRONGFUL);
		} else {
			PaySureActivity.TRADE_NO_UNION = tn;
			doStartUnionPayPlugin(this, tn, Constants.mMode);
		}
	}

	public abstract void doStartUnionPayPlugin(Activity activity, String tn, String mode);

	public abstract void eventCallBack(int code);

	public abstract void onstartTn();

	public abstract void endTn();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != UPPayAssistEx.REQUEST_CODE || data == null) {
			return;
		}
		String payResult = data.getStringExtra("pay_result");
		Log.v(TAG, "pay_result = " + payResult);
		if ("success".equalsIgnoreCase(payResult)) {
			eventCallBack(PaySureActivity.EVENT_PAY_SUCCESS);
		} else if ("fail".equalsIgnoreCase(payResult)) {
			eventCallBack(PaySureActivity.EVENT_PAY_FAILE);
		} else if ("cancel".equalsIgnoreCase(payResult)) {
			eventCallBack(PaySureActivity.EVENT_PAY_CANCEL);
		} else {
			eventCallBack(PaySureActivity.EVENT_PAY_EXCEPTION);
		}
	}
}
