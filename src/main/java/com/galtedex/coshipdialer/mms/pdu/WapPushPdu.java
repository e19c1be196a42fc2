/*
 * Holds the fields decoded from one WAP push payload: WapPushParser fills an instance through the
 * setters as it reads, and callers read the results through the getters. Fields that are never set
 * stay null, or 0 for the int fields.
 */
package com.galtedex.coshipdialer.mms.pdu;

public class WapPushPdu {
	/**
	 * Values for wapPushType: the parser stores 0 on an SI tag and 1 on an SL tag.
	 */
	public static  int WAP_PUSH_SI = 0;

	public static  int WAP_PUSH_SL = 1;
	
    /**
     * Action codes 2–6 are set from SI attributes and 7–9 from SL attributes, so the two sets
     * never collide.
     */
    public static int WAP_PUSH_SI_ACTION_SIGNAL_NONE = 2;
    
    public static int WAP_PUSH_SI_ACTION_SIGNAL_LOW = 3;
    
    public static int WAP_PUSH_SI_ACTION_SIGNAL_MEDIUM = 4;
    
    public static int WAP_PUSH_SI_ACTION_SIGNAL_HIGH = 5;
    
    public static int WAP_PUSH_SI_ACTION_DELETE = 6;
    
    public static int WAP_PUSH_SL_ACTION_EXECUTE_LOW = 7;
    
    public static int WAP_PUSH_SL_ACTION_EXECUTE_HIGH = 8;
    
    public static int WAP_PUSH_SL_ACTION_CACHE = 9;	

    private String text;
    
    private int wapPushType;
    
    /**
     * Charset name stored by the parser and used to decode the description; it is "UNKNOWN" when
     * the charset byte was not recognised.
     */
    private String charset;
    
    private String desc;
    
    private String href;

    private String siId;

    private String createdDateStr;

    /**
     * Stays 0 when no action attribute was read, a value no action code uses.
     */
    private int action;
    
    public WapPushPdu() {
    	
    }
    
    /**
     * Leaves charset and description null.
     */
    WapPushPdu(int wapPushType, String text, String href, String siId, String createdDateStr, int action) {
        this.wapPushType = wapPushType;
        this.text = text;
        this.href = href;
        this.siId = siId;
        this.createdDateStr = createdDateStr;
        this.action = action;
    }
    
    public int getWapPushType() {
    	return wapPushType;
    }
    
    public void setWapPushType(int wapPushType) {
    	this.wapPushType = wapPushType;
    }
    
    public String getText() {
    	return text;
    }
    
    public void setText(String text) {
    	this.text = text;
    }
    
    public String getCharset() {
    	return charset;
    }
    
    public void setCharset(String charset) {
    	this.charset = charset;
    }
    
    public void setDescription(String desc) {
    	this.desc = desc;
    }
    
    public String getDescription() {
    	return this.desc;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getSiId() {
        return siId;
    }

    public void setSiId(String siId) {
        this.siId = siId;
    }

    public String getCreatedDateStr() {
        return createdDateStr;
    }

    public void setCreatedDateStr(String createdDateStr) {
        this.createdDateStr = createdDateStr;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

}
