/*
 * Identifies which of a dual-SIM phone's two card slots is meant.
 */
package com.galtedex.coshipdialer.mms;

public enum SimId {
	/**
	 * 手机中的第一个卡槽
	 */
	SIM1,
	/**
	 * 手机中的第二个卡槽
	 */
	SIM2;
}
