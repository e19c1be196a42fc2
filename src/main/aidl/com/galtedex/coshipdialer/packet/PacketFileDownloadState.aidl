package com.galtedex.coshipdialer.packet;

parcelable PacketFileDownloadState;
