/*
 * Declares string constants naming events for contact sync, invites, sharing, update checks, ad
 * clicks, nickname edits and free or SIM messages and calls, plus a static flag.
 */
package com.galtedex.umeng;

public class UMEvent {
	
	public static final String EVENT_SYNC_CONTACTS = "sync_contacts" ;
	public static final String EVENT_INVITE_JOIN = "invite_join" ;
	public static final String EVENT_REPLACE_TMEME = "replace_tmeme" ;
	public static final String EVENT_CHECK_UPDATE = "check_update" ;
	public static final String EVENT_CLK_ADS = "click_ads" ;
	public static final String EVENT_SHARE = "share_free" ;
	public static final String EVENT_MODIFY_NICKNAME = "modify_nickname" ;
	public static final String MSG_FREE = "msg_free" ;
	public static final String MSG_SIM = "msg_sim" ;
	public static final String CALL_FREE = "call_free" ;
	public static final String CALL_SIM = "call_sim" ;
	private static boolean flag;
	
	/**
	 * Overwrites the flag with the given value, so after repeated calls only the last value holds.
	 */
	public static void setEnable(boolean tflag){
		flag = tflag;
	}
	
	public static void main(String[] args) {
	}

}
