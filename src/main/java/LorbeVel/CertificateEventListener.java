package LorbeVel;

/**
 * Callback set for certificate operations; implementers must provide every method.
 */
public abstract interface CertificateEventListener
{
  public abstract void onStatus(int action, String certLabel);
  
  public abstract void onCertificate(int action, String certLabel, int certType, String subjectName, String issuer, String serialNumber, String actionStr, int integrityLevel);
  
  public abstract void onProperty(String name, String certSubject);
  
  public abstract void onWarning(String warning, String certSubject, String issuer);
  
  public abstract void onError(String errorType, String certSubject, String message);
  
  public abstract void onDetail(String category, String label, String message, String detail);
  
  public abstract void onMessage(String message);
  
  public abstract void onComplete();
  
  public abstract void onRecord(String label, String value, int status, String timestamp);
  
  public abstract void onRecordError(String certLabel, String errorCode, int usage, String notAfter);
  
  public abstract void onNotice(String certLabel, String errorCode, String notAfter);
  
  public abstract void onSummary(String category, String label, String message, String detail);
}
