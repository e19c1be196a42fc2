/*
 * Builds the request strings the client sends to the server, each a flat <root> element holding a
 * <type> element and then one child element per argument in a fixed order. Every builder fills a
 * fresh StringBuilder and touches no fields, so calls share no state. Any exception inside a
 * builder is swallowed and the method returns an empty string, which registration checks for to
 * mean nothing to send. buildMessage is the one static builder: it produces a pipe-separated chat
 * payload and Base64-encodes all of it.
 */
package com.galtedex.coshipdialer.net;

import com.galtedex.coshipdialer.packet.PacketMessage;

import de.timroes.base64.Base64;

public class NetPacketBuild extends NetPacket{
	public static final String TAG = "NetPacketBuild";

	
	/**
	 * 搜索手机帐号
	 * @param packet		请求数据
	 */
	public String buildSearchAccount(PacketSearchAccount packet)
	{
		// Starts empty and is only replaced once the whole request is built, so a failure such as
		// a null packet throwing on its first field access returns an empty string rather than a
		// half-built request.
		String strRet = "";
		try
		{
			final StringBuilder pBuilder = new StringBuilder();
			pBuilder.append("<root>");
			
			// The type element is written with an empty body here and in most builders; only the
			// cancel request further down fills it in.
			pBuilder.append("<type>")
					.append("")
					.append("</type>");
			
			pBuilder.append("<imsi>");
			// StringBuilder appends a null field as the four letters null rather than skipping it,
			// so an unset field still produces an element.
			pBuilder.append(packet.strIMSI);
			pBuilder.append("</imsi>");

			pBuilder.append("<num>");
			pBuilder.append(packet.strNumber);
			pBuilder.append("</num>");

			
			pBuilder.append("</root>");
			
			strRet = pBuilder.toString();
		}
		catch (Exception e) { }
		
		return strRet;
	}
	
	
	/**
	 * 注册帐号
	 * @param packet		请求数据
	 */
	public String buildRegisterAccountByPhoneNumber(PacketRegisterAccount packet)
	{
		String strRet = "";
		try
		{
			final StringBuilder pBuilder = new StringBuilder();
			pBuilder.append("<root>");
			
			pBuilder.append("<type>")
					.append("")
					.append("</type>");
			
			// Element order is imsi, guid, num; the packet-based SMS variant further down sends
			// the same first two without num.
			pBuilder.append("<imsi>");
			pBuilder.append(packet.strIMSI);
			pBuilder.append("</imsi>");

			pBuilder.append("<guid>");
			pBuilder.append(packet.strGUID);
			pBuilder.append("</guid>");
			
			pBuilder.append("<num>");
			pBuilder.append(packet.strNumber);
			pBuilder.append("</num>");

			
			pBuilder.append("</root>");
			
			strRet = pBuilder.toString();
		}
		catch (Exception e) { }
		
		return strRet;
	}
	
	
	/**
	 * 发送运营商消息
	 * @param lAccount			帐号
	 * @param strToken			请求标识
	 * @param strPhoneNumber	目标号码
	 * @param strText			消息文本(Base64编码后发送)
	 * @return
	 */
	public String buildSendCarrierOperatorMessage(long lAccount, String strToken, String strPhoneNumber, String strText)
	{
		String strRet = "";
		try
		{
			final StringBuilder pBuilder = new StringBuilder();
			pBuilder.append("<root>");
			
			pBuilder.append("<type>")
					.append("")
					.append("</type>");

			pBuilder.append("<acct>");
			pBuilder.append(lAccount);
			pBuilder.append("</acct>");
			
			pBuilder.append("<token>");
			pBuilder.append(strToken);
			pBuilder.append("</token>");
			
			pBuilder.append("<dest>");
			pBuilder.append(strPhoneNumber);
			pBuilder.append("</dest>");
			
			pBuilder.append("<text>");
			// Only the message text is Base64-encoded; account, token and destination go out as
			// plain text, the account in decimal, so 12345 becomes <acct>12345</acct>.
			strText = Base64.encode(strText);
			pBuilder.append(strText);
			pBuilder.append("</text>");
			
			
			
			pBuilder.append("</root>");
			
			strRet = pBuilder.toString();
		}
		catch (Exception e) { }
		
		return strRet;
	}
	/**
	 * 校验手机GUID及号码与服务器是否匹配
	 * @param strGUID		GUID
	 * @param strPhoneNumber	手机号码
	 * @return
	 */
	public String buildCheckPhoneNumber(String strGUID, String strPhoneNumber)
	{
		String strRet = "";
		try
		{
			final StringBuilder pBuilder = new StringBuilder();
			pBuilder.append("<root>");
			
			pBuilder.append("<type>")
					.append("")
					.append("</type>");
			
			// Takes plain strings instead of a packet, so there is no object to be null; a null
			// argument still yields the text null inside its element.
			pBuilder.append("<guid>");
			pBuilder.append(strGUID);
			pBuilder.append("</guid>");
			
			pBuilder.append("<num>");
			pBuilder.append(strPhoneNumber);
			pBuilder.append("</num>");
			
			
			pBuilder.append("</root>");
			
			strRet = pBuilder.toString();
		}
		catch (Exception e) { }
		
		return strRet;
	}
	
	
	/**
	 * 重置密码
	 * @param strGUID				GUID
	 * @param strPhoneNumber		手机号码
	 * @param strCode				验证码
	 * @param strPassword			密码		
	 * @return	
	 */
	public String buildResetPassword(String strGUID, String strPhoneNumber, String strCode, String strPassword)
	{
		String strRet = "";
		try
		{
			final StringBuilder pBuilder = new StringBuilder();
			pBuilder.append("<root>");
			
			pBuilder.append("<type>")
					.append("")
					.append("</type>");
			
			// Fields go out in guid, num, code order, matching the SMS registration request that
			// takes the same three values.
			pBuilder.append("<guid>");
			pBuilder.append(strGUID);
			pBuilder.append("</guid>");

			pBuilder.append("<num>");
			pBuilder.append(strPhoneNumber);
			pBuilder.append("</num>");

			pBuilder.append("<code>");
			pBuilder.append(strCode);
			pBuilder.append("</code>");
			
			pBuilder.append("");
			pBuilder.append(strPassword);
			pBuilder.append("");
			
			pBuilder.append("</root>");
			
			strRet = pBuilder.toString();
		}
		catch (Exception e) { }
		
		return strRet;
	}
	
	
	/**
	 * 短信注册，带手机号码和验证码
	 * @param strGUID			GUID
	 * @param strPhoneNumber	手机号码
	 * @param strCode			验证码
	 * @return
	 */
	public String buildRegisterAccountBySMS(String strGUID, String strPhoneNumber, String strCode)
	{
		String strRet = "";
		try
		{
			final StringBuilder pBuilder = new StringBuilder();
			pBuilder.append("<root>");
			
			pBuilder.append("<type>")
					.append("")
					.append("</type>");

			// Overloaded with the packet-based buildRegisterAccountBySMS below; this one carries
			// number and code, the other IMSI and GUID.
			pBuilder.append("<guid>");
			pBuilder.append(strGUID);
			pBuilder.append("</guid>");
			
			pBuilder.append("<num>");
			pBuilder.append(strPhoneNumber);
			pBuilder.append("</num>");
			
			pBuilder.append("<code>");
			pBuilder.append(strCode);
			pBuilder.append("</code>");

			
			pBuilder.append("</root>");
			
			strRet = pBuilder.toString();
		}
		catch (Exception e) { }
		
		return strRet;
	}

