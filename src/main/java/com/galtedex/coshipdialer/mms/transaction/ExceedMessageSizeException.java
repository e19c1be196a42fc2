package com.galtedex.coshipdialer.mms.transaction;

/**
 * Thrown when adding content would take a message over the size limit of MmsConfig.
 */
public final class ExceedMessageSizeException extends ContentRestrictionException {
	private static final long serialVersionUID = 6647713416796190850L;

	public ExceedMessageSizeException() {
		super();
	}

	public ExceedMessageSizeException(String msg) {
		super(msg);
	}
}
