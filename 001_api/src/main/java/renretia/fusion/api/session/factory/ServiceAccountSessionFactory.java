/*
 * Lazily created singleton that supplies the session endpoint for service account Fusion sessions.
 * configure runs at construction and again on each FigReloadedEvent. It replaces the parameters
 * and lets the parent build the URL from session-host and realm-name, or, when no host is
 * configured, copy the security config values into the parameters. It then adds a non-empty realm
 * from the services API config. buildUrl returns the stored URL, or builds one from the parameters
 * when that URL is null or empty.
 */
package renretia.fusion.api.session.factory;

import com.google.common.eventbus.Subscribe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.RenreTiaApplication;
import renretia.conf.event.FigReloadedEvent;
import renretia.fig.Config;
import renretia.fig.Fig;
import renretia.fusion.api.session.request.ServiceAccountSessionsApiRequestBuilder;
import renretia.fusion.api.util.ApiConstants;
import renretia.model.Parameters;
import renretia.util.FigUtils;

public class ServiceAccountSessionFactory extends FusionSessionFactory {

    private static final Logger logger = LoggerFactory.getLogger(ServiceAccountSessionFactory.class);

    private String serviceAccountSessionUrl;
    private Parameters serviceAccountSessionParams;
    private static ServiceAccountSessionFactory serviceAccountSessionFactory;

    private ServiceAccountSessionFactory() {
        Fig fig = Fig.getInstance(FigUtils.getApplicationLoader());
        configure(fig);
    }

    /**
     * Synchronised so that concurrent first calls share a single instance; the constructor reads
     * the configuration immediately.
     */
    public static synchronized ServiceAccountSessionFactory getInstance() {
        if (serviceAccountSessionFactory == null) {
            serviceAccountSessionFactory = new ServiceAccountSessionFactory();
        }

        return serviceAccountSessionFactory;
    }

    protected synchronized void configure(Fig fig) {
        this.serviceAccountSessionParams = new Parameters();
        this.serviceAccountSessionUrl = super.configure(fig, this.serviceAccountSessionParams);
        Config fusionConfigs = fig.get(ApiConstants.SERVICES_API_CONFIG);

        if (fusionConfigs != null && fusionConfigs.has("realm") && !fusionConfigs.value("realm").as_string().isEmpty()) {
            this.serviceAccountSessionParams.setParameterValue("realm", fusionConfigs.value("realm").as_string());
        }
    }

    @Override
    protected synchronized String buildUrl() {
        // A built URL is kept in the field, so the injected request builder is asked again only if
        // the result was null or empty, or after a reload clears it.
        if (this.serviceAccountSessionParams != null && (
                this.serviceAccountSessionUrl == null || this.serviceAccountSessionUrl.isEmpty())) {
            this.serviceAccountSessionUrl = RenreTiaApplication.getInstance().getInjector()
                    .getInstance(ServiceAccountSessionsApiRequestBuilder.class).build(this.serviceAccountSessionParams);
        }
        return this.serviceAccountSessionUrl;
    }

    @Subscribe
    public void configurationChanged(FigReloadedEvent event) {
        logger.debug("Fig hierarchy reloaded - updating configuration for service account Fusion sessions");
        configure(event.getFig());
    }
}
