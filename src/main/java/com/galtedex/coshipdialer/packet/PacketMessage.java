/*
 * Carries one chat message between components as an Android Parcelable: an ID, an account, a phone
 * number, a type code, text, several media URLs, advertisement fields and missed-call and timing
 * numbers. writeToParcel flattens the fields in a fixed order, and CREATOR.createFromParcel
 * rebuilds a new instance by reading them back in that same order. The nested MessageType class
 * holds the integer codes stored in nMessageType.
 */
package com.galtedex.coshipdialer.packet;

import android.os.Parcel;
import android.os.Parcelable;

public class PacketMessage implements Parcelable {

	/**
	 * Type codes run from 0 to 11. MESSAGE_BEGIN and MESSAGE_END alias the first and last codes,
	 * so a range check written against them stays correct only if MESSAGE_END is moved whenever a
	 * code is appended.
	 */
	public static class MessageType {
		public final static int MESSAGE_TEXT            = 0;
		public final static int MESSAGE_PICTURE         = 1;
		public final static int MESSAGE_VOICE           = 2;
		public final static int MESSAGE_VIDEO           = 3;
		public final static int MESSAGE_ATTACHMENT      = 4;
		public final static int MESSAGE_ADVERTISEMENT_HTML  = 5;
		public final static int MESSAGE_LARGE_TEXT      = 6;
		public final static int MESSAGE_EXPRESSION_PICTURE  = 7;
		public final static int MESSAGE_CARRIEROPERATOR	    = 8;
		public final static int MESSAGE_MISSCALL		    = 9;
		public final static int MESSAGE_NOTI               = 10;
		public final static int MESSAGE_CHATROBOT          = 11;
		
		public final static int MESSAGE_BEGIN           = MESSAGE_TEXT;
		public final static int MESSAGE_END             = MESSAGE_CHATROBOT;
	}
	
    /**
     * String fields start as empty strings rather than null. A value read back from a parcel can
     * still be null if null was written.
     */
    public String strMessageID = "";
    /**
     * -1 is the default before any account is assigned.
     */
    public long lAccount = -1;
    public String strPhoneNumber = "";
    public int nMessageType = MessageType.MESSAGE_TEXT;
    public String strText = "";
    public String strLargeTextUrl = "";
    public String strSmallPictureUrl = "";
    public String strPictureUrl = "";
    public String strVoiceUrl = "";
    public String strVideoUrl = "";
    public String strAttachmentUrl = "";
    
    public String strAdvertisementHtml = "";
    public String strAdvertisementUrl = "";
    
    public String strExpressionUrl = "";
    
    public int nMissCall = 0;
    public int nVoiceTime = 0;
    public long lMissCallLastTime = 0;
    public long lMessageTime = 0;
   
    public PacketMessage(){}

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries only strings and numbers, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(strMessageID);
        dest.writeLong(lAccount);
        dest.writeString(strPhoneNumber);
        dest.writeInt(nMessageType);
        dest.writeString(strText);
        dest.writeString(strLargeTextUrl);
        dest.writeString(strSmallPictureUrl);
        dest.writeString(strPictureUrl);
        dest.writeString(strVoiceUrl);
        dest.writeString(strVideoUrl);
        dest.writeString(strAttachmentUrl);
        dest.writeString(strAdvertisementHtml);
        dest.writeString(strAdvertisementUrl);
        dest.writeString(strExpressionUrl);        
        dest.writeInt(nMissCall);
        dest.writeInt(nVoiceTime);
        dest.writeLong(lMissCallLastTime);
        dest.writeLong(lMessageTime);
    }

    /**
     * Android finds this public static field by the name CREATOR when it unparcels the class, so
     * the name and modifiers must stay as they are.
     */
    public static final Parcelable.Creator<PacketMessage> CREATOR
            = new Parcelable.Creator<PacketMessage>() {
        public PacketMessage createFromParcel(Parcel in) {
        	// Starts from a default instance, then overwrites every field with the values read
        	// back in write order.
        	PacketMessage mPacketMessage = new PacketMessage();

        	mPacketMessage.strMessageID = in.readString();
        	mPacketMessage.lAccount = in.readLong();
        	mPacketMessage.strPhoneNumber = in.readString();
        	mPacketMessage.nMessageType = in.readInt();
        	mPacketMessage.strText = in.readString();
        	mPacketMessage.strLargeTextUrl = in.readString();
        	mPacketMessage.strSmallPictureUrl = in.readString();
        	mPacketMessage.strPictureUrl = in.readString();
        	mPacketMessage.strVoiceUrl = in.readString();
        	mPacketMessage.strVideoUrl = in.readString();
        	mPacketMessage.strAttachmentUrl = in.readString();
        	mPacketMessage.strAdvertisementHtml = in.readString();
        	mPacketMessage.strAdvertisementUrl = in.readString();
        	mPacketMessage.strExpressionUrl = in.readString();
        	mPacketMessage.nMissCall = in.readInt();
        	mPacketMessage.nVoiceTime = in.readInt();
        	mPacketMessage.lMissCallLastTime = in.readLong();
        	mPacketMessage.lMessageTime = in.readLong();
        	
            return mPacketMessage;
        }

        // Returns an array of null slots of the requested size for the framework to fill.
        public PacketMessage[] newArray(int size) {
            return new PacketMessage[size];
        }
    };

}
