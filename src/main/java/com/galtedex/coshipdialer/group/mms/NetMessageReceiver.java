package com.galtedex.coshipdialer.group.mms;

/**
 * Declares no fields or methods.
 */
public class NetMessageReceiver{ 
}
