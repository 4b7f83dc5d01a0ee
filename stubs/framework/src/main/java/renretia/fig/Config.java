/* Stand-in for the host framework, which cannot be had here: only the members the plug-in modules call. */
package renretia.fig;

import java.util.Collection;
import java.util.Map;

/**
 * The keys and values of one config file. An absent key gives an empty value.
 */
public class Config {

    private final String path;
    private final Map<String, ConfigValue> values;

    public Config(String path, Map<String, ConfigValue> values) {
        this.path = path;
        this.values = values;
    }

    public boolean has(String key) {
        return values.containsKey(key);
    }

    public ConfigValue value(String key) {
        return values.getOrDefault(key, new ConfigValue(key, ""));
    }

    public Collection<ConfigValue> values() {
        return values.values();
    }

    public String path() {
        return path;
    }
}
