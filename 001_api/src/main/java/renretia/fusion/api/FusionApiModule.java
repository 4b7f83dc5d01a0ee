/*
 * Guice wiring for the Fusion API. configure() reads the security config through Fig and builds a
 * FusionSessionStore from its timeout and session-timeout keys. It binds that store with the
 * session request builders and worker, and binds the authentication router whatever the config
 * says. Once the injector exists, afterInjectorInitialised() puts the authorisation router, both
 * session factories and an unauthorised-request subscriber on the shared EventBus, so they receive
 * events such as config reloads.
 */
package renretia.fusion.api;

import com.google.common.eventbus.EventBus;
import com.google.inject.Injector;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.AbstractRenreTiaModule;
import renretia.RenreTiaModule;
import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.fusion.api.auth.AuthenticationRouter;
import renretia.fusion.api.auth.AuthenticationRouterImpl;
import renretia.fusion.api.auth.AuthorisationDetector;
import renretia.fusion.api.auth.AuthorisationRouter;
import renretia.fusion.api.auth.providers.ServiceAccountProvider;
import renretia.fusion.api.events.UnauthorisedRequestEventSubscriber;
import renretia.fusion.api.session.FusionSessionStore;
import renretia.fusion.api.session.FusionSessionWorker;
import renretia.fusion.api.session.factory.ServiceAccountSessionFactory;
import renretia.fusion.api.session.factory.UserSessionFactory;
import renretia.fusion.api.session.request.ServiceAccountSessionsApiRequestBuilder;
import renretia.fusion.api.session.request.SessionsApiRequestBuilder;
import renretia.fusion.api.util.ApiConstants;
import renretia.util.FigUtils;

public class FusionApiModule extends AbstractRenreTiaModule {

    private static final Logger logger = LoggerFactory.getLogger(FusionApiModule.class);

    /**
     * Key for the session timeout in minutes; a missing or empty value leaves it at 0, which means
     * unset.
     */
    private static final String TIMEOUT = "timeout";
    /**
     * Key for the inactivity timeout in minutes, with the same rule that 0 means unset.
     */
    private static final String SESSION_TIMEOUT = "session-timeout";

    public FusionApiModule() {
        super(RenreTiaModule.Priority.HIGHEST);
    }

    @Override
    protected void configure() {

        // Fig is fetched from the application loader directly because the injector does not exist
        // yet while bindings are being declared.
        Fig fig = Fig.getInstance(FigUtils.getApplicationLoader());
        Config securityConfig = fig.get(ApiConstants.SECURITY_CONFIG);

        // Without a security config no session store, request builders or worker are bound here;
        // only the AuthenticationRouter binding below is made.
        if (securityConfig != null) {
            long timeout = 0;

            // The emptiness check keeps a blank value away from as_long(); any non-zero number,
            // including a negative one, counts as set.
            if (securityConfig.has(TIMEOUT) && !securityConfig.value(TIMEOUT).toString().isEmpty()) {
                timeout = securityConfig.value(TIMEOUT).as_long();
                logger.debug("Fusion session store will be configured with a timeout of {} minutes", timeout);
            }

            long sessionTimeout = 0;
            if (securityConfig.has(SESSION_TIMEOUT) && !securityConfig.value(SESSION_TIMEOUT).toString().isEmpty()) {
                sessionTimeout = securityConfig.value(SESSION_TIMEOUT).as_long();
                logger.debug("Fusion session store will be configured with an inactivity timeout of {} minutes", sessionTimeout);
            }

            FusionSessionStore sessionStore = null;

            // The three branches cover each combination with at least one value set. With 30 and 0
            // the single-argument constructor is used; with 30 and 15 the store gets a 30-minute
            // timeout and a 15-minute inactivity limit; with 0 and 15 the default store only gets
            // the 15-minute inactivity limit.
            if (timeout != 0 && sessionTimeout == 0) {
                sessionStore = new FusionSessionStore(timeout);
            }
            if (timeout != 0 && sessionTimeout != 0) {
                /**
                 * Fusion's timeout and session-timeout config values are
                 * specified in minutes.
                 */
                sessionStore = new FusionSessionStore(timeout, TimeUnit.MINUTES, sessionTimeout, TimeUnit.MINUTES);
            }
            if (timeout == 0 && sessionTimeout != 0) {
                sessionStore = new FusionSessionStore();
                sessionStore.setSessionTimeout(sessionTimeout, TimeUnit.MINUTES);
            }
            // When both values are 0 no store instance is bound here, and the class defaults,
            // which are logged in seconds, apply.
            if (Objects.nonNull(sessionStore)) {
                bind(FusionSessionStore.class).toInstance(sessionStore);
            } else {
                logger.debug("Fusion session store will be configured with a default maximum duration of {} seconds and a default inactivity timeout of {} seconds",
                             FusionSessionStore.DEFAULT_SESSION_STORE_TIMEOUT,
                             FusionSessionStore.DEFAULT_INACTIVITY_SESSION_TIMEOUT);
            }
            bind(SessionsApiRequestBuilder.class);
            bind(ServiceAccountSessionsApiRequestBuilder.class);

            bind(FusionSessionWorker.class);
        }

        bind(AuthenticationRouter.class).to(AuthenticationRouterImpl.class);

        logger.info("Fusion API Module loaded!");
    }

    @Override
    public void afterInjectorInitialised(final Injector injector) {

        EventBus bus = injector.getInstance(EventBus.class);
        // With no bus, none of the four listeners is registered, so the router never hears reload
        // events and keeps the mode it first detected.
        if (bus != null) {
            // Register the router to handle messages relating to config updates - one instance is fine, singleton scope
            bus.register(injector.getInstance(AuthorisationRouter.class));

            // Register session factories with the event bus
            bus.register(UserSessionFactory.getInstance());
            // The factories are singletons obtained statically, not from the injector.
            bus.register(ServiceAccountSessionFactory.getInstance());

            // Build and register a subscriber for unauthorised request events
            Fig fig = injector.getInstance(Fig.class);
            AuthorisationDetector detector = injector.getInstance(AuthorisationDetector.class);
            ServiceAccountProvider accountProvider = injector.getInstance(ServiceAccountProvider.class);
            FusionSessionStore store = injector.getInstance(FusionSessionStore.class);
            // The subscriber is built by hand, so its four dependencies are pulled from the
            // injector first.
            UnauthorisedRequestEventSubscriber subscriber = new UnauthorisedRequestEventSubscriber(fig, detector, accountProvider, store);
            bus.register(subscriber);

        } else {
            logger.error("Automatic config reloading may be inoperable in the renretia.fusion.api module");
        }

    }
}
