package LorbeVel;

import java.util.Hashtable;

public class ErrorMessages5 implements StringTransformer
{
  public static ErrorMessages5 INSTANCE = new ErrorMessages5();
  private Hashtable<String, String> messages;

  private ErrorMessages5()
  {
    // Both entries map to an empty string, and transform treats a blank mapping as missing, so
    // these messages pass through unchanged.
    this.messages = new Hashtable();
    this.messages.put("Column {0} is required", "");
    this.messages.put("Operator {0} not supported", "");
  }

  @Override
  public String transform(String tag, String message)
  {
    String result = message;

    // Only MESSAGE-tagged text is looked up. Other tags and unmapped messages are returned as
    // given.
    if (tag.equals(MessageUtil.DOMAIN)) {
      result = this.messages.get(message);
      if (StringUtils.isBlank(result)) {
        result = message;
      }
    }
    return result;
  }

  public static DataSourceException.Builder buildError(String message, Object... args)
  {
    return new DataSourceException.Builder().withMessage(INSTANCE, message, args);
  }

  public static ODataException createError(String message, Object... args)
  {
    return ExceptionWrapper.wrap(buildError(message, args).build());
  }

  public static ODataException createErrorWithCode(String message, Object... args)
  {
    // 196611 is the code QueryHandler raises for a missing OAuth token.
    return ExceptionWrapper.wrap(buildError(message, args).withCode(196611).build());
  }

  public static ODataException wrapError(Exception ex, String message, Object... args)
  {
    // ex is kept as the cause of the wrapped error.
    return ExceptionWrapper.wrapWithCause(buildError(message, args).build(), ex);
  }

  /**
   * 327683 is the code QueryHandler raises for missing basic-auth credentials.
   */
  public static ODataException createAuthError(String message, Object... args)
  {
    return ExceptionWrapper.wrap(new DataSourceException.Builder().withMessage(INSTANCE, message, args).withCode(327683).build());
  }
}
