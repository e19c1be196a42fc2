package com.galtedex.coshipdialer.packet;

parcelable PacketAccountInfo;
