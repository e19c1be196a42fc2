/*
 * Integer result codes for network calls: 0 is success, negatives are errors, and 1000 is a
 * separate login error.
 */
package com.galtedex.coshipdialer.net;

/**
 * 联网错误定义
 */
public class NetError {
	public static final int NET_ERROR_OK = 0;// 成功
	public static final int NET_ERROR_ERROR = -1;// 出错 
	public static final int NET_ERROR_VERSION = -2;// 版本号错误
	public static final int NET_ERROR_LOGIN = -3;// 登陆出错或被踢
	public static final int NET_ERROR_LOGIN_ERROR_SIM_MODE_CANNOT_LOGIN = 1000;// 桥用户不适合登录使用的终端
}
