/*
 * Holds shared constants and plain data types for the network layer, with no methods. These are
 * tag names for text markup, result and presence codes, and nested static classes that carry
 * request and result fields with set defaults. Most result types extend PacketBase, so they share
 * a type string, a result code, a description and netRet. A few standalone types such as
 * PacketAvailTime and PacketSigninStatus repeat nRet and strDesc instead of inheriting them.
 */
package com.galtedex.coshipdialer.net;

import java.util.ArrayList;

public class NetPacket {
	public static final String TAG = "NetPacket";
	// TCP Packet
	public static final int TCP_PACKET_VERSION = 1;
	/**
	 * Empty supertype, so that either header layout can be held through one reference type.
	 */
	public static class TCPPacketBase {
	}
	/**
	 * Fields are package-private, so only code in this package can set them directly.
	 */
	public static class TCPPacketVersion1 extends TCPPacketBase {
		int nPacketVersion = 0;
		int nOldDataSize = 0;
		int nNewDataSize = 0;
		String strData = "";
	}
	/**
	 * Narrows the version to a short and adds a short nCRC; shorts range from -32768 to 32767.
	 */
	public static class TCPPacketVersion2 extends TCPPacketBase {
		short nPacketVersion = 0;
		short nCRC = 0;
		int nOldDataSize = 0;
		int nNewDataSize = 0;
		String strData = "";
	}
	/**
	 * Both arrays start null rather than empty, so a reader has to check for null.
	 */
	public static class TCPPacketNative {
		byte[] byHeader = null;
		byte[] byData = null;
	}

	// Result
	public static final String RET_BEGIN_TAG = "<ret>";
	public static final String RET_TAG = "ret";
	public static final String RET_END_TAG = "</ret>";
	/**
	 * PacketResult.nRet defaults to 0, which equals FAIL, so a result that is never set reads as
	 * failure.
	 */
	public static final int SUCCESS = 1;
	public static final int FAIL = 0;

	public static class PacketResult {
		public int nRet = 0;
		public String strDesc = "";
	}

	// ONLINE OFFLINE
	public static final int OFFLINE = 0;
	public static final int ONLINE = 1;

