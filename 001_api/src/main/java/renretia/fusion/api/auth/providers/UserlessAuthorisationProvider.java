package renretia.fusion.api.auth.providers;

import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;

import renretia.fig.Config;

/**
 * An interface for a {@link FusionAuthorisationProvider} that can provide authorised requests in the absence of a user
 */
public interface UserlessAuthorisationProvider extends FusionAuthorisationProvider {

    /**
     * Authorise a request without any user, using only authConfig. Implementations may throw
     * AuthenticationException when the auth header cannot be built.
     */
    void authoriseRequest(HttpUriRequest req, HttpClientContext context, Config authConfig) throws AuthenticationException;

}
