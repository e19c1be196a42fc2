package com.galtedex.coshipdialer.callback;

import com.galtedex.coshipdialer.packet.PacketFileDownloadState;

/**
 * Progress and end of a download started through INetService.download or a photo request;
 * strFileDownloadID tells the downloads apart.
 */
interface IFileDownloadCallback {
	void onFileDownloadStateChanged(in PacketFileDownloadState packetFileDownloadState);
}