	// Tag
	public static final String DESC_BEGIN_TAG = "<desc>";
	public static final String DESC_TAG = "desc";
	public static final String DESC_END_TAG = "</desc>";
	public static final String TOKEN_BEGIN_TAG = "<token>";
	public static final String TOKEN_TAG = "token";
	public static final String TOKEN_END_TAG = "</token>";
	public static final String PWD_BEGIN_TAG = "<pwd>";
	public static final String PWD_TAG = "pwd";
	public static final String PWD_END_TAG = "</pwd>";
	public static final String NC_TAG = "NC";
	public static final String NC_BK_TAG = "NC_BK";
	public static final String CU_TAG = "CU";
	public static final String CS_TAG = "CS";
	public static final String CT_TAG = "CT";
	public static final String RC_TAG = "RC";
	public static final String RC_BK_TAG = "RC_BK";
	public static final String GC_TAG = "GC";
	public static final String GC_BK_TAG = "GC_BK";
	public static final String QA_TAG = "QA";
	public static final String QA_BK_TAG = "QA_BK";
	public static final String TR_TAG = "TR";
	public static final String TR_BK_TAG = "TR_BK";
	public static final String ROOT_TAG = "root";
	public static final String ROOT_BEGIN_TAG = "<root>";
	public static final String ROOT_END_TAG = "</root>";
	public static final String TYPE_TAG = "type";
	public static final String TYPE_BEGIN_TAG = "<type>";
	public static final String TYPE_END_TAG = "</type>";
	public static final String CALLID_TAG = "callid";
	public static final String CALLID_BEGIN_TAG = "<callid>";
	public static final String CALLID_END_TAG = "</callid>";
	public static final String NUM_TAG = "num";
	public static final String NUM_BEGIN_TAG = "<num>";
	public static final String NUM_END_TAG = "</num>";
	public static final String SRC_TAG = "src";
	public static final String DEST_TAG = "dest";
	public static final String DEST_BEGIN_TAG = "<dest>";
	public static final String DEST_END_TAG = "</dest>";
	public static final String INFO_TAG = "info";
	public static final String NTYPE_BEGIN_TAG = "<ntype>";
	public static final String NTYPE_END_TAG = "</ntype>";
	public static final String NTYPE_TAG = "ntype";
	public static final String STATUS_BEGIN_TAG = "<status>";
	public static final String STATUS_END_TAG = "</status>";
	public static final String STATUS_TAG = "status";
	public static final String GUID_BEGIN_TAG = "<guid>";
	public static final String GUID_TAG = "guid";
	public static final String GUID_END_TAG = "</guid>";
	public static final String CODE_BEGIN_TAG = "<code>";
	public static final String CODE_END_TAG = "</code>";
	public static final String ADDR_TAG = "addr";
	public static final String AP_TAG = "AP";
	public static final String RT_TAG = "RT";
	public static final String RP_TAG = "RP";
	/**
	 * The value "KO" differs from the constant's name, so a search by value must use "KO".
	 */
	public static final String KICK_TAG = "KO";
	public static final String TEXT_BEGIN_TAG = "<text>";
	public static final String TEXT_END_TAG = "</text>";
	public static final String DR_TAG = "DR";
	public static final String CC_TAG = "CC";
	public static final String CM_TAG = "CM";
	public static final String IMSI_BEGIN_TAG = "<imsi>";
	public static final String IMSI_TAG = "imsi";
	public static final String IMSI_END_TAG = "</imsi>";
	public static final String CN_TAG = "CN";
	public static final String ACCT_BEGIN_TAG = "<acct>";
	public static final String ACCT_TAG = "acct";
	public static final String ACCT_END_TAG = "</acct>";
	public static final String SW_TAG = "SW";
	public static final String MAIN_TAG = "main";
	public static final String SUB_TAG = "sub";
	public static final String SIP_TAG = "sip";
	public static final String WK_TAG = "WK";
	public static final String GP_TAG = "GP";
	public static final String SR_TAG = "SR";
	public static final String SR_BK_TAG = "SR_BK";
	public static final String PR_TAG = "PR";
	public static final String PR_BK_TAG = "PR_BK";
	/**
	 * These two lack the _TAG suffix but hold tag names just like their neighbors.
	 */
	public static final String NEW_PWD = "newpwd";
	public static final String OLD_PWD = "oldpwd";
	public static final String AU_TAG = "AU";
	public static final String AU_BK_TAG = "AU_BK";
	public static final String DP_TAG = "DP";
	public static final String BTN_TAG = "btn";
	// space BEGIN +
	public static final String ID_TAG = "id";
	public static final String MOOD_TAG = "mood";
	public static final String NICKNAME_TAG = "nickname";
	public static final String SPACE_TAG = "space";
	public static final String DEV_BRAND_TAG = "devbrand";
	public static final String DEV_MODEL_TAG = "devmodel";
	/**
	 * The value is "sysver", not a word from the constant's name.
	 */
	public static final String PLATFORM_VER_TAG = "sysver";
	public static final String SCREEN_TAG = "screen";
	public static final String LANG_TAG = "lang";
	public static final String URL_TAG = "url";
	public static final String ITEM_TAG = "item";
	public static final String FNAME_TAG = "fname";
	public static final String FTHUMB_TAG = "fthumb";
	public static final String TIME_TAG = "time";
	public static final String OP_TAG = "op";
	public static final String WAY_TAG = "way";
	public static final String VER_TAG = "ver";
	public static final String APPDESC_TAG = "appdesc";
	public static final String CCODE_TAG = "ccode";
	public static final String FBUF_TAG = "fbuf";
	public static final String SPT_TAG = "spt";
	public static final String JUMPURL_TAG = "jumpurl";
	public static final String PICURL_TAG = "picurl";
	public static final String PICTEXT_TAG = "pictext";
	public static final String BPHOTO_TAG = "bphoto";
	/**
	 * Declared with the fully qualified java.lang.String, which is the same type as the other
	 * constants.
	 */
	public static final java.lang.String SPHOTO_TAG = "sphoto";
	// space END +

	// Class Tag
	// Base Packet
	public static class PacketBase {
		public String strType = "";
		public int nRet = 0;
		public String strDesc = "";
		public int netRet = 0;
	}

	/**
	 * Has no fields; the Param classes below extend it rather than PacketBase, so they carry no
	 * result fields.
	 */
	public static class ParamBase {
	}

