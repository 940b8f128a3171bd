package LorbeVel;

// event callback sink definition
public interface EventSink3 {
  /**
   * Receives the connection id once the connection opens.
   */
  public void onOpen(String samConnID);

  public void onClose(String samConnID);

  /**
   * Reports a prompt by numeric type with its message text.
   */
  public void onStatus(int promptType, String promptMessage);

  public void onWarning(String message);

  public void onError(String message);

  public void onStart();

  public void onFinish();
}
