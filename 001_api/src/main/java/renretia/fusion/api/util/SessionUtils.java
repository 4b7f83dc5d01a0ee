/*
 * Reports whether a configuration is non-null and has a "realm" key whose string value is
 * non-empty.
 */
package renretia.fusion.api.util;

import java.util.Objects;

import renretia.fig.Config;

public class SessionUtils {


  public static boolean hasRealm(Config config) {
    return Objects.nonNull(config) && config.has(ApiConstants.REALM) && !config.value(ApiConstants.REALM).as_string().isEmpty();
  }
}
