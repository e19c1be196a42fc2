/*
 * Runtime-retained marker for type declarations; name() has no default, so every use must give
 * one.
 */
package android.galtedex.annotation.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
	public String name();
}
