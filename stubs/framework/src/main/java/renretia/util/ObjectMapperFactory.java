/* Stand-in for the host framework, which cannot be had here: only the members the plug-in modules call. */
package renretia.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyName;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

import renretia.model.Key;

public class ObjectMapperFactory {

    private static final ObjectMapper MAPPER = new ObjectMapper().setAnnotationIntrospector(new JacksonAnnotationIntrospector() {

        @Override
        public PropertyName findNameForSerialization(Annotated annotated) {
            Key key = annotated.getAnnotation(Key.class);
            return key != null ? PropertyName.construct(key.value()) : super.findNameForSerialization(annotated);
        }

        @Override
        public PropertyName findNameForDeserialization(Annotated annotated) {
            Key key = annotated.getAnnotation(Key.class);
            return key != null ? PropertyName.construct(key.value()) : super.findNameForDeserialization(annotated);
        }
    });

    public static ObjectMapper get() {
        return MAPPER;
    }
}
