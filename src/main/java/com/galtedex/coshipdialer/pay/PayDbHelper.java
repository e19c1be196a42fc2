/*
 * Declares an empty class with no fields or methods.
 */
package com.galtedex.coshipdialer.pay;

public class PayDbHelper {
}
