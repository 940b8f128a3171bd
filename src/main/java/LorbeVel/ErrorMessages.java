package LorbeVel;

import java.util.Hashtable;

public class ErrorMessages implements StringTransformer {
  public static ErrorMessages INSTANCE = new ErrorMessages();
  private Hashtable<String, String> cache = null;

  protected ErrorMessages() {
    this.cache = new Hashtable<String, String>();
  }

  /**
   * Only MESSAGE keys are looked up in the cache. A miss or an empty entry returns args unchanged.
   */
  public String transform(String key, String args) {
    String message = args;
    if (key.equals(MessageUtil.DOMAIN)) {
      String retval = cache.get(args);
      if (!StringUtils.isEmpty(retval)) {
        message = retval;
      }
    }
    return message;
  }

  public static ErrorBuilder.Builder errorBuilder(String message,
      Object... formatArgs) {
    return new ErrorBuilder.Builder().format(INSTANCE, message, formatArgs);
  }

  public static HttpException dataSourceError(String message,
      Object... formatArgs) {
    return ExceptionWrapper.wrap(
      errorBuilder(message, formatArgs).withCode(0)
      .withCategory(ErrorCategory.DATA_SOURCE).build());
  }

  public static HttpException oauthError(String message, Object... formatArgs) {
    return ExceptionWrapper.wrap(
      errorBuilder(message, formatArgs).withCode(196610)
      .withCategory(ErrorCategory.OAUTH).build());
  }

  public static HttpException dataSourceFailure(String message,
      Object... formatArgs) {
    return ExceptionWrapper.wrap(
      errorBuilder(message, formatArgs).withCode(327683)
      .withCategory(ErrorCategory.DATA_SOURCE).build());
  }

  public static HttpException wrapError(Exception e, String message) {
    return ExceptionWrapper.wrapWithCause(e,
      new ErrorBuilder(ErrorCategory.DATA_SOURCE, 0,
        describeError(e, message)));
  }

  /**
   * An empty or null suffix adds nothing when message is non-empty. When message is empty, the
   * suffix is appended as it is, without a separator.
   */
  public static String joinMessage(String message, String suffix) {
    StringBuilder sb = new StringBuilder(message);
    if (sb.length() > 0) {
      if (!StringUtils.isEmpty(suffix)) {
        sb.append(" ").append(suffix);
      }
    } else {
      sb.append(suffix);
    }
    return sb.toString();
  }

  /**
   * The message for an error code a stream or component raises (SshException's codes); 105 is an
   * invalid state: here no source to read from.
   */
  public static String get(int code) {
    switch (code) {
      case 105:
        return "No source has been set to read from.";
      default:
        return "Error " + code + ".";
    }
  }

  private static String describeError(Exception e, String s) {
    return joinMessage(s, StringUtils.describe(e));
  }

  /**
   * Both client_id and client_secret must be non-empty. The operation word fills {0}: "refresh"
   * when refresh is true, otherwise "retrieve".
   */
  public static void checkOAuthCredentials(ConfigSession context,
      boolean refresh) throws ODataException {
    String clientID = context.getProperty("client_id");
    String clientSecret = context.getProperty("client_secret");
    String operation = refresh ? "refresh" : "retrieve";
    if (StringUtils.isEmpty(clientID) || StringUtils.isEmpty(clientSecret)) {
      throw oauthError("OAuthClientId and OAuthClientSecret connection "
          + "properties are required to {0} the access token.", operation);
    }
  }
}
