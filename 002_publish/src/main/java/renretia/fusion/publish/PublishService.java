/*
 * Carries out the publish steps: building a WAR file, creating a webapp record in Fusion and
 * uploading the WAR to it. The constructor reads the Fusion API settings and the publish settings
 * once, and keeps them with a request builder for the singleton's lifetime. WAR creation either
 * zips a classpath directory or runs the Maven wrapper and copies its output into a publish
 * folder. The upload looks for the WAR on the classpath, in the working directory or in that
 * publish folder, depending on how the app runs. Both Fusion calls go through request, which
 * authenticates with a configured service account or, failing that, with the current user's Fusion
 * session cookie.
 */
package renretia.fusion.publish;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.impl.cookie.DefaultCookieSpec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ZipUtil;

import renretia.crypto.ConfigurationEncryptor;
import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.fusion.api.session.FusionSession;
import renretia.fusion.api.session.FusionSessionStore;
import renretia.fusion.publish.mvn.MavenCommandBuilder;
import renretia.model.DataObject;
import renretia.model.Parameters;
import renretia.model.auth.User;
import renretia.security.SecurityProvider;
import renretia.util.ObjectMapperFactory;

@Singleton
public class PublishService {

    private static final Logger logger = LoggerFactory.getLogger(PublishService.class);

    private static final String WAR_EXTENSION = ".war";
    private static final String URL_SEPARATOR = "/";
    private static final String PUBLISH_DIR = "publish";
    private static final String MAVEN_WAR_FILE = "maven-war-file";
    private static final String MAVEN_WRAPPER = "mvnw";
    private static final String MAVEN_WRAPPER_LOCATION = "./bin/";
    private static final String MAVEN_SETTINGS_FILE = "settings.xml";

    private static final ObjectMapper mapper = ObjectMapperFactory.get();

    @Inject
    private FusionSessionStore sessionStore;
    @Inject
    private SecurityProvider securityProvider;
    @Inject
    private ConfigurationEncryptor configurationEncryptor;

    /**
     * Fusion API settings; when this is null, hasCredentials is false and requests fall back to
     * the session cookie.
     */
    private Config config;

    /**
     * Publish settings; when this is null, createWarFile zips the WAR directory instead of running
     * Maven.
     */
    private Config publishConfig;

    private FusionWebAppsApiRequestBuilder requestBuilder;

    @Inject
    public PublishService(Fig fig) {
        this.config = fig.get("services", "api", "fusion");
        this.requestBuilder = new FusionWebAppsApiRequestBuilder(fig);
        this.publishConfig = fig.get("services", "publish", "fusion");
    }

    /**
     * Both paths are looked up as class loader resources, so they must already exist on the
     * classpath. new File(URI) accepts only file URIs, so a directory inside a JAR cannot be used.
     * FileUtils merges the source into the target and overwrites files of the same name.
     */
    void copyDirectory(String source, String target) throws Exception {

        if (source == null || target == null) {
            throw new NullPointerException("Unable to publish app as the required directories are not defined");
        }

        URL app = getClass().getClassLoader().getResource(source);
        URL war = getClass().getClassLoader().getResource(target);

        if (app == null || war == null) {
            throw new NullPointerException("Unable to publish app as the required directories ("
                    + source + " and " + target + ") could not be found");
        }

        File srcDir = new File(app.toURI());
        File targetDir = new File(war.toURI());

        logger.trace("Copying files from {} to {}", srcDir.getAbsolutePath(), targetDir.getAbsolutePath());

        FileUtils.copyDirectory(srcDir, targetDir);
    }

