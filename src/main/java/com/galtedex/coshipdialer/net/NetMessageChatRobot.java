/*
 * Queues chat text for a robot service and sends it on background workers, then reports the result
 * and posts the reply back through the context, which must be a NetService. sendMessage appends to
 * a FIFO list and starts a send worker when fewer than THREAD_COUNT are live. Each send worker
 * takes one message per pass, calls NetCommon.SendMsgToRobot and passes a 0 or 1 state to
 * stateMessage. stateMessage feeds a second FIFO list drained by its own worker pool. Each list's
 * lock also guards that pool's counter, and exit() stops both pools at their next check.
 */
package com.galtedex.coshipdialer.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galtedex.coshipdialer.packet.PacketMessage;
import com.galtedex.coshipdialer.packet.PacketMessageState;
import com.galtedex.coshipdialer.phone.LinphoneManager;
import com.galtedex.coshipdialer.service.NetService;

import java.util.ArrayList;

public class NetMessageChatRobot {

	public final String TAG = "NetMessageChatRobot";
	public static final boolean DEBUG = true;

	public static final int ADDRESS_NUM = 888;

	/**
	 * Caps live workers per pool; e.g. with 10 send workers live, an 11th message is only queued
	 * and one of those 10 sends it later.
	 */
	private static final int THREAD_COUNT = 10;

	/**
	 * Index 0 is the head; every read, removal and counter change for a pool happens under that
	 * pool's list lock.
	 */
	private ArrayList<PacketMessage> mlistSendMessageInfo = null;
	private ArrayList<PacketMessageState> mlistPacketMessageState = null;

	private Context mContext = null;
	/**
	 * Incremented under the list lock when a worker starts and decremented on each exit path, so
	 * it tracks how many workers of that pool are alive.
	 */
	private int mnSendThreadCounter = 0;
	private int mnStateThreadCounter = 0;

	/**
	 * Workers loop only while this is true. It starts false, so run() must be called before
	 * sendMessage; otherwise a new worker returns at once.
	 */
	private volatile boolean mbWork = false;

	public NetMessageChatRobot(Context mContext) {
		super();
		this.mContext = mContext;

		mlistSendMessageInfo = new ArrayList<PacketMessage>();
		mlistPacketMessageState = new ArrayList<PacketMessageState>();
	}

	public void exit() {
		mbWork = false;
	}

	public void run() {
		mbWork = true;
	}

	/**
	 * Always returns 0, and the message is queued even when no new worker is started.
	 */
	public int sendMessage(PacketMessage packetMessage) {
		synchronized (mlistSendMessageInfo) {
			mlistSendMessageInfo.add(packetMessage);
			if (mnSendThreadCounter < THREAD_COUNT) {
				// create send thread
				Thread threadItem = new Thread() {
					public void run() {
						sendWork();
					}
				};
				threadItem.start();
				mnSendThreadCounter++;
			} else {
				if (DEBUG) {
					Log.i(TAG, "[sendMessage]sending msg exceed send thread");
				}
			}
		}

		return 0;
	}

	private void stateMessage(int nMessageState, String strMessageID) {
		PacketMessageState packetMessageState = new PacketMessageState();
		packetMessageState.nMessageState = nMessageState;
		packetMessageState.strMessageID = strMessageID;
		stateMessage(packetMessageState);
	}

	/**
	 * Same pattern as sendMessage, but nothing is logged when the pool is full.
	 */
	private int stateMessage(PacketMessageState packetMessageState) {
		synchronized (mlistPacketMessageState) {
			mlistPacketMessageState.add(packetMessageState);
			if (mnStateThreadCounter < THREAD_COUNT) {
				// create state thread
				Thread threadItem = new Thread() {
					public void run() {
						stateWork();
					}
				};
				threadItem.start();
				mnStateThreadCounter++;
			}
		}
		return 0;
	}

