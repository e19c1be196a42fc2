package com.galtedex.coshipdialer.mms.transaction;

/**
 * This exception is thrown when a content type cannot be handled.
 */
public final class UnsupportContentTypeException extends ContentRestrictionException {
	/**
	 * Fixed serial version keeps serialized instances compatible across builds.
	 */
	private static final long serialVersionUID = 2684128059358484321L;

	public UnsupportContentTypeException() {
		super();
	}

	public UnsupportContentTypeException(final String message) {
		super(message);
	}
}
