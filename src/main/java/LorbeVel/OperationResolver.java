package LorbeVel;

public class OperationResolver implements Authenticator {

  @Override
  public void configure(ConfigSession session) throws ConnectorException {
    Parameters params = session.getRootConfig();
    // Config is applied before connection and metadata settings, so those later steps can build on
    // it.
    StringUtils.applyConfig(session.getConfig(), params, false);

    Connection2 connection = (Connection2) session.getObject("connection");
    String name = session.getProperty("operationName");

    ConnectionDefaults.apply(params, connection);

    PathUtils.applyOAuthSettings(params, connection);

    // The name is matched case-insensitively; "downloadfile" and "get" both resolve to the same
    // GET function.
    if (StringUtils.equalsIgnoreCase(name, "downloadfile")) {
      session.addItemTo(new HttpGetFunction(), params);
    } else if (StringUtils.equalsIgnoreCase(name, "get")) {
      session.addItemTo(new HttpGetFunction(), params);
    } else if (StringUtils.equalsIgnoreCase(name, "upload")) {
      session.addItemTo(new MultipartUploadFunction(), params);
    } else if (StringUtils.equalsIgnoreCase(name, "post")) {
      session.addItemTo(new HttpPostAction(), params);
    } else {
      // Any unknown name, including null, ends in this error.
      throw ExceptionFactory.newException(393220, "Unable to resolve an operation for " + name, new Object[0]);
    }
  }

  @Override
  public String getAuthUrl() {
    return "";
  }

}
