/*
 * When the module is configured, registers the publish REST resource and its service in the
 * module's bindings, then logs that it loaded.
 */
package renretia.fusion.publish;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.AbstractRenreTiaModule;

public class PublishModule extends AbstractRenreTiaModule {

    private static final Logger logger = LoggerFactory.getLogger(PublishModule.class);

    @Override
    protected void configure() {
        bind(PublishResource.class);
        bind(PublishService.class);

        logger.info("Fusion Publish Module loaded!");
    }

}
