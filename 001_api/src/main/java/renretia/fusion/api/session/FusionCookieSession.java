/*
 * Holds one user's Fusion session: the session cookie, a CookieAuthenticator built once from that
 * same cookie, and the time of the last request. Only the last-request time can change after
 * construction. It is volatile, so a new time set by one thread is seen by threads that read it
 * later.
 */
package renretia.fusion.api.session;

import org.apache.http.cookie.Cookie;

/**
 * A Fusion session carried by its session cookie, authenticated with a {@link CookieAuthenticator}.
 */
public class FusionCookieSession implements FusionSession {

    private final String userId;
    private final Cookie cookie;
    private final Authenticator authentication;
    /**
     * Milliseconds since the epoch, as the tests pass System.currentTimeMillis(); the store's
     * timeouts are measured from it.
     */
    private volatile long lastRequestTime;

    public FusionCookieSession(String userId, Cookie cookie, long lastRequestTime) {
        this.userId = userId;
        this.cookie = cookie;
        this.authentication = new CookieAuthenticator(cookie);
        this.lastRequestTime = lastRequestTime;
    }

    @Override
    public Cookie getCookie() {
        return cookie;
    }

    @Override
    public Authenticator getAuthentication() {
        return authentication;
    }

    @Override
    public long getLastRequestTime() {
        return lastRequestTime;
    }

    @Override
    public void setLastRequestTime(long lastRequestTime) {
        this.lastRequestTime = lastRequestTime;
    }

    @Override
    public String toString() {
        // Names only the user id; the cookie value is left out.
        return "FusionCookieSession[" + userId + "]";
    }
}
