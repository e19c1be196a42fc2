package com.galtedex.coshipdialer.packet;

parcelable PacketMessageState;
