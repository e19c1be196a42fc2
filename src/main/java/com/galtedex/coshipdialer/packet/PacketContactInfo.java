/*
 * Carries a contact name and phone number together with a contact id through a Parcel. An id of -1
 * means none is set, and both strings default to empty.
 */
package com.galtedex.coshipdialer.packet;

import android.os.Parcel;
import android.os.Parcelable;

public class PacketContactInfo  implements Parcelable {
	public String strContactName = "";
	public String strPhoneNumber = "";
	public long lContactId = -1;
    
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(strContactName);
		dest.writeString(strPhoneNumber);
		// Written after the two strings and read back in the same position, because Parcel reads
		// by order.
		dest.writeLong(lContactId);
	}
	
	public static final Parcelable.Creator<PacketContactInfo> CREATOR = new Parcelable.Creator<PacketContactInfo>() {  
				@Override
				public PacketContactInfo createFromParcel(Parcel source) {  
					PacketContactInfo packetContactInfo = new PacketContactInfo();
					packetContactInfo.strContactName = source.readString();
					packetContactInfo.strPhoneNumber = source.readString();
					packetContactInfo.lContactId = source.readLong();
					return packetContactInfo;  
			} 
			
			@Override
			public PacketContactInfo[] newArray(int size) {  
				return new PacketContactInfo[size];  
			}  
	};
}
