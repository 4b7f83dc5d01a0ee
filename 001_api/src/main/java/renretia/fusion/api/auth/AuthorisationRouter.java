package renretia.fusion.api.auth;

import com.google.common.eventbus.Subscribe;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.conf.event.FigReloadedEvent;
import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.fusion.api.auth.providers.ImpersonatingAuthorisationProvider;
import renretia.fusion.api.auth.providers.JwtAuthorisationProvider;
import renretia.fusion.api.auth.providers.NativeAuthorisationProvider;
import renretia.fusion.api.auth.providers.ServiceAccountProvider;
import renretia.fusion.api.auth.providers.UserlessAuthorisationProvider;
import renretia.fusion.api.util.ApiConstants;
import renretia.model.auth.User;
import renretia.security.SecurityProvider;

/**
 * Singleton, so one cached ConfigState is shared and only one instance is registered on the event
 * bus.
 */
@Singleton
public class AuthorisationRouter {

    private static final Logger logger = LoggerFactory.getLogger(AuthorisationRouter.class);

    private ImpersonatingAuthorisationProvider nativeAuthProvider;
    private ImpersonatingAuthorisationProvider jwtAuthProvider;
    private UserlessAuthorisationProvider serviceAccountProvider;
    private SecurityProvider securityProvider;
    private AuthorisationDetector authorisationDetector;
    private Fig fig;

    /**
     * Volatile so readers see a newly published ConfigState without locking. Mode and config are
     * replaced together as one object, so a reader never pairs a new mode with an old config.
     */
    @Nullable
    volatile ConfigState configState;


    @Inject
    public AuthorisationRouter(Fig fig,
                               NativeAuthorisationProvider nativeAuthProvider,
                               ServiceAccountProvider serviceAccountProvider,
                               JwtAuthorisationProvider jwtAuthProvider,
                               SecurityProvider securityProvider,
                               AuthorisationDetector authorisationDetector) {
        this.nativeAuthProvider = nativeAuthProvider;
        this.serviceAccountProvider = serviceAccountProvider;
        this.jwtAuthProvider = jwtAuthProvider;

        this.securityProvider = securityProvider;
        this.authorisationDetector = authorisationDetector;
        this.fig = fig;
    }

    /**
     * Authorise, or attempt to authorise, a request against Fusion for the
     * current user using the global Fusion API config.
     *
     * @param request  the request to authorise.
     * @param context  the context to attach any resulting auth data to.
     * @throws AuthenticationException if details could not be obtained for the
     *             current user.
     */
    public void authoriseRequest(@NotNull HttpUriRequest request, @NotNull HttpClientContext context) throws AuthenticationException {
        logger.trace("Authorising request to Fusion");

        // The state is read once into a local so that config and mode come from the same snapshot,
        // even if a reload swaps the field concurrently.
        ConfigState state = getConfigState();

        // The user ID is null when there is no current user or the ID is empty, and the providers
        // receive that null.
        routeAuthorisationRequest(request, context, getCurrentUserId(), state.getConfig(), state.getMode());
    }

    /**
     * <p>
     * Authorise, or attempt to authorise, a request against Fusion, providing
     * an explicit user ID (for example, a session ID) for impersonation which
     * will override the current user ID.
     * </p>
     * 
     * <p>
     * This method will use the global Fusion API config.
     * </p>
     *
     * @param request  the request to authorise; the authorisation credentials
     *             will be stored on this object.
     * @param context  the context to attach any resulting auth data to.
     * @param userId  the user ID to impersonate.
     * @throws AuthenticationException if details could not be obtained for the
     *             current user.
     */
    public void authoriseRequest(@NotNull HttpUriRequest request, @NotNull HttpClientContext context, @NotNull String userId) throws AuthenticationException {
        logger.trace("Authoring request to Fusion for user {}", userId);

        ConfigState state = getConfigState();

        routeAuthorisationRequest(request, context, userId, state.getConfig(), state.getMode());
    }

