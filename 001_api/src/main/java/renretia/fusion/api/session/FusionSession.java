package renretia.fusion.api.session;

import org.apache.http.cookie.Cookie;

/**
 * A user's Fusion session as held in the {@link FusionSessionStore}: its cookie, the
 * authenticator that puts it on requests, and the time of its last request.
 */
public interface FusionSession {

    Cookie getCookie();

    Authenticator getAuthentication();

    long getLastRequestTime();

    void setLastRequestTime(long lastRequestTime);
}
