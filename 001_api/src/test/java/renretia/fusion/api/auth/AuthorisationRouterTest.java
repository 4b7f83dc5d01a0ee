/*
 * Checks the three authorisation modes of AuthorisationRouter and the detector that picks one.
 * Native mode copies the signed-in user's stored cookie onto the request. Jwt mode signs a bearer
 * token with the configured key and claims. Service-account mode logs in to the local Fusion
 * server and authorises with that account's session. A config reload changes which settings the
 * router uses.
 */
package renretia.fusion.api.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.jupiter.api.Test;

import renretia.fusion.api.FusionTestSupport;
import renretia.fusion.api.session.FusionCookieSession;
import renretia.fusion.api.session.FusionSessionStore;
import renretia.fusion.api.util.CookieUtils;

class AuthorisationRouterTest extends FusionTestSupport {

    /**
     * Thirty-two characters, so the HMAC key built from its UTF-8 bytes is 256 bits, the least
     * Keys.hmacShaKeyFor accepts.
     */
    private static final String KEY = "0123456789abcdef0123456789abcdef";

    @Test
    void nativeModePutsTheStoredSessionCookieOnTheRequest() throws Exception {
        write("services/api/fusion", "auth: native");
        start();
        get(FusionSessionStore.class).set("alice",
                new FusionCookieSession("alice", new BasicClientCookie("id", "abc"), System.currentTimeMillis()));
        signIn("alice");

        HttpGet request = new HttpGet("http://fusion.local:8764/api/apps");
        // A stale Cookie header is set first to show that authorisation replaces it rather than
        // adding a second one.
        request.setHeader("Cookie", "id=stale");
        HttpClientContext context = HttpClientContext.create();
        get(AuthorisationRouter.class).authoriseRequest(request, context);

        assertEquals(1, request.getHeaders("Cookie").length);
        assertEquals("id=abc", request.getFirstHeader("Cookie").getValue());
        // The stored cookie has no domain, so it enters the context with the request's host.
        assertEquals("fusion.local", context.getCookieStore().getCookies().get(0).getDomain());

        // A user with no stored session gets no Cookie header, and authoriseRequest returns
        // without throwing.
        signIn("bob");
        HttpGet withoutSession = new HttpGet("http://fusion.local:8764/api/apps");
        get(AuthorisationRouter.class).authoriseRequest(withoutSession, HttpClientContext.create());
        assertNull(withoutSession.getFirstHeader("Cookie"));
    }

    @Test
    void jwtModeSignsABearerTokenAndFollowsAReloadedConfig() throws Exception {
        // groups is a comma-separated value that becomes a list claim; with no subject configured,
        // the token's subject is the signed-in user.
        write("services/api/fusion", "auth: jwt", "issuer: renretia", "key: " + KEY, "groups: admin,users");
        start();
        signIn("alice");

        Claims claims = authoriseAndParseJwt();
        assertEquals("alice", claims.getSubject());
        assertEquals(List.of("admin", "users"), claims.get("groups", List.class));
        // An expiry later than the issue time shows the token is given a lifetime.
        assertTrue(claims.getExpiration().after(claims.getIssuedAt()));

        // A reused context keeps no session cookie from an earlier request.
        HttpClientContext reused = HttpClientContext.create();
        // The context already holds a session cookie; after jwt authorisation it has no cookie
        // store at all, so that cookie cannot go out beside the token.
        CookieUtils.addCookieToContext(new BasicClientCookie("id", "bob-session"), reused);
        get(AuthorisationRouter.class).authoriseRequest(new HttpGet("http://localhost:8764/api/apps"), reused);
        assertNull(reused.getCookieStore());

        // Adding subject: service and reloading makes later tokens carry that fixed subject
        // instead of the signed-in user.
        write("services/api/fusion", "auth: jwt", "issuer: renretia", "key: " + KEY, "groups: admin", "subject: service");
        reload();
        assertEquals("service", authoriseAndParseJwt().getSubject());
    }

