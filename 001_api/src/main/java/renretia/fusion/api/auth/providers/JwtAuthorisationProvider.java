package renretia.fusion.api.auth.providers;

import com.google.inject.Inject;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.Charset;
import java.security.Key;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.message.BasicHeader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.crypto.ConfigurationEncryptor;
import renretia.fig.Config;
import renretia.fusion.api.auth.SupportedFusionAuthorisationMode;

/**
 * This implementation of the <code>ImpersonatingAuthorisationProvider</code> generates a JWT, signed by a
 * shared secret retrieved from the configuration provided, and authorises requests using this.
 */
public class JwtAuthorisationProvider implements ImpersonatingAuthorisationProvider {

    /**
     * The key used to store the issuer of the JWT in the config file
     */
    static final String CONFIGKEY_ISSUER = "issuer";

    /**
     * The key used to store the symmetric key use to sign the JWT in the config file
     */
    static final String CONFIGKEY_KEY = "key";

    /**
     * The key used to store the CSV-delimited list of groups available to the user
     */
    static final String CONFIGKEY_GROUPS = "groups";


    /**
     * The key used to store the default subject to be used in the JWT within the config file
     */
    static final String CONFIGKEY_SUBJECT = "subject";

    private static final String JWTCLAIM_GROUPS = "groups";
    public final static String HEADER_NAME = "Authorization";
    public final static String HEADER_PREFEX = "Bearer ";

    /**
     * How long a generated JWT stays valid; each request gets a new one
     */
    static final long JWT_LIFETIME_MILLIS = TimeUnit.MINUTES.toMillis(5);

    private static final Logger logger = LoggerFactory.getLogger(JwtAuthorisationProvider.class);
    @NotNull
    private ConfigurationEncryptor configurationEncryptor;

    /**
     * Creates a new instance of JwtAuthorisationProvider
     *
     * @param configurationEncryptor the encryptor to use when decrypting config values
     */
    @Inject
    public JwtAuthorisationProvider(@NotNull final ConfigurationEncryptor configurationEncryptor) {
        if (configurationEncryptor == null) {
            throw new IllegalArgumentException("configurationEncryptor must not be null");
        }

        this.configurationEncryptor = configurationEncryptor;
    }

    /**
     * Adds a JWT, signed by the shared secret<code>config</code>, as the authorisation header of <code>request</code>
     *
     * @param request The request to authorise
     * @param context not used in this method
     * @param config The configuration to check for settings to sign the JWT
     * @param userId The subject to use in the JWT if no subject is configured in <code>config</code>
     */
    @Override
    public void authoriseRequest(@NotNull HttpUriRequest request, @NotNull HttpClientContext context, @NotNull Config config, @Nullable String userId) {

        if (request == null) {
            throw new IllegalArgumentException("Request cannot be null");
        }

        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }

        if (config == null) {
            throw new IllegalArgumentException("config cannot be null");
        }

        // The subject read from config is replaced here by the chosen subject, so
        // configValues.subject is either a non-empty string or null from this point on.
        final ConfigValues configValues = getConfigValues(config);
        // The subject from the config file takes precedence over the provided userId
        configValues.subject = JwtAuthorisationProvider.determineSubject(configValues.subject, userId);

        // JWT mode needs a subject, so a null userId is accepted only when the config supplies a
        // non-empty subject.
        if (configValues.subject == null) {
            throw new IllegalArgumentException("No userId provided and no subject configured - unable to authorise request");
        }

        logger.debug("Using subject of {} to generate JWT", configValues.subject);

        String jwt = generateJws(configValues);

