/*
 * Retries stored payment orders when a broadcast arrives. onReceive checks the network, reads the
 * current time balance from Constants and the account ID from NetUtils into static fields, opens
 * the "orderdb" database, and then starts a thread that runs run() on this same receiver. run
 * loads every OrderBean and hands each one to dealOrderBean, which submits the order and deletes
 * the record when submission succeeds.
 */
package com.galtedex.coshipdialer.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.galtedex.db.FinalDb;
import android.util.Log;

import com.galtedex.coshipdialer.packet.PacketAccountLoginInfo;
import com.galtedex.coshipdialer.pay.alipay.AliPayUtil;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.gallavio.android.Constants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 自动检测补订单的广播接收类
 * */
public class CheckTimesRecover extends BroadcastReceiver implements Runnable {

	private String Tag = "CheckTimesRecover";
	/**
	 * These static fields are filled in onReceive and then read on the worker thread. A second
	 * broadcast overwrites them for any thread that is still running.
	 */
	private static int currentTimes;
	private static long currentUserid;
	private static FinalDb finalDb;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(Tag, "onReceive==========");

		if (!PayNetUtils.isOpenNetwork(context)) {
			Log.e(Tag, "can't  open Network");
			return;
		}
	
		currentTimes = Constants.currentTimes;
		// -1 means no current time balance, so nothing is retried.
		if(currentTimes == -1) {
			Log.v(Tag, "");
			return;
		}
		
		
		PacketAccountLoginInfo packetAccountLoginInfo = NetUtils
				.getAccountLoginInfo();

		currentUserid = packetAccountLoginInfo.lAccount;
		Log.v(Tag, "currentTimes = " + currentTimes+"      currentUserid = "+currentUserid);
		
		finalDb = FinalDb.create(context, "orderdb");
		// Database and network work runs on a new thread, off the receiver's main-thread callback.
		new Thread(this).start();
	}

	@Override
	public void run() {

		List<OrderBean> orderBeans = finalDb.findAll(OrderBean.class);
		Log.v(Tag, "orderBeans.size() = "+orderBeans.size());
		if (orderBeans == null || orderBeans.isEmpty()) {
			return;
		}

		for (OrderBean orderBean : orderBeans) {
			dealOrderBean(orderBean);
		}

	}

	/**
	 * dealOrderBean
	 * 
	 * @param orderBean
	 */
	private void dealOrderBean(OrderBean orderBean) {
		
		Log.e(Tag, "dealOrderBean()====");
		Map<String, String> orderMap = new HashMap<String, String>();
		orderMap.put("userid", orderBean.getUserid() + "");
		orderMap.put("itemnumber", orderBean.getItemnumber());
		orderMap.put("ordernumber", orderBean.getOrdernumber());
		orderMap.put("total_fee", orderBean.getTotal_fee());

		// 支付宝订单
		if (orderBean.getType() == 1) { 

			// If submission fails, the record is kept, so the next broadcast tries it again.
			if (AliPayUtil.submitOrder(orderMap)) {
				Log.v(Tag, orderBean.getUserid() + "   itemnumber = " + orderBean.getItemnumber()
						+ "ordernumber = " + orderBean.getOrdernumber());
				finalDb.delete(orderBean);
			} else {
				Log.e(Tag, "");
				return;
			}

		} else if (orderBean.getType() == 2) { // 计费订单

			// The order's user ID is a string, so the current ID is turned into text to compare:
			// account 12345 becomes "12345". Orders belonging to another user are kept.
			if (!orderBean.getUserid().equals(currentUserid+"")) {
				Log.e(Tag, "");
				return;
			}

			float oldTimes = orderBean.getOldTimes();

			Log.e(Tag,"oldTime =="+ oldTimes);
			// Records older than a 150-unit gap are dropped without a request. For example, with
			// currentTimes 400 and oldTimes 200, the gap is 200, which is at least 150, so the
			// order is deleted.
			if (currentTimes - oldTimes >= 1.5 * 100.0) {
				Log.e(Tag, "");
				finalDb.delete(orderBean);
			} else {
				String res = PayNetUtils.getRequest("", orderMap);
				// The record is deleted only when the response text is exactly "success"; any
				// other reply keeps it.
				if ("success".equals(res)) {
					Log.v(Tag, orderBean.getUserid() + "   itemnumber = " + orderBean.getItemnumber()
							+ "ordernumber = " + orderBean.getOrdernumber());
					finalDb.delete(orderBean);
				}else {
					Log.e(Tag, "");
				}
			}
		}
	}

}
