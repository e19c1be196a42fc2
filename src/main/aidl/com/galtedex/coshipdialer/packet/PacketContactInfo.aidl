package com.galtedex.coshipdialer.packet;

parcelable PacketContactInfo;