	/**
	 * 获取实际服务的地址
	 * @return
	 */
	public String buildGetRealServerAddress()
	{
		String strRet = "";
		try
		{
			final StringBuilder pBuilder = new StringBuilder();
			pBuilder.append("<root>");
			
			pBuilder.append("<type>")
					.append("")
					.append("</type>");

			// With no arguments the request is just the root and an empty type element.
			pBuilder.append("</root>");
			
			strRet = pBuilder.toString();
		}
		catch (Exception e) { }
		
		return strRet;
	}
	
	
	/**
	 * 登录实际服务器
	 * @return
	 */
	public String buildLoginRealServer(long lAccount, String strPassword)
	{
		String strRet = "";
		try
		{
			final StringBuilder pBuilder = new StringBuilder();
			pBuilder.append("<root>");
			
			pBuilder.append("<type>")
					.append("")
					.append("</type>");
			
			pBuilder.append("<acct>");
			// The long account is written in decimal, as in the carrier message request.
			pBuilder.append(lAccount);
			pBuilder.append("</acct>");

			pBuilder.append("");
			pBuilder.append(strPassword);
			pBuilder.append("");

			pBuilder.append("</root>");
			
			strRet = pBuilder.toString();
		}
		catch (Exception e) { }
		
		return strRet;
	}
	
	
	
	
	/**
	 * 短信注册，仅带IMSI和GUID
	 * @param packet		请求数据
	 */
	public String buildRegisterAccountBySMS(PacketRegisterAccount packet)
	{
		String strRet = "";
		try
		{
			final StringBuilder pBuilder = new StringBuilder();
			pBuilder.append("<root>");
			
			pBuilder.append("<type>")
					.append("")
					.append("</type>");
			
			// Registration chooses this request when the SIM number is empty; a non-success reply
			// to it is what triggers the registration SMS.
			pBuilder.append("<imsi>");
			pBuilder.append(packet.strIMSI);
			pBuilder.append("</imsi>");

			pBuilder.append("<guid>");
			pBuilder.append(packet.strGUID);
			pBuilder.append("</guid>");

			
			pBuilder.append("</root>");
			
			strRet = pBuilder.toString();
		}
		catch (Exception e) { }
		
		return strRet;
	}
	
	
	/**
	 * 注册临时帐号
	 * @param packet		请求数据
	 */
	public String buildRegisterTempAccount(PacketRegisterTempAccount packet)
	{
		String strRet = "";
		try
		{
			final StringBuilder pBuilder = new StringBuilder();
			pBuilder.append("<root>");
			
			pBuilder.append("<type>")
					.append("")
					.append("</type>");

			// The temporary account request carries only the phone GUID; registration builds it
			// only when that GUID is non-empty.
			pBuilder.append("<guid>");
			pBuilder.append(packet.strGUID);
			pBuilder.append("</guid>");
			
			pBuilder.append("</root>");
			
			strRet = pBuilder.toString();
		}
		catch (Exception e) { }
		
		return strRet;
	}
	
	
	/**
	 * 构建消息内容："类型|内容..."，整体Base64编码
	 * @param packet		消息数据
	 * @return				编码后的字符串，失败返回空串
	 */
	public static String buildMessage(PacketMessage packet)
	{
		String strRet = "";
		try
		{
			final StringBuilder pBuilder = new StringBuilder();
			// The type number comes first, then a pipe, then that type's fields separated by
			// further pipes. Example: type 2 with voice URL v.amr and time 5 gives 2|v.amr|5
			// before encoding. A type not listed below, such as 5, yields only 5| with nothing
			// after it.
			pBuilder.append(packet.nMessageType).append("|");
			switch (packet.nMessageType)
			{
				case 0:    // text message
					pBuilder.append(packet.strText);
					break;
				case 1: // picture message
					pBuilder.append(packet.strPictureUrl).append("|").append(packet.strSmallPictureUrl);
					break;
				case 2:   // voice message
					pBuilder.append(packet.strVoiceUrl).append("|").append(packet.nVoiceTime);
					break;
				case 3:   // video message
					pBuilder.append(packet.strVideoUrl).append("|").append(packet.strSmallPictureUrl);
					break;
				case 4: // attachment message
					pBuilder.append(packet.strAttachmentUrl);
					break;
				case 7: // expression message
					pBuilder.append(packet.strExpressionUrl);
					break;
			}
			// The whole string, type prefix included, is encoded; any exception, including a null
			// packet, leaves the empty string as the result.
			strRet = Base64.encode(pBuilder.toString());
		}
		catch (Exception e) { }
		
		return strRet; 
	}
	
