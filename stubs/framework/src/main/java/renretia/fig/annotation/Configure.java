/* Stand-in for the host framework, which cannot be had here: only the members the plug-in modules call. */
package renretia.fig.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a Config field to be filled with the config named by with, a dotted path such as
 * services.api.fusion.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Configure {

    String with();

    /**
     * Marks a String field to be filled with one value of the config named by with.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    @interface Value {

        String with();

        String name();
    }
}