    /**
     * Authorises a fresh request, then verifies the bearer token with the same key and a required
     * issuer, so a bad signature or a bad issuer throws instead of returning claims.
     */
    private Claims authoriseAndParseJwt() throws AuthenticationException {
        HttpGet request = new HttpGet("http://localhost:8764/api/apps");
        get(AuthorisationRouter.class).authoriseRequest(request, HttpClientContext.create());
        String header = request.getFirstHeader("Authorization").getValue();
        return Jwts.parserBuilder().setSigningKey(Keys.hmacShaKeyFor(KEY.getBytes(StandardCharsets.UTF_8)))
                .requireIssuer("renretia").build()
                .parseClaimsJws(header.substring("Bearer ".length())).getBody();
    }

    @Test
    void serviceAccountModeAuthorisesWithTheAccountsFusionSession() throws Exception {
        // The router logs in to the local Fusion server as the configured account; a 200 from
        // creating a webapp shows that the session was accepted.
        write("services/api/fusion", fusionPort(), "auth: serviceaccount", "userName: admin", "password: password123");
        start();
        assertEquals(200, createWebappOnFusion("sa-webapp"));

        // After a reload with a wrong password no session is obtained, and the same kind of
        // request is refused with 401.
        write("services/api/fusion", fusionPort(), "auth: serviceaccount", "userName: alice", "password: wrong");
        reload();
        assertEquals(401, createWebappOnFusion("refused-webapp"));
    }

    /**
     * Posts a webapp creation to the local Fusion server with the router's authorisation applied,
     * and returns the status code.
     */
    private int createWebappOnFusion(String id) throws Exception {
        HttpPost request = new HttpPost("http://localhost:" + fusion.getPort() + "/api/apps/shop/webapps");
        request.setEntity(new StringEntity("{\"id\":\"" + id + "\"}", ContentType.APPLICATION_JSON));
        HttpClientContext context = HttpClientContext.create();
        get(AuthorisationRouter.class).authoriseRequest(request, context);
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request, context)) {
            return response.getStatusLine().getStatusCode();
        }
    }

    @Test
    void detectorChoosesTheModeFromTheConfig() throws IOException {
        write("services/api/fusion", "auth: native");
        start();
        AuthorisationDetector detector = get(AuthorisationDetector.class);
        String[] account = {"userName", "admin", "password", "password123"};
        String[] jwt = {"issuer", "renretia", "key", KEY, "groups", "admin"};

        // An empty config gives native, and so do auth native and unknown values such as oauth.
        assertEquals(SupportedFusionAuthorisationMode.NATIVE, detector.detectAuthMode(config()));
        // auto is matched in any letter case and, like a blank value, chooses by what is
        // configured; account settings alone give service account.
        assertEquals(SupportedFusionAuthorisationMode.SERVICEACCOUNT, detector.detectAuthMode(config(join("auth", "AUTO", account))));
        assertEquals(SupportedFusionAuthorisationMode.SERVICEACCOUNT, detector.detectAuthMode(config(join("auth", "", account))));
        // When both jwt and account settings are present, auto picks jwt.
        assertEquals(SupportedFusionAuthorisationMode.JWT, detector.detectAuthMode(config(join("auth", "auto", join(jwt, account)))));
        // An explicit mode is kept only when its own settings are present; serviceaccount without
        // userName and password falls back to native.
        assertEquals(SupportedFusionAuthorisationMode.NATIVE, detector.detectAuthMode(config(join("auth", "serviceaccount", jwt))));
        assertEquals(SupportedFusionAuthorisationMode.SERVICEACCOUNT, detector.detectAuthMode(config(join("auth", "serviceaccount", join(jwt, account)))));
        // jwt without issuer, key and groups likewise falls back to native.
        assertEquals(SupportedFusionAuthorisationMode.NATIVE, detector.detectAuthMode(config(join("auth", "jwt", account))));
        assertEquals(SupportedFusionAuthorisationMode.NATIVE, detector.detectAuthMode(config(join("auth", "native", jwt))));
        assertEquals(SupportedFusionAuthorisationMode.NATIVE, detector.detectAuthMode(config(join("auth", "oauth", jwt))));
    }

    /**
     * Puts the key and value before the rest, building the flat key, value, key, value array that
     * config() reads in pairs.
     */
    private static String[] join(String key, String value, String[] rest) {
        return join(new String[]{key, value}, rest);
    }

    private static String[] join(String[] first, String[] rest) {
        String[] joined = new String[first.length + rest.length];
        System.arraycopy(first, 0, joined, 0, first.length);
        System.arraycopy(rest, 0, joined, first.length, rest.length);
        return joined;
    }
}
