/*
 * Declares an empty utility class in the sync package.
 */
package com.gallavio.android;

public class SyncSourceUtil {
}
