/*
 * Carries an account's login outcome through a Parcel: the login type, state, error code and a
 * time value. Nested constant sets define the types and states. The defaults match those
 * constants: type -1 is NONE_LOGIN and state -1 is LOGIN_WAIT. All five fields are written and
 * read in matching order.
 */
package com.galtedex.coshipdialer.packet;

import android.os.Parcel;
import android.os.Parcelable;

public class PacketLoginState implements Parcelable {
	public long lAccount = -1;
	public int nLoginType = -1;
	public int nLoginState = -1;
	/**
	 * Defaults to 0; no error codes are defined in this class.
	 */
	public int nErrorCode = 0;
    /**
     * Written and read as a long; this class does not fix its unit.
     */
    public long lTime = 0;
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(lAccount);
		dest.writeInt(nLoginType);
		dest.writeInt(nLoginState);
        dest.writeInt(nErrorCode);
        dest.writeLong(lTime);
	}
	
	public static final Parcelable.Creator<PacketLoginState> CREATOR = new Parcelable.Creator<PacketLoginState>() {  
				@Override
				public PacketLoginState createFromParcel(Parcel source) {  
					PacketLoginState packetLoginState = new PacketLoginState();
					packetLoginState.lAccount = source.readLong();
					packetLoginState.nLoginType = source.readInt();
					packetLoginState.nLoginState = source.readInt();
                    packetLoginState.nErrorCode = source.readInt();
                    packetLoginState.lTime = source.readLong();
					return packetLoginState;  
			} 
			
			@Override
			public PacketLoginState[] newArray(int size) {  
				return new PacketLoginState[size];  
			}  
	};
	
	
	public static class LoginType
	{
		public static final int NONE_LOGIN = -1;
		public static final int TEMP_LOGIN = 0;
		public static final int ACCOUNT_LOGIN = 1;
		public static final int SIM_LOGIN = 2;
		
	}
	public static class LoginState
	{
        public static final int LOGIN_SUCCESS = 0;
        public static final int LOGIN_FAIL    = 1;
        public static final int LOGIN_PROGRESS= 2;
        public static final int LOGIN_KICK    = 3;
        /**
         * Uses -1 so that the nLoginState default of -1 reads as LOGIN_WAIT.
         */
        public static final int LOGIN_WAIT    = -1;
	}
}
