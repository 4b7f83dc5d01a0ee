package renretia.fusion.api.session;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;

/**
 * A generic interface for authenticating HTTP requests to the Fusion APIs
 * by acquiring the credentials necessary for making such requests.
 * <p>
 * For example, an implementation of this interface may set an authentication
 * token on a request from a restricted endpoint, so that the request will not
 * be denied due to failed authorisation.
 * </p>
 *
 */
public interface Authenticator<T> {
    /**
     * Changes the request and/or the context in place so the call carries credentials.
     */
    public void authenticate(HttpUriRequest request, HttpClientContext clientContext);
    /**
     * Returns the raw credential held, whose type is fixed by T.
     */
    public T getAuthentication();
}
