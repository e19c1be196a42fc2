package com.galtedex.coshipdialer.packet;

parcelable PacketContactInfoChanged;
