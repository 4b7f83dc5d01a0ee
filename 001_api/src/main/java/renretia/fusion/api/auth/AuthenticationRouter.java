/*
 * Contract for supplying authentication to outgoing HTTP client requests: service-account
 * credentials from configuration, the current user's session cookie, and a request context
 * carrying that cookie.
 */
package renretia.fusion.api.auth;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;

import renretia.fig.Config;

public interface AuthenticationRouter {

    UsernamePasswordCredentials getServiceAccountCredentials(Config config);

    UsernamePasswordCredentials getServiceAccountCredentials();

    Cookie getFusionSessionCookie();

    HttpClientContext createAuthenticatedContextAndSetHeaders(HttpUriRequest method);

}
