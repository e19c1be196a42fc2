/*
 * Holds a sign-in result as a Parcelable: a return code, a description and two availability-time
 * integers. The fields are written and read back in one fixed order.
 */
package com.galtedex.coshipdialer.packet;

import android.os.Parcel;
import android.os.Parcelable;

public class PacketSetSignin implements Parcelable {
    
    public int nRet = 0; 
    
    public String strDesc = ""; 
    
    /**
     * -1 is the default for both availability times when they are not set.
     */
    public int nPreAvailtime = -1; 
    
    public int nPostAvailtime = -1; 
   
    public PacketSetSignin(){}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is nRet, strDesc, nPreAvailtime, nPostAvailtime. createFromParcel reads in this
        // same order, so a change to one method must be made to both.
        dest.writeInt(nRet);
        dest.writeString(strDesc);
        dest.writeInt(nPreAvailtime);
        dest.writeInt(nPostAvailtime);
    }

    public static final Parcelable.Creator<PacketSetSignin> CREATOR
            = new Parcelable.Creator<PacketSetSignin>() {
        public PacketSetSignin createFromParcel(Parcel in) {
        	PacketSetSignin mPacketSetSignin = new PacketSetSignin();

        	mPacketSetSignin.nRet = in.readInt();
        	mPacketSetSignin.strDesc = in.readString();
        	mPacketSetSignin.nPreAvailtime = in.readInt();
        	mPacketSetSignin.nPostAvailtime = in.readInt();

            return mPacketSetSignin;
        }

        public PacketSetSignin[] newArray(int size) {
            return new PacketSetSignin[size];
        }
    };

}
