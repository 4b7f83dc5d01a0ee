/*
 * Chooses the Fusion authorisation mode for a config section. getAuthModeFromConfig() reads and
 * lowercases the auth key, and uses auto when the key is missing or empty. detectAuthMode() then
 * asks the JWT and service-account providers whether their credentials are present. Every path
 * returns JWT, SERVICEACCOUNT or NATIVE, and NATIVE is the fallback whenever the requested
 * credentials are absent or the value is not recognised.
 */
package renretia.fusion.api.auth;

import com.google.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.Config;
import renretia.fusion.api.auth.providers.JwtAuthorisationProvider;
import renretia.fusion.api.auth.providers.ServiceAccountProvider;

public class AuthorisationDetector {

    private static final Logger logger = LoggerFactory.getLogger(AuthorisationDetector.class);

    /**
     * Config key holding the requested mode; its value is compared without regard to case against
     * the MODE_ values below.
     */
    public static final String CONFIGKEY_AUTH_MODE = "auth";

    public static final String MODE_NATIVE = "native";
    public static final String MODE_SERVICEACCOUNT = "serviceaccount";
    public static final String MODE_JWT = "jwt";
    public static final String MODE_AUTO = "auto";

    /**
     * Both providers are only asked whether they could authorise with a given config; this class
     * does no authorising itself.
     */
    @NotNull
    private ServiceAccountProvider serviceAccountProvider;
    @NotNull
    private JwtAuthorisationProvider jwtAuthProvider;

    @Inject
    public AuthorisationDetector(@NotNull ServiceAccountProvider serviceAccountProvider, @NotNull JwtAuthorisationProvider jwtAuthProvider) {
        if (serviceAccountProvider == null) {
            throw new IllegalArgumentException("serviceAccountProvider must not be null");
        }

        if (jwtAuthProvider == null) {
            throw new IllegalArgumentException("jwtAuthProvider must not be null");
        }

        this.serviceAccountProvider = serviceAccountProvider;
        this.jwtAuthProvider = jwtAuthProvider;
    }

    /**
     * Reads the provided config and returns a FusionAuthorisationMode.
     *
     * @param config  the config to read auth config from
     * @return an enum instance representing an authorisation mode
     */
    @NotNull
    public FusionAuthorisationMode detectAuthMode(@NotNull Config config) {

        // Checked for the same reason as in the constructor; otherwise config.path() below would
        // be the first call to fail.
        if (config == null) {
            throw new IllegalArgumentException("config must not be null");
        }

        logger.debug("Reading Fusion authorisation config from config file {}", config.path());

        // Read from config
        String configuredMode = getAuthModeFromConfig(config);
        logger.debug("Configured authorisation mode is {}", configuredMode);

        // In auto mode JWT wins over the service account when both have credentials, and native is
        // chosen when neither has any.
        if (configuredMode.equalsIgnoreCase(MODE_AUTO)) {
            logger.debug("Mode is auto - checking multiple auth providers");

            if (jwtAuthProvider.canAttemptAuthorisation(config)) {
                // If we have JWT config, then JWT is the configured mode
                logger.debug("JWT credentials detected; mode = JWT");
                return SupportedFusionAuthorisationMode.JWT;
            } else if (serviceAccountProvider.canAttemptAuthorisation(config)) {
                logger.debug("Service account credentials detected; mode = SERVICEACCOUNT");
                return SupportedFusionAuthorisationMode.SERVICEACCOUNT;
            } else {
                logger.debug("Auto defaulting to native; mode = NATIVE");
                return SupportedFusionAuthorisationMode.NATIVE;
            }
        } else if (configuredMode.equalsIgnoreCase(MODE_SERVICEACCOUNT)) {
            logger.debug("Mode is ServiceAccount");

            // An explicit serviceaccount or jwt setting without matching credentials does not try
            // the other provider; it falls through to the native default at the end.
            if (serviceAccountProvider.canAttemptAuthorisation(config)) {
                logger.debug("Service account credentials detected; mode = SERVICEACCOUNT");
                return SupportedFusionAuthorisationMode.SERVICEACCOUNT;
            } else {
                logger.debug("No service account credentials detected in config");
            }

        } else if (configuredMode.equalsIgnoreCase(MODE_JWT)) {
            logger.debug("Mode is JWT");

            if (jwtAuthProvider.canAttemptAuthorisation(config)) {
                logger.debug("JWT credentials detected; mode = JWT");
                return SupportedFusionAuthorisationMode.JWT;
            } else {
                logger.debug("No JWT credentials detected in config");
            }

        } else if (configuredMode.equalsIgnoreCase(MODE_NATIVE)) {
            logger.debug("Mode is native, so no work to do; mode = NATIVE");
            return SupportedFusionAuthorisationMode.NATIVE;
        }

        // Other paths will already have returned by this point; we should only
        // get here if nothing was detected
        logger.debug("Defaulting to native; mode = NATIVE");
        // Reached for explicit modes that lack credentials and for unrecognised values, for
        // example auth set to kerberos.
        return SupportedFusionAuthorisationMode.NATIVE;
    }

    /**
     * Lowercases the configured value, so JWT becomes jwt. An absent key or an empty string gives
     * auto, which means an unset config turns on detection.
     */
    @NotNull
    private String getAuthModeFromConfig(@NotNull Config config) {
        if (config.has(CONFIGKEY_AUTH_MODE)) {
            String configString = config.value(CONFIGKEY_AUTH_MODE).as_string();
            logger.trace("Read config string {} for key {}", configString, CONFIGKEY_AUTH_MODE);

            if (!configString.isEmpty()) {
                return configString.toLowerCase();
            }

        }

        // If the config string response was empty or if we didn't have key,
        // default to auto
        logger.trace("Defaulting to auto mode as config value was unset, null, or empty");
        return MODE_AUTO;
    }
}
