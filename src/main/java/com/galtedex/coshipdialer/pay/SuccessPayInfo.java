/*
 * Holds the id, user id and minutes of a successfully submitted payment.
 */
package com.galtedex.coshipdialer.pay;

//“成功提交”的数据类
public class SuccessPayInfo {
	
	int id;
	String userId;
	String minutes;
}
