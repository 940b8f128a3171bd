package LorbeVel;

/**
 * Callback set for certificate operations; implementers must provide every method.
 */
public abstract interface CertificateEventListener
{
  public abstract void onError(int errorCode, String description);
  
  public abstract void onValidationWarning(int category, String message, int occurrence, String tag, String code, String severity, String detail, int position);
  
  public abstract void onSchemaNotFound(String transactionCode, String standardVersion);
  
  public abstract void onInterchangeStart(String tag, String controlNumber, String rawText);
  
  public abstract void onGroupStart(String tag, String controlNumber, String rawText);
  
  public abstract void onTransactionStart(String tag, String messageName, String controlNumber, String rawText);
  
  public abstract void onLoopStart(String text);
  
  public abstract void onLoopEnd();
  
  public abstract void onTransactionEnd(String tag, String controlNumber, int count, String rawText);
  
  public abstract void onGroupEnd(String tag, String controlNumber, int count, String rawText);
  
  public abstract void onInterchangeEnd(String tag, String controlNumber, String rawText);
  
  public abstract void onSegment(String tag, String name, String codeValue, String rawText);
}
