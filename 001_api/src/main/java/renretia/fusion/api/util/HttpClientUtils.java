/*
 * Turns a user's stored session into HttpClient state. It looks up the session cookie by user id,
 * makes sure the cookie carries a domain, and wraps it in a fresh context whose cookie store holds
 * only that cookie. Instance methods read the injected session store, while the static methods
 * work on cookies alone.
 */
package renretia.fusion.api.util;

import com.google.inject.Inject;

import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fusion.api.session.FusionSession;
import renretia.fusion.api.session.FusionSessionStore;

public class HttpClientUtils {

    private static final Logger logger = LoggerFactory.getLogger(HttpClientUtils.class);

    public static final String DEFAULT_COOKIE_DOMAIN = "localhost";

    private FusionSessionStore sessionStore;

    @Inject
    public HttpClientUtils(FusionSessionStore sessionStore) {
        this.sessionStore = sessionStore;
    }

    /**
     * Returns the cookie object held by the session, not a copy, or null when the store has no
     * session for the user or the session has no cookie. A null id fails fast before the store is
     * reached.
     */
    public Cookie getSessionCookie(String userId) {
        if (userId == null) {
            throw new NullPointerException("Cannot get session cookie for null userId");
        }
        logger.trace("Checking to see if a Fusion session cookie is available for {}", userId);

        FusionSession fusionSession = sessionStore.get(userId);
        if (fusionSession != null && fusionSession.getCookie() != null) {
            logger.trace("Found session cookie for user {}", userId);
            return fusionSession.getCookie();
        }

        logger.debug("No Fusion session cookie found for user {}", userId);
        return null;
    }

    public HttpClientContext createAuthenticatedContextForUser(String userId) {
        if (userId == null) {
            throw new NullPointerException("Cannot create authenticated context for null userId");
        }
        logger.trace("Checking to see if a Fusion session cookie is available for user {}", userId);

        // No request host is known here, so a cookie without a domain gets localhost.
        Cookie userSessionCookie = ensureValidCookieDomain(this.getSessionCookie(userId));
        if (userSessionCookie != null) {
            logger.trace("Found session cookie for {}", userId);
            return createContextForCookie(userSessionCookie);
        }

        logger.debug("No Fusion session cookie found for user {}", userId);
        return null;
    }

    /**
     * Builds a new cookie so the stored one is not altered. Besides the new domain, only name,
     * value, path, secure flag and expiry carry over.
     */
    public static BasicClientCookie copyCookieAndSetDomain(Cookie cookie, String cookieDomain) {
        BasicClientCookie cookieWithDomain = new BasicClientCookie(cookie.getName(), cookie.getValue());
        cookieWithDomain.setPath(cookie.getPath());
        cookieWithDomain.setSecure(cookie.isSecure());
        cookieWithDomain.setExpiryDate(cookie.getExpiryDate());
        cookieWithDomain.setDomain(cookieDomain);

        return cookieWithDomain;
    }

    public static HttpClientContext createContextForCookie(Cookie userSessionCookie) {
        if (userSessionCookie == null) {
            throw new NullPointerException("Cannot create HttpClientContext for null cookie");
        }
        // Each call gets a new store, so contexts never share cookies with one another. The store
        // is registered both through the setter and under the COOKIE_STORE attribute.
        CookieStore cookieStore = new BasicCookieStore();
        cookieStore.addCookie(userSessionCookie);

        HttpClientContext context = HttpClientContext.create();
        context.setCookieStore(cookieStore);
        context.setAttribute(HttpClientContext.COOKIE_STORE, cookieStore);
        return context;
    }

    public static Cookie ensureValidCookieDomain(Cookie cookie) {
        return ensureValidCookieDomain(cookie, DEFAULT_COOKIE_DOMAIN);
    }

    /**
     * Order matters: null in gives null out, and an existing domain is kept untouched. Otherwise
     * the cookie is copied with domainIfNotSet, or with localhost when that is also null. For
     * example, a cookie with a null domain and a null domainIfNotSet comes back as a copy with
     * domain localhost.
     */
    public static Cookie ensureValidCookieDomain(Cookie cookie, String domainIfNotSet) {
        if (cookie == null) {
            logger.trace("Cookie was null, returning null");
            return null;
        }

        if (cookie.getDomain() != null) {
            logger.trace("Cookie already has domain");
            return cookie;
        }

        if (domainIfNotSet != null) {
            logger.trace("Cookie did not have domain, using fallback of {}", domainIfNotSet);
            return copyCookieAndSetDomain(cookie, domainIfNotSet);
        }

        logger.trace("Cookie did not have domain, using default");
        return copyCookieAndSetDomain(cookie, DEFAULT_COOKIE_DOMAIN);
    }

}
