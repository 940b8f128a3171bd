package LorbeVel;

/**
 * Checks shared by the OData commands that talk to an API Server resource (listing tables and
 * columns, inserts, updates): whether the connection's URL is such a resource, whether the command
 * is skipped for it, the request settings it takes and whether a response came from it.
 */
class ApiServerSupport {

  private ApiServerSupport() {
  }

  /**
   * True when the URL (with a trailing "/") ends with "/api.rsc/", the same test Configuration
   * records as ValidODataResource.
   */
  static boolean isApiServerUrl(SchemaAccess connection) {
    String url = connection == null ? null : connection.getProperty("url");
    if (StringUtils.isNullOrEmpty(url)) {
      return false;
    }
    if (!url.endsWith("/")) {
      url = url + "/";
    }
    return url.endsWith("/api.rsc/");
  }

  /**
   * A connection that reads its schema from a Profile rather than from an API Server resource
   * has nothing for these commands to do.
   */
  static boolean isSkipped(SchemaAccess connection) {
    return connection != null && !StringUtils.isNullOrEmpty(connection.getProperty("Profile"))
        && !isApiServerUrl(connection);
  }

  /**
   * Gives the request the resource URL and the credentials of the connection (User, Password as
   * the authtoken, AuthScheme), where the request has none of its own.
   */
  static void prepareRequest(ConfigSession session, Parameters request) throws ODataException {
    SchemaAccess connection = (SchemaAccess) session.getObject("connection");
    if (connection == null || request == null) {
      return;
    }
    String[][] names = { { "url", "url" }, { "user", "User" }, { "password", "Password" }, { "authscheme", "AuthScheme" } };
    for (String[] name : names) {
      if (StringUtils.isNullOrEmpty(request.get(name[0])) && !StringUtils.isNullOrEmpty(connection.getProperty(name[1]))) {
        request.set(name[0], connection.getProperty(name[1]));
      }
    }
  }

  /**
   * True when the response headers carry an OData protocol version (OData-Version, or
   * DataServiceVersion before version 4).
   */
  static boolean isValidResponse(Parameters headers) throws ODataException {
    String[] names = headers == null ? null : headers.getValues("odata:header_name");
    String[] values = names == null ? null : headers.getValues("odata:header_value");
    if (names != null && values != null) {
      for (int i = 0; i < names.length && i < values.length; i++) {
        if (("odata-version".equalsIgnoreCase(names[i]) || "dataserviceversion".equalsIgnoreCase(names[i]))
            && !StringUtils.isNullOrEmpty(values[i])) {
          return true;
        }
      }
    }
    return false;
  }
}
