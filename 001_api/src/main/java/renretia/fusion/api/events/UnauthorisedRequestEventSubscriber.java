/*
 * Reacts to an unauthorised-request event by evicting the service account's cached Fusion session,
 * so that the next lookup finds no session for that user. The services API config and the
 * authorisation mode are read once, at construction, so a later mode change is not seen by an
 * existing subscriber. When an event arrives in service account mode, the credentials provider is
 * queried with that config, and the session stored under the returned username is removed. In any
 * other mode, or when no credentials come back, the event is ignored.
 */
package renretia.fusion.api.events;

import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;

import java.util.Objects;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.fusion.api.auth.AuthorisationDetector;
import renretia.fusion.api.auth.FusionAuthorisationMode;
import renretia.fusion.api.auth.SupportedFusionAuthorisationMode;
import renretia.fusion.api.auth.providers.ServiceAccountProvider;
import renretia.fusion.api.session.FusionSessionStore;
import renretia.fusion.api.util.ApiConstants;

public class UnauthorisedRequestEventSubscriber {
    private static final Logger logger = LoggerFactory.getLogger(UnauthorisedRequestEventSubscriber.class);
    private ServiceAccountProvider serviceAccountProvider;
    private FusionSessionStore fusionSessionStore;
    private final Config config;
    private final FusionAuthorisationMode mode;
    public UnauthorisedRequestEventSubscriber(Fig fig, AuthorisationDetector authorisationDetector, ServiceAccountProvider serviceAccountProvider,
                                              FusionSessionStore fusionSessionStore) {
        this.serviceAccountProvider = serviceAccountProvider;
        this.fusionSessionStore = fusionSessionStore;
        config = fig.get(ApiConstants.SERVICES_API_CONFIG);
        mode   = authorisationDetector.detectAuthMode(config);
    }

    @Subscribe @AllowConcurrentEvents
    public void unauthorisedRequest(UnauthorisedRequestEvent event) {
        if (SupportedFusionAuthorisationMode.SERVICEACCOUNT.equals(mode)) {
            UsernamePasswordCredentials credentials = serviceAccountProvider.getCredentials(config);
            if (Objects.nonNull(credentials)) {
                String username = credentials.getUserName();
                fusionSessionStore.remove(username);
                logger.debug("The Fusion session for service account user [{}] has been removed from the session store", username);
            }
        }
    }
}
