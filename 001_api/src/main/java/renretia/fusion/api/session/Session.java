package renretia.fusion.api.session;

/**
 * Holds the key under which the Fusion session cookie is stored.
 */
public interface Session {
    /**
     * This is the storage key, not the cookie name; the cookie itself is named "id".
     */
    String SESSION_COOKIE = "FUSION_SESSION_COOKIE";
}