	private void sendWork() {
		// 循环方式发送消息
		String strResponse = "";
		NetLogin.LoginInfo loginInfo = null;
		PacketMessage responsePacketMessage = null;
		// Each pass handles at most one message and then sleeps one second, so ten workers send at
		// most about ten messages per second.
		while (true) {
			synchronized (mlistSendMessageInfo) {
				if (!mbWork) {
					mnSendThreadCounter--;
					break;
				}
			}
			try {
				// 取出要发送的包
				PacketMessage packetMessage = null;
				// The check and the removal share one lock, so no two workers take the same
				// message.
				synchronized (mlistSendMessageInfo) {
					if (mlistSendMessageInfo.size() > 0) {
						packetMessage = mlistSendMessageInfo.get(0);
						mlistSendMessageInfo.remove(0);
					}
				}

				// Null means the list was empty or held a null entry; in the second case the
				// worker loops again at once without sleeping.
				if (packetMessage == null) {
					if (DEBUG) {
						Log.i(TAG, "[sendWork]error, packetMessage is null");
					}
					synchronized (mlistSendMessageInfo) {
						if (mlistSendMessageInfo.size() <= 0) {
							mnSendThreadCounter--;
							break;
						}
					}
					continue;
				}

				// 网络没准备好时
				// message state 1: send failed, 0: send succeeded
				if (!NetService.isReady() || !LinphoneManager.getLc().isNetworkReachable()) {
					stateMessage(1, packetMessage.strMessageID);
				} else if (11 != packetMessage.nMessageType) {
					// only message type 11 is handled by the robot
					if (DEBUG) {
						Log.i(TAG, "[sendWork]sending msg type is error, type=" + packetMessage.nMessageType);
					}
				} else {
					strResponse = "";
					loginInfo = ((NetService) mContext).callGetLoginInfo();
					// When not logged in, strResponse stays empty and the message is reported as
					// failed.
					if (loginInfo != null && loginInfo.bLogin) {
						strResponse = NetCommon.SendMsgToRobot(loginInfo.lAccount, packetMessage.strText);
					}
					if (TextUtils.isEmpty(strResponse)) {
						stateMessage(1, packetMessage.strMessageID);
					} else {
						stateMessage(0, packetMessage.strMessageID);
						// send success
						responsePacketMessage = new PacketMessage();
						responsePacketMessage.lAccount = packetMessage.lAccount;
						responsePacketMessage.strPhoneNumber = packetMessage.strPhoneNumber;
						responsePacketMessage.lMessageTime = System.currentTimeMillis();
						responsePacketMessage.nMessageType = 11;
						responsePacketMessage.strText = strResponse;
						((NetService) mContext).onNewMessage(responsePacketMessage);
					}
				}

				// 检测待发的包
				synchronized (mlistSendMessageInfo) {
					// Exit and decrement happen under the same lock sendMessage uses, so a message
					// added right after this starts a fresh worker.
					if (mlistSendMessageInfo.size() <= 0) {
						mnSendThreadCounter--;
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 延时1秒
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Sends state updates in queue order, one per pass, and skips null entries.
	 */
	private void stateWork() {
		while (true) {
			synchronized (mlistPacketMessageState) {
				if (!mbWork) {
					mnStateThreadCounter--;
					break;
				}
			}
			try {
				// 取出要回调的包
				PacketMessageState packetMessageState = null;
				synchronized (mlistPacketMessageState) {
					if (mlistPacketMessageState.size() > 0) {
						packetMessageState = mlistPacketMessageState.get(0);
						mlistPacketMessageState.remove(0);
					}
				}

				// 回调发送状态
				if (packetMessageState != null) {
					((NetService) mContext).onMessageSendStateChanged(packetMessageState);
				}

				synchronized (mlistPacketMessageState) {
					if (mlistPacketMessageState.size() <= 0) {
						mnStateThreadCounter--;
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 延时1秒
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}

		}
	}

}
