/*
 * Static client calls from the dialer to its backend servers. Each method builds request
 * parameters, sends them, parses the reply with NetPacketParser and turns most failures into a
 * sentinel such as null, false or -1. Most HTTP calls post an acct/token map through NetHttp and
 * keep the first reply line of two or more characters. The numbered queries go through
 * serverQuery, which picks an endpoint from QUERY_NAME by index, adds the system language and
 * drops any packet whose nRet is not 1. Phone checks, password reset, SMS registration and carrier
 * messages instead open a TCP connection per call, send a version 1 packet and disconnect in a
 * finally block. Calls share no state beyond the static fields, so they may run in any order, and
 * each blocks on network I/O.
 */
package com.galtedex.coshipdialer.net;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.galtedex.coshipdialer.net.NetPacket.PacketAccountBase;
import com.galtedex.coshipdialer.net.NetPacket.PacketAccountId;
import com.galtedex.coshipdialer.net.NetPacket.PacketAccountInfo;
import com.galtedex.coshipdialer.net.NetPacket.PacketAdvertisementVersion;
import com.galtedex.coshipdialer.net.NetPacket.PacketApplicationServerVersion;
import com.galtedex.coshipdialer.net.NetPacket.PacketAvailTime;
import com.galtedex.coshipdialer.net.NetPacket.PacketBase;
import com.galtedex.coshipdialer.net.NetPacket.PacketCheckPhoneNumber;
import com.galtedex.coshipdialer.net.NetPacket.PacketContactInfo;
import com.galtedex.coshipdialer.net.NetPacket.PacketDownPhoto;
import com.galtedex.coshipdialer.net.NetPacket.PacketDownSpace;
import com.galtedex.coshipdialer.net.NetPacket.PacketGetADData;
import com.galtedex.coshipdialer.net.NetPacket.PacketGetApplver;
import com.galtedex.coshipdialer.net.NetPacket.PacketGetMcNum;
import com.galtedex.coshipdialer.net.NetPacket.PacketGetPwdStatus;
import com.galtedex.coshipdialer.net.NetPacket.PacketModifyPwd;
import com.galtedex.coshipdialer.net.NetPacket.PacketQuyNumEx;
import com.galtedex.coshipdialer.net.NetPacket.PacketQuyStatus;
import com.galtedex.coshipdialer.net.NetPacket.PacketQuybvInfo;
import com.galtedex.coshipdialer.net.NetPacket.PacketQuyuvInfo;
import com.galtedex.coshipdialer.net.NetPacket.PacketQuyvInfo;
import com.galtedex.coshipdialer.net.NetPacket.PacketSendFileToServer;
import com.galtedex.coshipdialer.net.NetPacket.PacketServerContactVersion;
import com.galtedex.coshipdialer.net.NetPacket.PacketSetPwd;
import com.galtedex.coshipdialer.net.NetPacket.PacketSigninStatus;
import com.galtedex.coshipdialer.net.NetPacket.PacketUpSpace;
import com.galtedex.coshipdialer.net.NetPacket.PacketWeatherData;
import com.galtedex.coshipdialer.net.NetPacket.ParamBase;
import com.galtedex.coshipdialer.net.NetPacket.ParamCheckPhoneNumber;
import com.galtedex.coshipdialer.net.NetPacket.ParamRegisterAccountBySMS;
import com.galtedex.coshipdialer.net.NetPacket.ParamResetPassword;
import com.galtedex.coshipdialer.net.NetPacket.ParserResetPassword;
import com.galtedex.coshipdialer.net.NetPacket.TCPPacketVersion1;
import com.galtedex.coshipdialer.packet.PacketApplicationUpgrade;
import com.galtedex.coshipdialer.packet.PacketMessage;
import com.galtedex.coshipdialer.packet.PacketSetSignin;
import com.galtedex.coshipdialer.service.NetService;
import com.galtedex.coshipdialer.utils.FileUtils;
import com.galtedex.coshipdialer.utils.Utils;

import de.timroes.base64.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

/**
 * All members are static, so the class is used without instances and keeps no per-call state
 * between requests.
 */
public class NetCommon{
	/**
	 * Gates stack-trace printing in most catch blocks and the verbose TCP logging. As a true
	 * constant it leaves those branches always active. Several catch blocks print unconditionally
	 * regardless of it.
	 */
	public static final boolean DEBUG = true;
	public static final String TAG = "NetCommon";
	/**
	 * Resolved once when the class is initialised, so it holds the external storage directory as
	 * it was at that moment, not at each later use.
	 */
	public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().toString();
	/**
	 * Not final, so other code may repoint it. getPacketWeatherData reads it on every call, and a
	 * change takes effect on the next request.
	 */
	public static String WEATHER_URL = "http://203.0.113.35:8080/multiBusi/getWeather";
	/**
	 * Also mutable. SendMsgToRobot copies it into a local at the start of each call.
	 */
	public static String ROBOT_URL = "http://chat.example/weixin/robot";

	/**
	 * Integer codes for an account's presence: offline, online or not registered.
	 */
	public static class AccountState{
		public static final int OFFLINE = 0;
		public static final int ONLINE = 1;
		public static final int NOTREGISTER = 2;
	}
	
	/**
	 * Photo size codes sent as the "type" request parameter. getPacketDownPhoto chooses 1 for the
	 * small photo and 2 for the normal one.
	 */
	public static class PhotoType{
		public static final int PHOTO_SMALL = 1;
		public static final int PHOTO_NORMAL = 2;
		public static final int PHOTO_SPACE = 3;
	}
	
