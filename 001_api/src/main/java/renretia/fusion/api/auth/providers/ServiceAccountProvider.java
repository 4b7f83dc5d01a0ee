package renretia.fusion.api.auth.providers;

import com.google.inject.Inject;

import java.util.Objects;

import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.crypto.ConfigurationEncryptor;
import renretia.fig.Config;
import renretia.fusion.api.auth.SupportedFusionAuthorisationMode;
import renretia.fusion.api.session.Authenticator;
import renretia.fusion.api.session.FusionSessionWorker;
import renretia.fusion.api.session.factory.ServiceAccountSessionFactory;

/**
 * Authorises requests with a Fusion session belonging to a service account whose credentials come
 * from config, independent of any end user.
 */
public class ServiceAccountProvider implements UserlessAuthorisationProvider {

    private static final Logger logger = LoggerFactory.getLogger(ServiceAccountProvider.class);

    /**
     * Values under these keys may be encrypted; they are decrypted only in getCredentials.
     */
    public final static String CONFIGKEY_USERNAME = "userName";
    public final static String CONFIGKEY_PASSWORD = "password";

    @NotNull
    private ConfigurationEncryptor configurationEncryptor;

    @NotNull
    private FusionSessionWorker fusionSessionWorker;

    /**
     * Creates a new instance of ServiceAccountProvider
     *
     * @param configurationEncryptor the encryptor to use when decrypting config values
     * @param fusionSessionWorker the FusionSessionWorker to use for retrieving Fusion session authenticators
     */
    @Inject
    public ServiceAccountProvider(
            @NotNull final ConfigurationEncryptor configurationEncryptor,
            @NotNull final FusionSessionWorker fusionSessionWorker) {

        if (configurationEncryptor == null) {
            throw new IllegalArgumentException("configurationEncryptor must not be null");
        }

        if (fusionSessionWorker == null) {
            throw new IllegalArgumentException("fusionSessionWorker must not be null");
        }

        this.configurationEncryptor = configurationEncryptor;
        this.fusionSessionWorker = fusionSessionWorker;
    }

    /**
     * Provides the value of this authorisation provider from the set of {@link SupportedFusionAuthorisationMode}
     *
     * @return {@link SupportedFusionAuthorisationMode#SERVICEACCOUNT}
     */
    @NotNull
    @Override
    public SupportedFusionAuthorisationMode getMode() {
        return SupportedFusionAuthorisationMode.SERVICEACCOUNT;
    }

    /**
     * Adds a valid authenticator to <code>request</code> based on credentials found in <code>authConfig</code>.
     *
     * First, this method checks whether the service account from the config has a valid session, and creates one
     * inline if it does not. If a session is then available, its authenticator is added to the request and the
     * session duration is reset; otherwise an error is logged and the request is left unchanged.
     *
     * @param request to apply an authenticator to
     * @param context not used in this method
     * @param authConfig used to retrieve service account credentials
     * @throws AuthenticationException if the request is unable to be authenticated
     * @see FusionSessionWorker
     */
    @Override
    public void authoriseRequest(@NotNull HttpUriRequest request,
                                 @NotNull HttpClientContext context,
                                 @NotNull Config authConfig)
            throws AuthenticationException {

        if (request == null) {
            throw new IllegalArgumentException("request must not be null");
        }

        if (authConfig == null) {
            throw new IllegalArgumentException("authConfig must not be null");
        }

        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }

        // Null exactly when canAttemptAuthorisation is false for authConfig.
        UsernamePasswordCredentials credentials = this.getCredentials(authConfig);
        if (Objects.nonNull(credentials)) {
            String username = credentials.getUserName();

            // Sessions are keyed by the decrypted username, so every request for the same service
            // account shares one session.
            boolean hasValidSession = fusionSessionWorker.hasValidSession(username);

            // If there is no session, for whatever reason, we need to attempt to create one inline
            if (!hasValidSession) {
                logger.debug("Creating a new Fusion session for service account [{}]", username);
                // createSession's result replaces the flag, so a failed creation falls through to
                // the error branch below.
                hasValidSession = fusionSessionWorker.createSession(username, credentials.getPassword(), ServiceAccountSessionFactory.getInstance());
            }

            if (hasValidSession) {
                Authenticator authenticator = fusionSessionWorker.getAuthenticator(username);
                if (Objects.nonNull(authenticator)) {
                    authenticator.authenticate(request, context);
                    // The session duration is reset only after the authenticator has been applied,
                    // so failed attempts never extend it.
                    fusionSessionWorker.resetSessionDuration(username);
                    logger.debug("Successfully added Fusion session cookie for [{}] to request", username);
                } else {
                    // None of the failure branches throw; each logs and leaves the request without
                    // credentials.
                    logger.error("Unable to add valid Fusion session cookie to request - authenticator is null");
                }
            } else {
                logger.error("Unable to authorise request - the user [{}] does not have a valid session", username);
            }

        } else {
            logger.error("Unable to use Fusion service account - credentials not found in config file {}", authConfig.path());
        }
    }

    /**
     * Checks <code>config</code> for the presence of all expected credential-related keys
     *
     * @param config the configuration to check for credentials
     * @return <code>true</code> if <code>config</code> contains both a username and password;
     *          <code>false</code> if either or both of the username and password are missing
     */
    @Override
    public boolean canAttemptAuthorisation(@NotNull Config config) {

        if (config == null) {
            throw new IllegalArgumentException("config must not be null");
        }

        logger.trace("Checking for service account credentials in provided config");
        // Only the stored, possibly encrypted, values are tested for emptiness; has() comes first
        // so value() is called only for present keys.
        return config.has(CONFIGKEY_USERNAME) && !config.value(CONFIGKEY_USERNAME).as_string().isEmpty() &&
                config.has(CONFIGKEY_PASSWORD) && !config.value(CONFIGKEY_PASSWORD).as_string().isEmpty();
    }

    /**
     * Retrieves service account credentials from <code>config</code>
     *
     * @param config the configuration to check for credentials
     * @return a Credentials object containing the data from <code>config</code>, or <code>null</code> if
     *          either or both of the username and password are missing
     */
    @Nullable
    public UsernamePasswordCredentials getCredentials(@NotNull Config config) {

        if (config == null) {
            throw new IllegalArgumentException("config must not be null");
        }

        // Reuses canAttemptAuthorisation so that null is returned under exactly the same
        // conditions that make it false.
        if (this.canAttemptAuthorisation(config)) {

            logger.trace("Loading service account credentials from provided config, {}", config.path());
            return new UsernamePasswordCredentials(
                    this.configurationEncryptor.decrypt(config.value(CONFIGKEY_USERNAME).as_string()),
                    this.configurationEncryptor.decrypt(config.value(CONFIGKEY_PASSWORD).as_string())
            );

        } else {
            logger.trace("Credentials not fully configured; nothing to return");
            return null;
        }
    }
}
