package com.galtedex.coshipdialer.packet;

parcelable PacketApplicationUpgrade;
