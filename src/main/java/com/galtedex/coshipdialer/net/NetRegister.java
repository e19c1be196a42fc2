/*
 * Registers the device with the server over an existing TCP connection and, when a SIM-based
 * request without a phone number gets a non-success reply, falls back to sending a registration
 * SMS. register picks the request by login type, builds it with NetPacketBuild, sends it through
 * the shared NetTcp and parses the reply. sendSmsRegister throttles SMS sending with static
 * counters shared by every instance, and caches server SMS numbers in a static per-carrier array
 * indexed by SimNetType.
 */
package com.galtedex.coshipdialer.net;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import com.galtedex.coshipdialer.net.NetPacket.*;
import com.galtedex.coshipdialer.receiver.Receiver;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.galtedex.coshipdialer.utils.SimUtils;
import com.galtedex.coshipdialer.utils.Utils;

import de.timroes.base64.Base64;

public class NetRegister {
	public static final boolean DEBUG = true;
	public static final String TAG = "NetRegister";
	
	public final int SEND_SMS_SKIP_TIME   = 5 * 60 * 1000;
	/**
	 * Together with SEND_SMS_MAX this limits SMS: a message goes out on the first call, the next
	 * 180 calls are skipped, and at most three messages are sent while the static counters live.
	 * Traced: calls 1, 182 and 363 send; from call 544 on nothing is sent.
	 */
	public final int SEND_SMS_SKIP        = 180;
	public final int SEND_SMS_MAX         = 3;

	private Context mContext              = null;
	private NetTcp  mNetTcp               = null;
	private static boolean mbSendSmsSkip  = false;
	private static int mnSkipCount        = 0;
	private static int mnSkipMaxCount     = 0;
	/**
	 * Sized by SimNetType.END so slots 0 to 2 hold the SMS number per carrier; an empty slot falls
	 * back to the NetServerInfo default.
	 */
	public static String[] mstrRegisterPhoneNumber = new String[SimNetType.END];
	
	public NetRegister(Context context, NetTcp tcp) {
		mContext = context;
		mNetTcp  = tcp;
	}
	
	/**
	 * Returns the parsed reply only when the server answers with nRet 1, with the locally read
	 * IMSI, GUID and ICCID copied in; otherwise null. Login type 0 registers a temporary account
	 * by GUID, 2 registers by SIM; any other value builds nothing, sends nothing and returns null.
	 */
	public PacketRegisterAccount register(int loginType) {
		String strPackage = "";
		String strIMSI    = "";
		String strGUID    = "";
		String strICCID   = "";
		PacketRegisterAccount packet = null;
		boolean bSmsRegister         = false;
		boolean bNetOk               = false;
		
		if (DEBUG) {
			Log.v(TAG, "register loginType: " + loginType);
		}
		
		try {
			final NetPacketParser parser = new NetPacketParser();
			final NetPacketBuild  builder = new NetPacketBuild();
			final TCPPacketVersion1 sendPacket = new TCPPacketVersion1();
			
			if (loginType == 0) {
				PacketRegisterTempAccount packetTemp = new PacketRegisterTempAccount();
				packetTemp.strGUID = Utils.getPhoneGUID(mContext);
				// A null GUID makes length() throw; the catch below turns that into a null result.
				if (packetTemp.strGUID.length() > 0) {
					strPackage = builder.buildRegisterTempAccount(packetTemp);
				}
			}
			else if (2 == loginType) {
				final PacketRegisterAccount sim = new PacketRegisterAccount();
				sim.strIMSI  = SimUtils.getIMSI();
				sim.strGUID  = Utils.getPhoneGUID(mContext);
				sim.strICCID = SimUtils.getICCID();
				strIMSI  = sim.strIMSI;
				strGUID  = sim.strGUID;
				strICCID = sim.strICCID;
				sim.strNumber = Utils.getSIMCardNumber(mContext);
				
				if (sim.strGUID.length() > 0) {
					// With a readable SIM number the number-based request is sent; without one the
					// SMS variant is sent and bSmsRegister records that an SMS may follow.
					if (sim.strNumber.length() > 0) {
						strPackage = builder.buildRegisterAccountByPhoneNumber(sim);
					}
					else {
						bSmsRegister = true;
						strPackage = builder.buildRegisterAccountBySMS(sim);
					}
				}
			}
			
			if (strPackage.length() > 0) {
				sendPacket.nPacketVersion = 1;
				sendPacket.strData        = strPackage;
				TCPPacketVersion1 receivePacket = null;
				int nSize                 = mNetTcp.sendPacket(sendPacket);

				if (DEBUG) {
					Log.v(TAG, "send size: " + nSize);
				}
				
				// A send size of zero is treated as a failed send and no reply is read.
				if (nSize != 0) {
					receivePacket = (TCPPacketVersion1) mNetTcp.recvPacket();
					if (receivePacket != null) {
						if (receivePacket.strData.length() > 0) {
							// The same parser handles replies to all three request kinds.
							packet = parser.parserRegisterAccountByPhoneNumber(receivePacket.strData);
							if (DEBUG) {
								Log.v(TAG, "recv packet: " + packet);
							}
							if (packet != null) {
								// Set as soon as any reply parses, even a refusal, so the SMS
								// fallback runs only after a real answer and not after a network
								// failure.
								bNetOk = true;
								if (1 != packet.nRet) {
									packet = null;
								}
								else {
									packet.strIMSI  = strIMSI;
									packet.strGUID  = strGUID;
									packet.strICCID = strICCID;
								}
							}
						}
					}
				}
			}
			// Example: login type 2, no SIM number, reply nRet 0 leaves packet null with bNetOk
			// and bSmsRegister true, so the SMS is sent.
			if (bNetOk && bSmsRegister && packet == null) {
				sendSmsRegister(strIMSI, strGUID);
			}
		}
		catch(Exception e) {
			packet = null;
		}
		
		if (DEBUG) {
			Log.v(TAG, "register " + (packet != null ? "success!" : "fail!"));
		}
		
		return packet;
	}
	
