/*
 * Unchecked exception that carries an optional message, so call sites need no throws clause.
 */
package com.galtedex.coshipdialer.mms;

public final class ImageDirectionException extends RuntimeException {
	private static final long serialVersionUID = 6647713416796190850L;
	
	public ImageDirectionException() {
		super();
	}

	public ImageDirectionException(String string) {
		super(string);
	}

}
