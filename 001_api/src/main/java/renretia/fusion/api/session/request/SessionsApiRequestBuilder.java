/*
 * Supplies the parts of a Fusion webservice request for a session call: an empty path prefix, the
 * "session?realmName=" API string, and an extension that getParam chooses from the "realm" request
 * parameter, the security.fusion realm setting, or "native".
 */
package renretia.fusion.api.session.request;

import com.google.inject.Inject;

import renretia.fig.Fig;
import renretia.fig.annotation.Configure;
import renretia.fusion.api.FusionWebserviceRequestBuilder;
import renretia.model.Parameters;

public class SessionsApiRequestBuilder extends FusionWebserviceRequestBuilder {

  static final String REALM_FIELD = "realm";
  static final String DEFAULT_REALM = "native";

  @Configure.Value(with = "security.fusion", name = REALM_FIELD)
  private String realm;

  private String defaultRealm = DEFAULT_REALM;

  @Inject
  public SessionsApiRequestBuilder(Fig fig) {
    super(fig);
  }


  @Override
  protected String getApi() {
    return "session?realmName=";
  }

  @Override
  protected String getExtension(Parameters params) {
    return getParam(params, REALM_FIELD, realm, defaultRealm);
  }

  @Override
  protected String getPathPrefix(Parameters params) {
    return "";
  }

  /**
   * Replaces the injected realm and returns this builder so that calls can be chained.
   */
  public SessionsApiRequestBuilder realm(String realm) {
    this.realm = realm;
    return this;
  }
}
