/*
 * Carries an account's profile between components through a Parcel: a numeric account id,
 * nickname, mood text and three image URLs. Parcel reads values back by position, so writeToParcel
 * and createFromParcel must list the fields in the same order. A new field has to go in at the
 * same place in both methods.
 */
package com.galtedex.coshipdialer.packet;

import android.os.Parcel;
import android.os.Parcelable;

public class PacketAccountInfo  implements Parcelable {
	/**
	 * -1 marks an account id that has not been set.
	 */
	public long lAccount = -1;
	public String strNickname = null;
	public String strMood = null;
	public String strPictureUrl = null;
	public String strSmallPictureUrl = null;
    public String strBackgroundUrl = null;
    
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(lAccount);
		dest.writeString(strNickname);
		dest.writeString(strMood);
		dest.writeString(strPictureUrl);
		dest.writeString(strSmallPictureUrl);
        // The string fields start as null, and writeString/readString carry null through
        // unchanged.
        dest.writeString(strBackgroundUrl);
	}
	
	public static final Parcelable.Creator<PacketAccountInfo> CREATOR = new Parcelable.Creator<PacketAccountInfo>() {  
				@Override
				public PacketAccountInfo createFromParcel(Parcel source) {  
					PacketAccountInfo packetAccountInfo = new PacketAccountInfo();
					packetAccountInfo.lAccount = source.readLong();
					packetAccountInfo.strNickname = source.readString();
					packetAccountInfo.strMood = source.readString();
					packetAccountInfo.strPictureUrl = source.readString();
					packetAccountInfo.strSmallPictureUrl = source.readString();
                    packetAccountInfo.strBackgroundUrl = source.readString();
					return packetAccountInfo;  
			} 
			
			@Override
			public PacketAccountInfo[] newArray(int size) {  
				return new PacketAccountInfo[size];  
			}  
	};
}
