/*
 * Reads SIM and line details from the TelephonyManager of the application context. Each getter
 * turns a null value or any exception into a default ("" for the strings), so callers never get
 * null.
 */
package com.galtedex.coshipdialer.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.galtedex.coshipdialer.DialerApplication;

public class SimUtils {
	public static final String TAG = "SimUtils";
	public static final boolean DEBUG = true;
	/**
	 * Casts the application's context to DialerApplication; the cast fails if that context is of
	 * another type.
	 */
	public static DialerApplication getApplication(){
		return (DialerApplication)DialerApplication.getApplication().getApplicationContext();
	}
	
	public static String getICCID(){
		String strRet = "";
		try{
			TelephonyManager telephonyManager = (TelephonyManager)getApplication().getSystemService(Context.TELEPHONY_SERVICE);
			strRet = telephonyManager.getSimSerialNumber();
			if(strRet == null)
				strRet = "";
		}catch(Exception e){
			strRet = "";
		}				
		return strRet;
	}
	
	public static String getIMSI(){
		String strRet = "";
		try{
			TelephonyManager telephonyManager = (TelephonyManager)getApplication().getSystemService(Context.TELEPHONY_SERVICE);
			strRet = telephonyManager.getSubscriberId();
			if(strRet == null)
				strRet = "";
		}catch(Exception e){
			strRet = "";
		}				
		return strRet;
	}
	
	public static String getSIMCardNumber()
	{				
		String strRet = "";
		try{
			TelephonyManager telephonyManager = (TelephonyManager)getApplication().getSystemService(Context.TELEPHONY_SERVICE);
			// The line number is normalised by getValidPhoneNumber before it is returned.
			strRet = telephonyManager.getLine1Number();
			if(strRet == null){
				strRet = "";
			}else{
				strRet = getValidPhoneNumber(strRet);
			}
		}catch(Exception e){
			strRet = "";
		}		
		return strRet;
	}
		
	/**
	 * Removes all non-digits and one leading "86". Example: "+86 (10) 1234" splits into "", "86",
	 * "", "10", "", "1234", which join to "86101234" and return "101234".
	 */
	public static String getValidPhoneNumber(String strPhoneNumber){
		String strRet = "";
		try{
			if(!TextUtils.isEmpty(strPhoneNumber)){
				String[] strValue = strPhoneNumber.split("\\D");
				if(strValue != null && strValue.length >= 1){
					StringBuffer stringBuffer = new StringBuffer();
					for(int i=0;i<strValue.length;i++){
						stringBuffer.append(strValue[i]);
					}
					strRet = stringBuffer.toString();
					if(strRet.indexOf("86") == 0){
						strRet = strRet.substring(2);
					}
				}
			}
		}catch(Exception e){
			strRet = "";
		}			
		return strRet;
	}
	
	/** Returns the SIM state if it is absent or ready, 0 for any other state. */
	public static int getSimState(){
		final int SIM_STATE_ABSENT = 1;
		final int SIM_STATE_READY = 5;
		// If the telephony call throws, nRet keeps this default, so the absent value is returned.
		int nRet = SIM_STATE_ABSENT;
		try{
			TelephonyManager telephonyManager = (TelephonyManager)getApplication().getSystemService(Context.TELEPHONY_SERVICE);
			nRet = telephonyManager.getSimState();
			if(SIM_STATE_ABSENT != nRet && SIM_STATE_READY != nRet){
				nRet = 0;
			}			
		}catch(Exception e){			
		}
		return nRet;
	}
	
}
