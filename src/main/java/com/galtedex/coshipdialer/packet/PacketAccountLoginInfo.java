/*
 * Carries one account's login credentials, login mode and a logged-in flag through a Parcel,
 * writing and reading the fields in the same fixed order.
 */
package com.galtedex.coshipdialer.packet;

import android.os.Parcel;
import android.os.Parcelable;

public class PacketAccountLoginInfo implements Parcelable {
	public long lAccount = -1;
	public String strPassword = "";
	/**
	 * The default -1 equals PacketLoginState.LoginType.NONE_LOGIN.
	 */
	public int nLoginType = -1;
	public boolean bLogin = false;
	
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(lAccount);
        dest.writeString(strPassword);
        dest.writeInt(nLoginType);
        // The boolean is encoded as 1 or 0; on read, only exactly 1 counts as true.
        dest.writeInt((bLogin ? 1 : 0));
    }
    
    public static final Parcelable.Creator<PacketAccountLoginInfo> CREATOR = new Parcelable.Creator<PacketAccountLoginInfo>() {  
                @Override
                public PacketAccountLoginInfo createFromParcel(Parcel source) {
                	PacketAccountLoginInfo packetAccountLoginInfo = new PacketAccountLoginInfo();
                	packetAccountLoginInfo.lAccount = source.readLong();
                	packetAccountLoginInfo.strPassword = source.readString();
                	packetAccountLoginInfo.nLoginType = source.readInt();
                	packetAccountLoginInfo.bLogin = (1 == source.readInt());
    		        return packetAccountLoginInfo;
    		  } 
    		  
    		  @Override
    		  public PacketAccountLoginInfo[] newArray(int size) {  
    		        return new PacketAccountLoginInfo[size];  
    		  }  
	};
}
