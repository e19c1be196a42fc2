/*
 * Exposes the app's C2D_MESSAGE permission name as a constant in a nested permission class.
 */
package com.galtedex.coshipdialer;

public final class Manifest {		
	public static final class permission {
		public static final String C2D_MESSAGE = "com.galtedex.coshipdialer.permission.C2D_MESSAGE";
	}
}
