/* Stand-in for the host framework, which cannot be had here: only the members the plug-in modules call. */
package renretia.fig;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import renretia.fig.annotation.Configure;
import renretia.fig.loader.Loader;

/**
 * Config read from files, anew on each get: one key: value a line, # for comments.
 */
public class Fig {

    private final Loader[] loaders;

    private Fig(Loader[] loaders) {
        this.loaders = loaders;
    }

    public static Fig getInstance(Loader... loaders) {
        return new Fig(loaders);
    }

    /**
     * Returns the config at the given path from the first loader that has it, else null.
     */
    public Config get(String... path) {
        for (Loader loader : loaders) {
            File file = loader.file(path);
            if (file.isFile()) {
                return read(file);
            }
        }
        return null;
    }

    private static Config read(File file) {
        Map<String, ConfigValue> values = new LinkedHashMap<>();
        try {
            for (String line : Files.readAllLines(file.toPath())) {
                int colon = line.indexOf(':');
                if (line.trim().startsWith("#") || colon < 0) {
                    continue;
                }
                String key = line.substring(0, colon).trim();
                values.put(key, new ConfigValue(key, line.substring(colon + 1).trim()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Config(file.getPath(), values);
    }

    /**
     * Fills the @Configure and @Configure.Value fields of the target's whole class hierarchy.
     */
    public void configure(Object target) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                Configure whole = field.getAnnotation(Configure.class);
                Configure.Value one = field.getAnnotation(Configure.Value.class);
                if (whole == null && one == null) {
                    continue;
                }
                Config config = get((whole != null ? whole.with() : one.with()).split("\\."));
                try {
                    field.setAccessible(true);
                    if (whole != null) {
                        field.set(target, config);
                    } else if (config != null && config.has(one.name())) {
                        field.set(target, config.value(one.name()).as_string());
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
