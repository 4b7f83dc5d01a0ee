/* Stand-in for the host framework, which cannot be had here: only the members the plug-in modules call. */
package renretia.util;

import java.io.File;

import renretia.fig.loader.Loader;

public class FigUtils {

    public static final String CONF_PROPERTY = "renretia.conf";

    /**
     * The application's config folder: the system property renretia.conf, else config in the
     * working directory.
     */
    public static Loader getApplicationLoader() {
        return new Loader(new File(System.getProperty(CONF_PROPERTY, "config")));
    }
}
