package com.galtedex.coshipdialer.mms.transaction;

/**
 * Thrown when content may not be added to a message: its type is not allowed, or it does not fit.
 * It is unchecked, like the restriction checks that raise it.
 */
public class ContentRestrictionException extends RuntimeException {
	private static final long serialVersionUID = 516136015813043499L;

	public ContentRestrictionException() {
		super();
	}

	public ContentRestrictionException(String msg) {
		super(msg);
	}

	public ContentRestrictionException(Exception cause) {
		super(cause);
	}
}
