/*
 * Reports the progress of one message as a Parcelable: the message ID it refers to, a state code
 * from MessageState, a percentage and an error code. writeToParcel and CREATOR.createFromParcel
 * must handle the four fields in the same order.
 */
package com.galtedex.coshipdialer.packet;

import android.os.Parcel;
import android.os.Parcelable;

public class PacketMessageState implements Parcelable {
    /**
     * Codes stored in nMessageState: 0 success, 1 fail, 2 send, 3 wait.
     */
    public static class MessageState {
        public static final int STATE_SUCCESS   = 0;
        public static final int STATE_FAIL      = 1;
        public static final int STATE_SEND      = 2;
        public static final int STATE_WAIT      = 3;
    }
    
    public String strMessageID = "";
    /**
     * A new object, and any field that is not set, reports STATE_WAIT with 0 percent and error 0.
     */
    public int nMessageState = MessageState.STATE_WAIT;
    public int nMessagePercent = 0;
    public int nErrorCode = 0;
   
    public PacketMessageState(){}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is ID, state, percent, error code, and it must match the reads below.
        dest.writeString(strMessageID);
        dest.writeInt(nMessageState);
        dest.writeInt(nMessagePercent);
        dest.writeInt(nErrorCode);
    }

    public static final Parcelable.Creator<PacketMessageState> CREATOR
            = new Parcelable.Creator<PacketMessageState>() {
        public PacketMessageState createFromParcel(Parcel in) {
        	// Reads the four fields in the order writeToParcel wrote them.
        	PacketMessageState mPacketMessageState = new PacketMessageState();

        	mPacketMessageState.strMessageID = in.readString();
        	mPacketMessageState.nMessageState = in.readInt();
        	mPacketMessageState.nMessagePercent = in.readInt();
        	mPacketMessageState.nErrorCode = in.readInt();

            return mPacketMessageState;
        }

        public PacketMessageState[] newArray(int size) {
            return new PacketMessageState[size];
        }
    };

}