    /**
     * Produces <appId>.war, for example shop.war. Any failure, including this method's own
     * PublishExceptions, is wrapped in a PublishException whose message reads "Unable to create
     * shop.war. Reason:" followed by the inner message.
     */
    void createWarFile(String appId, String packDirPath) throws Exception {

        if (appId == null || packDirPath == null) {
            throw new NullPointerException("Unable to publish app as the app ID and WAR-file location have not been correctly defined");
        }

        final String warFileName = appId + WAR_EXTENSION;

        try {

            // Standalone or without a publishing configuration, the given directory is zipped into the WAR-file.
            // Otherwise the app is packaged with Maven.
            if (isStandalone() || publishConfig == null) {

                URL packDirUrl = getClass().getClassLoader().getResource(packDirPath);

                if (packDirUrl == null) {
                    throw new NullPointerException("Unable to publish app as the WAR-file location " + packDirPath
                            + "could not be found");
                }

                File packDir = new File(packDirUrl.toURI());

                /*
                 * The WAR-file is written next to the directory being packaged.
                 */
                File outputWar = inside(packDir.getParentFile(), warFileName);

                // For example, packing the classpath directory build writes shop.war beside it, in
                // build's parent. inside refuses an app ID such as ../x that would leave that
                // parent, and any earlier WAR of the same name is deleted before packing.
                Files.deleteIfExists(outputWar.toPath());

                ZipUtil.pack(packDir, outputWar);
            } else {

                /*
                 * Package the app with the Maven wrapper and copy the resulting
                 * WAR-file into the publish directory.
                 */
                String mavenWarFileName = publishConfig.value(MAVEN_WAR_FILE).as_string();

                // An empty maven-war-file entry stops the build before Maven runs, because the
                // wrapper's output file could not be named without it.
                if (mavenWarFileName.isEmpty()) {
                    throw new PublishException("Unable to create WAR-file for " + appId
                            + " as the publishing"
                            + "configuration (services.publish.fusion"
                            + ") is missing an entry for " + MAVEN_WAR_FILE);
                }

                // The app root serves both as Maven's working directory and as the base for the
                // dist and publish folders.
                File appRoot = getAppRoot();

                if (!appRoot.exists()) {
                    throw new FileNotFoundException("Unable to access app root");
                }

                MavenCommandBuilder commandBuilder = new MavenCommandBuilder(MAVEN_WRAPPER_LOCATION + MAVEN_WRAPPER);
                // Builds a clean package command for the wrapper at ./bin/mvnw with the settings
                // file ./bin/settings.xml; MavenCommandBuilder decides the exact argument form.
                String[] command = commandBuilder.clean().packageApp().settings(MAVEN_WRAPPER_LOCATION + MAVEN_SETTINGS_FILE).build();

                logger.debug("Packaging app as [{}] into [{}] using: {}", warFileName, PUBLISH_DIR, commandBuilder.toString());

                Process process = process(appRoot, command);

                // A nonzero exit code marks failed packaging; the build output itself was only
                // logged at trace level by process.
                if (process.exitValue() != 0) {
                    throw new PublishException("Error packaging app: " + appId);
                }

                logger.debug("{} successfully packaged", appId);

                File warFiles = new File(appRoot, PUBLISH_DIR);

                // mkdir creates just this one level, which is enough because the app root was
                // already checked to exist.
                if (!warFiles.exists()) {
                    warFiles.mkdir();
                }

                // The wrapper runs in the app root, and uploadWarFile reads the WAR from there.
                Files.copy(Paths.get(appRoot.toString(), "dist", mavenWarFileName + ".war"),
                        inside(warFiles, warFileName).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);

            }
        } catch (Exception ex) {

            logger.error(ex.getMessage());

            throw new PublishException("Unable to create " + warFileName, ex);
        }
    }

