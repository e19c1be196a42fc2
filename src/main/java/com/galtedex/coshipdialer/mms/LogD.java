/*
 * Holds shared debug switches and log tag strings for the messaging code. It writes debug-level
 * messages to the Android log, either as plain text under its own tag or with the calling method
 * chain appended.
 */
package com.galtedex.coshipdialer.mms;

import android.util.Log;

/*
 * 所有模块的，日志开关
 */
public class LogD {
	private static final String TAG = "LogD";
	public final static boolean MMS_DEBUG = true;
	public final static boolean DEBUG_NOTIFICATION = true;
	public final static boolean DEBUG_WORKING_MESSAGE = true;
	public final static boolean DEBUG_NETMSGRECEIVER = true;
	/**
	 * Unlike the other switches, this one is not final, so it can be changed at runtime.
	 */
	public static boolean DEBUG_NETMSGSENDER = true;
	public final static boolean DEBUG_MMS = true;
	public final static boolean DEBUG_SEND = true;
	public final static boolean DEBUG_Group = true;
	
	
	
	public final static String TAG_CONTACT = "contact_ecall";
	public final static String TAG_EMO = "ecallemo";
	public final static String Temp = "debug_tmp";
	public final static String xiuMust = "must";
	
	public final static String Th = "thread";
	
	public final static String SEND = "sendsms";
	public final static String MessItem = "mess";
	public final static String SOUND = "mms_sound";
	
	
	public static void log(String txt){
		Log.d(TAG,txt );
	}
	/*
	 * 格式化打印方法的调用堆栈
	 */
	public static void logWithTrace(String tag,String txt, Object... args ) {
		// txt is a String.format pattern, so a literal percent sign must be written %%. c caps the
		// stack at 7 entries and the loop starts at index 3, so at most four method names follow.
		// With a 10-frame stack, indices 3 to 6 give output like "[12] text <- a <- b <- c <- d".
		int maxStack = 7;
		Thread th = Thread.currentThread();
		StackTraceElement[] tra = th.getStackTrace();
		StringBuilder sb = new StringBuilder();
		sb.append("[").append(th.getId()).append("] ");
		sb.append(String.format(txt, args)).append(" <- ");
		int c = tra.length <= maxStack ? tra.length : maxStack;
		for(int i = 3; i < c; i ++){
			sb.append(tra[i].getMethodName());
			if(i + 1 != c)
				sb.append(" <- ");
		}
		Log.d(tag,sb.toString() );
	}

}