	/**
	 * 请求通话状态
	 * @param strCallid 	通话标识
	 * @param lAccount		目标帐号
	 * @return
	 */
	public String buildRequestStatusForCall(String strCallid, long lAccount)
	{
		String strRet = "";
		try
		{
			final StringBuilder pBuilder = new StringBuilder();
			pBuilder.append("<root>");
			
			pBuilder.append("<type>")
					.append("")
					.append("</type>");
			
			pBuilder.append("<callid>");
			pBuilder.append(strCallid);
			pBuilder.append("</callid>");
			
			// Here dest holds the target account as a decimal number, whereas the carrier message
			// request puts a phone number in dest.
			pBuilder.append("<dest>");
			pBuilder.append(lAccount);
			pBuilder.append("</dest>");
			
			pBuilder.append("</root>");
			
			strRet = pBuilder.toString();
		}
		catch (Exception e) { }
		
		return strRet;
	}
	
	
	/**
	 * 取消通话状态请求
	 * @param strCallid		通话标识
	 * @return
	 */
	public String buildCancelRequestStatusForCall(String strCallid)
	{
		String strRet = "";
		try
		{
			final StringBuilder pBuilder = new StringBuilder();
			pBuilder.append("<root>");
			
			// This is the only builder whose type element has a fixed non-empty value, CC.
			pBuilder.append("<type>")
					.append("CC")
					.append("</type>");
			
			pBuilder.append("<callid>");
			pBuilder.append(strCallid);
			pBuilder.append("</callid>");
			
			pBuilder.append("</root>");
			
			strRet = pBuilder.toString();
		}
		catch (Exception e) { }
		
		return strRet;
	}
	
