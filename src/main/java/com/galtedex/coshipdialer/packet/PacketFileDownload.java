/*
 * Carries one file download request through a Parcel: an id string, a target file name and a URL,
 * all empty by default. PacketFileDownloadState has the same strFileDownloadID field, and the
 * three strings are written and read in matching order.
 */
package com.galtedex.coshipdialer.packet;

import android.os.Parcel;
import android.os.Parcelable;

public class PacketFileDownload implements Parcelable {

	public String strFileDownloadID                             = "";
	public String strFileName                                   = "";
	public String strUrl                                        = "";

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(strFileDownloadID);
		dest.writeString(strFileName);
		dest.writeString(strUrl);
	}

	public static final Parcelable.Creator<PacketFileDownload> CREATOR = new Parcelable.Creator<PacketFileDownload>() {
		@Override
		public PacketFileDownload createFromParcel(Parcel source) {
			PacketFileDownload packetFileDownload = new PacketFileDownload();
			packetFileDownload.strFileDownloadID = source.readString();
			packetFileDownload.strFileName = source.readString();
			packetFileDownload.strUrl = source.readString();

			return packetFileDownload;
		}

		@Override
		public PacketFileDownload[] newArray(int size) {
			return new PacketFileDownload[size];
		}
	};
}
