/* Stand-in for the host framework, which cannot be had here: only the members the plug-in modules call. */
package renretia.http.util;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class HttpClientFactory {

    /**
     * A new client each call, as callers close it after use.
     */
    public static CloseableHttpClient get() {
        return HttpClients.createDefault();
    }
}
