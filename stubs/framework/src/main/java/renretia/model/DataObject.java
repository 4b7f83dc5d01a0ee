/* Stand-in for the host framework, which cannot be had here: only the members the plug-in modules call. */
package renretia.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object of the values given to set; a subclass's @Key fields are read and written under
 * the names given (see ObjectMapperFactory).
 */
public class DataObject {

    private final Map<String, Object> values = new LinkedHashMap<>();

    @JsonAnySetter
    public void set(String key, Object value) {
        values.put(key, value);
    }

    @JsonAnyGetter
    public Map<String, Object> values() {
        return values;
    }
}
