package com.galtedex.coshipdialer.packet;

parcelable PacketSetSignin;
