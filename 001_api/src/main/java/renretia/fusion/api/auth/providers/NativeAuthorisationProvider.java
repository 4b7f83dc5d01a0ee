package renretia.fusion.api.auth.providers;

import com.google.inject.Inject;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.Config;
import renretia.fusion.api.auth.SupportedFusionAuthorisationMode;
import renretia.fusion.api.session.Authenticator;
import renretia.fusion.api.session.FusionSession;
import renretia.fusion.api.session.FusionSessionStore;

/**
 * Authorises a request by attaching the cached Fusion session of the given user; no configuration
 * is read.
 */
public class NativeAuthorisationProvider implements ImpersonatingAuthorisationProvider {

    private final static Logger logger = LoggerFactory.getLogger(NativeAuthorisationProvider.class);

    @NotNull
    private FusionSessionStore sessionStore;

    /**
     * Creates a new instance of NativeAuthorisationProvider
     *
     * @param sessionStore the store containing cached Fusion session data
     */
    @Inject
    public NativeAuthorisationProvider(@NotNull FusionSessionStore sessionStore) {

        if (sessionStore == null) {
            throw new IllegalArgumentException("sessionStore must not be null");
        }

        this.sessionStore = sessionStore;
    }

    /**
     * Adds the Fusion session, associated with <code>userId</code> to <code>request</code>
     *
     * @param request the request to authorise
     * @param context not used in this method
     * @param config  not used in this method, as config is not required for session-based authorisation
     * @param userId  the identity to use when authorising the request
     */
    @Override
    public void authoriseRequest(@NotNull HttpUriRequest request, @NotNull HttpClientContext context, @Nullable Config config, @NotNull String userId) {
        if (request == null) {
            throw new IllegalArgumentException("request must not be null");
        }

        // Unlike JWT mode, this mode has no configured fallback identity, so userId is mandatory.
        if (userId == null) {
            throw new IllegalArgumentException("userId must not be null");
        }

        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }

        // With no cached session the request is left unchanged and no exception is thrown, so it
        // goes out unauthenticated.
        Authenticator authenticator = getSessionAuthForUser(userId);
        if (authenticator != null) {
            authenticator.authenticate(request, context);
        }
    }

    /**
     * Retrieves the Fusion session credentials, stored in the <code>sessionStore</code> for a specific user
     *
     * @param userId the user whose Fusion session ID is required
     * @return an Authenticator which can be used to authorise the user
     */
    @Nullable
    Authenticator getSessionAuthForUser(@NotNull String userId) {

        if (userId == null) {
            throw new IllegalArgumentException("userId must not be null");
        }

        logger.trace("Checking to see if a Fusion session cookie is available for {}", userId);

        FusionSession fusionSession = sessionStore.get(userId);
        // A session without an authentication is treated the same as no session at all.
        if (fusionSession != null && fusionSession.getAuthentication() != null) {
            logger.trace("Found session cookie for user {}", userId);
            return fusionSession.getAuthentication();
        }

        logger.debug("No Fusion session cookie found for user {}", userId);
        return null;
    }

    /**
     * This Authorisation type will never require configuration, so this method returns <code>true</code> regardless
     * of the contents of <code>config</code>
     *
     * @param config not used in this method
     * @return <code>true</code>
     */
    @Override
    public boolean canAttemptAuthorisation(Config config) {
        // Always true, so this provider is never ruled out by the contents of config.
        return true;
    }

    /**
     * @return the <code>NATIVE</code> value of <code>SupportedFusionAuthorisationMode</code>
     */
    @Override
    @NotNull
    public SupportedFusionAuthorisationMode getMode() {
        return SupportedFusionAuthorisationMode.NATIVE;
    }
}
