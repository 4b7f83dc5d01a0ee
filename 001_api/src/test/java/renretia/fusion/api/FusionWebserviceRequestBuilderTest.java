/*
 * Checks how the Fusion request builders compose URLs. A request parameter wins over the
 * services/api/fusion config, which wins over the defaults of http, localhost, port 8764 and no
 * path prefix. The two session builders take their realm from different config files. The fusion
 * proxy system property can replace the scheme, host and port unless discovery is turned off.
 */
package renretia.fusion.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import renretia.fusion.api.session.request.ServiceAccountSessionsApiRequestBuilder;
import renretia.fusion.api.session.request.SessionsApiRequestBuilder;
import renretia.model.Parameters;

class FusionWebserviceRequestBuilderTest extends FusionTestSupport {

    /**
     * System properties are process-wide, so the proxy value is cleared after each test to keep it
     * from leaking into the next one.
     */
    @AfterEach
    void clearProxy() {
        System.clearProperty(FusionWebserviceRequestBuilder.SYSPROP_FUSION_PROXY);
    }

    private static Parameters params(String... namesAndValues) {
        Parameters params = new Parameters();
        for (int index = 0; index < namesAndValues.length; index += 2) {
            params.setParameterValue(namesAndValues[index], namesAndValues[index + 1]);
        }
        return params;
    }

    private String collection(Parameters params) {
        return get(CollectionApiRequestBuilder.class).build(params);
    }

    @Test
    void urlsComeFromParametersThenConfigThenDefaults() throws IOException {
        write("services/api/fusion", "auth: native");
        start();
        assertEquals("http://localhost:8764/api/collections/products", collection(params("collection", "products")));
        assertEquals("http://localhost:8764/api/session?realmName=native", get(SessionsApiRequestBuilder.class).build(params()));
        assertEquals("http://localhost:8764/api/session?realmName=native", get(ServiceAccountSessionsApiRequestBuilder.class).build(params()));

        // The files are rewritten after start, and no reload() is called before the builders
        // return the new values below.
        write("services/api/fusion", "protocol: https", "host: fusion.local", "port: 9000", "path-prefix: search", "realm: ldap");
        write("security/fusion", "realm: saml");
        // path-prefix search goes after /api; the user session builder takes realm saml from
        // security/fusion, while the service-account builder takes ldap from services/api/fusion.
        assertEquals("https://fusion.local:9000/api/search/collections/products", collection(params("collection", "products")));
        assertEquals("https://fusion.local:9000/api/session?realmName=saml", get(SessionsApiRequestBuilder.class).build(params()));
        assertEquals("https://fusion.local:9000/api/session?realmName=ldap", get(ServiceAccountSessionsApiRequestBuilder.class).build(params()));

        // Parameters override protocol, host and port, and the spaces around the host are trimmed;
        // the configured path-prefix still applies.
        assertEquals("http://other.local:1234/api/search/collections/p",
                collection(params("collection", "p", "protocol", "http", "host", " other.local ", "port", "1234")));
        // A realm parameter overrides the configured realm of the user session builder.
        assertEquals("https://fusion.local:9000/api/session?realmName=kerberos",
                get(SessionsApiRequestBuilder.class).build(params("realm", "kerberos")));
    }

    @Test
    void theFusionProxyPropertyWinsUnlessDiscoveryIsDisabled() throws IOException {
        write("services/api/fusion", "host: fusion.local");
        start();
        // The property is a comma-separated list; the entry naming localhost is chosen, in any
        // letter case, and comes out lower-cased.
        System.setProperty(FusionWebserviceRequestBuilder.SYSPROP_FUSION_PROXY, "http://proxy.local:8765,HTTP://LOCALHOST:8766");
        assertEquals("http://localhost:8766/api/collections/p", collection(params("collection", "p")));

        System.setProperty(FusionWebserviceRequestBuilder.SYSPROP_FUSION_PROXY, "http://proxy.local:8765,http://proxy2.local:8765");
        // With no localhost entry, the first entry of the list is used.
        assertEquals("http://proxy.local:8765/api/collections/p", collection(params("collection", "p")));

        // With fusion-discovery-enabled false, the property is ignored and the configured host
        // with the default port is used.
        write("services/api/fusion", "host: fusion.local", "fusion-discovery-enabled: false");
        assertEquals("http://fusion.local:8764/api/collections/p", collection(params("collection", "p")));
    }
}