    /**
     * <p>
     * Authorise, or attempt to authorise, a request against Fusion, providing
     * an explicit user ID (for example, a session ID) for impersonation which
     * will override the current user ID.
     * </p>
     *
     * @param request  the request to authorise; the authorisation credentials
     *             will be stored on this object.
     * @param context  the context to attach any resulting auth data to.
     * @param userId  the user ID to impersonate.
     * @param fusionConfig  <p>
     *            the config to use to determine how to authorise against
     *            Fusion.
     *            </p>
     *            <p>
     *            If a null value is passed, the global Fusion config will be
     *            read.
     *            </p>
     * @deprecated prefer the signatures that use the globally configured
     *             Fusion API instance.
     * @throws AuthenticationException if details could not be obtained for the
     *             current user.
     */
    @Deprecated
    public void authoriseRequest(@NotNull HttpUriRequest request,
                                 @NotNull HttpClientContext context,
                                 @Nullable String userId,
                                 @Nullable Config fusionConfig) throws AuthenticationException {

        logger.trace("Authoring request to Fusion for user {} with non-default config {}", userId, fusionConfig != null ? fusionConfig.path() : "<null>");

        // Will use global Fusion config if null
        if (fusionConfig == null) {
            logger.debug("Null config was passed to authoriseRequest(); defaulting to Fusion API config");
            // If the global config is also null, routeAuthorisationRequest rejects it with
            // IllegalArgumentException.
            fusionConfig = getGlobalFusionConfig();
        }

        // Here the mode is detected on every call rather than taken from the cached state.
        routeAuthorisationRequest(request, context, userId, fusionConfig, authorisationDetector.detectAuthMode(fusionConfig));
    }

    /**
     * Using the supplied mode for guidance, route the request to the appropriate
     * handler to be authorised with the relevant style of credentials as
     * detailed in the input config.
     *
     * @param request  the request to authorise; the authorisation credentials
     *             will be stored on this object.
     * @param context  the context to attach any resulting auth data to.
     * @param userId  the user ID to impersonate.
     * @param fusionConfig  <p>
     *            the config to use to determine how to authorise against
     *            Fusion.
     *            </p>
     * @param mode  the authorisation mode to use.
     * @throws AuthenticationException if the request could not be authorised.
     */
    void routeAuthorisationRequest(@NotNull HttpUriRequest request, @NotNull HttpClientContext context, @Nullable String userId,
                                   @NotNull Config fusionConfig, @NotNull FusionAuthorisationMode mode) throws AuthenticationException {
        if (request == null) {
            throw new IllegalArgumentException("request must not be null");
        }
        if (mode == null) {
            throw new IllegalArgumentException("ConfiguredMode must not be null");
        }
        if (fusionConfig == null) {
            throw new IllegalArgumentException("Config must not be null");
        }
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }

        // Make sure that we don't re-use cookies for scenarios where the
        // HttpClientContext instance might be reused and where we might try to
        // use different authentication credentials
        removeFusionSessionCookie(request, context);

