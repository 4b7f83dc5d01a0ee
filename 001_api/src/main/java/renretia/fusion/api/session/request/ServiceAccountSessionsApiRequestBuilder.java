/*
 * Builds the same session request as its parent, but reads the configured realm from the
 * services.api.fusion section instead of security.fusion, with "native" as the default.
 */
package renretia.fusion.api.session.request;

import com.google.inject.Inject;

import renretia.fig.Fig;
import renretia.fig.annotation.Configure;
import renretia.model.Parameters;

public class ServiceAccountSessionsApiRequestBuilder extends SessionsApiRequestBuilder {


  @Configure.Value(with = "services.api.fusion", name = REALM_FIELD)
  private String realm;

  private String defaultRealm = DEFAULT_REALM;

  @Inject
  public ServiceAccountSessionsApiRequestBuilder(Fig fig) {
    super(fig);
  }

  @Override
  protected String getExtension(Parameters params) {
    return getParam(params, REALM_FIELD, realm, defaultRealm);
  }

}
