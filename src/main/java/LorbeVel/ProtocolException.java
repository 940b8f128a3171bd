package LorbeVel;

public class ProtocolException extends ODataException
{
  public ProtocolException(String message)
  {
    super("", message);
  }
  
  /**
   * Takes over the inner exception's message and keeps the exception as the cause.
   */
  public ProtocolException(Exception innerException)
  {
    super("", innerException.getMessage(), innerException);
  }
}
