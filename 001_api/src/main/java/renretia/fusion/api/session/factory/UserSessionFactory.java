/*
 * Lazily created singleton that supplies the session endpoint for user Fusion sessions. configure
 * runs at construction and again on each FigReloadedEvent. It replaces the parameters, and the
 * parent either builds the URL from session-host and realm-name or, when no host is configured,
 * copies the security config values into the parameters. buildUrl returns that URL. When it is
 * null or empty, buildUrl builds one from the parameters with the SessionsApiRequestBuilder taken
 * from the application injector, and keeps it until the next reload.
 */
package renretia.fusion.api.session.factory;

import com.google.common.eventbus.Subscribe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.RenreTiaApplication;
import renretia.conf.event.FigReloadedEvent;
import renretia.fig.Fig;
import renretia.fusion.api.session.request.SessionsApiRequestBuilder;
import renretia.model.Parameters;
import renretia.util.FigUtils;

public class UserSessionFactory extends FusionSessionFactory {

    private static final Logger logger = LoggerFactory.getLogger(UserSessionFactory.class);

    private String userSessionUrl;
    private Parameters userSessionParams;
    private static UserSessionFactory userSessionFactory;

    private UserSessionFactory() {
        Fig fig = Fig.getInstance(FigUtils.getApplicationLoader());
        configure(fig);
    }

    public static synchronized UserSessionFactory getInstance() {
        if (userSessionFactory == null) {
            userSessionFactory = new UserSessionFactory();
        }

        return userSessionFactory;
    }

    /**
     * Synchronised with buildUrl so that a reload cannot interleave with building the URL.
     */
    protected synchronized void configure(Fig fig) {
        this.userSessionParams = new Parameters();
        this.userSessionUrl = super.configure(fig, this.userSessionParams);
    }

    @Override
    protected synchronized String buildUrl() {
        if (this.userSessionParams != null && (
                this.userSessionUrl == null || this.userSessionUrl.isEmpty())) {
            this.userSessionUrl = RenreTiaApplication.getInstance().getInjector()
                    .getInstance(SessionsApiRequestBuilder.class).build(this.userSessionParams);
        }
        return this.userSessionUrl;
    }

    @Subscribe
    public void configurationChanged(FigReloadedEvent event) {
        logger.debug("Fig hierarchy reloaded - updating configuration for user auth Fusion sessions");
        configure(event.getFig());
    }
}
