/*
 * Checks that starting the application with FusionApiModule binds one shared FusionSessionStore
 * and binds AuthenticationRouterImpl as the router. The store's inactivity timeout comes from the
 * session-timeout key of security/fusion. Sessions are given a last-request time some minutes in
 * the past so that they fall on either side of that timeout.
 */
package renretia.fusion.api;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.jupiter.api.Test;

import renretia.fusion.api.auth.AuthenticationRouter;
import renretia.fusion.api.auth.AuthenticationRouterImpl;
import renretia.fusion.api.session.FusionCookieSession;
import renretia.fusion.api.session.FusionSessionStore;

class FusionApiModuleTest extends FusionTestSupport {

    /**
     * Builds bob's session as if his last request were the given number of minutes ago; for
     * example, 2 gives now minus 120000 ms.
     */
    private static FusionCookieSession usedAgo(long minutes) {
        return new FusionCookieSession("bob", new BasicClientCookie("id", "bob-session"),
                System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(minutes));
    }

    @Test
    void startBindsOneSessionStoreWithTheConfiguredTimeouts() throws IOException {
        write("security/fusion", "timeout: 60", "session-timeout: 1");
        write("services/api/fusion", "auth: native");
        start();

        FusionSessionStore store = get(FusionSessionStore.class);
        assertSame(store, get(FusionSessionStore.class));
        store.set("bob", usedAgo(2));
        // With session-timeout 1, a session idle for 2 minutes is invalid, and the check also
        // removes it, so has("bob") turns false.
        assertFalse(store.hasValidSession("bob"));
        assertFalse(store.has("bob"));
        store.set("bob", usedAgo(0));
        assertTrue(store.hasValidSession("bob"));

        assertInstanceOf(AuthenticationRouterImpl.class, get(AuthenticationRouter.class));
    }

    @Test
    void blankTimeoutsLeaveTheStoreDefaults() throws IOException {
        write("security/fusion", "timeout:", "session-timeout:");
        write("services/api/fusion", "auth: native");
        start();

        FusionSessionStore store = get(FusionSessionStore.class);
        // Blank values keep the store's own inactivity default, which these two cases bound: a
        // session idle for 50 minutes is still valid and one idle for 61 minutes is not.
        store.set("bob", usedAgo(50));
        assertTrue(store.hasValidSession("bob"));
        store.set("bob", usedAgo(61));
        assertFalse(store.hasValidSession("bob"));
    }
}
