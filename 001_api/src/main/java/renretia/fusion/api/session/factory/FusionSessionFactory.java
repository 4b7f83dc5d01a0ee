package renretia.fusion.api.session.factory;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.cookie.DefaultCookieSpecProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.fusion.api.session.FusionSession;
import renretia.fusion.api.session.FusionSessionUtils;
import renretia.fusion.api.util.ApiConstants;
import renretia.fusion.api.util.CookieUtils;
import renretia.http.util.HttpClientFactory;
import renretia.model.Parameters;

/**
 * Posts credentials to a Fusion sessions endpoint and turns the returned session cookie into a
 * FusionSession; subclasses supply the URL.
 */
public abstract class FusionSessionFactory {

    private static final Logger logger = LoggerFactory.getLogger(FusionSessionFactory.class);

    private static final String FUSION_SESSION_ENDPOINT = "/api/session?realmName=";
    private static final String FUSION_SESSION_HOST = "session-host";
    private static final String FUSION_SESSION_REALM_NAME = "realm-name";

    /**
     * Returns a URL only when session-host is set, with realm-name defaulting to native. For host
     * h and realm r the result is h/api/session?realmName=r. Without session-host it returns null
     * and fills params instead.
     */
    protected String configure(Fig fig, Parameters params) {
        Config sessionsConfig = fig.get(ApiConstants.SECURITY_CONFIG);
        String url = null;

        if (sessionsConfig != null) {
            if (sessionsConfig.has(FUSION_SESSION_HOST)) {
                String host = sessionsConfig.value(FUSION_SESSION_HOST).as_string();

                if (sessionsConfig.has(FUSION_SESSION_REALM_NAME)) {
                    String realmName = sessionsConfig.value(FUSION_SESSION_REALM_NAME).as_string();

                    logger.trace("Building Fusion Sessions API endpoint for host {} using realm {}", host, realmName);

                    //Build the session endpoint here from the host and realm name given in the config
                    url = host + FUSION_SESSION_ENDPOINT + realmName;
                } else {
                    logger.trace("Building Fusion Sessions API endpoint for host {} using native realm.", host);

                    url = host + FUSION_SESSION_ENDPOINT + "native";
                }
            } else {
                // Every config value is copied under its label, so buildUrl can build the endpoint
                // from the raw settings.
                sessionsConfig.values().forEach(v -> params.setParameterValue(v.label(), v.as_string()));
            }
        } else logger.debug("Fusion sessions at security/fusion.conf configuration not found.");

        return url;
    }

    /**
     * Creates a Fusion session using the provided principal and password.
     *
     * @param username the user's principal used to authenticate and create a session
     * @param password the user's password authenticate and create a session
     * @return a Fusion session containing a "id" cookie if successful, otherwise null.
     */
    public FusionSession createSession(String username, String password) {
        // Stays null on every failure path; callers treat null as failure.
        FusionSession session = null;

        String url = buildUrl();

        // perform sessions POST request
        try {
            // A malformed URL throws MalformedURLException, an IOException, so it is logged below
            // and null is returned.
            URL fusionURL = new URL(url);
            HttpPost httpPost = new HttpPost(fusionURL.toString());

            //{"username":"USERNAME", "password":"PASSWORD"}
            String jsonString = "{\"username\":\"" + escapeJson(username) + "\", \"password\":\"" + escapeJson(password) + "\"}";

            // Setting the content type to JSON and Charset to UTF-8
            ContentType contentType = ContentType.create("application/json", StandardCharsets.UTF_8);
            // escapeJson passes null through, so a null username or password is written as the
            // text null inside quotes.
            httpPost.setEntity(new StringEntity(jsonString, contentType));
            HttpClientContext httpContext = HttpClientContext.create();
            // A fresh cookie store per call keeps one user's login cookies from mixing with
            // another's.
            httpContext.setCookieStore(new BasicCookieStore());
            // Every cookie spec name resolves to the same provider, which parses expiry dates with
            // CookieUtils.DATE_PATTERNS.
            httpContext.setCookieSpecRegistry((name) ->
                    new DefaultCookieSpecProvider(DefaultCookieSpecProvider.CompatibilityLevel.DEFAULT, null, CookieUtils.DATE_PATTERNS, false));

            // The client is closed when this block ends.
            try (CloseableHttpClient client = getClient()) {
                HttpResponse tokenResponse = client.execute(httpPost, httpContext);

                // check for created response
                if (tokenResponse.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED) {
                    // Only 201 Created counts as success; any other status, 200 included, leaves
                    // the session null.
                    logger.warn("Fusion authentication request to {} received {} status code with reason phrase: {}",
                            url, tokenResponse.getStatusLine().getStatusCode(),
                            tokenResponse.getStatusLine().getReasonPhrase());

                    // The body is only read when debug logging is on.
                    if (logger.isDebugEnabled())
                        logger.debug("Response from server: {}", IOUtils.toString(tokenResponse.getEntity().getContent()));
                }

                else {
                    // Cookies are taken from the context store filled during execute, not read
                    // from response headers here.
                    List<Cookie> cookies = httpContext.getCookieStore().getCookies();

                    if (!cookies.isEmpty()) {
                        session = FusionSessionUtils.fromCookies(username, cookies);

                        if (Objects.nonNull(session))
                            logger.debug("A secure Fusion session has been created for user [{}]", username);
                        else logger.debug("A secure Fusion session for user [{}] could not be created from these cookies: {}", username, cookies);
                    }

                    // Possible that the request succeeded but no session cookie was provided
                    else logger.warn("No cookies were found in the cookie store - unable to create a secure Fusion session");
                }
            }
        } catch (IOException e) {
            logger.error("Unable to create Fusion session for user {} at: {}", username, url, e);
        }

        return session;
    }

    /**
     * Escapes a value for use inside a JSON string literal.
     */
    private static String escapeJson(String value) {
        // Null passes through unchanged.
        if (value == null) return null;
        StringBuilder escaped = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            // Quote and backslash get a leading backslash; characters below 0x20 become a
            // backslash-u escape, so a newline becomes backslash-u000a. All other characters,
            // non-ASCII included, are kept and encoded as UTF-8 by the entity.
            if (ch == '"' || ch == '\\') escaped.append('\\').append(ch);
            else if (ch < 0x20) escaped.append(String.format("\\u%04x", (int) ch));
            else escaped.append(ch);
        }
        return escaped.toString();
    }

    /**
     * Constructs the endpoint used for creating a Fusion session which is customised
     * for a specific context dependant as the class implementation.
     *
     * @return the endpoint used for the context of the factory.
     */
    protected abstract String buildUrl();

    private CloseableHttpClient getClient() { return HttpClientFactory.get(); }
}