	// Account Class Tag
	public static class PacketAccountBase extends PacketBase {
		public int nAccountType = 0;
		public long lAccount = -1;
		public String strPassword = "";
		public String strSipAccount = "";
		public String strSipPassword = "";
		public String strToken = "";
	}

	/**
	 * Each registration variant declares its own strIMSI and related fields, so these fields can't
	 * be reached through PacketAccountBase.
	 */
	public static class PacketSearchAccount extends PacketAccountBase {
		public String strIMSI = "";
		public String strNumber = "";
	}

	public static class PacketSMSRegister extends PacketAccountBase {
		public String strIMSI = "";
		public String strGUID = "";
	}

	public static class PacketAccountFull extends PacketAccountBase {
		public String strIMSI = "";
		public String strGUID = "";
		public String strNumber = "";
	}

	public static class PacketRegisterAccount extends PacketAccountBase {
		public String strIMSI = "";
		public String strGUID = "";
		public String strICCID = "";
		public String strNumber = "";
	}

	public static class PacketRegisterTempAccount extends PacketAccountBase {

		public String strGUID = "";
	}

	/**
	 * Both port fields default to 0 and both addresses to empty strings.
	 */
	public static class PacketLoginAccount extends PacketAccountBase {
		public String strSipServerAddress = "";
		public String strHeartbeatServerAddress = "";
		public int nSipServerPort = 0;
		public int nHeartbeatServerPort = 0;
	}

	// PNNI Class Tag
	public static class AccountInfoBase {
		public long lAccount = -1;
		public String strPhoneNumber = "";
		public int nState;
	}

	// Packet Class Tag
	public static class ParamRegisterAccountBySMS extends ParamBase {
		public String strGUID = "";
		public String strPhoneNumber = "";
		public String strCode = "";
	}

	public static class ParamResetPassword extends ParamBase {
		public String strGUID = "";
		public String strPhoneNumber = "";
		public String strCode = "";
		public String strPassword = "";
	}

	public static class ParamCheckPhoneNumber extends ParamBase {
		public String strGUID = "";
		public String strPhoneNumber = "";
	}

	public static class PacketCheckPhoneNumber extends PacketBase {
	}

	public static class ParserResetPassword extends PacketBase {
	}

	/**
	 * PacketAvailTime below has the same nAvailTime field but does not extend PacketBase, so the
	 * two types are not interchangeable.
	 */
	public static class PacketRT extends PacketBase {
		public int nAvailTime = 0;
	}

	public static class PacketSW extends PacketBase {
		public String strSipIP = "";
		public int nPort = 0; // Port
	}

	public static class PacketAvailTime {
		public int nRet = 0;
		public String strDesc = "";
		public int nAvailTime = 0;
	}

	public static class PacketLoginRealServer extends PacketBase {

	}

	public static class PacketAccountId extends PacketBase {
		public long lAccount = -1;
	}

	/**
	 * Standalone type: it has nRet and strDesc but no strType or netRet.
	 */
	public static class PacketSigninStatus {

		public int nRet = 0;
		public String strDesc = "";
		public int nSigninflag = 0;
	}

	/**
	 * These three add no fields, so they differ from PacketBase only by type.
	 */
	public static class PacketWakeup extends PacketBase {
	}

	public static class PacketKick extends PacketBase {
	}

	public static class PacketHeartbeat extends PacketBase {
	}

	public static class PacketGCBK extends PacketBase {
		public String strCountryCode = "";
	}

	public static class PacketNC extends PacketBase {
		public String strCallid = "";
		public long lAccountFrom = -1;
	}

	/**
	 * nStatus defaults to STATUS_CALLED_FAILED (0) and nNtype to NTYPE_2G (2), not to NTYPE_UNKNOW
	 * (0).
	 */
	public static class PacketRCBK extends PacketBase {
		public static final int STATUS_CALLED_FAILED = 0;
		public static final int STATUS_CALLED_SUCCESS = 1;
		public static final int NTYPE_UNKNOW = 0;
		public static final int NTYPE_WIFI = 1;
		public static final int NTYPE_2G = 2;
		public static final int NTYPE_3G = 3;
		public static final int NTYPE_4G = 4;
		public String strCallid = "";
		public int nStatus = STATUS_CALLED_FAILED;
		public int nNtype = NTYPE_2G;
	}

	// AddressPool Class Tag
	public static class PacketGetRealServerAddress extends PacketBase {
		public String strAddress = "";
	}

