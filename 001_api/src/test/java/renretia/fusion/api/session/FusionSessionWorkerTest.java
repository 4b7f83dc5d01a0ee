/*
 * Checks FusionSessionWorker and the session factories against the local Fusion server.
 * createSession logs in through a factory and caches the cookie that Fusion returns in
 * FusionSessionStore; a still-valid cached session is reused instead. The factories rebuild their
 * session URL on each config reload. The store ends sessions once they pass its time limits.
 */
package renretia.fusion.api.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.jupiter.api.Test;

import renretia.fusion.api.FusionTestSupport;
import renretia.fusion.api.session.factory.ServiceAccountSessionFactory;
import renretia.fusion.api.session.factory.UserSessionFactory;

class FusionSessionWorkerTest extends FusionTestSupport {

    @Test
    void createSessionCachesTheSessionFusionIssued() throws Exception {
        write("security/fusion", fusionPort());
        write("services/api/fusion", fusionPort());
        start();
        FusionSessionWorker worker = get(FusionSessionWorker.class);
        FusionSessionStore store = get(FusionSessionStore.class);

        // alice logs in; Fusion returns a session cookie named id, and the store keeps it under
        // alice.
        assertTrue(worker.createSession("alice", "secret", UserSessionFactory.getInstance()));
        Cookie cookie = store.get("alice").getCookie();
        assertEquals("id", cookie.getName());
        assertEquals(200, createWebappWith(store.get("alice")));

        // A valid cached session is reused: the wrong password is never sent.
        assertTrue(worker.createSession("alice", "wrong", UserSessionFactory.getInstance()));
        assertSame(cookie, store.get("alice").getCookie());

        assertTrue(worker.createSession("admin", "password123", ServiceAccountSessionFactory.getInstance()));
        assertEquals(200, createWebappWith(store.get("admin")));

        // bob is not a Fusion user, so the login fails, false is returned and nothing is stored.
        assertFalse(worker.createSession("bob", "secret", UserSessionFactory.getInstance()));
        assertFalse(store.has("bob"));
    }

    /**
     * Applies the session's own authenticator to a webapp-creation request, naming the webapp
     * after the cookie value, and returns the status code.
     */
    private int createWebappWith(FusionSession session) throws Exception {
        HttpPost request = new HttpPost("http://localhost:" + fusion.getPort() + "/api/apps/shop/webapps");
        request.setEntity(new StringEntity("{\"id\":\"" + session.getCookie().getValue() + "\"}", ContentType.APPLICATION_JSON));
        HttpClientContext context = HttpClientContext.create();
        session.getAuthentication().authenticate(request, context);
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request, context)) {
            return response.getStatusLine().getStatusCode();
        }
    }

    @Test
    void sessionUrlIsRebuiltWhenTheConfigIsReloaded() throws Exception {
        // The session host points at port 1 on localhost, where the login obtains no session, so
        // the factory returns null.
        write("security/fusion", "session-host: http://localhost:1");
        write("services/api/fusion", fusionPort());
        start();
        UserSessionFactory factory = UserSessionFactory.getInstance();
        assertNull(factory.createSession("alice", "secret"));

        // After the reload, the same factory instance uses the new session-host and realm-name.
        write("security/fusion", "session-host: http://localhost:" + fusion.getPort(), "realm-name: native");
        reload();
        assertNotNull(factory.createSession("alice", "secret"));

        // With session-host gone, the URL is built from the host defaults and port 1, and the
        // login fails again.
        write("security/fusion", "port: 1");
        reload();
        assertNull(factory.createSession("alice", "secret"));

        // realm is accepted in place of realm-name.
        write("security/fusion", fusionPort(), "realm: native");
        reload();
        assertNotNull(factory.createSession("alice", "secret"));
    }

    @Test
    void a201WithoutASessionCookieCreatesNoSession() throws Exception {
        HttpServer noCookie = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        noCookie.createContext("/", exchange -> {
            // Every request is answered with status 201 and no Set-Cookie header; a length of -1
            // means no response body.
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
        });
        noCookie.start();
        try {
            write("security/fusion", "session-host: http://localhost:" + noCookie.getAddress().getPort());
            write("services/api/fusion", fusionPort());
            start();
            // A 201 alone is not enough: without a session cookie, no session is created or
            // stored.
            assertFalse(get(FusionSessionWorker.class).createSession("alice", "secret", UserSessionFactory.getInstance()));
            assertFalse(get(FusionSessionStore.class).has("alice"));
        } finally {
            noCookie.stop(0);
        }
    }

    @Test
    void timeoutsEndSessionsAndResetMovesTheInactivityClock() throws Exception {
        write("security/fusion", "session-timeout: 1");
        write("services/api/fusion", "auth: native");
        start();
        FusionSessionWorker worker = get(FusionSessionWorker.class);
        FusionSessionStore store = get(FusionSessionStore.class);
        long twoMinutesAgo = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(2);

        store.set("alice", new FusionCookieSession("alice", new BasicClientCookie("id", "a"), twoMinutesAgo));
        // resetSessionDuration moves alice's last-request time to now, so a session idle for 2
        // minutes against a 1-minute timeout becomes valid again.
        worker.resetSessionDuration("alice");
        assertTrue(worker.hasValidSession("alice"));

        store.set("bob", new FusionCookieSession("bob", new BasicClientCookie("id", "b"), twoMinutesAgo));
        // getAuthenticator on an expired session returns null and removes the session from the
        // store.
        assertNull(worker.getAuthenticator("bob"));
        assertFalse(store.has("bob"));

        // This store's first duration is 200 ms, so after a 400 ms sleep carol's session, stored
        // fresh, is gone from get.
        FusionSessionStore shortLived = new FusionSessionStore(200, TimeUnit.MILLISECONDS, 1, TimeUnit.HOURS);
        shortLived.set("carol", new FusionCookieSession("carol", new BasicClientCookie("id", "c"), System.currentTimeMillis()));
        assertTrue(shortLived.hasValidSession("carol"));
        Thread.sleep(400);
        assertNull(shortLived.get("carol"));
    }
}
