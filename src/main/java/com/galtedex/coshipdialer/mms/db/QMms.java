/*
 * An empty class with only a no-argument constructor and no fields.
 */
package com.galtedex.coshipdialer.mms.db;

public class QMms  {

	public QMms() {
		super();
	}

}