	/**
	 * 回复通话状态请求
	 * @param nRet			结果
	 * @param strDesc		描述
	 * @param strCallid		通话标识(取自请求)
	 * @param nStatus		当前通话状态
	 * @param nNtype		网络类型
	 * @return
	 */
	public String buildReplyToRequestStatusForCall(int nRet, String strDesc, String strCallid, int nStatus, int nNtype)
	{
		String strRet = "";
		try
		{
			final StringBuilder pBuilder = new StringBuilder();
			pBuilder.append("<root>");
			
			pBuilder.append("<type>")
					.append("")
					.append("</type>");
			
			pBuilder.append("");
			pBuilder.append(nRet);
			pBuilder.append("");
			
			pBuilder.append("<desc>");
			pBuilder.append(strDesc);
			pBuilder.append("</desc>");
			
			pBuilder.append("<callid>");
			pBuilder.append(strCallid);
			pBuilder.append("</callid>");
			
			// Status and network type are ints written in decimal.
			pBuilder.append("<status>");
			pBuilder.append(nStatus);
			pBuilder.append("</status>");
			
			pBuilder.append("<ntype>")
					.append(nNtype)
					.append("</ntype>");
			
			pBuilder.append("</root>");
			
			strRet = pBuilder.toString();
		}
		catch (Exception e) { }
		
		return strRet;
	}
	
	/**
	 * 获取国家代码
	 */
	public String buildGetCountriesCode()
	{
		String strRet = "";
		try
		{
			final StringBuilder pBuilder = new StringBuilder();
			pBuilder.append("<root>");
			
			pBuilder.append("<type>")
					.append("")
					.append("</type>");
			
			// Like the server address request, this carries nothing beyond the empty type element.
			pBuilder.append("</root>");
			
			strRet = pBuilder.toString();
		}
		catch (Exception e) { }
		
		return strRet;
	}
}