        /* Reroute the request for authorisation processing */
        logger.trace("Authorising request to Fusion for user {} with mode {}", userId, mode);
        // Each provider gets a request with no Cookie header, and a context with no cookie store,
        // because of the removal above.
        if (mode == SupportedFusionAuthorisationMode.SERVICEACCOUNT) {
            // Service-account mode ignores userId; the request is authorised as the account
            // described in config.
            serviceAccountProvider.authoriseRequest(request, context, fusionConfig);

        } else if (mode == SupportedFusionAuthorisationMode.JWT) {
            jwtAuthProvider.authoriseRequest(request, context, fusionConfig, userId);

        } else if (mode == SupportedFusionAuthorisationMode.NATIVE) {
            nativeAuthProvider.authoriseRequest(request, context, fusionConfig, userId);

        } else {
            // If we have some other mode in the enum, this will fail fast
            throw new UnsupportedOperationException("Unable to authorise against Fusion with mode " + mode);
        }
    }

    @Nullable
    String getCurrentUserId() {
        String userId;
        User currentUser = securityProvider.getUser();

        // A null user, a null ID and an empty ID all map to null.
        if (currentUser != null && (currentUser.getId() != null && !currentUser.getId().isEmpty())) {
            userId = currentUser.getId();
            logger.trace("Found user {}", userId);
            return userId;
        } else {
            logger.debug("Current user in security provider was null or had null/empty ID");
            return null;
        }
    }

    /**
     * Called when the Fig config has been reloaded.
     *
     * @param reloadedEvent the discarded Guava event which is only present for the @Subscribe mechanism.
     */
    @Subscribe
    public void configurationChanged(@Nullable FigReloadedEvent reloadedEvent) {

        logger.debug("Fig config changed - reloading Fusion Authorisation config");
        // If the reloaded config is missing, updateDefaultAuthMode returns false and the previous
        // state stays cached.
        updateDefaultAuthMode();
    }

    /**
     * Determines the Fusion authorisation mode from config and stores it,
     * together with the config, in the configState field.
     * 
     * Synchronized as it may be called both from config reload events and
     * lazily from getConfigState().
     * 
     * @return true if the mode was updated, false if not (for example if the
     *         global Fusion API config was inaccessible for some reason).
     */
    synchronized boolean updateDefaultAuthMode() {
        // Synchronized so that a reload event and lazy initialisation each publish a complete
        // state, one at a time.
        Config globalConfig = getGlobalFusionConfig();
        if (globalConfig != null) {
            FusionAuthorisationMode mode = authorisationDetector.detectAuthMode(globalConfig);
            logger.trace("Fusion default authorisation mode is now {}", mode);
            configState = new ConfigState(mode, globalConfig);
        } else {
            logger.error("Unable to reload Fusion authorisation; config was null");
            return false;
        }

        return true;
    }


    @NotNull
    public ConfigState getConfigState() {
        // Several threads may see null here and each run the update. Each still publishes a
        // complete state.
        if (configState == null) {
            logger.debug("Initialising config state");

            if (!updateDefaultAuthMode()) {
                logger.debug("Config state is null; returning null-object");
                // This null-object is not cached, so the next call retries. Its null mode and
                // config make routeAuthorisationRequest throw IllegalArgumentException.
                return new ConfigState(null, null);
            }
        }

        logger.trace("Returning config state for mode {}", configState.getMode());
        return configState;
    }

    /**
     * Returns the global Fusion API config.
     * 
     * @return the Fusion API configuration stored in the Fig system, or null if
     *         there is none.
     */
    @Nullable
    private Config getGlobalFusionConfig() {
        return fig.get(ApiConstants.SERVICES_API_CONFIG);
    }

    /**
     * An immutable pair, so mode and config change together through a single volatile write.
     */
    class ConfigState {
        private final FusionAuthorisationMode mode;
        private final Config config;

        public ConfigState(FusionAuthorisationMode mode, Config config) {
            this.mode = mode;
            this.config = config;
        }

        public FusionAuthorisationMode getMode() {
            return mode;
        }

        public Config getConfig() {
            return config;
        }
    }

    public static final String COOKIE_HEADER = "Cookie";

    static void removeFusionSessionCookie(@NotNull HttpUriRequest request, @NotNull HttpClientContext context) {

        if (request == null) {
            throw new IllegalArgumentException("Request must not be null");
        }
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }

        if (request.containsHeader(COOKIE_HEADER)) {

            request.removeHeaders(COOKIE_HEADER);

            logger.debug("Removing existing cookies");
        } else {
            logger.debug("No cookies required removal");
        }
        // Also clear any cookie state from the context, with or without a Cookie header: with a
        // null cookie store, HttpClient has no stored cookies to add back to later requests on
        // this context.
        context.setCookieStore(null);
    }
}