        addAuthorisationHeader(request, jwt);
    }

    @NotNull
    ConfigValues getConfigValues(final Config config) {
        if (config == null) {
            throw new IllegalArgumentException("Config must not be null");
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Loading JWT config values from {}", config.path());
        }

        ConfigValues configValues = new ConfigValues();

        // Issuer and key are stored possibly encrypted and are always passed through the encryptor
        // before use.
        configValues.issuer = this.configurationEncryptor.decrypt(config.value(CONFIGKEY_ISSUER).as_string());
        configValues.key = this.configurationEncryptor.decrypt(config.value(CONFIGKEY_KEY).as_string());

        String groupsCsv = this.configurationEncryptor.decrypt(config.value(CONFIGKEY_GROUPS).as_string());
        // The whole CSV is decrypted first, then each entry goes through decrypt again on its own.
        // Entries are not trimmed: "admin, users" gives "admin" and " users". String.split drops
        // trailing empties, so "a,b," gives two groups, "" gives one empty group and ",," gives
        // none, which generateJws then rejects.
        String[] groups = groupsCsv.split(",");
        for (int index = 0; index < groups.length; index++) {
            groups[index] = this.configurationEncryptor.decrypt(groups[index]);
        }
        configValues.groups = groups;

        // Subject is optional here; a null value leaves configValues.subject null so the caller's
        // userId can fill it in.
        final String configuredSubject = config.value(CONFIGKEY_SUBJECT).as_string();
        if (configuredSubject != null) {
            configValues.subject = this.configurationEncryptor.decrypt(configuredSubject);
        }

        return configValues;
    }

    /**
     * Returns the first non-empty value of <code>primary</code> and <code>secondary</code>, or <code>null</code>
     * if both are null or empty
     */
    @Nullable
    static String determineSubject(@Nullable String primary, @Nullable String secondary) {
        // Empty strings count as absent, so an empty configured subject falls through to the
        // userId.
        if (primary != null && !primary.isEmpty()) {
            logger.trace("Selected {} as JWT subject (primary choice)", primary);
            return primary;
        } else if (secondary != null && !secondary.isEmpty()) {
            logger.trace("Selected {} as JWT subject (secondary choice)", secondary);
            return secondary;
        } else {
            logger.debug("Unable to select JWT subject - neither choice was valid");
            return null;
        }
    }

    /**
     * Generates a JWT, signed with the key retrieved from the <code>config</code>
     *
     * <code>config</code> should contain a <code>key</code> which is available as an <code>byte[]</code> and
     * is used to create a new instance of HMAC-SHA key. This is then used to generate a JWT.
     *
     * @param config Config object which contains a <code>key</code> used to sign the JWT
     * @return a signed JWT
     */
    String generateJws(@NotNull final ConfigValues config) {
        if (config == null) {
            throw new IllegalArgumentException("config cannot be null");
        }
        // An empty array is rejected too, not only null.
        if (config.groups == null || config.groups.length == 0) {
            throw new IllegalArgumentException("config.groups cannot be null");
        }
        if (config.subject == null || config.subject.isEmpty()) {
            throw new IllegalArgumentException("config.subject cannot be null");
        }
        if (config.issuer == null || config.issuer.isEmpty()) {
            throw new IllegalArgumentException("config.issuer cannot be null");
        }
        if (config.key == null || config.key.isEmpty()) {
            throw new IllegalArgumentException("config.key cannot be null");
        }

        // The key bytes depend on the JVM default charset, so a non-ASCII key can yield different
        // bytes, and different signatures, on different platforms. hmacShaKeyFor throws
        // WeakKeyException for keys shorter than 32 bytes (256 bits), and the key length decides
        // which HMAC-SHA variant signWith uses.
        Key key = Keys.hmacShaKeyFor(config.key.getBytes(Charset.defaultCharset()));

        // Groups are added as an array, so the "groups" claim is serialised as a JSON array, not
        // as the original CSV. The token carries its issue time and expires after JWT_LIFETIME_MILLIS.
        long now = System.currentTimeMillis();
        return Jwts.builder()
                .setSubject(config.subject)
                .setIssuer(config.issuer)
                .setIssuedAt(new Date(now))
                .setExpiration(new Date(now + JWT_LIFETIME_MILLIS))
                .claim(JWTCLAIM_GROUPS, config.groups)
                .signWith(key).compact();
    }

    /**
     * Adds an <code>Authorization</code> header to the <code>request</code>. The header will be a <code>Bearer</code>
     * header, and contain the <code>jwt</code>.
     *
     * @param request the request to add the header to
     * @param jwt     The JWT to put in the header
     */
    public static void addAuthorisationHeader(@NotNull HttpUriRequest request, @NotNull String jwt) {

        if (request == null) {
            throw new IllegalArgumentException("Request cannot be null");
        }
        if (jwt == null || jwt.isEmpty()) {
            throw new IllegalArgumentException("JWT cannot be null");
        }

        // setHeader replaces any existing Authorization header rather than adding a second one.
        // HEADER_PREFEX already ends with the space, giving "Bearer <jwt>".
        request.setHeader(new BasicHeader(HEADER_NAME, HEADER_PREFEX + jwt));
    }


    /**
     * Checks that <code>config</code> contains the expected issuer, signing key and groups
     *
     * @param config the configuration to check for JWT settings
     * @return <code>true</code> if <code>config</code> contains a non-empty issuer, key and groups
     */
    @Override
    public boolean canAttemptAuthorisation(Config config) {
        if (config == null) {
            throw new IllegalArgumentException("config must not be null");
        }

        logger.trace("Checking for JWT credentials in provided config");
        // has() is checked before value() for each key, and the checks short-circuit. Only the
        // stored, possibly encrypted, values are tested for emptiness. Subject is not required
        // because authoriseRequest can take it from userId.
        return config.has(CONFIGKEY_ISSUER) && !config.value(CONFIGKEY_ISSUER).as_string().isEmpty() &&
                config.has(CONFIGKEY_KEY) && !config.value(CONFIGKEY_KEY).as_string().isEmpty() &&
                config.has(CONFIGKEY_GROUPS) && !config.value(CONFIGKEY_GROUPS).as_string().isEmpty();
    }

    /**
     * @return the <code>JWT</code> value of <code>SupportedFusionAuthorisationMode</code>
     */
    @Override
    public SupportedFusionAuthorisationMode getMode() {
        return SupportedFusionAuthorisationMode.JWT;
    }

    /**
     * Mutable holder filled by getConfigValues; authoriseRequest overwrites subject before it
     * reaches generateJws.
     */
    static class ConfigValues {
        String issuer;
        String subject;
        String key;
        String[] groups;
    }
}
