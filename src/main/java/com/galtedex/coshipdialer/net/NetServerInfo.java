/*
 * Gathers the fixed network endpoints the client talks to: a TCP registration port and host, HTTP
 * base addresses built from Constants.DOMAIN_NAME, and one URL per server script, formed by
 * appending a script name to a base. The nested classes give integer codes for requests, and
 * ServerQuery's codes double as indices into its QUERY_NAME array, so the two must stay in step.
 * Everything is a constant set at class load, with no state to manage.
 */
package com.galtedex.coshipdialer.net;

import com.gallavio.android.Constants;

public class NetServerInfo {
	public static final int REGISTER_SERVER_PORT = 10000;	//TCP连接注册服务器端口
	public static final String SOFTWARE_VERSION = "10000";

	public static final String REGISTER_SERVER_IP_ADDRESS = Constants.DOMAIN_NAME;	//注册服务器地址
	
	public static final String ECALL_SERVER_QUERY_ADDRESS = "http://"+Constants.DOMAIN_NAME+"/web/wap/";	//HTTP查询服务器地址
	public static final String REGISTER_SERVER_HTTP_ADDRESS = "http://"+REGISTER_SERVER_IP_ADDRESS+"/web/wap";	//HTTP注册服务器地址
	public static final String[] REGISTER_SERVER_PHONENUMBER=
		{"10650000000000000001","1065000000000002","1065000000000003"};							//注册服务器号码库，用于短信注册
	
	public static final String LOGIN_SERVER_URL = REGISTER_SERVER_HTTP_ADDRESS + "/login.php";
	public static final String FULL_CONTACTINFO_SERVER_URL = REGISTER_SERVER_HTTP_ADDRESS + "/fm.php";
	public static final String INCREMENT_CONTACTINFO_SERVER_URL = REGISTER_SERVER_HTTP_ADDRESS + "/im.php";
	public static final String CONTACT_VERSION_SERVER_URL = REGISTER_SERVER_HTTP_ADDRESS + "/quynumver.php";
	public static final String SEARCH_ACCOUNT_SERVER_URL = REGISTER_SERVER_HTTP_ADDRESS + "/quyid.php";
	public static final String ADVERTISEMENT_VERSION_URL = REGISTER_SERVER_HTTP_ADDRESS + "/getadver.php";
	public static final String ADVERTISEMENT_CONTENT_URL = REGISTER_SERVER_HTTP_ADDRESS + "/getaddata.php";
	public static final String APPLICATION_VERSION_URL = REGISTER_SERVER_HTTP_ADDRESS + "/getappver.php";
	public static final String APPLICATION_UPGRADE_URL = REGISTER_SERVER_HTTP_ADDRESS + "/getappinfo.php";
	public static final String SENDFILETOSERVER_URL = REGISTER_SERVER_HTTP_ADDRESS + "/upfinfo.php";
	public static final String GETACCOUNTINFO_URL = REGISTER_SERVER_HTTP_ADDRESS + "/getinfo.php";
	public static final String SETACCOUNTINFO_URL = REGISTER_SERVER_HTTP_ADDRESS + "/setinfo.php";
	public static final String SETACCOUNPICTURE_URL= REGISTER_SERVER_HTTP_ADDRESS + "/upphoto.php";
	public static final String GETAVAILTIME_URL= REGISTER_SERVER_HTTP_ADDRESS + "/getavailtime.php";
	public static final String GETSIGNINSTATUS_URL=REGISTER_SERVER_HTTP_ADDRESS + "/getsigninstatus.php";
	public static final String SETSIGNIN_URL=REGISTER_SERVER_HTTP_ADDRESS + "/setsignin.php";
	
	/**
	 * Uses a fixed IP address and port rather than DOMAIN_NAME, so changing the domain does not
	 * move this endpoint.
	 */
	public static final String GET_WEATHER_URL = "http://203.0.113.35:8080/multiBusi/getWeather";
	
	/**
	 * Appended without a leading slash because ECALL_SERVER_QUERY_ADDRESS already ends in one.
	 */
	public static final String UPLOAD_DEVICE_INFO_URL = ECALL_SERVER_QUERY_ADDRESS+"updinfo.php";
	
	public static class ServerQueryTcp{
		public static final int CHECK_PHONENUMBER = 0;				//验证输入手机是否能够注册
		public static final int RESET_PASSWORD = 1;					//密码重置
		public static final int REGISTER_ACCOUNT = 2;				//注册帐号
		
		/**
		 * INDEX_START and INDEX_END bound the codes inclusively, from 0 to 2; a new code after
		 * REGISTER_ACCOUNT needs INDEX_END moved to it.
		 */
		public static final int INDEX_START = CHECK_PHONENUMBER;
		public static final int INDEX_END = REGISTER_ACCOUNT;
	}
	
	//保持与QUERY_NAME中的字符串顺序一致
	public static class ServerQuery{
		public static final int GETADDATA_INDEX = 0;			//获取广告数据
		public static final int QUYBVINFO_INDEX = 1;			//获取APK版本升级信息
		public static final int QUYUVINFO_INDEX = 2;			//获取帐号或者联系人资料升级后信息版本信息
		public static final int DOWNSPACE_INDEX = 3;			//空间下载
		public static final int QUYNUMEX_INDEX = 4;				//获取帐号对应的信息
		public static final int GETMCNUM_INDEX = 5;				//获取随机号码或者易拨号
		public static final int GETAPPLVER_INDEX = 6;			//获取客户端升级信息
		public static final int DOWNPHOTO_INDEX = 7;			//头像下载
		public static final int SETPWD_INDEX = 8;				//设置密码
		public static final int MODIFYPWD_INDEX = 9;			//修改密码
		public static final int GETPWDSTATUS_INDEX = 10;		//获取密码状态（是否已设置）
		public static final int UPSPACE_INDEX = 11;				//空间上传
		public static final int QUYSTATUS_INDEX = 12;			//获取易拨号测试结果接口(是否易拨号)
		public static final int QUYVINFO_INDEX = 13;			//获取易拨号版本新息
		
		/**
		 * Inclusive range 0 to 13, matching the 14 entries of QUERY_NAME; despite the names, it
		 * spans every code, not just the advertisement one.
		 */
		public static final int GETADDATA_INDEX_START = GETADDATA_INDEX;
		public static final int GETADDATA_INDEX_END = QUYVINFO_INDEX;

		/**
		 * Looked up by the codes above, so entry order is the contract: QUERY_NAME[SETPWD_INDEX]
		 * is "setpwd.php" and QUERY_NAME[MODIFYPWD_INDEX] is "mdfpwd.php". Inserting a name shifts
		 * the script of every later code.
		 */
		public static final String[] QUERY_NAME = new String[]{
			"getaddata.php", "quybvinfo.php", "quyuvinfo.php", "downspace.php",	"quynumex.php", 
			"getmcnum.php", "getapplver.php", "downphoto.php", "setpwd.php", "mdfpwd.php",
			"getpwdstatus.php",	"upspace.php", "quystatus.php", "quyvinfo.php"
		};
	}
}
