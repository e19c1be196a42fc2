/*
 * Carries a progress report for one download through a Parcel: the download's id, a state code
 * from FileDownloadState and a percentage. A new object starts as STATE_WAIT with 0 percent. The
 * three values are written and read in the same order.
 */
package com.galtedex.coshipdialer.packet;

import android.os.Parcel;
import android.os.Parcelable;

public class PacketFileDownloadState implements Parcelable {

	public String strFileDownloadID                             = "";
	public int nFileDownloadState                               = FileDownloadState.STATE_WAIT;
	/**
	 * A plain int; nothing in this class limits it to 0–100.
	 */
	public int nFileDownloadPercent                             = 0;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(strFileDownloadID);
		dest.writeInt(nFileDownloadState);
		dest.writeInt(nFileDownloadPercent);
	}

	public static final Parcelable.Creator<PacketFileDownloadState> CREATOR = new Parcelable.Creator<PacketFileDownloadState>() {
		@Override
		public PacketFileDownloadState createFromParcel(Parcel source) {
			PacketFileDownloadState packetFileDownloadState = new PacketFileDownloadState();
			packetFileDownloadState.strFileDownloadID = source.readString();
			packetFileDownloadState.nFileDownloadState = source.readInt();
			packetFileDownloadState.nFileDownloadPercent = source.readInt();

			return packetFileDownloadState;
		}

		@Override
		public PacketFileDownloadState[] newArray(int size) {
			return new PacketFileDownloadState[size];
		}
	};
	
	/**
	 * The codes are plain ints, so a received value is not checked against this set; 0 means
	 * success and the default 3 is STATE_WAIT.
	 */
	public static class FileDownloadState{
		public static final int STATE_SUCCESS               = 0;
		public static final int STATE_FAIL                  = 1;
		public static final int STATE_DOWNLOAD              = 2;
		public static final int STATE_WAIT                  = 3;
        public static final int STATE_SKIP                  = 4;
	}
}
