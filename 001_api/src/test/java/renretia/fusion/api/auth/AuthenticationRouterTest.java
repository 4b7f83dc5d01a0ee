/*
 * Exercises the injected AuthenticationRouter. Service-account credentials come from the config
 * only when impersonate is true and a password is set. The signed-in user's stored session cookie
 * is read from FusionSessionStore. It is put both on the request's Cookie header and in a new
 * client context.
 */
package renretia.fusion.api.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.jupiter.api.Test;

import renretia.fusion.api.FusionTestSupport;
import renretia.fusion.api.session.FusionCookieSession;
import renretia.fusion.api.session.FusionSessionStore;

class AuthenticationRouterTest extends FusionTestSupport {

    @Test
    void injectedRouterGivesCredentialsTheUsersCookieAndAnAuthenticatedContext() throws Exception {
        write("services/api/fusion", "impersonate: true", "userName: admin", "password: password123");
        start();
        AuthenticationRouter router = get(AuthenticationRouter.class);

        UsernamePasswordCredentials credentials = router.getServiceAccountCredentials();
        assertEquals("admin", credentials.getUserName());
        assertEquals("password123", credentials.getPassword());
        // impersonate false, or an empty password, yields no credentials.
        assertNull(router.getServiceAccountCredentials(config("impersonate", "false", "userName", "admin", "password", "x")));
        assertNull(router.getServiceAccountCredentials(config("impersonate", "true", "userName", "admin", "password", "")));

        // With no signed-in user there is no cookie and no context.
        signIn(null);
        assertNull(router.getFusionSessionCookie());
        assertNull(router.createAuthenticatedContextAndSetHeaders(new HttpGet("http://fusion.local/api")));

        get(FusionSessionStore.class).set("alice",
                new FusionCookieSession("alice", new BasicClientCookie("id", "abc"), System.currentTimeMillis()));
        signIn("alice");
        assertEquals("abc", router.getFusionSessionCookie().getValue());
        HttpGet request = new HttpGet("http://fusion.local/api");
        HttpClientContext context = router.createAuthenticatedContextAndSetHeaders(request);
        assertEquals("id=abc", request.getFirstHeader("Cookie").getValue());
        // The stored cookie has no domain of its own, so the context holds it with the request's
        // host as its domain.
        assertEquals("fusion.local", context.getCookieStore().getCookies().get(0).getDomain());

        // bob has no stored session: no context is returned, and the request is left without a
        // Cookie header.
        signIn("bob");
        HttpGet withoutSession = new HttpGet("http://fusion.local/api");
        assertNull(router.createAuthenticatedContextAndSetHeaders(withoutSession));
        assertNull(withoutSession.getFirstHeader("Cookie"));
    }
}
