/*
 * Inherits everything from Property and adds no fields or methods of its own.
 */
package android.galtedex.table;


public class Id extends Property {
}
