package com.galtedex.coshipdialer.mms.transaction;

/**
 * A member of a HorizontalAndOverlappedChain. Key names the queue (the vertical list) the member
 * belongs to; subclasses carry the payload and decide equality for the redundancy check.
 */
public class MemberModel {
	public Object Key;
}
