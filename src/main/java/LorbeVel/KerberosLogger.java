package LorbeVel;

/**
 * Forwards Kerberos messages to a log target.
 */
class KerberosLogger extends KerberosBase {

  /**
   * Set to null by detach(). After that, log and trace calls are silently dropped.
   */
  private DataSink3 request = null;

  public KerberosLogger(Object logger,
                        Object file,
                        DataSink3 request) {
    super(logger, file);
    this.request = request;
  }

  @Override
  public void onLog(int aICode, String aMsg, String aUsr) {
    if (this.request != null) {
      this.request.log(aICode, "[Kerberos] " + aMsg, "Kerberos");
    }
  }

  @Override
  public void onTrace(int aDirection, String aDescription) {
    if (this.request != null) {
      // Trace output is logged at level 3 with the direction as a number.
      this.request.log(3, "[Kerberos] Direction: " + aDirection + ", Description: " + aDescription, "Kerberos");
    }
  }

  public void detach() {
    this.request = null;
  }
}
