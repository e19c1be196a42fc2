package com.galtedex.coshipdialer.mms.transaction;

/**
 * Thrown when a multimedia message or one of its parts cannot be loaded, stored or sent.
 */
public class MmsException extends Exception {
	private static final long serialVersionUID = -7323249827281485390L;

	public MmsException() {
		super();
	}

	public MmsException(String message) {
		super(message);
	}

	public MmsException(Throwable cause) {
		super(cause);
	}

	public MmsException(String message, Throwable cause) {
		super(message, cause);
	}
}