    /**
     * Runs the command in the given directory and reads its merged output to the end, logging each
     * line at trace level. It then closes the child's stdin and waits at most five minutes, and
     * the caller inspects the returned process for its exit code.
     */
    private Process process(File workingDirectory, String... command) throws Exception {
        ProcessBuilder processBuilder = new ProcessBuilder(command);

        logger.trace("Working directory: {}", workingDirectory);

        processBuilder.directory(workingDirectory);
        // Errors join the output, so both are read and a chatty build cannot fill a pipe and block.
        processBuilder.redirectErrorStream(true);

        Process process = processBuilder.start();

        //read output
        String line;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            while ((line = br.readLine()) != null) {
                logger.trace(line);
            }
        }
        process.getOutputStream().close();

        process.waitFor(5, TimeUnit.MINUTES);

        return process;
    }

    /**
     * Posts a JSON body with id, name and contextPath to the webapps URL of the Fusion app; for
     * example, id shop with context shop gives contextPath /shop, and a null name or context falls
     * back to the ID. A 409 means the webapp already exists and is accepted, so publishing again
     * goes on to the upload. Any other reply that is not 200 throws with Fusion's body.
     */
    public void createWebapp(String appId, String appName, String appContext, String fusionAppId) throws Exception {

        if (appId == null) {
            throw new NullPointerException("Unable to publish app as the app ID is not defined");
        }

        try {

            DataObject entity = new DataObject();
            entity.set("id", appId);
            entity.set("name", appName != null ? appName : appId);
            entity.set("contextPath", URL_SEPARATOR + (appContext != null ? appContext : appId));

            String url = getWebappsUrl(fusionAppId);

            logger.debug("Calling {} to create webapp", url);

            HttpPost request = new HttpPost(url);
            request.setEntity(new StringEntity(mapper.writeValueAsString(entity),
                            ContentType.APPLICATION_JSON)
            );

            FusionResponse response = request(request);

            if (response.hasConflict()) {
                logger.debug("A webapp with id {} already exists", appId);
            } else if (!response.isOk()) {

                logger.error("Error creating webapp {}. Fusion responded with: {}", appId, response.getContentAsString());

                throw new PublishException("Error creating webapp " + appId, response);
            } else {
                logger.debug("Webapp successfully created for {}", appId);
            }
        } catch (JsonProcessingException ex) {
            // Only JSON serialization errors are wrapped here; PublishExceptions from request or
            // from the status check pass through unchanged.
            throw new PublishException("Error processing JSON for app " + appId, ex);
        }
    }

    /**
     * For Fusion app X the builder receives fusion-app=X, so its API part is apps/ and its
     * extension is X/webapps.
     */
    private String getWebappsUrl(String fusionAppId) {
        Parameters parameters = new Parameters();
        parameters.addParameterValue(FusionWebAppsApiRequestBuilder.FUSION_APP, fusionAppId);

        return requestBuilder.build(parameters);
    }

    /**
     * Locates <warId>.war and PUTs its bytes to <webapps URL>/<warId>/war, for example
     * .../webapps/shop/war. The whole file is read into memory first, and only a 200 reply counts
     * as success.
     */
    public void uploadWarFile(String warId, String warPath, String fusionAppId) throws Exception {

        if (warId == null || warPath == null) {
            throw new NullPointerException("Unable to publish app as the WAR-file ID and WAR-file location have not been correctly defined");
        }

        final String warFile = warId + WAR_EXTENSION;
        File uploadWar;

        try {

            // Standalone or under Jetty, the WAR is first looked up on the classpath under
            // warPath. When getResource returns null, toURI throws a NullPointerException and the
            // path is resolved against the working directory instead, so with the default ./ the
            // file is <cwd>/shop.war.
            if (isStandalone() || isIntegrated()) {

                String warFileLocation = warPath + URL_SEPARATOR + warFile;

                try {
                    uploadWar = new File(getClass().getClassLoader().getResource(warFileLocation).toURI());
                } catch (NullPointerException ex) {
                    uploadWar = inside(new File("").getAbsoluteFile(), warFileLocation);
                }
            } else {

                File appRoot = getAppRoot();

                if (!appRoot.exists()) {
                    throw new FileNotFoundException("Unable to access app root");
                }

                // Otherwise the WAR is taken from the publish folder that the Maven branch of
                // createWarFile copies into.
                uploadWar = inside(new File(appRoot, PUBLISH_DIR), warFile);
            }
        } catch (Exception ex) {
            // Failures while locating the file are wrapped here; a missing file that only shows up
            // when the stream is opened is reported as "Error reading" instead.
            throw new PublishException("Error uploading " + warFile + " to Fusion", ex);
        }

        try (FileInputStream stream = new FileInputStream(uploadWar)) {

            String warUrl = getWebappsUrl(fusionAppId);

            String url = warUrl + URL_SEPARATOR + warId + URL_SEPARATOR + "war";

            HttpPut request = new HttpPut(url);
            request.setEntity(new ByteArrayEntity(IOUtils.toByteArray(stream),
                            ContentType.APPLICATION_OCTET_STREAM)
            );

            FusionResponse response = request(request);

            if (!response.isOk()) {

                logger.error("Error uploading {}. Fusion responded with: {}", warFile, response.getContentAsString());

                throw new PublishException("Error uploading " + warFile + " to Fusion", response);
            }

            logger.debug("{} successfully uploaded to Fusion", warFile);

        } catch (IOException ex) {
            // PublishException is not an IOException, so a failed upload status passes through
            // unchanged; only stream and read errors become "Error reading".
            throw new PublishException("Error reading " + warFile, ex);
        }
    }

    /**
     * Uses a fresh HTTP client for each call and closes it when the call ends, so the reply body
     * is copied into a byte array before the client closes; a missing body gives an empty content
     * array. Any failure is logged and rethrown as a PublishException, and the elapsed time is
     * logged at trace level even on failure.
     */
    private FusionResponse request(HttpUriRequest request) throws PublishException {

        FusionResponse response;

        long startTime = System.currentTimeMillis();

        try (CloseableHttpClient client = HttpClientBuilder.create().build()) {

            HttpClientContext httpContext = null;
            UsernamePasswordCredentials credentials = getCredentials();
            if (credentials != null) {

                logger.trace("Service account enabled");

                // With a service account, a Basic Authorization header is added up front instead
                // of waiting for a challenge, and no cookie context is used.
                request.addHeader(new BasicScheme().authenticate(credentials, request, null));
            } else {
                // Without one, addCookieToContext returns null when there is no user, session or
                // cookie, and the request then goes out without a Fusion session cookie.
                httpContext = addCookieToContext(request);
            }

            HttpResponse httpResponse = client.execute(request, httpContext);
            int statusCode = httpResponse.getStatusLine().getStatusCode();

            HttpEntity entity = httpResponse.getEntity();

            if (entity != null) {
                response = new FusionResponse(
                        statusCode,
                        httpResponse.getAllHeaders(),
                        IOUtils.toByteArray(entity.getContent())
                );
            } else {
                response = new FusionResponse(statusCode, httpResponse.getAllHeaders());
            }
        } catch (Exception ex) {
            logger.error("Request {} {} failed", request.getMethod(), request.getURI(), ex);
            throw new PublishException("Fusion request failed", ex);
        } finally {
            long timeTaken = System.currentTimeMillis() - startTime;
            logger.trace("Requesting {} {} took {} ms", request.getMethod(), request.getURI(), timeTaken);
        }

        return response;
    }

    /**
     * The password is kept encrypted in the configuration and is decrypted each time credentials
     * are built. Returns null when any required setting is missing.
     */
    private UsernamePasswordCredentials getCredentials() {
        return hasCredentials()
                ? new UsernamePasswordCredentials(config.value("userName").as_string(),
                configurationEncryptor.decrypt(config.value("password").as_string()))
                : null;
    }

    /**
     * A service account is used only when impersonate is true and both userName and password are
     * present and non-empty; a missing config section disables it.
     */
    private boolean hasCredentials() {
        return config != null
                && config.has("impersonate")
                && config.value("impersonate").as_boolean()
                && config.has("userName") && !config.value("userName").as_string().isEmpty()
                && config.has("password") && !config.value("password").as_string().isEmpty();
    }

    /**
     * Follows the chain of current user, that user's Fusion session and the session's cookie, and
     * returns null if any link is missing. The cookie is written into the request headers and also
     * placed in a fresh cookie store on the returned context.
     */
    private HttpClientContext addCookieToContext(HttpUriRequest request) {
        HttpClientContext httpContext = null;

        // If the current user is logged in to RenreTia
        User user = securityProvider.getUser();
        if (user != null) {

            // And the session store has a cookie for the user
            logger.debug("Checking contents of session store for user {}", user.getId());
            FusionSession session = sessionStore.get(user.getId());
            if (session != null) {
                Cookie cookie = session.getCookie();
                if (cookie != null) {

                    // If the cookie does not have a domain
                    if (cookie.getDomain() == null) {
                        // Then extract properties from old cookie, set the domain, and create a new cookie (cookies cannot be updated)
                        BasicClientCookie cookieWithDomain = new BasicClientCookie(cookie.getName(), cookie.getValue());
                        cookieWithDomain.setPath(cookie.getPath());
                        cookieWithDomain.setSecure(cookie.isSecure());
                        // The request URI's host becomes the domain, so the rebuilt cookie matches
                        // the server being called.
                        cookieWithDomain.setDomain(request.getURI().getHost());
                        cookieWithDomain.setExpiryDate(cookie.getExpiryDate());

                        cookie = cookieWithDomain;
                    }

                    logger.trace("Valid Fusion session cookie found for user {}", user.getId());

                    CookieStore cookieStore = new BasicCookieStore();
                    cookieStore.addCookie(cookie);

                    // Formatting the cookie with the default spec yields the Cookie header
                    // directly, and setHeader replaces any Cookie header already on the request.
                    List<Header> headers = new DefaultCookieSpec().formatCookies(Collections.singletonList(cookie));

                    for (Header header : headers) {
                        request.setHeader(header);
                    }

                    httpContext = HttpClientContext.create();
                    httpContext.setCookieStore(cookieStore);
                    httpContext.setAttribute(HttpClientContext.COOKIE_STORE, cookieStore);
                }
            }
        }

        return httpContext;
    }

    /**
     * Check whether the source app has been started using the embedded server and
     * therefore is running standalone.
     */
    boolean isStandalone() {
        // The comparison is exact, so the property must equal the embedded App class name and
        // nothing more.
        return "renretia.app.embedded.App".equals(System.getProperty("sun.java.command"));
    }

    boolean isIntegrated() {
        // Integrated means a jetty.home system property is set, whatever its value.
        return System.getProperty("jetty.home") != null;
    }

    /**
     * Resolves a path that a request names against the folder it belongs in, and refuses one that
     * leads out of that folder.
     */
    private static File inside(File folder, String path) throws PublishException {
        // Resolving and then normalizing collapses any .. segments. For example, folder
        // /srv/publish with path ../x gives /srv/x, which does not start with the folder and is
        // refused. An absolute path replaces the folder entirely and is refused too, unless it
        // lies under that folder.
        File file = folder.toPath().resolve(path).normalize().toFile();
        if (!file.toPath().startsWith(folder.toPath().normalize())) {
            throw new PublishException("Unable to publish app as " + path + " lies outside " + folder);
        }
        return file;
    }

    private File getAppRoot() throws Exception {

        // The directory behind the class loader's . resource is taken as the app root, and a
        // failed lookup is reported as a NullPointerException with a publish message.
        URL resource = getClass().getClassLoader().getResource(".");

        if (resource == null) {
            throw new NullPointerException("Unable to publish app as the required resources could not be found");
        }

        return new File(resource.toURI());
    }
}