	// Version Class
	public static class PacketGetApplver extends PacketBase {
		// Tag AP
		public float fVersion = 0f;
		// Tag info
		public String strInfo = "";
	}

	// Password Class Tag
	public static class PacketGetPwdStatus extends PacketBase {
		/**
		 * Defaults to 0.
		 */
		public int nFlag = 0;
	}

	public static class PacketSetPwd extends PacketBase {
	}

	public static class PacketModifyPwd extends PacketBase {

	}

	// Space Class Tag
	public static class PacketAccountInfo extends PacketResult {

		public long lAccount = -1;
		public String strNickname = "";
		public String strMood = "";
	}

	/**
	 * All three versions default to -2, which differs from both 0 and the -1 used for lAccount.
	 */
	public static class PacketAccountInfoVersionBase {

		public long lAccount = -1;
		public int nTextVersion = -2;
		public int nPhotoVersion = -2;
		public int nSpaceVersion = -2;// 相册版本号
	}

	/**
	 * Uses the same -2 version defaults as PacketAccountInfoVersionBase but has no lAccount.
	 */
	public static class PacketQuyvInfo extends PacketBase {

		public int nTextVersion = -2;
		public int nPhotoVersion = -2;
		public int nSpaceVersion = -2;
	}

	public static class PacketQuybvInfo extends PacketBase {
		/**
		 * Starts as an empty list rather than null, so callers can add to it at once.
		 */
		public ArrayList<PacketAccountInfoVersionBase> listPacketAccountInfoVersionBase = new ArrayList<PacketAccountInfoVersionBase>();
	}

	public static class PacketQuyuvInfo extends PacketBase {
		public ArrayList<PacketAccountInfoVersionBase> listPacketAccountInfoVersionBase = new ArrayList<PacketAccountInfoVersionBase>();
	}

	public static class PacketUpSpace extends PacketBase {
	}

	public static class PacketDownSpace extends PacketBase {

		/**
		 * Package-private, unlike the public fields of most types here.
		 */
		String strPhoto = "";
	}
	
	public static class PacketDownPhoto extends PacketBase{
		
		String strPhotoUrl = "";
	}

	public static class PacketSendFileToServer extends PacketResult {

		public String strFileUrl = "";
		public String strSmallPictureUrl = "";
	}

	public static class PacketApplicationServerVersion {
		public int nRet = 0;
		public String strDesc = "";
		/**
		 * fVersion defaults to -1 here and in PacketApplicationUpgrade, but to 0 in
		 * PacketGetApplver.
		 */
		public float fVersion = -1;
	}

	public static class PacketApplicationUpgrade {
		public int nRet = 0;
		public String strDesc = "";
		public float fVersion = -1;
		public String strApplicationDesc = "";
		public String strApplicationUrl = "";
		public String strTime = "";
	}
	
	public static class PacketAdvertisementVersion {
		public int nRet = 0;
		public String strDesc = "";
		public String strAdvertisementVersion = "";
	}
	
	public static class PacketServerContactVersion {
		public int nRet = 0;
		public String strDesc = "";
		public int nContactVersion = 0;
	}

	public static class PhoneNumberInfo {
		public String strPhoneNumber = "";
		public long lAccount = -1;
		public int nState;
	}
	
	public static class PacketContactInfo {
		public int nRet = 0;
		public String strDesc = "";
		/**
		 * Starts empty and non-null.
		 */
		public ArrayList<PhoneNumberInfo> listPhoneNumberInfo = new ArrayList<PhoneNumberInfo>();
	}

	public static class PacketQuyNumEx extends PacketBase {

		public String strPhoneNumber = "";
	}
	
	public static class PacketGetMcNum extends PacketBase{
		
		/**
		 * Starts null, unlike the lists in the types around it.
		 */
		public String[] strRegisterPhoneNumber = null;
	}

	public static class PacketGetADData extends PacketBase{
		
		public String strDataUrl = "";
	}

	public static class PacketQuyStatus extends PacketBase{
		public ArrayList<AccountInfoBase> listAccountInfoBase = new ArrayList<AccountInfoBase>();
	}

	public static class PacketWeatherData {
		
		/**
		 * The fields are Strings despite the n prefix, and each starts as an empty string.
		 */
		public String nCity = "";
		public String nWeather = "";
		public String nTemp = "";
		public String nMaxTemp = "";
		public String nMinTemp = "";
	}
}