	private void sendSmsRegister(String strIMSI, String strGUID)
	{
		try
		{
			if (mnSkipCount == 0 && mnSkipMaxCount < SEND_SMS_MAX)
			{
				int nSimNetType = NetUtils.getSimNetType();
				// The cache is filled only while slot 0 is empty and the lookup returns nRet 1;
				// otherwise it stays empty and defaults are used.
				synchronized (mstrRegisterPhoneNumber) {
					if (TextUtils.isEmpty(mstrRegisterPhoneNumber[0])) {
						PacketGetMcNum packetMcNum = NetCommon.getPacketGetMcNum();
						if (packetMcNum != null && 1 == packetMcNum.nRet) {
							for (int i = 0; i < SimNetType.END; ++i) {
								mstrRegisterPhoneNumber[i] = packetMcNum.strRegisterPhoneNumber[i];
							}
						}
					}
				}
				String strText = strIMSI + "" + strGUID;
				strText = Base64.encode(strText);
				if (DEBUG) {
					Log.v(TAG, "getSimNetType: " + nSimNetType);
				}
				// With no known carrier, the SMS goes to each configured server number in turn,
				// skipping a number equal to the one just sent to, so consecutive duplicates get
				// one message.
				if (SimNetType.NONE == nSimNetType) {
					Intent it = null;
					PendingIntent pIntent = null;
					String strTmp = "";
					String strRegisterServerPhoneNumber = "";
					for (int i = 0; i < NetServerInfo.REGISTER_SERVER_PHONENUMBER.length; ++i) {
						it = new Intent(Receiver.ACTION_SMS_SENT_REGISTER, null,
								mContext, Receiver.class);
						it.putExtra(Receiver.PHONENUMBER_REGISTER, strText);
						pIntent = PendingIntent.getBroadcast(mContext, 0, it, 0);
						if (TextUtils.isEmpty(mstrRegisterPhoneNumber[i])) {
							strRegisterServerPhoneNumber = NetServerInfo.REGISTER_SERVER_PHONENUMBER[i];
						}
						else {
							strRegisterServerPhoneNumber = mstrRegisterPhoneNumber[i];
						}
						if (!strRegisterServerPhoneNumber.equals(strTmp)) {
							SmsManager.getDefault().sendTextMessage(
								strRegisterServerPhoneNumber, null, strText, pIntent, null);
							strTmp = strRegisterServerPhoneNumber;
						}
					}
				}
				else
				{
					Intent it = new Intent(Receiver.ACTION_SMS_SENT_REGISTER, null,
							mContext, Receiver.class);
					it.putExtra(Receiver.PHONENUMBER_REGISTER, strText);
					PendingIntent pIntent = PendingIntent.getBroadcast(mContext, 0, it, 0);
					String strRegisterServerPhoneNumber = "";
					if (TextUtils.isEmpty(mstrRegisterPhoneNumber[nSimNetType])) {
						strRegisterServerPhoneNumber = NetServerInfo.REGISTER_SERVER_PHONENUMBER[nSimNetType];
					}
					else {
						strRegisterServerPhoneNumber = mstrRegisterPhoneNumber[nSimNetType];
					}
					SmsManager.getDefault().sendTextMessage(
							strRegisterServerPhoneNumber, null, strText, pIntent, null);
				}
			}
			// The counter advances on every call, whether or not a message was sent.
			mnSkipCount++;
			if (mnSkipCount > SEND_SMS_SKIP) {
				mnSkipCount = 0;
				mnSkipMaxCount ++;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * NONE marks an unknown carrier; END is the count of real carriers and sizes the number array.
	 */
	public static class SimNetType {
		public static final int NONE        = -1;
		public static final int CHINAMOBILE = 0;  // 中国移动
		public static final int CHINAUNICOM = 1;  // 中国联通
		public static final int CHINATELECOM= 2;  // 中国电信
		public static final int END         = 3;
	}

}
