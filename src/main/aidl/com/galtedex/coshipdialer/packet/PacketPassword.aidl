package com.galtedex.coshipdialer.packet;

parcelable PacketPassword;
