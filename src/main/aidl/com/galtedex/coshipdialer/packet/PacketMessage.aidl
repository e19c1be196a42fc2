package com.galtedex.coshipdialer.packet;

parcelable PacketMessage;
