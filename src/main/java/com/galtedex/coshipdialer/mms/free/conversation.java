/*
 * Declares an empty public class with no fields or methods.
 */
package com.galtedex.coshipdialer.mms.free;

public class conversation {
}
