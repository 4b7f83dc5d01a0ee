/* Stand-in for the host framework, which cannot be had here: only the members the plug-in modules call. */
package renretia.fig;

public class ConfigValue {

    private final String label;
    private final String value;

    public ConfigValue(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String label() {
        return label;
    }

    public String as_string() {
        return value;
    }

    public long as_long() {
        return Long.parseLong(value);
    }

    public boolean as_boolean() {
        return Boolean.parseBoolean(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
