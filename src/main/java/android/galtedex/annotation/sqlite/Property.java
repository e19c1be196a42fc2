/*
 * Runtime-retained field marker carrying two optional strings, column() and defaultValue(), that
 * reflection can read while the program runs.
 */
package android.galtedex.annotation.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Property {
    public String column() default "";
    
    public String defaultValue() default "";
}
