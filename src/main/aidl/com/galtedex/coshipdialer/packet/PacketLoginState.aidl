package com.galtedex.coshipdialer.packet;

parcelable PacketLoginState;
