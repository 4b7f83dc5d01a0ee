package renretia.fusion.api.session;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.inject.Singleton;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores a record of ongoing Fusion sessions, using a user's principal as the
 * map key. i.e. a user name.
 * <p>
 * A user's presence in the store is used to determine whether or not a session
 * has been created for a user. If no such session exists, one should be created
 * and cached here.
 * </p>
 * <p>
 * By default, a user's entry is cached for a duration of just under 8 hours, with
 * each session timing out due to inactivity after a period of just under 1 hour.
 * Each time a request is made using an existing Fusion session, the lastRequestTime
 * attribute is updated. A user's cache entry will be removed once this value is
 * surpassed by a subsequent request, given the value of
 * {@link FusionSession#getLastRequestTime()}.
 * </p>
 */
@Singleton
public class FusionSessionStore {

    private static final Logger logger = LoggerFactory.getLogger(FusionSessionStore.class);

    /**
     * The default duration after which to remove a session which is in use.
     */
    public static final long DEFAULT_SESSION_STORE_TIMEOUT = 28790L; // in seconds

    /**
     * The default amount of time allowed for a session to remain with no requests,
     * after which it's considered to have timed out.
     */
    public static final long DEFAULT_INACTIVITY_SESSION_TIMEOUT = 3590L; // in seconds

    /**
     * The amount of time allowed for a session to remain with no requests,
     * after which it's considered to have timed out due to inactivity.
     */
    private long sessionTimeout;

    /**
     * Stores the (username, session) pairs created after successful Fusion
     * authentication requests.
     */
    private Cache<String, FusionSession> sessionStore;

    /**
     * A listener which logs when notified that a session has expired.
     */
    private static final RemovalListener<String, FusionSession> removalListener = (removal) ->
        logger.trace("Fusion session has expired. Removing user {} and associated session from store.",
            removal.getKey());

    /**
     * Creates a new instance of this class with a default session store entry timeout
     * as well as a default inactivity timeout.
     */
    public FusionSessionStore() {
        // Seconds are converted before delegating: 28790 s becomes 28,790,000 ms, 10 s under 8
        // hours, passed with MILLISECONDS as the unit.
        this(TimeUnit.MILLISECONDS.convert(DEFAULT_SESSION_STORE_TIMEOUT, TimeUnit.SECONDS),
            TimeUnit.MILLISECONDS);
    }

    /**
     * Creates a new instance of this using the map expiry duration provided in a
     * number of minutes, as well as a default inactivity timeout.
     * <p>
     * After expiry, a user is effectively logged out and will automatically be
     * recreated given the presence of a valid WebApp session.
     * </p>
     *
     * @param durationInMinutes the amount of time after which session entries,
     *                          created at the time of creation, will be removed
     *                          from the cache.
     */
    public FusionSessionStore(long durationInMinutes) {
        // Only the write expiry is in minutes; inactivity still defaults to 3590 s, 10 s under an
        // hour.
        this(durationInMinutes, TimeUnit.MINUTES);
    }

    /**
     * Creates a new instance of this using the provided map expiry duration as well
     * as a default inactivity timeout.
     * <p>
     * After expiry, a user is effectively logged out and will automatically be
     * recreated given the presence of a valid WebApp session.
     * </p>
     *
     * @param duration the amount of time after which session entries, created at
     *                 the time of creation, will be removed from the cache.
     * @param timeUnit the time unit of the expiry duration.
     */
    public FusionSessionStore(long duration, TimeUnit timeUnit) {
        this(duration, timeUnit,
            DEFAULT_INACTIVITY_SESSION_TIMEOUT, TimeUnit.SECONDS);
    }

    /**
     * Creates a new instance of this using the provided map expiry duration as well
     * as a given inactivity timeout.
     * <p>
     * After expiry, a user is effectively logged out and will automatically be
     * recreated given the presence of a valid WebApp session.
     * </p>
     * <p>
     * While the whole cache entry will be removed after the given expiry duration,
     * each session will effectively be deemed to have timed out if no request is
     * made with it in the specified inactivity period.
     * </p>
     *
     * @param duration the amount of time after which session entries, created at
     *                 the time of creation, will be removed from the cache.
     * @param timeUnit the time unit of the expiry duration.
     * @param inactivitySessionTimeout the inactivity period after which a session
     *                                 ceases to be valid.
     * @param inactivityTimeUnit the time unit of the session timeout due to inactivity.
     */
    public FusionSessionStore(long duration, TimeUnit timeUnit,
                              long inactivitySessionTimeout, TimeUnit inactivityTimeUnit) {
        // init is protected and runs from the constructor, so an override runs before a subclass's
        // own field initialisers.
        init(duration, timeUnit, inactivitySessionTimeout, inactivityTimeUnit);
    }

    /**
     * Initialises the session store cache and its removal listener.
     *
     * @param duration the amount of time after which session entries, created at
     *                 the time of creation, will be removed from the cache.
     * @param timeUnit the time unit of the expiry duration.
     * @param inactivitySessionTimeout the inactivity period after which a session
     *                                 ceases to be valid.
     * @param inactivityTimeUnit the time unit of the session timeout due to inactivity.
     */
    protected void init(long duration, TimeUnit timeUnit, long inactivitySessionTimeout, TimeUnit inactivityTimeUnit) {
        // This logs only the write expiry; the inactivity timeout is not part of the message.
        logger.debug("Initialising Fusion session store. Each session will last for {} {} unless" +
            " the session times out due to a prolonged period of inactivity.", duration, timeUnit.toString().toLowerCase());

        // Expiry counts from the last put, not from reads, so set for an existing user restarts
        // it. The cache does not enforce inactivity; hasValidSession does.
        sessionStore = CacheBuilder.newBuilder()
            .expireAfterWrite(duration, timeUnit)
            .removalListener(removalListener)
            .build();

        // Kept in milliseconds so it compares directly with differences of
        // System.currentTimeMillis.
        sessionTimeout = TimeUnit.MILLISECONDS.convert(inactivitySessionTimeout, inactivityTimeUnit);
    }

    /**
     * Checks for the presence of a user with the specified principal.
     *
     * @param username the principal to check for
     * @return true if the map contains a session for the given user
     *         principal, otherwise false if no session exists.
     */
    public boolean has(String username) {
        // Null or empty names are never keys, because set ignores them.
        return (username != null && !username.isEmpty()) && sessionStore.asMap().containsKey(username);
    }

    /**
     * Adds a (username, session) key-pair to the map so the session can be
     * referenced when making requests to the Fusion Services APIs.
     *
     * @param username the principal the session relates to
     * @param session the session corresponding to the principal
     */
    public void set(String username, FusionSession session) {
        // Null or empty usernames are ignored. Putting an existing name replaces its session and
        // restarts its write expiry. Guava rejects a null session with NullPointerException.
        if (username != null && !username.isEmpty()) sessionStore.put(username, session);
    }

    /**
     * Gets the cached Fusion session for the provided principal.
     *
     * @param username the principal to get the session for
     * @return the session corresponding to the principal if one exists;
     *         otherwise null.
     */
    public FusionSession get(String username) {
        // Walks the whole map on every call, so it is guarded to run only when trace logging is
        // on.
        if (logger.isTraceEnabled()) {
            for (Map.Entry<String, FusionSession> entry : sessionStore.asMap().entrySet())
                logger.trace("{} -> {}", entry.getKey(), entry.getValue());
        }

        // Returns null for a blank name as well as for a missing or expired entry.
        return (username != null && !username.isEmpty()) ?
            sessionStore.getIfPresent(username) : null;
    }

    /**
     * Removes a session from the cache using the given principal.
     *
     * @param username the principal related to the cached session to be removed.
     */
    public void remove(String username) {
        // Null is skipped because Guava rejects null keys; invalidating an absent key does
        // nothing.
        if (username != null) sessionStore.invalidate(username);
    }

    /**
     * Checks whether the given user has a valid Fusion session.
     * <p>
     * Such a session is valid if it hasn't timed-out due to inactivity,
     * determined when the given {@link #sessionTimeout session timeout
     * value} has been exceeded from the last request time.
     * </p>
     *
     * @param username the principal for which the session is checked.
     * @return true if the user has a valid Fusion session, otherwise
     *         false. An invalid session will be removed from the cache
     *         if it exists.
     */
    public boolean hasValidSession(String username) {
        // Valid while now minus the last request time is at most sessionTimeout. With the default
        // 3,590,000 ms, a session last used 3,000 s ago is valid and one last used 3,600 s ago is
        // not. The session is read once, so an entry removed after has() counts as invalid.
        FusionSession session = get(username);
        if (session != null && (System.currentTimeMillis() -
            session.getLastRequestTime()) <= sessionTimeout) return true;

        // Reached for a timed-out session or a missing or blank user; evicting the stale entry
        // makes later has calls return false.
        if (has(username)) remove(username);

        return false;
    }

    /**
     * Sets the threshold for how long each session should last due to inactivity.
     *
     * @param inactivitySessionTimeout the inactivity period after which a session
     *                                 ceases to be valid.
     * @param inactivityTimeUnit the time unit of the session timeout due to inactivity.
     */
    public void setSessionTimeout(long inactivitySessionTimeout, TimeUnit inactivityTimeUnit) {
        // Affects existing entries too, since the limit is checked on each hasValidSession call
        // rather than stored with each entry.
        this.sessionTimeout = TimeUnit.MILLISECONDS.convert(inactivitySessionTimeout, inactivityTimeUnit);
    }
}
