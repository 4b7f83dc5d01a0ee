/*
 * Checks the cookie helpers in CookieUtils and HttpClientUtils: converting servlet cookies to
 * Apache cookies, giving a fallback domain to cookies that lack one, and putting a cookie on a
 * request header and into a client context. Also checks SessionUtils.hasRealm.
 */
package renretia.fusion.api.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.jupiter.api.Test;

import renretia.fusion.api.FusionTestSupport;

class CookieUtilsTest {

    @Test
    void servletCookiesConvertToApacheCookies() {
        javax.servlet.http.Cookie servlet = new javax.servlet.http.Cookie("id", "abc");
        servlet.setDomain("fusion.local");
        servlet.setPath("/api");
        servlet.setMaxAge(3600);
        servlet.setSecure(true);

        Cookie apache = CookieUtils.apacheCookieFromServletCookie(servlet);
        assertEquals("abc", apache.getValue());
        assertEquals("fusion.local", apache.getDomain());
        assertEquals("/api", apache.getPath());
        assertTrue(apache.isSecure());
        // A max age of 3600 seconds becomes an expiry date one hour after the conversion; the
        // window allows up to ten seconds for the test to run.
        long expiresIn = apache.getExpiryDate().getTime() - System.currentTimeMillis();
        assertTrue(expiresIn > 3590_000 && expiresIn <= 3600_000);

        // A negative max age, which marks a cookie that lasts only for the session, gives no
        // expiry date.
        servlet.setMaxAge(-1);
        assertNull(CookieUtils.apacheCookieFromServletCookie(servlet).getExpiryDate());
        // A null servlet cookie converts to null.
        assertNull(CookieUtils.apacheCookieFromServletCookie(null));
    }

    @Test
    void cookiesWithoutADomainGetTheFallback() {
        BasicClientCookie withDomain = new BasicClientCookie("id", "abc");
        withDomain.setDomain("fusion.local");
        BasicClientCookie withoutDomain = new BasicClientCookie("id", "abc");
        withoutDomain.setPath("/");

        // A cookie that already has a domain is returned as the same object.
        assertSame(withDomain, CookieUtils.ensureValidCookieDomain(withDomain, "other.local"));
        // A cookie without a domain gets the fallback domain and keeps its path.
        assertEquals("other.local", CookieUtils.ensureValidCookieDomain(withoutDomain, "other.local").getDomain());
        assertEquals("/", CookieUtils.ensureValidCookieDomain(withoutDomain, "other.local").getPath());
        // A null fallback means localhost, and a null cookie gives null.
        assertEquals("localhost", CookieUtils.ensureValidCookieDomain(withoutDomain, null).getDomain());
        assertNull(CookieUtils.ensureValidCookieDomain(null));

        // HttpClientUtils gives the same results and uses localhost when no fallback is passed.
        assertSame(withDomain, HttpClientUtils.ensureValidCookieDomain(withDomain));
        assertEquals("localhost", HttpClientUtils.ensureValidCookieDomain(withoutDomain).getDomain());
        assertEquals("localhost", HttpClientUtils.ensureValidCookieDomain(withoutDomain, null).getDomain());
    }

    @Test
    void cookiesGoOnTheRequestAndInTheContext() {
        BasicClientCookie cookie = new BasicClientCookie("id", "abc");
        HttpGet request = new HttpGet("http://localhost:8764/api");
        // The stale header is replaced rather than added to, so exactly one Cookie header remains.
        request.setHeader("Cookie", "id=stale");
        CookieUtils.setCookieHeaderOnRequest(request, cookie);
        assertEquals(1, request.getHeaders("Cookie").length);
        assertEquals("id=abc", request.getFirstHeader("Cookie").getValue());

        HttpClientContext context = HttpClientUtils.createContextForCookie(cookie);
        assertEquals(cookie, context.getCookieStore().getCookies().get(0));
        // A null cookie is rejected by both helpers: NullPointerException from
        // createContextForCookie and IllegalArgumentException from addCookieToContext.
        assertThrows(NullPointerException.class, () -> HttpClientUtils.createContextForCookie(null));
        assertThrows(IllegalArgumentException.class, () -> CookieUtils.addCookieToContext(null, context));
    }

    @Test
    void aRealmMustBeSetAndNotEmpty() {
        assertFalse(SessionUtils.hasRealm(null));
        assertFalse(SessionUtils.hasRealm(FusionTestSupport.config()));
        // A realm key that is present but empty counts as no realm, the same as a null config or a
        // missing key.
        assertFalse(SessionUtils.hasRealm(FusionTestSupport.config("realm", "")));
        assertTrue(SessionUtils.hasRealm(FusionTestSupport.config("realm", "native")));
    }
}
