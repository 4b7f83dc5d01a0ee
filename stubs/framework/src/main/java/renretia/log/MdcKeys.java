/* Stand-in for the host framework, which cannot be had here: only the members the plug-in modules call. */
package renretia.log;

import org.slf4j.MDC;

public enum MdcKeys {

    REQUEST_ID("requestId");

    private final String mdcKey;

    MdcKeys(String mdcKey) {
        this.mdcKey = mdcKey;
    }

    public String getMdcKey() {
        return mdcKey;
    }

    public static void addToMdc(String key, String value) {
        MDC.put(key, value);
    }

    public static void removeFromMdc(String key) {
        MDC.remove(key);
    }
}
