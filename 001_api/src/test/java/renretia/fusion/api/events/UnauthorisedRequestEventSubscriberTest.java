/*
 * Checks that posting an UnauthorisedRequestEvent on the EventBus drops the service account's
 * cached session in serviceaccount mode, so the next authorisation logs in again and gets a new
 * cookie. In other modes the store is left as it is.
 */
package renretia.fusion.api.events;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.eventbus.EventBus;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.jupiter.api.Test;

import renretia.fusion.api.FusionTestSupport;
import renretia.fusion.api.auth.AuthorisationRouter;
import renretia.fusion.api.session.FusionCookieSession;
import renretia.fusion.api.session.FusionSessionStore;

class UnauthorisedRequestEventSubscriberTest extends FusionTestSupport {

    /**
     * Authorises a request in the configured mode and returns the Cookie header that the router
     * set.
     */
    private String authorisedCookie() throws Exception {
        HttpGet request = new HttpGet("http://localhost:" + fusion.getPort() + "/api/apps");
        get(AuthorisationRouter.class).authoriseRequest(request, HttpClientContext.create());
        return request.getFirstHeader("Cookie").getValue();
    }

    @Test
    void anUnauthorisedRequestDropsTheServiceAccountSession() throws Exception {
        write("services/api/fusion", fusionPort(), "auth: serviceaccount", "userName: admin", "password: password123");
        start();
        String first = authorisedCookie();

        get(EventBus.class).post(new UnauthorisedRequestEvent());
        // The session stored under the account's user name is removed, and the next authorisation
        // gets a different cookie from Fusion.
        assertFalse(get(FusionSessionStore.class).has("admin"));
        assertNotEquals(first, authorisedCookie());
    }

    @Test
    void inOtherModesTheStoreIsLeftAlone() throws Exception {
        write("services/api/fusion", "auth: native", "userName: admin", "password: password123");
        start();
        FusionSessionStore store = get(FusionSessionStore.class);
        // In native mode, a session stored under the same account name is still there after the
        // event.
        store.set("admin", new FusionCookieSession("admin", new BasicClientCookie("id", "abc"), System.currentTimeMillis()));

        get(EventBus.class).post(new UnauthorisedRequestEvent());
        assertTrue(store.has("admin"));
    }
}
