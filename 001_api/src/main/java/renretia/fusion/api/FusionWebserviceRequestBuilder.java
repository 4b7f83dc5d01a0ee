package renretia.fusion.api;

import com.google.inject.Inject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.fig.annotation.Configure;
import renretia.model.Parameters;

public abstract class FusionWebserviceRequestBuilder {

    private static final Logger logger = LoggerFactory.getLogger(FusionWebserviceRequestBuilder.class);

    protected final static String URL_SEPARATOR = "/";

    public static final String KEY_PROTOCOL = "protocol";

    public static final String KEY_HOST = "host";

    public static final String KEY_PORT = "port";

    public static final String KEY_PATH_PREFIX = "path-prefix";

    /**
     * If this config key is present and the value is set to false, then
     * automatic discovery of Fusion proxies will be disabled. Set to true or
     * leave it out to enable.
     */
    static final String CONFIGKEY_PROXYDISCOVERY = "fusion-discovery-enabled";

    /**
     * System property listing Fusion proxy URLs. In order of priority:
     * 
     * 1. If the system property is present and lists localhost among its URLs,
     * use that.
     * 
     * 2. If localhost is not in the list, use the first URL in the list.
     * 
     * 3. If the system property doesn't exist, refer to the Fig config to see
     * if anything is present.
     * 
     * 4. If none of the above work, assume default localhost settings.
     */
    static final String SYSPROP_FUSION_PROXY = "fusion-proxy";

    protected static final String DEFAULT_PROTOCOL = "http";

    protected static final String DEFAULT_HOST = "localhost";

    protected static final String DEFAULT_PORT = "8764";

    protected static final String DEFAULT_PATH_PREFIX = "";

    @Configure.Value(with = "services.api.fusion", name = KEY_PROTOCOL)
    private String protocol;

    @Configure.Value(with = "services.api.fusion", name = KEY_HOST)
    protected String host;

    @Configure.Value(with = "services.api.fusion", name = KEY_PORT)
    private String port;

    @Configure.Value(with = "services.api.fusion", name = KEY_PATH_PREFIX)
    private String pathPrefix;

    @Configure(with = "services.api.fusion")
    private Config config;

    private String discoveredFusionProxy;

    private boolean fusionDiscoveryEnabled = true;

    @Inject
    public FusionWebserviceRequestBuilder(Fig fig) {

        // Fills the annotated fields, including config, which must be populated before the
        // discovery flag is read below.
        fig.configure(this);

        // The system property is read once per instance, so later changes to it are not seen.
        discoveredFusionProxy = discoverFusionProxy();

        // Read configuration to see if we are discovering proxies or not
        if (config != null && config.has(CONFIGKEY_PROXYDISCOVERY)) {
            // Only an explicit value can turn discovery off; a missing key leaves it on.
            fusionDiscoveryEnabled = config.value(CONFIGKEY_PROXYDISCOVERY).as_boolean();
        }
    }

    /**
     * Reads the configured system property for a Fusion proxy URL and selects a
     * host from the list.
     * 
     * @return the selected proxy URL, or an empty string if none was found
     */
    static String discoverFusionProxy() {

        String selectedProxy = "";

        String sysPropHostname = System.getProperty(SYSPROP_FUSION_PROXY);

        if (sysPropHostname == null || sysPropHostname.isEmpty()) {
            logger.debug("No Fusion proxies discovered");
            return selectedProxy;
        } else {

            logger.debug("Received Fusion Proxies list: {}", sysPropHostname);

            // The whole list is lowercased before splitting, so the selected proxy is returned in
            // lower case.
            List<String> proxies = Arrays.asList(sysPropHostname.toLowerCase().split(","));

            for (String proxy : proxies) {
                try {
                    URL url = new URL(proxy);
                    if (url.getHost().equals(DEFAULT_HOST)) {
                        selectedProxy = proxy;
                        break;
                    }
                } catch (MalformedURLException e) {
                    logger.debug("Found invalid proxy URL {}; ignoring", proxy);
                }
            }

            if (selectedProxy.isEmpty()) {
                // We didn't find a localhost in the list, so take the first.
                selectedProxy = proxies.get(0);
            }

            logger.info("Discovered Fusion proxy on {}; will be used if not overridden", selectedProxy);

            return selectedProxy;
        }
    }

    public String build(Parameters params) {
        String protocolHostPort;

        // A discovered proxy overrides the protocol, host and port from params and Fig, but the
        // path prefix is still appended.
        if (fusionDiscoveryEnabled && !discoveredFusionProxy.isEmpty()) {
            logger.trace("Using discovered Fusion Proxy {}", discoveredFusionProxy);
            protocolHostPort = discoveredFusionProxy;
        } else {
            protocolHostPort = getParam(params, KEY_PROTOCOL, protocol, DEFAULT_PROTOCOL) + "://"
                               + getParam(params, KEY_HOST, host, DEFAULT_HOST) + ":" + getParam(params, KEY_PORT, port, DEFAULT_PORT);
            logger.trace("Using {}", protocolHostPort);
        }

        return protocolHostPort + URL_SEPARATOR + "api" + getURLPath(params);
    }

    protected String getURLPath(Parameters params) throws IllegalArgumentException {

        StringBuffer urlPath = new StringBuffer(getPathPrefix(params)).append(URL_SEPARATOR).append(getApi());

        if (!getExtension(params).isEmpty()) {

            urlPath.append(getExtension(params));

        }

        return urlPath.toString();
    }

    /**
     * Precedence is the request parameter (trimmed), then the configured value (untrimmed), then
     * the default. getParameterStringValue must not return null for absent names, since trim() is
     * called on it.
     */
    protected static String getParam(Parameters params, String name, String refValue, String defaultValue) {

        String value;

        if (!params.getParameterStringValue(name).trim().isEmpty()) {
            value = params.getParameterStringValue(name).trim();

        } else if (refValue != null && !refValue.trim().isEmpty()) {
            value = refValue;

        } else {
            value = defaultValue;
        }
        return value;
    }

    abstract protected String getApi();

    protected String getPathPrefix(Parameters params) {

        String pathPrefix = getParam(params, KEY_PATH_PREFIX, this.pathPrefix, DEFAULT_PATH_PREFIX);

        // A prefix of "search" becomes "/search". An empty prefix stays empty, so no double slash
        // appears.
        return pathPrefix.isEmpty() ? pathPrefix : URL_SEPARATOR + pathPrefix;
    }

    /**
     * Subclasses override this to append a suffix after the API name; the empty default adds
     * nothing.
     */
    protected String getExtension(Parameters params) {

        return "";
    }

}
