package renretia.fusion.api.session;

import java.util.List;

import javax.servlet.http.Cookie;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fusion.api.util.CookieUtils;

/**
 * Turns a cookie named by FUSION_SESSION_COOKIE_NAME into a FusionCookieSession.
 */
public class FusionSessionUtils {

    private static final Logger logger = LoggerFactory.getLogger(FusionSessionUtils.class);

    /** The name of the session cookie for a Fusion session */
    public static final String FUSION_SESSION_COOKIE_NAME = "id";

    /**
     * Attempts to create a FusionSession from the given set of servlet cookies
     * using the provided principal.
     *
     * @param userId the identifier of the user the created session and
     *               cookie relate to, useable as a key for storing said
     *               session and cookie.
     * @param cookies a set of servlet cookies to extract the Fusion session
     *                cookie from.
     * @return a FusionSession containing the "id" cookie in the request
     *         cookies if present, otherwise null.
     */
    public static FusionSession fromCookies(String userId, Cookie[] cookies) {
        // Null or empty arrays give null. Only the first matching cookie is used; later ones are
        // ignored.
        if (cookies != null && (cookies.length > 0)) {
            for (Cookie cookie : cookies) {
                // A null userId means no cookie can match, so the call returns null.
                if (cookie.getName() != null && cookie.getName().equals(FUSION_SESSION_COOKIE_NAME) && userId != null) {
                    logger.debug("Setting Fusion session cookie for user {}", userId);

                    // convert to an Apache cookie to hold in the session
                    org.apache.http.cookie.Cookie sessionCookie = CookieUtils.apacheCookieFromServletCookie(cookie);
                    logger.trace("Got session cookie {} for user principal {}", sessionCookie, userId);

                    // The last request time starts at creation, so the inactivity timer begins
                    // now.
                    return new FusionCookieSession(userId, sessionCookie, System.currentTimeMillis());
                }
            }
        }

        return null;
    }

    /**
     * Attempts to create a FusionSession given the provided principal and
     * cookies.
     *
     * @param userId the identifier of the user the acquired session and
     *               associated cookie relate to.
     * @param cookies a list of potential session cookies.
     * @return a FusionSession object containing the session cookie if it is
     *         available.
     */
    public static FusionSession fromCookies(String userId, List<org.apache.http.cookie.Cookie> cookies) {
        // Same matching rules as the servlet overload, but the Apache cookie is used as given,
        // with no conversion.
        if (cookies != null && (cookies.size() > 0)) {
            for (org.apache.http.cookie.Cookie cookie : cookies) {
                if (cookie.getName() != null && cookie.getName().equals(FUSION_SESSION_COOKIE_NAME) && userId != null) {
                    logger.trace("Got session cookie {} for user principal {}", cookie, userId);

                    return new FusionCookieSession(userId, cookie, System.currentTimeMillis());
                }
            }
        }

        else logger.debug("No cookies were provided");

        // Also reached when cookies exist but none has the session name; that case logs nothing.
        return null;
    }
}
