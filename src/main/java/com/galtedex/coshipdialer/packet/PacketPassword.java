/*
 * Holds a phone number, old and new passwords and a code as four Parcelable strings, written and
 * read back in the same fixed order.
 */
package com.galtedex.coshipdialer.packet;

import android.os.Parcel;
import android.os.Parcelable;

public class PacketPassword implements Parcelable {

	/**
	 * Unlike the other packets, these fields default to null. Parcel.writeString accepts null, and
	 * readString returns null for it.
	 */
	public String strPhoneNumber = null;
	public String strOldPassword = null;
	public String strNewPassword = null;
	public String strCode = null;

	public PacketPassword() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(strPhoneNumber);
		dest.writeString(strOldPassword);
		dest.writeString(strNewPassword);
		dest.writeString(strCode);
	}

	/**
	 * Reads the strings back in write order: phone number, old password, new password, code.
	 */
	public static final Parcelable.Creator<PacketPassword> CREATOR = new Parcelable.Creator<PacketPassword>() {
		public PacketPassword createFromParcel(Parcel in) {
			PacketPassword mPacketPassword = new PacketPassword();

			mPacketPassword.strPhoneNumber = in.readString();
			mPacketPassword.strOldPassword = in.readString();
			mPacketPassword.strNewPassword = in.readString();
			mPacketPassword.strCode = in.readString();

			return mPacketPassword;
		}

		public PacketPassword[] newArray(int size) {
			return new PacketPassword[size];
		}
	};

}
