/*
 * Queues register and unregister requests for service callbacks and applies them on one background
 * thread once the network service is bound. register appends a request under the list lock and
 * starts a worker if none is counted as running. The worker takes one request per pass, calls the
 * matching service method by callback type, and sleeps one second between passes. When the queue
 * is empty after a pass the worker lowers the thread counter and ends, so the next register call
 * starts a new one.
 */
package com.galtedex.coshipdialer.net;

import android.os.IInterface;
import android.util.Log;

import com.galtedex.coshipdialer.callback.IAccountStateCallback;
import com.galtedex.coshipdialer.callback.IAppUpdateCallback;
import com.galtedex.coshipdialer.callback.IContactInfoCallback;
import com.galtedex.coshipdialer.callback.IFileDownloadCallback;
import com.galtedex.coshipdialer.callback.ILoginStateCallback;
import com.galtedex.coshipdialer.callback.IMessageCallback;
import com.galtedex.coshipdialer.callback.IPreProcessCallFlowCallback;
import com.galtedex.coshipdialer.service.INetService;
import com.galtedex.coshipdialer.utils.NetUtils;

import java.util.ArrayList;

/**
 * 回调注册队列，由后台线程每隔一秒处理一次
 */
public class NetRegisterCallback {
	public static final String TAG     = "NetRegisterCallback";
	public static final int    THREAD_COUNT = 1;
	
	/**
	 * Guards both the queue and mnRegisterThreadCounter; every change to either happens inside a
	 * synchronized block on this list.
	 */
	private static ArrayList<InterfaceInfo> mListRegisterCallback = new ArrayList<InterfaceInfo>();
	private static int mnRegisterThreadCounter                    = 0; 
	/**
	 * volatile so the worker sees exit() without taking the lock.
	 */
	private static volatile boolean mbWork                        = true;
	
	public static void exit() {
		// A running worker stops at its next loop check; nothing in this class sets the flag back
		// to true.
		mbWork = false;
	}
	
	public static void registerCallback(IInterface interfaceImpl) {
		register(interfaceImpl, true);
	}
	
	public static void unregisterCallback(IInterface interfaceImpl) {
		register(interfaceImpl, false);
	}
	/**
	 * 添加回调对象
	 */
	public static void register(IInterface interfaceImpl, boolean bRegister) {
		synchronized(mListRegisterCallback) {
			InterfaceInfo info = new InterfaceInfo();
			info.iInterface = interfaceImpl;
			info.bRegister  = bRegister;
			// Each call queues its own entry, so registering and then unregistering one object are
			// applied in that order, at least a second apart.
			mListRegisterCallback.add(info);
			// The counter is checked under the same lock the worker holds for its empty check
			// before decrementing, so a new request is either picked up by the running worker or
			// starts a new one.
			if (mnRegisterThreadCounter < THREAD_COUNT) {
				(new Thread() {
					@Override
					public void run() {
						registerWork();
					}
				}).start();
				mnRegisterThreadCounter ++;
			}
		}
	}
	/**
	 * 注册工作方法
	 */
	private static void registerWork() {
		while(mbWork) {
			try {
				InterfaceInfo info = null;
				INetService service = NetUtils.getApplication().getService();
				// Until the service is bound, requests stay queued and the loop retries every
				// second.
				if (service != null) {
					synchronized(mListRegisterCallback) {
						if (mListRegisterCallback.size() > 0) {
							info = mListRegisterCallback.get(0);
							// The request is removed before dispatch, so one whose service call
							// throws is not retried.
							mListRegisterCallback.remove(0);
						}
					}
					if (info != null) {
						// The first matching type wins, so an object implementing several callback
						// interfaces is handled only for the first in this chain; an object
						// matching none is dequeued and dropped.
						if (info.iInterface instanceof IAccountStateCallback) {
							if (info.bRegister) {
								service.registerAccountStateCallback((IAccountStateCallback)info.iInterface);
							}
							else {
								service.unregisterAccountStateCallback((IAccountStateCallback)info.iInterface);
							}
						}
						else if (info.iInterface instanceof IMessageCallback) {
							if (info.bRegister) {
								service.registerMessageCallback((IMessageCallback)info.iInterface);
							}
							else {
								service.unregisterMessageCallback((IMessageCallback)info.iInterface);
							}
						}
						else if (info.iInterface instanceof IFileDownloadCallback) {
							if (info.bRegister) {
								service.registerFileDownloadCallback((IFileDownloadCallback)info.iInterface);
							}
							else {
								service.unregisterFileDownloadCallback((IFileDownloadCallback)info.iInterface);
							}
						}
						else if (info.iInterface instanceof IAppUpdateCallback) {
							if (info.bRegister) {
								service.registerAppUpdateCallback((IAppUpdateCallback)info.iInterface);
							}
							else {
								service.unregisterAppUpdateCallback((IAppUpdateCallback)info.iInterface);
							}
						}
						else if (info.iInterface instanceof IContactInfoCallback) {
							if (info.bRegister) {
								service.registerContactInfoCallback((IContactInfoCallback)info.iInterface);
							}
							else {
								service.unregisterContactInfoCallback((IContactInfoCallback)info.iInterface);
							}
						}
						else if (info.iInterface instanceof ILoginStateCallback) {
							if (info.bRegister) {
								service.registerLoginStateCallback((ILoginStateCallback)info.iInterface);
							}
							else {
								service.unregisterLoginStateCallback((ILoginStateCallback)info.iInterface);
							}
						}
						else if (info.iInterface instanceof IPreProcessCallFlowCallback) {
							if (info.bRegister) {
								service.registerPreProcessCallFlowCallback((IPreProcessCallFlowCallback)info.iInterface);
							}
							else {
								service.unregisterPreProcessCallFlowCallback((IPreProcessCallFlowCallback)info.iInterface);
							}
						}
					}
					synchronized(mListRegisterCallback) {
						if (mListRegisterCallback.size() <= 0) {
							mnRegisterThreadCounter --;
							break;
						}
					}
				}
				else {
					Log.v(TAG, "wait service bind!");
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			try      { Thread.sleep(1000); }
			catch(Exception e) { }
		}
	}
	
	private static class InterfaceInfo {
		public IInterface iInterface = null;
		public boolean    bRegister  = true; 
	}
}
