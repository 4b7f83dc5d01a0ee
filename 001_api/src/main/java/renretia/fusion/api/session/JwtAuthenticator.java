/*
 * Authenticates requests by adding a fixed JWT as an authorisation header; the HTTP client context
 * is not used. The constructor is package-private, so instances can only be created inside this
 * package.
 */
package renretia.fusion.api.session;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;

import renretia.fusion.api.auth.providers.JwtAuthorisationProvider;

public class JwtAuthenticator implements Authenticator<String> {

    private final String jwt;

    JwtAuthenticator(String jwt) {
        this.jwt = jwt;
    }

    @Override
    public void authenticate(HttpUriRequest request, HttpClientContext clientContext) {
        JwtAuthorisationProvider.addAuthorisationHeader(request, jwt);
    }

    @Override
    public String getAuthentication() {
        return jwt;
    }
}
