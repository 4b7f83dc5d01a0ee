/* Stand-in for the host framework, which cannot be had here: only the members the plug-in modules call. */
package renretia.fig.loader;

import java.io.File;

/**
 * Finds config files under one folder: the path a, b, c is the file a/b/c.conf.
 */
public class Loader {

    private final File folder;

    public Loader(File folder) {
        this.folder = folder;
    }

    public File file(String... path) {
        return new File(folder, String.join(File.separator, path) + ".conf");
    }
}
