package renretia.fusion.api.util;

import java.util.UUID;

public class UUIDUtils {

    /**
     * A new random id of twelve lower-case letters and digits.
     */
    public static String shortAlphanumeric() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }
}
