package com.galtedex.coshipdialer.callback;

import com.galtedex.coshipdialer.packet.PacketFileDownloadState;

/**
 * In-process progress of one download: NetHttp.downloadFile reports state 2 with the percent
 * while it transfers. The return value tells whether the state was passed on.
 */
public interface FileDownloadCallback {
	public boolean onFileDownloadStateChanged(PacketFileDownloadState packetFileDownloadState);
}
