/*
 * Carries an upgrade's download URL and description text through a Parcel. NetUpgrade posts its
 * notification from strDesc only when that text is non-empty.
 */
package com.galtedex.coshipdialer.packet;

import android.os.Parcel;
import android.os.Parcelable;

public class PacketApplicationUpgrade implements Parcelable 
{	
	public String strUrl = "";
	/**
	 * Defaults to empty rather than null, so a packet built without a description leads to no
	 * notification.
	 */
	public String strDesc = "";
	
    @Override
    public int describeContents() 
    {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) 
    {
    	dest.writeString(strUrl);
    	dest.writeString(strDesc);
    }
    
    public static final Parcelable.Creator<PacketApplicationUpgrade> CREATOR = new Parcelable.Creator<PacketApplicationUpgrade>() 
    {  
        @Override
        public PacketApplicationUpgrade createFromParcel(Parcel source) 
        {
        	PacketApplicationUpgrade packetApplicationUpgrade = new PacketApplicationUpgrade();
        	packetApplicationUpgrade.strUrl = source.readString();
        	packetApplicationUpgrade.strDesc = source.readString();
	        return packetApplicationUpgrade;
	  } 
	  
	  @Override
	  public PacketApplicationUpgrade[] newArray(int size) {  
	        return new PacketApplicationUpgrade[size];  
	  }  
    };
}
