package com.galtedex.coshipdialer.packet;

parcelable PacketAccountLoginInfo;
