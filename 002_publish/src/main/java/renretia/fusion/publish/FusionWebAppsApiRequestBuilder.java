/*
 * Supplies the Fusion webapps endpoint parts to the shared webservice request builder: the API
 * part apps/ and an extension built from the fusion-app parameter, so Fusion app X yields
 * X/webapps.
 */
package renretia.fusion.publish;

import renretia.fig.Fig;
import renretia.fusion.api.FusionWebserviceRequestBuilder;
import renretia.model.Parameters;

public class FusionWebAppsApiRequestBuilder extends FusionWebserviceRequestBuilder {

    public final static String FUSION_APP = "fusion-app";

    public FusionWebAppsApiRequestBuilder(Fig fig) {
        super(fig);
    }

    @Override
    protected String getApi() {
        return "apps/";
    }

    @Override
    protected String getExtension(Parameters params) {
        return params.getParameterStringValue(FUSION_APP) + "/webapps";
    }
}
