package LorbeVel;

/**
 * Base of the receivers of a Kerberos component's events: its log lines (code, message, user)
 * and its traces (direction, description). A receiver overrides the events it takes; the others
 * are ignored.
 */
abstract class KerberosBase {

  /** The logger and the log file the events were set up for. */
  protected final Object logger;
  protected final Object file;

  protected KerberosBase(Object logger, Object file) {
    this.logger = logger;
    this.file = file;
  }

  public void onLog(int code, String message, String user) {
  }

  public void onTrace(int direction, String description) {
  }
}
