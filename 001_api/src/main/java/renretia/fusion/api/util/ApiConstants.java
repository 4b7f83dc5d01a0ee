/*
 * Holds shared string constants: path segments for pipelines, collections, and query and index
 * profiles, plus configuration keys. SERVICES_API_CONFIG and SECURITY_CONFIG split into parts the
 * same sections that the session builders name as "services.api.fusion" and "security.fusion".
 * REALM matches their "realm" field.
 */
package renretia.fusion.api.util;

public class ApiConstants {

  private ApiConstants() {}

  // PATHS
  public static final String PIPELINE = "pipeline";
  public static final String DEFAULT_PIPELINE = "_system";

  public static final String COLLECTION = "collection";
  public static final String COLLECTIONS = "collections";

  public static final String QUERY_PROFILE = "query-profile";
  public static final String QUERY = "query";
  public static final String QUERY_PIPELINES = "query-pipelines";

  public static final String INDEX_PROFILE = "index-profile";
  public static final String INDEX = "index";
  public static final String INDEX_PIPELINES = "index-pipelines";

  //CONFIG
  public static final String[] SERVICES_API_CONFIG = {"services", "api", "fusion"};
  public static final String[] SECURITY_CONFIG = {"security", "fusion"};

  public static final String REALM = "realm";


}