	/**
	 * Fetches contact info for a batch of phone numbers. It needs a non-negative account, a
	 * non-empty token and at least one number, otherwise it returns null without any request. A
	 * null token or list throws inside the try and also yields null.
	 */
	public static PacketContactInfo getFullContactInfo(long lAccount, String strToken, ArrayList<String> listPhoneNumber){
		PacketContactInfo packetContactInfo = null;
		String strPhoneNumber = "";
		
		if (lAccount > -1){
			try{
				if (strToken.length() > 0 && listPhoneNumber.size() > 0){
					NetHttp netHttp = new NetHttp();
					HashMap< String, String> hashMapParam = new HashMap<String, String>();
										
					// Joins the numbers with a pipe and no trailing separator, so ["138", "139"]
					// becomes "138|139" and a single number is sent alone.
					for (int i = 0; i < listPhoneNumber.size(); i ++){
						if (0 != i){
							strPhoneNumber += "|";
						}
						strPhoneNumber += listPhoneNumber.get(i);
					}
					
					hashMapParam.put("acct", String.valueOf(lAccount));
					hashMapParam.put("token", strToken);
					hashMapParam.put("num", strPhoneNumber);

					// This sendPost overload returns the raw entity, so this method reads and
					// decodes the body itself.
					HttpEntity httpEntity = netHttp.sendPost(NetServerInfo.FULL_CONTACTINFO_SERVER_URL, hashMapParam);
					if (null != httpEntity) {
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpEntity.getContent(), "UTF-8"));
						String strLine = null;
						// Skips empty and one-character lines and keeps the first line of two or
						// more characters as the whole reply. If the body holds no such line,
						// strLine ends as null and nothing is parsed.
						while ((strLine = bufferedReader.readLine()) != null) {
							strLine.trim();
							if (strLine.length() > 1){
								break;
							}
						}
						
						bufferedReader.close();
						// A null here means no qualifying line arrived, and the method returns
						// null just as on failure.
						if (null != strLine) {
							NetPacketParser netPacketParser = new NetPacketParser();
							packetContactInfo = netPacketParser.parserSendAllPhoneNumber(strLine);
						}
					}
				}	
				
			}catch (Exception e){
				// Any network, I/O or parse failure ends as null, so callers cannot tell a failed
				// request from an empty reply.
				if (DEBUG){
					e.printStackTrace();
				}
				packetContactInfo = null;
			}
		}
		return packetContactInfo;
	}
	
	/**
	 * Sends only the changes to the server's contact list. At least one of the two lists must be
	 * non-null and non-empty and the token must be non-empty, but either list alone may be null.
	 */
	public static PacketContactInfo getIncrementContactInfo(long lAccount, String strToken, ArrayList<String> listAddPhoneNumber, ArrayList<String> listDeletePhoneNumber){
		PacketContactInfo packetContactInfo = null;;
		
		if (lAccount > -1){
			try{
				if (strToken.length() > 0 && ((null != listAddPhoneNumber && listAddPhoneNumber.size() > 0) || (null != listDeletePhoneNumber && listDeletePhoneNumber.size() > 0))){
					NetHttp netHttp = new NetHttp();
					HashMap< String, String> hashMapParam = new HashMap<String, String>();
					
					boolean bHasAdd = false;		
					
					StringBuffer stringBuffer = new StringBuffer();
					
					// The operation string holds an "AP*" section of added numbers and a "DP*"
					// section of deleted ones, each pipe-joined. Adds ["1","2"] with deletes ["3"]
					// give "AP*1|2;DP*3". Adds only give "AP*1|2".
					if (null != listAddPhoneNumber && listAddPhoneNumber.size() > 0){
						stringBuffer.append("AP").append("*");
						for (int i = 0; i < listAddPhoneNumber.size(); i ++){
							if (0 != i){
								stringBuffer.append("|");
							}
							stringBuffer.append(listAddPhoneNumber.get(i));
						}
						
						bHasAdd = true;
					}
					
					if (null != listDeletePhoneNumber && listDeletePhoneNumber.size() > 0){
						// The ";" separator is written only when an add section precedes, so a
						// delete-only request such as "DP*3" has no leading separator.
						if (bHasAdd){
							stringBuffer.append(";");
						}
						stringBuffer.append("DP").append("*");
						for (int i = 0; i < listDeletePhoneNumber.size(); i ++){
							if (0 != i){
								stringBuffer.append("|");
							}
							stringBuffer.append(listDeletePhoneNumber.get(i));
						}
					}
					
					String strPhoneNumber = stringBuffer.toString();
					
					hashMapParam.put("acct", String.valueOf(lAccount));
					hashMapParam.put("token", strToken);
					hashMapParam.put("op", strPhoneNumber);
					
					HttpEntity httpEntity = netHttp.sendPost(NetServerInfo.INCREMENT_CONTACTINFO_SERVER_URL, hashMapParam);
					if (null != httpEntity) {
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpEntity.getContent(), "UTF-8"));
						String strLine = null;
						while ((strLine = bufferedReader.readLine()) != null) {
							strLine.trim();
							if (strLine.length() > 1){
								break;
							}
						}
						
						bufferedReader.close();
						if (null != strLine){
							NetPacketParser netPacketParser = new NetPacketParser();
							// The reply is parsed with the same method as the full upload in
							// getFullContactInfo, so both calls return the same packet type.
							packetContactInfo = netPacketParser.parserSendAllPhoneNumber(strLine);
						}
					}
				}
			}catch (Exception e){
				if (DEBUG){
					e.printStackTrace();
				}
				
				packetContactInfo = null;
			}
		}
		
		return packetContactInfo;
	}
	
	/**
	 * Returns the server's contact list version. The result stays -2 when no request is made or no
	 * qualifying reply line arrives, becomes -1 on any exception, and otherwise takes the parsed
	 * version when it is -1 or more.
	 */
	public static int getServerContactVersion(long lAccount, String strToken){
		int nRet = -2;
		
		if (lAccount > -1){
			try{
				if (strToken.length() > 0){
					NetHttp netHttp = new NetHttp();
					HashMap< String, String> hashMapParam = new HashMap<String, String>();
					StringBuffer stringBuffer = new StringBuffer();
					
					hashMapParam.put("acct", String.valueOf(lAccount));
					hashMapParam.put("token", strToken);
					
					HttpEntity httpEntity = netHttp.sendPost(NetServerInfo.CONTACT_VERSION_SERVER_URL, hashMapParam);
					if (null != httpEntity) {
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpEntity.getContent(), "UTF-8"));
						String strLine = null;
						while ((strLine = bufferedReader.readLine()) != null) {
							strLine.trim();
							if (strLine.length() > 1){
								break;
							}
						}
						
						bufferedReader.close();
						if (null != strLine){
							NetPacketParser netPacketParser = new NetPacketParser();
							PacketServerContactVersion packetServerContactVersion = netPacketParser.parserServerContactVersion(strLine);
							// Parsed versions below -1 are ignored, so a parsed -5 leaves -2 while
							// 0 or 7 pass through. A null packet from the parser throws here and
							// ends as -1.
							if (packetServerContactVersion.nContactVersion >= -1){
								nRet = packetServerContactVersion.nContactVersion;
							}
						}
					}
				}
			}catch (Exception e){
				if (DEBUG){
					e.printStackTrace();
				}
				
				nRet = -1;
			}
		}
		
		return nRet;
	}

	/**
	 * 传入电话号码获取相应的账号ID信息
	 * @param lAccount
	 * @param strToken
	 * @param strPhoneNumber
	 * @return
	 */
	public static long getAccountFromServer(long lAccount, String strToken, String strPhoneNumber){
		// Looks up the account id that owns a phone number. Unlike the contact calls, the caller's
		// account and token are not checked and are sent as given. Only the phone number must be
		// non-empty, and a null number throws and returns -1.
		long lRet = -1;
		try{
			if (strPhoneNumber.length() > 0){
				NetHttp netHttp = new NetHttp();
				HashMap< String, String> hashMapParam = new HashMap<String, String>();
				StringBuffer stringBuffer = new StringBuffer();
				
				hashMapParam.put("acct", String.valueOf(lAccount));
				hashMapParam.put("token", strToken);
				hashMapParam.put("num", strPhoneNumber);
				
				HttpEntity httpEntity = netHttp.sendPost(NetServerInfo.SEARCH_ACCOUNT_SERVER_URL, hashMapParam);
				if (null != httpEntity) {
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpEntity.getContent(), "UTF-8"));
					String strLine = null;
					while ((strLine = bufferedReader.readLine()) != null) {
						strLine.trim();
						if (strLine.length() > 1){
							break;
						}
					}

					bufferedReader.close();
					if (null != strLine){
						NetPacketParser netPacketParser = new NetPacketParser();
						PacketAccountId packetAccountId = netPacketParser.parserAccountFromServer(strLine);
						// A missing packet or a negative id leaves -1, so -1 means "no such
						// account" as well as failure.
						if (null != packetAccountId && packetAccountId.lAccount > -1){
							lRet = packetAccountId.lAccount;
						}
					}
				}
			}
		}catch (Exception e){
			if (DEBUG){
				e.printStackTrace();
			}
			
			lRet = -1;
		}
			
		return lRet;
	}
	
	/**
	 * Requests the advertisement version for this device's language and screen size by GET. Both
	 * values must be non-empty, otherwise no request is made and -1 is returned.
	 */
	public static int getAdvertisementVersion(){
		int nRet = -1;
		
		try{
			String strSystemLanguage = Utils.getSystemLanguage();
			String strScreenSize = Utils.getScreenSize();
			
			if(!TextUtils.isEmpty(strSystemLanguage) && !TextUtils.isEmpty(strScreenSize)){
				NetHttp netHttp = new NetHttp();
				HashMap< String, String> hashMapParam = new HashMap<String, String>();
				StringBuffer stringBuffer = new StringBuffer();
				// Builds the query string by hand as "lang=<language>&screen=<size>", in the same
				// key=value&key=value form that serverQuery builds for its GET calls.
				String strParam = "lang=" + strSystemLanguage +"&"+ "screen" +"="+ strScreenSize;
				
				HttpEntity httpEntity = netHttp.sendGet(NetServerInfo.ADVERTISEMENT_VERSION_URL, strParam);
				if (null != httpEntity) {
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpEntity.getContent(), "UTF-8"));
					String strLine = null;
					// Unlike the POST calls, this joins every line of the body, without line
					// breaks, and hands the whole text to the parser as one document.
					while ((strLine = bufferedReader.readLine()) != null) {
						stringBuffer.append(strLine);
					}
					
					bufferedReader.close();
					String strXml = stringBuffer.toString();
					if (strXml.length() > 0){
						NetPacketParser netPacketParser = new NetPacketParser();
						PacketAdvertisementVersion packetAdvertisementVersion = netPacketParser.parserAdvertisementVersion(strXml);
						if (null != packetAdvertisementVersion){
							// Integer.valueOf throws on a non-numeric version string, and the
							// catch turns that into -1. A negative number is also mapped to -1, so
							// every failure reads as -1.
							nRet = Integer.valueOf(packetAdvertisementVersion.strAdvertisementVersion);
							if (nRet < 0){
								nRet = -1;
							}
						}
					}
				}
			}
			
		}catch (Exception e){
			if (DEBUG){
				e.printStackTrace();
			}
			nRet = -1;
		}
		
		return nRet;
	}
	
	/**
	 * 通过userId和areacode获取天气信息
	 * @param account
	 * @param areacode
	 * @return
	 */
	public static PacketWeatherData getPacketWeatherData(long account,String areacode){
		// Fetches weather for an area by GET to WEATHER_URL, with the account sent as userId. It
		// returns null on an empty body, any I/O failure or any missing JSON field. The parameter
		// string is logged before the request and again with any exception.
		String strParam = "";
		PacketWeatherData mPacketWeatherData = null;
		try{
			NetHttp netHttp = new NetHttp();
			StringBuffer stringBuffer = new StringBuffer();
			strParam = "userId=" + account;
			strParam += "&areacode=" + areacode;
			Log.d("WeatherData", strParam);
			HttpEntity httpEntity = netHttp.sendGet(WEATHER_URL, strParam);
			if(httpEntity != null){
				InputStream inputStream = httpEntity.getContent();
				//创建一个Buffer字符串
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				//每次读取的字符串长度，如果为-1，代表全部读取完毕
				int len = 0;
				//创建一个buffer
				byte[] buffer = new byte[1024];
				//在这里就像把buffer都读取完毕
				try {
				// Copies the body in 1 KB chunks until read returns -1. The finally block closes
				// the stream even when a read throws.
				while ((len = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, len);
				}
				} finally {
				//关闭输入流并且将读取的内容转换为字符串
				inputStream.close();
				}
				// Decodes the bytes with the platform default charset, whereas the line-based
				// calls in this class decode as UTF-8.
				String strJson = new String(outputStream.toByteArray());
				if(strJson.length()>0){
				mPacketWeatherData = new PacketWeatherData();				
				// Expects a "retData" object holding city, weather, temp, l_tmp and h_tmp.
				// getString throws when any key is missing, so a partial reply ends as null rather
				// than as a half-filled packet.
				JSONObject weatherJson = new JSONObject(strJson);
				JSONObject retDataWeather = weatherJson.getJSONObject("retData");
				mPacketWeatherData.nCity = retDataWeather.getString("city");
				mPacketWeatherData.nWeather = retDataWeather.getString("weather");
				mPacketWeatherData.nTemp = retDataWeather.getString("temp");
				mPacketWeatherData.nMinTemp = retDataWeather.getString("l_tmp");
				mPacketWeatherData.nMaxTemp = retDataWeather.getString("h_tmp");
				}				
				
			}
		}catch(Exception e){
			Log.e("WeatherData", strParam, e);
			mPacketWeatherData = null;
		}
		return mPacketWeatherData;
	}
	
	/**
	 * Query index 1 of serverQuery, posted with only the account and token.
	 */
	public static PacketQuybvInfo getPacketQuybvInfo (long lAccount, String strToken){
		PacketQuybvInfo packetQuybvInfo = null;
		
		try{
			HashMap< String, String> hashMapParam = new HashMap<String, String>();
				
			hashMapParam.put("acct", String.valueOf(lAccount));
			hashMapParam.put("token", strToken);
			
			// POST with a line response. serverQuery returns null unless nRet is 1, and the cast
			// relies on the parser returning this subclass for index 1.
			packetQuybvInfo = (PacketQuybvInfo) serverQuery(1, hashMapParam, null, false, true);	

		}catch (Exception e){
			packetQuybvInfo = null;
			if (DEBUG){
				e.printStackTrace();
			}
		}
		
		return packetQuybvInfo;
	}
	
	/**
	 * Query index 8. The password string goes in the "pwd" field exactly as passed.
	 */
	public static PacketSetPwd getPacketSetPwd (long lAccount, String strToken, String strPassword){
		PacketSetPwd packet = null;
		
		try{
			HashMap< String, String> hashMapParam = new HashMap<String, String>();
				
			hashMapParam.put("acct", String.valueOf(lAccount));
			hashMapParam.put("token", strToken);
			hashMapParam.put("pwd", strPassword);
			
			packet = (PacketSetPwd) serverQuery(8, hashMapParam, null, false, true);	

		}catch (Exception e){
			packet = null;
			if (DEBUG){
				e.printStackTrace();
			}
		}
		
		return packet;
	}
	
	/**
	 * Query index 9, sending the old and new passwords in separate fields. A null packet means
	 * either failure or a non-1 server code.
	 */
	public static PacketModifyPwd getPacketModifyPwd (long lAccount, String strToken, String strOldPassword, String strNewPassword){
		PacketModifyPwd packet = null;
		
		try{
			HashMap< String, String> hashMapParam = new HashMap<String, String>();
				
			hashMapParam.put("acct", String.valueOf(lAccount));
			hashMapParam.put("token", strToken);
			hashMapParam.put("oldpwd", strOldPassword);
			hashMapParam.put("newpwd", strNewPassword);
			
			packet = (PacketModifyPwd) serverQuery(9, hashMapParam, null, false, true);	

		}catch (Exception e){
			packet = null;
			if (DEBUG){
				e.printStackTrace();
			}
		}
		
		return packet;
	}

	/**
	 * Query index 10, posted with only the account and token.
	 */
	public static PacketGetPwdStatus getPacketGetPwdStatus (long lAccount, String strToken){
		PacketGetPwdStatus packet = null;

		try{
			HashMap< String, String> hashMapParam = new HashMap<String, String>();

			hashMapParam.put("acct", String.valueOf(lAccount));
			hashMapParam.put("token", strToken);

			packet = (PacketGetPwdStatus) serverQuery(10, hashMapParam, null, false, true);

		}catch (Exception e){
			if (DEBUG){
				e.printStackTrace();
			}
			
			packet = null;
		}

		return packet;
	}
	
	/**
	 * Query index 6 by GET, so the only parameter sent is the language. It is the one query called
	 * with false for bResponseLine.
	 */
	public static PacketGetApplver getPacketGetApplver (){
		PacketGetApplver packetGetApplver = null;
		
		try{
			HashMap< String, String> hashMapParam = new HashMap<String, String>();
			// The empty map does not matter because the GET branch of serverQuery never reads it.
			// Only the POST branch requires a non-empty map.
			packetGetApplver = (PacketGetApplver) serverQuery(6, hashMapParam, null, true, false);	

		}catch (Exception e){
			packetGetApplver = null;
			if (DEBUG){
				e.printStackTrace();
			}
		}
		
		return packetGetApplver;
	}
	
	/**
	 * Query index 3, with the account being looked up sent as "id".
	 */
	public static PacketDownSpace getPacketDownSpace (long lAccount, String strToken, long lSearchAccount){
		PacketDownSpace packetDownSpace = null;
		
		try{
			HashMap< String, String> hashMapParam = new HashMap<String, String>();
			
			hashMapParam.put("acct", String.valueOf(lAccount));
			hashMapParam.put("token", strToken);
			hashMapParam.put("id", String.valueOf(lSearchAccount));
			
			packetDownSpace = (PacketDownSpace) serverQuery(3, hashMapParam, null, false, true);	

		}catch (Exception e){
			packetDownSpace = null;
			if (DEBUG){
				e.printStackTrace();
			}
		}
		
		return packetDownSpace;
	}
	
	/**
	 * Query index 11. The caller supplies content already Base64-encoded, and it is sent unchanged
	 * in "space".
	 */
	public static PacketUpSpace getPacketUpSpace (long lAccount, String strToken, String strFileBase64){
		PacketUpSpace packet = null;
		
		try{
			HashMap< String, String> hashMapParam = new HashMap<String, String>();
			
			hashMapParam.put("acct", String.valueOf(lAccount));
			hashMapParam.put("token", strToken);
			hashMapParam.put("space", strFileBase64);
			
			packet = (PacketUpSpace) serverQuery(11, hashMapParam, null, false, true);	

		}catch (Exception e){
			packet = null;
			if (DEBUG){
				e.printStackTrace();
			}
		}
		
		return packet;
	}
	
	/**
	 * Query index 12, posted with only the account and token.
	 */
	public static PacketQuyStatus getPacketGetStatus (long lAccount, String strToken){
		PacketQuyStatus listPacketQuyStatus = null;

		try{
			HashMap< String, String> hashMapParam = new HashMap<String, String>();

			hashMapParam.put("acct", String.valueOf(lAccount));
			hashMapParam.put("token", strToken);

			listPacketQuyStatus = (PacketQuyStatus) serverQuery(12, hashMapParam, null, false, true);

		}catch (Exception e){
			if (DEBUG){
				e.printStackTrace();
			}
				
			listPacketQuyStatus = null;
		}

		return listPacketQuyStatus;
	}
	
	/**
	 * Query index 2, posted with only the account and token.
	 */
	public static PacketQuyuvInfo getPacketQuyuvInfo (long lAccount, String strToken){
		PacketQuyuvInfo packetQuyuvInfo = null;
		
		try{
			HashMap< String, String> hashMapParam = new HashMap<String, String>();
			
			hashMapParam.put("acct", String.valueOf(lAccount));
			hashMapParam.put("token", strToken);
			
			packetQuyuvInfo = (PacketQuyuvInfo) serverQuery(2, hashMapParam, null, false, true);	

		}catch (Exception e){
			packetQuyuvInfo = null;
			if (DEBUG){
				e.printStackTrace();
			}
		}
		
		return packetQuyuvInfo;
	}
	
	/**
	 * Query index 0 by GET with the language and screen size as extra parameters. It is skipped
	 * and returns null when either value is empty.
	 */
	public static PacketGetADData getPacketGetADData(){
		PacketGetADData packetGetADData = null;
		try {
			String strSystemLanguage = Utils.getSystemLanguage();
			String strScreenSize = Utils.getScreenSize();
			
			if(!TextUtils.isEmpty(strSystemLanguage) && !TextUtils.isEmpty(strScreenSize)){
				
				String strParam = "lang="+strSystemLanguage+"&screen="+strScreenSize;
				
				packetGetADData = (PacketGetADData) serverQuery(0, null, strParam, true, true);	
			}			
		} catch (Exception e) {
			packetGetADData = null;
			if (DEBUG){
				e.printStackTrace();
			}
		}
		return packetGetADData;
	}
	
	/**
	 * Query index 5 by GET with an empty extra string, so serverQuery sends only
	 * "lang=<language>".
	 */
	public static PacketGetMcNum getPacketGetMcNum(){
		PacketGetMcNum packetGetMcNum = null;
		try {
			packetGetMcNum = (PacketGetMcNum) serverQuery(5, null, "", true, true);
		} catch (Exception e) {
			packetGetMcNum = null;
			if (DEBUG){
				e.printStackTrace();
			}
		}
		return packetGetMcNum;
	}
	
	/**
	 * Query index 4 with the looked-up account in "id". Its catch prints the stack trace
	 * regardless of DEBUG.
	 */
	public static PacketQuyNumEx getPacketQuyNumEx(long lAccount, String strToken,long lSearchAccount){
		PacketQuyNumEx packetQuyNumEx = null;
		try{
			HashMap< String, String> hashMapParam = new HashMap<String, String>();
			
			hashMapParam.put("acct", String.valueOf(lAccount));
			hashMapParam.put("token", strToken);
			hashMapParam.put("id", String.valueOf(lSearchAccount));
			
			packetQuyNumEx = (PacketQuyNumEx) serverQuery(4, hashMapParam, null, false, true);
		}catch(Exception e){
			packetQuyNumEx = null;
			e.printStackTrace();
		}
		return packetQuyNumEx;
	}
	
	/**
	 * Central dispatcher for the indexed queries. An index outside 0 to 13, or a POST with a null
	 * map, returns null without a request. QUERY_NAME needs an entry for each index used,
	 * otherwise the lookup throws and the result is null.
	 */
	public static PacketBase serverQuery(int nQueryIndex, HashMap< String, String> hashMapParam, String strParam , boolean bSendGet, boolean bResponseLine){
		PacketBase packetBase = null;
		String strRespon = "";
		
		if (nQueryIndex >= 0 && nQueryIndex <= 13 && (bSendGet || null != hashMapParam)){
			try{
				if (bSendGet){
					NetHttp netHttp = new NetHttp();
					
					String strUri = NetServerInfo.ECALL_SERVER_QUERY_ADDRESS + NetServerInfo.ServerQuery.QUERY_NAME[nQueryIndex];
					// Puts the language first: strParam "a=1" becomes "lang=<language>&a=1", and a
					// null or empty strParam gives just "lang=<language>".
					String strNewParam = TextUtils.isEmpty(strParam) ? "" : "&"+strParam;
					strNewParam = "lang=" + Utils.getSystemLanguage() +strNewParam ;
					
					strRespon = netHttp.sendGet(strUri, strNewParam, false);
					
				}else{ 
					// An empty map sends nothing and leaves the response empty, so the result is
					// null.
					if (null != hashMapParam && hashMapParam.size() > 0){
						NetHttp netHttp = new NetHttp();
					 	
						// Writes "lang" into the caller's own map, so the map is changed after the
						// call and any "lang" the caller set is overwritten.
						hashMapParam.put("lang", Utils.getSystemLanguage());
						
						strRespon  = netHttp.sendPost(NetServerInfo.ECALL_SERVER_QUERY_ADDRESS + NetServerInfo.ServerQuery.QUERY_NAME[nQueryIndex], hashMapParam, false);
					}
				}
				
				// An empty response skips parsing. The parser picks the packet type from the same
				// index, which keeps request and reply paired.
				if(!TextUtils.isEmpty(strRespon)){
					NetPacketParser netPacketParser = new NetPacketParser();
					packetBase = netPacketParser.parserResponse(nQueryIndex, strRespon, bResponseLine);
				}
				
				// Any nRet other than 1 is treated as failure, so callers only ever receive
				// successful packets and never see the server's error code.
				if (null != packetBase && 1 != packetBase.nRet){
					packetBase = null;
				}
			}catch(Exception e){
				e.printStackTrace();
				packetBase = null;
			}			
		}
		
		return packetBase;
	}
	
	/**
	 * Reads the server-side application version as a float. It returns -1 when the reply is empty,
	 * the parser gives nothing or anything throws, including a null string from sendGetXml.
	 */
	public static float getApplicationServerVersion(){
		float fRet = -1;
		
		try{
			NetHttp netHttp = new NetHttp();

			String strXml = netHttp.sendGetXml(NetServerInfo.APPLICATION_VERSION_URL, "");
			if (strXml.length() > 0){
				NetPacketParser netPacketParser = new NetPacketParser();
				PacketApplicationServerVersion packetApplicationServerVersion = netPacketParser.parserApplicationServerVersion(strXml);
				if (null != packetApplicationServerVersion){
					fRet = packetApplicationServerVersion.fVersion;
				}
			}
		}catch (Exception e){
			if (DEBUG){
				e.printStackTrace();
			}
			
			fRet = -1;
		}
		
		return fRet;
	}
	
	
	/**
	 * Fetches upgrade info and copies the download URL and description into the packet type used
	 * outside this package. It returns null on an empty reply, a parse miss or any exception.
	 */
	public static PacketApplicationUpgrade getApplicationUpgrade(){
		PacketApplicationUpgrade packetApplicationUpgrade = null;
		
		try{
			NetHttp netHttp = new NetHttp();

			String strXml = netHttp.sendGetXml(NetServerInfo.APPLICATION_UPGRADE_URL, "");
			if (strXml.length() > 0){
				NetPacketParser netPacketParser = new NetPacketParser();
				NetPacket.PacketApplicationUpgrade packetApplicationUpgradeXml = netPacketParser.parserApplicationUpgrade(strXml);

				if (null != packetApplicationUpgradeXml){
					packetApplicationUpgrade = new PacketApplicationUpgrade();
					packetApplicationUpgrade.strUrl = packetApplicationUpgradeXml.strApplicationUrl; 
					// The regex matches a literal backslash followed by n, so a description sent
					// as "Fix\nNew" with a real backslash becomes "Fix", CRLF, "New". A null
					// description throws and returns null.
					packetApplicationUpgrade.strDesc = packetApplicationUpgradeXml.strApplicationDesc.replaceAll("\\\\n", "\r\n"); 		
				}
			}
		}catch (Exception e){
			packetApplicationUpgrade = null;
			if (DEBUG){
				e.printStackTrace();
			}
		}
		
		return packetApplicationUpgrade;
	}
	
	/**
	 * Uploads a file with an optional thumbnail. The caller passes the content, thumbnail and file
	 * name already Base64-encoded, and they are sent unchanged.
	 */
	public static PacketSendFileToServer sendFileToServer(long lAccount, String strToken, String strSmallPictureBase64, String strFileBase64, String strFileNameBase64){
		PacketSendFileToServer packetSendFileToServer = null;

		try{
			NetHttp netHttp = new NetHttp();
			HashMap<String, String> hashMapParam = new HashMap<String, String>();
			
			hashMapParam.put("acct", String.valueOf(lAccount));
			hashMapParam.put("token", strToken);
			hashMapParam.put("fname", strFileNameBase64);
			// An absent thumbnail leaves the "fthumb" field out entirely instead of sending it
			// empty.
			if (!TextUtils.isEmpty(strSmallPictureBase64)){
				hashMapParam.put("fthumb", strSmallPictureBase64);
			}
			hashMapParam.put("fbuf", strFileBase64);

			// This overload returns the reply text directly. With true it is used by the calls
			// that parse a line reply themselves.
			String strLine = netHttp.sendPost(NetServerInfo.SENDFILETOSERVER_URL, hashMapParam, true);
			
			if (null != strLine) {
				NetPacketParser netPacketParser = new NetPacketParser();
				packetSendFileToServer = netPacketParser.parserSendFileToServer(strLine);
				// Replies whose nRet is not 1 become null, the same rule serverQuery applies.
				if (null != packetSendFileToServer && 1 != packetSendFileToServer.nRet){
					packetSendFileToServer = null;
				}
			}
		
		}catch (Exception e){
			packetSendFileToServer = null;
			if (DEBUG){
				e.printStackTrace();
			}
		}
		
		return packetSendFileToServer;
	}
	
	/**
	 * Fetches profile info. A negative lSearchAccount leaves "id" out of the request, and any nRet
	 * other than 1 returns null.
	 */
	public static PacketAccountInfo getAccountInfo(long lAccount, String strToken, long lSearchAccount){
		PacketAccountInfo packetAccountInfo = null;
		
		try{
			NetHttp netHttp = new NetHttp();
			HashMap<String, String> hashMapParam = new HashMap<String, String>();

			hashMapParam.put("acct", String.valueOf(lAccount));
			hashMapParam.put("token", strToken);
			if (lSearchAccount > -1){
				hashMapParam.put("id", String.valueOf(lSearchAccount));
			}
			
			String strLine = netHttp.sendPost(NetServerInfo.GETACCOUNTINFO_URL, hashMapParam, true);
			
			if (null != strLine) {
				NetPacketParser netPacketParser = new NetPacketParser();
				packetAccountInfo = netPacketParser.parserPacketAccountInfo(strLine);
				if (null != packetAccountInfo && 1 != packetAccountInfo.nRet){
					packetAccountInfo = null;
				}
			}
		}catch (Exception e){
			packetAccountInfo = null;
			if (DEBUG){
				e.printStackTrace();
			}
		}
		
		return packetAccountInfo;
	}
	
	/**
	 * 从服务器获取用户图片文件（path)
	 * @param lAccount
	 * @param strToken
	 * @param lSearchAccount
	 * @param bSmallPhoto
	 * @return
	 */
	public static PacketDownPhoto getPacketDownPhoto(long lAccount, String strToken, long lSearchAccount, boolean bSmallPhoto){
		// Query index 7 for a profile photo. "id" is sent only for a non-negative lSearchAccount,
		// and "type" is 1 for small or 2 for normal.
		PacketDownPhoto packetDownPhoto = null;
		
		try{
			HashMap< String, String> hashMapParam = new HashMap<String, String>();
			
			hashMapParam.put("acct", String.valueOf(lAccount));
			hashMapParam.put("token", strToken);
			
			if (lSearchAccount > -1){
				hashMapParam.put("id", String.valueOf(lSearchAccount));
			}
			
			hashMapParam.put("type", String.valueOf(bSmallPhoto ? PhotoType.PHOTO_SMALL : PhotoType.PHOTO_NORMAL));
			
			packetDownPhoto = (PacketDownPhoto) serverQuery(7, hashMapParam, null, false, true);
		}catch (Exception e){
			packetDownPhoto = null;
			if (DEBUG){
				e.printStackTrace();
			}
		}
		
		return packetDownPhoto;
	}

	public static PacketQuyvInfo getPacketQuyvInfo(long lAccount, String strToken, long lSearchAccount){
		PacketQuyvInfo listPacketQuyvInfo =null;

		try{
			HashMap< String, String> hashMapParam = new HashMap<String, String>();

			hashMapParam.put("acct", String.valueOf(lAccount));
			hashMapParam.put("token", strToken);
			// "id" goes out only for a different, non-negative account, so asking about one's own
			// account sends the same request as passing -1.
			if (lSearchAccount > -1 && lAccount != lSearchAccount){
				hashMapParam.put("id", String.valueOf(lSearchAccount));
			}

			// Query index 13. The result is null unless the server's nRet is 1.
			listPacketQuyvInfo = (PacketQuyvInfo) serverQuery(13, hashMapParam, null, false, true);

		}catch (Exception e){
			if (DEBUG){
				e.printStackTrace();
			}
				
			listPacketQuyvInfo = null;
		}

		return listPacketQuyvInfo;
	}
	
	/**
	 * Updates the nickname and mood, each Base64-encoded from the given text. A null argument
	 * throws and the method returns false.
	 */
	public static boolean setAccountText(long lAccount, String strToken, String strNickname, String strMood){
		boolean bRet = false;
		
		try{
			NetHttp netHttp = new NetHttp();
			HashMap< String, String> hashMapParam = new HashMap<String, String>();
			
			hashMapParam.put("acct", String.valueOf(lAccount));
			hashMapParam.put("token", strToken);
			hashMapParam.put("nickname", Base64.encode(strNickname));
			hashMapParam.put("mood", Base64.encode(strMood));
			
			String strLine = netHttp.sendPost(NetServerInfo.SETACCOUNTINFO_URL, hashMapParam, true);
			if (null != strLine) {
				NetPacketParser netPacketParser = new NetPacketParser();
				// The parser reduces the reply to a single success flag, so the server's failure
				// reason is not passed on.
				bRet = netPacketParser.parserPacketResult(strLine);
			}
		}catch (Exception e){
			bRet = false;
			if (DEBUG){
				e.printStackTrace();
			}
		}
		
		return bRet;
	}

	/**
	 * Uploads the profile pictures. Both arguments are file paths, and FileUtils reads and encodes
	 * each file's content before it is posted as "sphoto" and "bphoto".
	 */
	public static boolean setAccountPicture(long lAccount, String strToken, String strPicture, String strSmallPicture){
		boolean bRet = false;
		
		try{
			NetHttp netHttp = new NetHttp();
			HashMap< String, String> hashMapParam = new HashMap<String, String>();
			
			hashMapParam.put("acct", String.valueOf(lAccount));
			hashMapParam.put("token", strToken);
			hashMapParam.put("sphoto", FileUtils.getFileContent4KBase64(strSmallPicture));
			hashMapParam.put("bphoto", FileUtils.getFileContent4KBase64(strPicture));
							
			String strLine = netHttp.sendPost(NetServerInfo.SETACCOUNPICTURE_URL, hashMapParam, true);
			if (null != strLine) {
				NetPacketParser netPacketParser = new NetPacketParser();
				bRet = netPacketParser.parserPacketResult(strLine);
			}
		}catch (Exception e){
			bRet = false;
			if (DEBUG){
				e.printStackTrace();
			}
		}
		
		return bRet;
	}

	/**
	 * Reports the device brand, model and platform version, each Base64-encoded, and returns the
	 * parsed success flag.
	 */
	public static boolean uploadDeviceInfo(long account, String token) {
		boolean bRet = false;
		String strLine = "";
		try {
			NetHttp netHttp = new NetHttp();
			HashMap<String, String> hashMapParam = new HashMap<String, String>();

			hashMapParam.put("acct", String.valueOf(account));
			hashMapParam.put("token", token);
			hashMapParam.put("devbrand", Base64.encode(Utils.getDeviceBrand()));
			hashMapParam.put("devmodel", Base64.encode(Utils.getDeviceModel()));
			hashMapParam.put("sysver", Base64
					.encode(Utils.getPlatformVersion()));

			strLine = netHttp.sendPost(NetServerInfo.UPLOAD_DEVICE_INFO_URL,
					hashMapParam, true);
			if (null != strLine) {
				NetPacketParser netPacketParser = new NetPacketParser();
				bRet = netPacketParser.parserPacketResult(strLine);
			}
		} catch (Exception e) {
			bRet = false;
			e.printStackTrace();
		}
		
		// Logs outside the try, so it also runs after a failure. It then shows an empty string if
		// sending threw, or the received reply if parsing threw.
		if (NetService.TOGGLE_LOG) {
			Log.i("NetLogin", "upload device, recv response = " + strLine);
		}
		
		return bRet;
	}

	/**
	 * 判断手机号码是否已经注册
	 * @param param
	 * @return	PacketBase.nRet=1成功，其它失败
	 */
	public static int getCheckPhoneNumber(ParamCheckPhoneNumber param){
		// Asks over TCP whether a phone number is registered. It returns 1 only when the server's
		// nRet is 1, and -1 for every other code or failure.
		int nRet = -1;
		
		try{
			// TCP query 0. The cast relies on serverQueryTCP returning this type for index 0.
			PacketCheckPhoneNumber packet = (PacketCheckPhoneNumber) serverQueryTCP(0, param);
			if (null != packet && 1 == packet.nRet){
				nRet = packet.nRet;
			}
		}catch (Exception e){
			nRet = -1;
			e.printStackTrace();
		}

		return nRet;
	}
	
	/**
	 * 重设密码
	 * @param param
	 * @return PacketBase.nRet=1成功，其它失败
	 */
	public static int resetPassword(ParamResetPassword param){
		// Resets a password through TCP query 1, with the same 1 or -1 result as the phone check.
		int nRet = -1;
		
		try{
			ParserResetPassword packet = (ParserResetPassword) serverQueryTCP(1, param);
			if (null != packet && 1 == packet.nRet){
				nRet = packet.nRet;
			}
		}catch (Exception e){
			nRet = -1;
			e.printStackTrace();
		}

		return nRet;
	}
	
	/**
	 * 通话短信注册
	 * @param param
	 * @return
	 */
	public static PacketAccountBase registerAccountBySMS(ParamRegisterAccountBySMS param){
		// Registers through TCP query 2. Unlike the two calls above, it returns the packet without
		// checking nRet, so the caller must inspect the result itself.
		PacketAccountBase packet = null;
		
		try{
			packet = (PacketAccountBase) serverQueryTCP(2, param);
		}catch (Exception e){
			packet = null;
			e.printStackTrace();
		}

		return packet;
	}
	
	/**
	 * Performs one TCP request and reply on a fresh connection to the registration server. Only
	 * indices 0 to 2 are handled, and param must be the matching subclass, otherwise the cast
	 * throws and null is returned.
	 */
	public static PacketBase serverQueryTCP(int nQueryIndex, ParamBase param){
		PacketBase packetBase = null;
		String strPackage = "";
		
		if (nQueryIndex >= 0 && nQueryIndex <= 2){
			try{
				NetPacketBuild netPacketBuild = new NetPacketBuild();
				NetPacketParser netPacketParser = new NetPacketParser();
				NetPacket.TCPPacketVersion1 tcpPacketVersion1 = new NetPacket.TCPPacketVersion1();
				// A new connection is made on every call and closed before returning, so nothing
				// is reused between calls.
				NetTcp netTcp = new NetTcp(NetServerInfo.REGISTER_SERVER_IP_ADDRESS, 10000);
				
				if (DEBUG){
					Log.v(TAG, "start server query, index: " + nQueryIndex);
				}
				
				if (netTcp.connect()){
					// The inner try makes disconnect run whenever connect succeeded, whether the
					// exchange finishes or throws.
					try{
					if (DEBUG){
						Log.v(TAG, "connect server success");
					}
					
					// The index selects the builder: 0 checks a phone number, 1 resets a password
					// and 2 registers by SMS. All three start with strGUID and strPhoneNumber.
					switch (nQueryIndex) {
						case 0:
							strPackage = netPacketBuild.buildCheckPhoneNumber(((ParamCheckPhoneNumber)param).strGUID, ((ParamCheckPhoneNumber)param).strPhoneNumber);
							break;
							
						case 1:
							strPackage = netPacketBuild.buildResetPassword(((ParamResetPassword)param).strGUID, ((ParamResetPassword)param).strPhoneNumber, ((ParamResetPassword)param).strCode, ((ParamResetPassword)param).strPassword);
							break;
							
						case 2:
							strPackage = netPacketBuild.buildRegisterAccountBySMS(((ParamRegisterAccountBySMS)param).strGUID, ((ParamRegisterAccountBySMS)param).strPhoneNumber, ((ParamRegisterAccountBySMS)param).strCode);
							break;							
							
						default:
							break;
					}

					// An empty built string skips sending, and the result stays null.
					if (strPackage.length() > 0){
						// The payload is wrapped as version 1, and the reply is cast back to
						// TCPPacketVersion1, so the server must answer in the same version or the
						// cast throws.
						tcpPacketVersion1.nPacketVersion = 1;
						tcpPacketVersion1.strData = strPackage;
						
						int nSize = netTcp.sendPacket(tcpPacketVersion1);
						if (DEBUG){
							Log.v(TAG, "send size: " + nSize);
						}
						
						// A send size of 0 is taken as failure, and no reply is read.
						if (0 != nSize){
							tcpPacketVersion1 = null;
							tcpPacketVersion1 = (TCPPacketVersion1) netTcp.recvPacket();
							
							if (null != tcpPacketVersion1 && !TextUtils.isEmpty(tcpPacketVersion1.strData)){
								// The same index picks the parser, which keeps each request paired
								// with its reply type.
								switch (nQueryIndex){
									case 0:
										packetBase = netPacketParser.parserCheckPhoneNumber(tcpPacketVersion1.strData);
										break;
										
									case 1:
										packetBase = netPacketParser.parserResetPassword(tcpPacketVersion1.strData);
										break;
										
									case 2:
										packetBase = netPacketParser.parserRegisterAccountBySMS(tcpPacketVersion1.strData);
										break;		
										
									default:
										break;
								}
								
								if (DEBUG){
									Log.v(TAG, "recv packet: " + packetBase);
								}
							}
						}
					}
					
					}finally{
						netTcp.disconnect();
					}
				}else{
					if (DEBUG){
						Log.v(TAG, "connect server fail");
					}
				}
			}catch (Exception e){
				// Connection, cast and parse failures all end as null after printing the stack
				// trace.
				packetBase = null;
				e.printStackTrace();
			}
		}
		
		return packetBase;
	}
	
	/**
	 * 向运营商发送短信
	 * @param lAccount
	 * @param strToken
	 * @param packetMessage
	 * @return
	 */
	public static boolean sendCarrierOperatorMessage(long lAccount, String strToken, PacketMessage packetMessage){
		// Sends a text message request through the registration server over TCP, with the same
		// connect, send, receive and disconnect cycle as serverQueryTCP. It returns true only when
		// the parsed reply has nRet 1.
		boolean bRet = false;
		
		try{
			// Empty text skips the request and returns false. A null packetMessage throws and is
			// caught.
			if (!TextUtils.isEmpty(packetMessage.strText)){
				NetPacketBuild netPacketBuild = new NetPacketBuild();
				NetPacketParser netPacketParser = new NetPacketParser();
				NetPacket.TCPPacketVersion1 tcpPacketVersion1 = new NetPacket.TCPPacketVersion1();
				NetTcp netTcp = new NetTcp(NetServerInfo.REGISTER_SERVER_IP_ADDRESS, 10000);
				
				if (netTcp.connect()){
					try{
					if (DEBUG){
						Log.v(TAG, "connect login server success");
					}
					
					String strPackage = netPacketBuild.buildSendCarrierOperatorMessage(lAccount, strToken, packetMessage.strPhoneNumber, packetMessage.strText);

					if (strPackage.length() > 0){
						tcpPacketVersion1.nPacketVersion = 1;
						tcpPacketVersion1.strData = strPackage;
						
						int nSize = netTcp.sendPacket(tcpPacketVersion1);
						if (DEBUG){
							Log.v(TAG, "send size: " + nSize);
						}
						
						if (0 != nSize){
							tcpPacketVersion1 = null;
							tcpPacketVersion1 = (TCPPacketVersion1) netTcp.recvPacket();
							
							if (null != tcpPacketVersion1 && tcpPacketVersion1.strData.length() > 0){
								PacketBase packetBase = netPacketParser.parserSendCarrierOperatorMessage(tcpPacketVersion1.strData);
								if (DEBUG){
									Log.v(TAG, "recv packet: " + packetBase);
								}
								
								// Only nRet 1 counts as delivered. Any other code, or a null
								// packet, leaves false.
								if (null != packetBase && 1 == packetBase.nRet){
									bRet = true;
								}
							}
						}
					}
					
					}finally{
						// Runs even when sending or parsing throws, so the socket is released
						// before the outer catch.
						netTcp.disconnect();
					}
				}else{
					if (DEBUG){
						Log.v(TAG, "connect login server fail");
					}
				}
			}
		}catch (Exception e){
			// Exceptions here are swallowed without logging, so failures show only as false.
			bRet = false;
		}
		
		return bRet;
	}

	/**
	 * 获取用户通话可用时间
	 * @param lAccount
	 * @param strToken
	 * @return 
	 */
	public static int getAvailTime(long lAccount, String strToken){
		// Returns the user's available call time. It gives -1 for a negative account, an empty
		// token, no reply line, an nRet other than 1 or any exception.
		int nAvailTime = -1;
		
		if (lAccount > -1){
			try{
				if (strToken.length() > 0){
					NetHttp netHttp = new NetHttp();
					HashMap< String, String> hashMapParam = new HashMap<String, String>();
					
					hashMapParam.put("acct", String.valueOf(lAccount));
					hashMapParam.put("token", strToken);
					
					HttpEntity httpEntity = netHttp.sendPost(NetServerInfo.GETAVAILTIME_URL, hashMapParam);
					if (null != httpEntity) {
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpEntity.getContent(), "UTF-8"));
						String strLine = null;
						while ((strLine = bufferedReader.readLine()) != null) {
							strLine.trim();
							if (strLine.length() > 1){
								break;
							}
						}
						
						bufferedReader.close();
						// Logs the raw reply line, which may be null, when NetService.TOGGLE_LOG
						// is on.
						if(NetService.TOGGLE_LOG){
							Log.i(TAG,"[getAvailTime] server return="+strLine);
						}
						if (null != strLine){
							NetPacketParser netPacketParser = new NetPacketParser();
							PacketAvailTime packetAvailTime = netPacketParser.parserAvailTime(strLine);
							// Only nRet 1 copies the time, so a failed reply keeps -1 instead of
							// the packet's default field value.
							if (null != packetAvailTime && packetAvailTime.nRet == 1){
								//成功
								nAvailTime = packetAvailTime.nAvailTime;
							}
							
						}
					}
				}
			}catch (Exception e){
				if (DEBUG){
					e.printStackTrace();
				}
				
				nAvailTime = -1;
			}
		}
		
		return nAvailTime;
	}
	
	/**
	 * 获取签到状态
	 * @param lAccount 用户中心ID
	 * @param strToken 用户令牌
	 * @return 签到状态，获取失败返回-1
	 */
	public static int getSigninStatus(long lAccount, String strToken){
		// Follows the same flow as getAvailTime against the sign-in status endpoint, returning the
		// flag only when nRet is 1 and -1 otherwise.
		int nSigninflag = -1;		
		if (lAccount > -1){
			try{
				if (strToken.length() > 0){
					NetHttp netHttp = new NetHttp();
					HashMap< String, String> hashMapParam = new HashMap<String, String>();
					
					hashMapParam.put("acct", String.valueOf(lAccount));
					hashMapParam.put("token", strToken);
					
					HttpEntity httpEntity = netHttp.sendPost(NetServerInfo.GETSIGNINSTATUS_URL, hashMapParam);
					if (null != httpEntity) {
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpEntity.getContent(), "UTF-8"));
						String strLine = null;
						while ((strLine = bufferedReader.readLine()) != null) {
							strLine.trim();
							if (strLine.length() > 1){
								break;
							}
						}
						
						bufferedReader.close();
						if(NetService.TOGGLE_LOG){
							Log.i(TAG,"[getSigninStatus] server return="+strLine);
						}
						if (null != strLine){
							NetPacketParser netPacketParser = new NetPacketParser();
							PacketSigninStatus packetSigninStatus = netPacketParser.parserSigninStatus(strLine);
							if (null != packetSigninStatus && packetSigninStatus.nRet == 1){
								//成功
								nSigninflag = packetSigninStatus.nSigninflag;
							}
							
						}
					}
				}
			}catch (Exception e){
				if (DEBUG){
					e.printStackTrace();
				}
				
				nSigninflag = -1;
			}
		}
				
		return nSigninflag;
	}
	

	/**
	 * 设置用户签到
	 *  
	 * @param lAccount
	 * @param strToken
	 * @return
	 */
	public static PacketSetSignin SetSignin(long lAccount, String strToken){
		
		// Sends a sign-in request and returns the parsed packet as is, without checking nRet. It
		// returns null for a negative account, an empty token, no reply line or any exception.
		PacketSetSignin packetSetSignin =null;
		
		if (lAccount > -1){
			try{
				if (strToken.length() > 0){
					NetHttp netHttp = new NetHttp();
					HashMap< String, String> hashMapParam = new HashMap<String, String>();
					
					hashMapParam.put("acct", String.valueOf(lAccount));
					hashMapParam.put("token", strToken);
					
					HttpEntity httpEntity = netHttp.sendPost(NetServerInfo.SETSIGNIN_URL, hashMapParam);
					if (null != httpEntity) {
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpEntity.getContent(), "UTF-8"));
						String strLine = null;
						while ((strLine = bufferedReader.readLine()) != null) {
							strLine.trim();
							if (strLine.length() > 1){
								break;
							}
						}
						
						bufferedReader.close();
						if(NetService.TOGGLE_LOG){
							Log.i(TAG,"[setSignin] server return="+strLine);
						}
						if (null != strLine){
							NetPacketParser netPacketParser = new NetPacketParser();
							// The caller must check the packet's result fields, since any parsed
							// reply is returned.
							packetSetSignin  = netPacketParser.parsersetSignin(strLine);
							
						}
					}
				}
			}catch (Exception e){
				if (DEBUG){
					e.printStackTrace();
				}
				
				packetSetSignin = null;
			}
		}
		
		return packetSetSignin;
	}
	public static String SendMsgToRobot(long lAccount,String strText) {
		
		// Returns "" for a negative account or any exception. It returns null when the body has no
		// line of two or more characters, because strRet takes strLine directly.
		String strRet ="";
		String strUri = ROBOT_URL;
		if (lAccount > -1){
			try{	
				NetHttp netHttp = new NetHttp();
				HashMap< String, String> hashMapParam = new HashMap<String, String>();
				hashMapParam.put("acct", String.valueOf(lAccount));				
				// The text is Base64-encoded before sending, and the reply line is returned raw
				// with no parsing.
				hashMapParam.put("text", Base64.encode(strText));	
				HttpEntity httpEntity = netHttp.sendPost(strUri, hashMapParam);
			if (null != httpEntity) {
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpEntity.getContent(), "UTF-8"));
				String strLine = null;
				while ((strLine = bufferedReader.readLine()) != null) {
					strLine.trim();
					if (strLine.length() > 1){
						break;
					}
				}
				
				bufferedReader.close();
				if(NetService.TOGGLE_LOG){
					Log.i(TAG,"[SendMsgToRobot] server return="+strLine);
				}
				strRet = strLine;
				}
			}catch (Exception e){
				if (DEBUG){
					e.printStackTrace();
				}	
				strRet = "";
			}
		}
			return strRet;
		
	}
		
}
