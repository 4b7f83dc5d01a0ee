/*
 * Checks that FusionSessionUtils.fromCookies builds a session from the cookie named id, taken from
 * either servlet cookies or Apache cookies. It returns null when there is no id cookie, no user id
 * or no array.
 */
package renretia.fusion.api.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import javax.servlet.http.Cookie;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.jupiter.api.Test;

class FusionSessionUtilsTest {

    @Test
    void servletCookiesGiveASessionOfTheIdCookie() {
        Cookie id = new Cookie("id", "abc");
        id.setDomain("fusion.local");
        Cookie[] cookies = {new Cookie("other", "x"), id};

        FusionSession session = FusionSessionUtils.fromCookies("alice", cookies);
        assertEquals("abc", session.getCookie().getValue());
        // The servlet cookie's domain is carried over into the session's Apache cookie.
        assertEquals("fusion.local", session.getCookie().getDomain());
        // The session's authenticator holds the very same cookie object as the session.
        assertSame(session.getCookie(), session.getAuthentication().getAuthentication());

        assertNull(FusionSessionUtils.fromCookies("alice", new Cookie[]{new Cookie("other", "x")}));
        assertNull(FusionSessionUtils.fromCookies(null, cookies));
        assertNull(FusionSessionUtils.fromCookies("alice", (Cookie[]) null));
    }

    @Test
    void apacheCookiesGiveASessionOfTheIdCookie() {
        BasicClientCookie id = new BasicClientCookie("id", "abc");
        assertEquals(id, FusionSessionUtils.fromCookies("alice", List.of(new BasicClientCookie("other", "x"), id)).getCookie());
        assertNull(FusionSessionUtils.fromCookies("alice", List.of(new BasicClientCookie("other", "x"))));
        // An empty list gives null as well.
        assertNull(FusionSessionUtils.fromCookies("alice", List.of()));
    }
}
