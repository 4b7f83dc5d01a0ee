/*
 * Supplies the "collections" API name and a per-request path extension for the inherited
 * webservice request building.
 */
package renretia.fusion.api;

import com.google.inject.Inject;

import renretia.fig.Fig;
import renretia.model.Parameters;

public class CollectionApiRequestBuilder extends FusionWebserviceRequestBuilder {

    @Inject
    public CollectionApiRequestBuilder(Fig fig) {
        super(fig);
    }

    protected String getExtension(Parameters params) {
        // A "collection" parameter value of sales gives the extension /sales.
        return "/" + params.getParameterStringValue("collection");
    }

    protected String getApi() {
        return "collections";
    }

}
