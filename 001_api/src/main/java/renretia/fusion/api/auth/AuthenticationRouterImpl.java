/*
 * Resolves authentication for outgoing requests from two sources. One is impersonation credentials
 * held in the services API configuration, with the password decrypted on read. The other is the
 * session cookie of whoever the security provider reports as the current user, looked up through
 * HttpClientUtils. The context-building method also writes that cookie onto the request as a
 * header, so the request object is changed as a side effect.
 */
package renretia.fusion.api.auth;

import com.google.inject.Inject;

import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.impl.cookie.DefaultCookieSpec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.crypto.ConfigurationEncryptor;
import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.fusion.api.session.FusionSessionStore;
import renretia.fusion.api.util.ApiConstants;
import renretia.fusion.api.util.HttpClientUtils;
import renretia.security.SecurityProvider;

public class AuthenticationRouterImpl implements AuthenticationRouter {

    private static final Logger logger = LoggerFactory.getLogger(AuthenticationRouterImpl.class);

    public static final String USERNAME = "userName";
    public static final String PASSWORD = "password";
    public static final String IMPERSONATE = "impersonate";

    private ConfigurationEncryptor configurationEncryptor;
    private SecurityProvider securityProvider;
    private FusionSessionStore sessionStore;
    private HttpClientUtils httpClientUtils;
    /**
     * Services API section, loaded once at construction; the no-argument credentials method reads
     * it.
     */
    private Config config;

    @Inject
    public AuthenticationRouterImpl(Fig fig,
                                    ConfigurationEncryptor configurationEncryptor,
                                    SecurityProvider securityProvider,
                                    FusionSessionStore sessionStore,
                                    HttpClientUtils httpClientUtils) {
        this.config = fig.get(ApiConstants.SERVICES_API_CONFIG);
        this.configurationEncryptor = configurationEncryptor;
        this.securityProvider = securityProvider;
        this.sessionStore = sessionStore;
        this.httpClientUtils = httpClientUtils;
    }

    @Override
    public Cookie getFusionSessionCookie() {
        if (securityProvider.getUser() != null) {
            String userId = securityProvider.getUser().getId();
            logger.trace("Loading session cookie for current user, {}", userId);
            return httpClientUtils.getSessionCookie(userId);
        }

        logger.debug("Asked to load session cookie for current user, but user is null");
        return null;
    }

    @Override
    public UsernamePasswordCredentials getServiceAccountCredentials() {
        logger.trace("Getting service account credentials from default config");
        return getServiceAccountCredentials(config);
    }

    @Override
    public UsernamePasswordCredentials getServiceAccountCredentials(Config config) {
        if (hasCredentials(config)) {
            logger.trace("Loading service account credentials from provided config");
            return new UsernamePasswordCredentials(
                    config.value(USERNAME).as_string(),
                    this.configurationEncryptor.decrypt(config.value(PASSWORD).as_string()));
        }

        logger.trace("Credentials not fully configured; nothing to return");
        return null;
    }

    /**
     * All checks must hold: a non-null config, impersonate present and true, and both username and
     * password present and non-empty. For example, impersonate set to false with a valid username
     * and password still yields false.
     */
    private static boolean hasCredentials(Config config) {
        logger.trace("Checking for service account credentials in provided config");
        return config != null && config.has(IMPERSONATE) && config.value(IMPERSONATE).as_boolean() && config.has(USERNAME) && !config.value(USERNAME).as_string().isEmpty() && config.has(PASSWORD) && !config.value(PASSWORD).as_string().isEmpty();
    }

    @Override
    public HttpClientContext createAuthenticatedContextAndSetHeaders(final HttpUriRequest method) {
        String userId = securityProvider.getUser() != null ? securityProvider.getUser().getId() : null;
        if (userId != null) {
            logger.trace("Creating authenticated HTTP context for user {}", userId);
            Cookie cookie = this.httpClientUtils.getSessionCookie(userId);
            // A cookie without a domain is copied with the request host as its domain, and a URI
            // with no host falls back to localhost. A null cookie stays null, so the check below
            // covers both a missing session and a missing cookie.
            cookie = HttpClientUtils.ensureValidCookieDomain(cookie, method.getURI().getHost());
            if (cookie == null) {
                logger.debug("No Fusion session cookie found for user {}", userId);
                return null;
            }

            // The cookie travels both as an explicit header and through the returned context's
            // cookie store; the header stays on the request even if the caller ignores the
            // context.
            setCookieHeaderOnRequest(method, cookie);

            return HttpClientUtils.createContextForCookie(cookie);
        }
        logger.trace("Unable to create authenticated HTTP context as userId is null");
        return null;
    }

    /**
     * DefaultCookieSpec turns the single cookie into Cookie header lines, and setHeader replaces
     * any header of the same name already on the request instead of adding another.
     */
    private static void setCookieHeaderOnRequest(HttpUriRequest request, Cookie cookie) {
        CookieSpec cookieSpec = new DefaultCookieSpec();
        List<Header> headers = cookieSpec.formatCookies(Collections.singletonList(cookie));
        for (Header header : headers) {
            request.setHeader(header);
        }
    }
}
