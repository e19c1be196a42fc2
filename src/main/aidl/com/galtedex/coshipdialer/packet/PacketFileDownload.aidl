package com.galtedex.coshipdialer.packet;

parcelable PacketFileDownload;
