package renretia.fusion.api.session;

import com.google.inject.Inject;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fusion.api.session.factory.FusionSessionFactory;

/**
 * An "agent" class for creating Fusion sessions from principals and accessing
 * the cached sessions.
 */
public class FusionSessionWorker {

    private static final Logger logger = LoggerFactory.getLogger(FusionSessionWorker.class);

    /**
     * A class for storing (username, session) pairs.
     */
    private FusionSessionStore sessionStore;

    /**
     * Constructs a new worker using the given session store both as the source
     * for session data and the cache for newly created sessions.
     *
     * @param sessionStore the store to use both as the source and repository for
     *                     session objects.
     */
    @Inject
    public FusionSessionWorker(FusionSessionStore sessionStore) {
        this.sessionStore = sessionStore;
    }

    /**
     * Creates a Fusion session using the provided session factory and caches it in
     * the session store if no session exists for the given user.
     *
     * @param username the user to create, and subsequently cache, a session for.
     * @param password the user's password, used to authenticated against Fusion to
     *                 create a session.
     * @param sessionFactory the factory used to create a Fusion session.
     * @return true if a valid session already exists or creation and caching was
     *         successful, otherwise false.
     */
    public boolean createSession(String username, String password, FusionSessionFactory sessionFactory) {
        // A still-valid session returns true without calling the factory, so the password is
        // unused then. A timed-out one has already been evicted by this check.
        if (hasValidSession(username)) {
            logger.debug("No need to create a new session as one already exists for user [{}]", username);
            return true;
        }
        // The factory reports failure as null, and nothing is cached in that case.
        FusionSession session = sessionFactory.createSession(username, password);

        if (Objects.isNull(session)) {
            logger.error("Failed to create a session for user [{}]", username);
            return false;
        }

        logger.debug("A Fusion session was successfully created for user [{}]", username);
        // set ignores a null or empty username, so true can be returned with nothing cached.
        sessionStore.set(username, session);
        return true;
    }

    /**
     * Checks the session store for a valid cached session for the given user.
     *
     * @param userId the user identifier to check for a cached session in.
     * @return true if a valid session exists for the user in the cache, otherwise
     *         false.
     */
    public boolean hasValidSession(String userId) {
        // A null store counts as no session rather than throwing.
        return !Objects.isNull(sessionStore) && sessionStore.hasValidSession(userId);
    }

    /**
     * Gets the authenticator of the cached Fusion session for the user if one exists.
     *
     * @param userId the user identifier to acquire a session for.
     * @return the authenticator of the Fusion session for the given user if an active,
     *         stored session exists; otherwise null.
     */
    public Authenticator getAuthenticator(String userId) {
        // Null when there is no valid session, or when it is removed between the check and the
        // lookup; the validity check also evicts a timed-out entry before the lookup.
        FusionSession session = hasValidSession(userId) ? sessionStore.get(userId) : null;
        return session != null ? session.getAuthentication() : null;
    }

    /**
     * Resets a Fusion session's inactivity timeout duration for the given user.
     * <p>
     * Each time the specified user's Fusion session is accessed, the last request
     * time field is updated with the time at which the request was made. By doing
     * so, the session effectively has its inactivity timeout reset.
     * </p>
     * <p>
     * If a session ends up inactive for a duration exceeding the session timeout
     * duration, the session store will consider it invalid and will remove it from
     * its cache.
     * </p>
     * <p>
     * Note that this method does not reset the duration for which a session remains
     * in the Fusion session store if a user is not making requests. The session is
     * removed after the static session timeout set when the session store is
     * instantiated; see
     * {@link FusionSessionStore#FusionSessionStore(long, java.util.concurrent.TimeUnit, long, java.util.concurrent.TimeUnit)}
     * and {@link FusionSessionStore#DEFAULT_SESSION_STORE_TIMEOUT}. At this point,
     * a new session will be recreated given the user still has a session
     * established in the WebApp.
     * </p>
     *
     * @param userId the user identifier associated with a cached Fusion session.
     */
    public void resetSessionDuration(String userId) {
        // Precondition: a session must be cached for userId, otherwise get returns null and this
        // call throws. Only the inactivity clock moves; the cache write expiry is unchanged
        // because the entry is not put again.
        sessionStore.get(userId).setLastRequestTime(System.currentTimeMillis());
    }
}
