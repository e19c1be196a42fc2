/*
 * Carries a snapshot of an account through a Parcel: its state code, the versions of its text,
 * large head picture and background picture, and a linked phone number and contact id. The three
 * versions default to -1, so a new object has no known version yet. Seven values are written and
 * read back in the same order.
 */
package com.galtedex.coshipdialer.packet;

import android.os.Parcel;
import android.os.Parcelable;

public class PacketAccountState  implements Parcelable {
	public long lAccount = -1 ;
	public int nState = 0;
    public int nTextVersion = -1;//文本版本
    public int nHeadPicVersion = -1;//大头像图片版本
    public int nBackgroundPicVersion = -1;//背景图片版本
	public String strPhoneNumber = "" ;
	public long lContactId = -1 ;
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
        dest.writeLong(lAccount);
        dest.writeInt(nState);
        dest.writeInt(nTextVersion);
        dest.writeInt(nHeadPicVersion);
        dest.writeInt(nBackgroundPicVersion);
        dest.writeString(strPhoneNumber);
        // lContactId comes last in both methods; moving it on one side only would shift every
        // value after it.
        dest.writeLong(lContactId);
	}
	 
    public static final Parcelable.Creator<PacketAccountState> CREATOR = new Parcelable.Creator<PacketAccountState>() {  
                @Override
                public PacketAccountState createFromParcel(Parcel source) {
                	PacketAccountState packetAccountState = new PacketAccountState();
                	packetAccountState.lAccount = source.readLong();
                	packetAccountState.nState = source.readInt();
                	packetAccountState.nTextVersion = source.readInt();
                    packetAccountState.nHeadPicVersion = source.readInt();
                    packetAccountState.nBackgroundPicVersion = source.readInt();
                	packetAccountState.strPhoneNumber = source.readString();
                	packetAccountState.lContactId = source.readLong();
    		        return packetAccountState;
    		  } 
    		  
    		  @Override
    		  public PacketAccountState[] newArray(int size) {  
    		        return new PacketAccountState[size];  
    		  }  
	};
}
