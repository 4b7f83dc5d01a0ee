/*
 * Authenticates outgoing HTTP requests with one fixed cookie held from construction. On each
 * request, the cookie and the request host go to CookieUtils, which returns the cookie to use.
 * That cookie is then written both into the request's header and into the client context's cookie
 * store, so the header and the context carry the same value.
 */
package renretia.fusion.api.session;

import java.net.URI;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fusion.api.util.CookieUtils;

public class CookieAuthenticator implements Authenticator<Cookie> {
    private static final Logger logger = LoggerFactory.getLogger(CookieAuthenticator.class);
    private final Cookie cookie;
    public CookieAuthenticator(Cookie cookie) { this.cookie = cookie; }

    @Override
    public void authenticate(HttpUriRequest request, HttpClientContext context) {
        // The request host serves only as a fallback cookie domain; a relative URI, or one without
        // a host, leaves it null.
        String requestHostname = null;
        URI requestUri = request.getURI();
        if ((requestUri != null) && (requestUri.getHost() != null)) {
            requestHostname = requestUri.getHost();
            logger.trace("Found request hostname of {}, using as cookie domain fallback", requestHostname);
        } else logger.trace("Request either had no URI or no hostname; cookie may use default domain");

        Cookie validCookie = CookieUtils.ensureValidCookieDomain(cookie, requestHostname);
        CookieUtils.setCookieHeaderOnRequest(request, validCookie);
        CookieUtils.addCookieToContext(validCookie, context);
    }

    @Override
    public Cookie getAuthentication() {
        return cookie;
    }
}
