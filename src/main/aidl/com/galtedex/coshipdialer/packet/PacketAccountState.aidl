package com.galtedex.coshipdialer.packet;

parcelable PacketAccountState;
