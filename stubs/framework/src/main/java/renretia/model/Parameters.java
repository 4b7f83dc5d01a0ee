/* Stand-in for the host framework, which cannot be had here: only the members the plug-in modules call. */
package renretia.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Named request parameters, each with one or more values.
 */
public class Parameters {

    private final Map<String, List<String>> values = new HashMap<>();

    /**
     * The first value of the name, or "" when there is none.
     */
    public String getParameterStringValue(String name) {
        List<String> list = values.get(name);
        return list == null || list.isEmpty() ? "" : list.get(0);
    }

    public void setParameterValue(String name, String value) {
        values.put(name, new ArrayList<>(List.of(value)));
    }

    public void addParameterValue(String name, String value) {
        values.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
    }
}
