/*
 * Plain data holder for one network message: a type code, address, body, timestamp, media path,
 * error code and account, each read through a getter with no checks or side effects.
 */
package com.galtedex.coshipdialer.mms.transaction;

public class Netmsg {

	public static final String PROTOCOL = "netmsg";
	public static final String SERVICE_CENTER = "galtedex@vcall";

	/**
	 * Type codes stored in mType; the values are not contiguous, so 5, 6 and 8 to 10 have no named
	 * constant here.
	 */
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_PICTURE = 1;
	public static final int TYPE_VOICE = 2;
	public static final int TYPE_VIDEO = 3;
	public static final int TYPE_ATTACHMENT = 4;
	public static final int TYPE_EXPRESSION = 7;
	public static final int TYPE_robot= 11;

	/**
	 * String fields start empty rather than null, so their getters return "" until a setter stores
	 * something else.
	 */
	private int mType = 0;
	private String mAddress = "";
	private String mBody = "";
	private long mTime = 0;
	private String mMediaPath = "";

	private int mErrorCode = 0;
	private String mAccount = "";	
	
	public int getType() {
		return mType;
	}

	public void setType(int type) {
		this.mType = type;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		this.mAddress = address;
	}

	public String getBody() {
		return mBody;
	}

	public void setBody(String body) {
		this.mBody = body;
	}

	public long getTime() {
		return mTime;
	}

	public void setTime(long lTime) {
		this.mTime = lTime;
	}

	public String getMediaPath() {
		return mMediaPath;
	}

	public void setMediaPath(String mediaPath) {
		this.mMediaPath = mediaPath;
	}

	public int getErrorCode(){
		return mErrorCode;
	}
	public String getAccount(){
		return mAccount;
	}
	public void setAccount(String account){
		mAccount = account;
	}
	
}
