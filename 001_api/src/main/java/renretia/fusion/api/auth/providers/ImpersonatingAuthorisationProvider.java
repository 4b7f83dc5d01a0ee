package renretia.fusion.api.auth.providers;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;

import renretia.fig.Config;

/**
 * An interface for a {@link FusionAuthorisationProvider} that can provide authorised requests on behalf of a user
 */
public interface ImpersonatingAuthorisationProvider extends FusionAuthorisationProvider {

    /**
     * Add (some combination of) headers and cookies to a request for authentication on the Fusion server
     * @param request HTTP request to decorate
     * @param context HTTP context containing authorisation information
     * @param config Authorisation configuration subtree
     * @param userId User ID of the user to authorise the request for
     */
    void authoriseRequest(HttpUriRequest request, HttpClientContext context, Config config, String userId);

}
