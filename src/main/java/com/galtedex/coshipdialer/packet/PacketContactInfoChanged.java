/*
 * Carries, through a Parcel, which parts of an account's contact data changed: text, small photo
 * and photo flags, plus a contact id. All three flags default to true, so an object whose flags
 * are never set reports every part as changed.
 */
package com.galtedex.coshipdialer.packet;

import android.os.Parcel;
import android.os.Parcelable;

public class PacketContactInfoChanged  implements Parcelable
{
    public long lAccount = -1;
    public boolean bUpdateText = true;
    public boolean bUpdateSmallPhoto = true;
    public boolean bUpdatePhoto = true;
    /**
     * Unlike lAccount, this defaults to 0, not -1.
     */
    public long lContactId = 0;
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(lAccount);
        // Each flag is written as 1 or 0. On read, it is true only for exactly 1, in the same
        // order as written.
        dest.writeInt((bUpdateText?1:0));
        dest.writeInt((bUpdateSmallPhoto?1:0));
        dest.writeInt((bUpdatePhoto?1:0));
        dest.writeLong(lContactId);
    }
    
    public static final Parcelable.Creator<PacketContactInfoChanged> CREATOR = new Parcelable.Creator<PacketContactInfoChanged>() {  
                @Override
                public PacketContactInfoChanged createFromParcel(Parcel source) {  
                    PacketContactInfoChanged packetContactInfoChanged = new PacketContactInfoChanged();
                    packetContactInfoChanged.lAccount = source.readLong();
                    packetContactInfoChanged.bUpdateText = (1 == source.readInt());
                    packetContactInfoChanged.bUpdateSmallPhoto = (1 == source.readInt());
                    packetContactInfoChanged.bUpdatePhoto = (1 == source.readInt());
                    packetContactInfoChanged.lContactId = source.readLong();
                    return packetContactInfoChanged;  
            } 
            
            @Override
            public PacketContactInfoChanged[] newArray(int size) {  
                return new PacketContactInfoChanged[size];  
            }  
    };
}
