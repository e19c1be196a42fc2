package com.galtedex.coshipdialer.pay.alipay;

import android.content.Context;
import android.util.Log;

import com.galtedex.coshipdialer.pay.PayNetUtils;
import com.galtedex.coshipdialer.pay.PaySureActivity;
import com.gallavio.android.Constants;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Builds Alipay order strings and hands paid orders to the pay server.
 */
public class AliPayUtil {

	private static final String TAG = "AliPayUtil";

	/** The merchant's Alipay partner and seller ids. */
	private static final String PARTNER = "YOUR_PARTNER_ID";
	private static final String SELLER = "YOUR_SELLER_ID";

	/**
	 * The order string to sign for one purchase. Its trade number, itemOutTradeNo followed by
	 * the time, becomes PaySureActivity.TRADE_NO_ALI; the pay server's notify address carries
	 * the product and the user to credit.
	 */
	public String getNewOrderInfo(Context context, String itemOutTradeNo, String subject,
			String price, String productId, String userid) {
		String tradeNo = itemOutTradeNo + "_"
				+ new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
		PaySureActivity.TRADE_NO_ALI = tradeNo;
		String notifyUrl = Constants.ORDER_SERVER_URL + "?userid=" + encode(userid)
				+ "&itemnumber=" + encode(productId);

		StringBuilder sb = new StringBuilder();
		sb.append("partner=\"").append(PARTNER);
		sb.append("\"&seller=\"").append(SELLER);
		sb.append("\"&out_trade_no=\"").append(tradeNo);
		sb.append("\"&subject=\"").append(subject);
		sb.append("\"&body=\"").append(subject);
		sb.append("\"&total_fee=\"").append(price);
		sb.append("\"&notify_url=\"").append(encode(notifyUrl));
		sb.append("\"&service=\"mobile.securitypay.pay");
		sb.append("\"&_input_charset=\"UTF-8");
		sb.append("\"&payment_type=\"1");
		sb.append("\"");
		return sb.toString();
	}

	public String getSignType() {
		return "sign_type=\"RSA\"";
	}

	/**
	 * Hands a paid order to the pay server; true when the server answers "success".
	 */
	public static boolean submitOrder(Map<String, String> orderMap) {
		String res = PayNetUtils.getRequest(Constants.ORDER_SERVER_URL_ALIPAY, orderMap);
		Log.v(TAG, "submitOrder: " + res);
		return res != null && "success".equals(res.trim());
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}
}
