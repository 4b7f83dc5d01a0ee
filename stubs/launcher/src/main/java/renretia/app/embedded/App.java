/* Stand-in for the host framework's launcher, which cannot be had here. */
package renretia.app.embedded;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.google.inject.Injector;
import com.google.inject.Key;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.ServiceLoader;

import javax.ws.rs.Path;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.RenreTiaApplication;
import renretia.RenreTiaModule;
import renretia.fusion.api.session.FusionSessionWorker;
import renretia.fusion.api.session.factory.UserSessionFactory;
import renretia.model.auth.User;
import renretia.security.SecurityProvider;
import renretia.util.ObjectMapperFactory;

/**
 * Started from an app's folder: loads the plug-in modules registered for java.util.ServiceLoader,
 * starts the application and serves the modules' @Path resources on localhost, on the port of the
 * system property renretia.port (8080 by default).
 */
public class App {

    private static final Logger logger = LoggerFactory.getLogger(App.class);

    public static final String PORT_PROPERTY = "renretia.port";

    public static void main(String[] args) {
        List<RenreTiaModule> modules = new ArrayList<>();
        ServiceLoader.load(RenreTiaModule.class).forEach(modules::add);
        Injector injector = RenreTiaApplication.start(modules).getInjector();

        ResourceConfig resources = new ResourceConfig();
        for (Key<?> key : injector.getBindings().keySet()) {
            if (key.getTypeLiteral().getRawType().isAnnotationPresent(Path.class)) {
                resources.register(injector.getInstance(key));
            }
        }
        resources.register(new JacksonJsonProvider(ObjectMapperFactory.get()));
        resources.register(new CurrentUserFilter(injector.getInstance(SecurityProvider.class),
                injector.getInstance(FusionSessionWorker.class)), ContainerRequestFilter.class);

        URI uri = URI.create("http://localhost:" + Integer.getInteger(PORT_PROPERTY, 8080) + "/");
        JdkHttpServerFactory.createHttpServer(uri, resources);
        logger.info("Serving {} on {}", modules, uri);
    }

    /**
     * The current user is the user name of the request's HTTP Basic header; with a password, the
     * user is signed in to Fusion too. A failed sign-in leaves the user without a Fusion session.
     */
    static class CurrentUserFilter implements ContainerRequestFilter {

        private final SecurityProvider securityProvider;
        private final FusionSessionWorker sessionWorker;

        CurrentUserFilter(SecurityProvider securityProvider, FusionSessionWorker sessionWorker) {
            this.securityProvider = securityProvider;
            this.sessionWorker = sessionWorker;
        }

        @Override
        public void filter(ContainerRequestContext request) {
            String authorization = request.getHeaderString("Authorization");
            if (authorization == null || !authorization.startsWith("Basic ")) {
                securityProvider.setUser(null);
                return;
            }
            String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                    StandardCharsets.UTF_8).split(":", 2);
            securityProvider.setUser(new User(credentials[0]));
            if (credentials.length == 2 && !credentials[1].isEmpty()
                    && !sessionWorker.createSession(credentials[0], credentials[1], UserSessionFactory.getInstance())) {
                logger.warn("User {} could not be signed in to Fusion", credentials[0]);
            }
        }
    }
}
