package LorbeVel;

/**
 * Receives status, events and payloads from a transaction.
 */
public interface LogListener2
{

  void onStatus(int level, String message);
  
  void onEvent(String category, String code, String message, String comments);
  
  void onPayload(String label, String contentType, String charset, byte[] data);
  
}
