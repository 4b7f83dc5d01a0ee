/*
 * Exposes PUT /publish, which takes a JSON PublishRequest and runs the publish steps of
 * PublishService in a fixed order. It first checks that the request names an app ID and that a
 * Fusion app ID is configured under platforms.fusion.data, and answers with a server error message
 * if either is missing. In standalone mode it copies the app and config directories into the WAR
 * directory. It then packs the WAR, creates the Fusion webapp and uploads the WAR, and reports any
 * exception from these steps as a server error that carries its message.
 */
package renretia.fusion.publish;

import com.google.inject.Inject;

import java.util.Objects;

import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.model.DataObject;
import renretia.model.Key;
import renretia.service.rest.WebServiceMessage;

@Path("/publish")
public class PublishResource {

    private final static Logger logger = LoggerFactory.getLogger(PublishResource.class);

    public static final String SERVICE_URL = "/publish";

    @Inject
    private PublishService service;

    @Inject
    private Fig fig;

    @PUT
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    public javax.ws.rs.core.Response publish(PublishRequest request) {

        String appId = request.getAppId();

        // A missing ID yields a 500 with a message rather than a 400, and nothing is touched on
        // disk or in Fusion.
        if (appId == null) {
            return javax.ws.rs.core.Response.serverError()
                    .entity(new WebServiceMessage("Unable to publish app as the app ID is not defined."))
                    .build();
        }

        Config config = fig.get("platforms", "fusion", "data");
        // The short-circuit order matters: has is checked before value is read, and a fusion-app
        // that is present but empty is rejected the same way as an absent one.
        if (config == null || !config.has("fusion-app") || config.value("fusion-app").as_string().isEmpty()) {
            return javax.ws.rs.core.Response.serverError()
                    .entity(new WebServiceMessage(
                            "Unable to publish app as the Fusion app ID could not be found. Please check your configuration."
                    )).build();
        }

        String fusionAppId = config.value("fusion-app").as_string();

        logger.debug("Publishing app {}. This app will be associated with the Fusion app {}", appId, fusionAppId);

        try {

            String warDir = request.getWarDir();

            if (service.isStandalone()) {

                /*
                 * The publish service is running inside the standalone app.
                 */
                service.copyDirectory(request.getAppDir(), warDir);
                // Configuration files land under WEB-INF/classes/conf inside the WAR directory;
                // for example, war dir build gives build/WEB-INF/classes/conf. That target must
                // already exist as a classpath resource.
                service.copyDirectory(request.getConfigDir(), warDir + "/WEB-INF/classes/conf");
            }

            // The WAR must exist before the upload. The webapp is created before uploading because
            // the upload URL addresses the webapp by this same ID, and the app ID also serves as
            // the context path.
            service.createWarFile(appId, warDir);
            service.createWebapp(appId, request.getAppName(), appId, fusionAppId);
            service.uploadWarFile(appId, request.getWarFileDir(), fusionAppId);

            return javax.ws.rs.core.Response.ok().build();

        } catch (Exception ex) {

            // The exception's message becomes the response body; for a PublishException it already
            // includes the reason or Fusion's reply.
            return javax.ws.rs.core.Response.serverError()
                    .entity(new WebServiceMessage(ex.getMessage()))
                    .build();

        }
    }

    /**
     * Class to represent a {@link PublishResource} request.
     */
    static class PublishRequest extends DataObject {

        /**
         * The ID of the app to publish. This ID will be used
         * to name the WAR-file.
         */
        @Key("app_id")
        private String appId;

        /**
         * The name of the app to publish. This name is sent to Fusion
         * when the webapp is created.
         */
        @Key("app_name")
        private String appName = "";

        /**
         * The base directory of the application files. Only used
         * when the app runs standalone.
         */
        @Key("app_dir")
        private String appDir = "app";

        /**
         * The directory the WAR-file is created from.
         */
        @Key("war_dir")
        private String warDir = "build";

        /**
         * The source directory of the configuration files. These files are
         * copied into the WAR directory when the app runs standalone.
         */
        @Key("config_dir")
        private String configDir = "config";

        /**
         * The location the WAR-file is uploaded from.
         */
        @Key("war_file_dir")
        private String warFileDir = "./";

        /**
         * The field initializers give an empty request the directory defaults app, build, config
         * and ./ and an empty name. appId stays null, so the resource rejects the request until it
         * is set.
         */
        public PublishRequest() {
        }

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        /**
         * Defaults to an empty string rather than null, so createWebapp falls back to the app ID
         * only when a null name is set explicitly.
         */
        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public String getAppDir() {
            return appDir;
        }

        public void setAppDir(String appDir) {
            this.appDir = appDir;
        }

        public String getWarDir() {
            return warDir;
        }

        public void setWarDir(String warDir) {
            this.warDir = warDir;
        }

        public String getConfigDir() {
            return configDir;
        }

        public void setConfigDir(String configDir) {
            this.configDir = configDir;
        }

        public String getWarFileDir() {
            return warFileDir;
        }

        public void setWarFileDir(String warFileDir) {
            this.warFileDir = warFileDir;
        }

        /**
         * Equality also requires DataObject's own equals to hold, and hashCode mixes in the super
         * hash the same way, which keeps the two consistent.
         */
        @Override
        public boolean equals(Object o) {

            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            PublishRequest that = (PublishRequest) o;
            return Objects.equals(appId, that.appId)
                    && Objects.equals(appName, that.appName)
                    && Objects.equals(appDir, that.appDir)
                    && Objects.equals(warDir, that.warDir)
                    && Objects.equals(configDir, that.configDir)
                    && Objects.equals(warFileDir, that.warFileDir);
        }

        @Override
        public int hashCode() {

            return Objects.hash(super.hashCode(), appId, appName, appDir, warDir, configDir, warFileDir);
        }
    }
}
