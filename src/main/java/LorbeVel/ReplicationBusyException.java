package LorbeVel;

public class ReplicationBusyException extends Exception {
  public ReplicationBusyException(String msg) {
    super(msg);
  }

  /**
   * The text is prefixed with "Replication busy: ".
   */
  public String toString() {
    return "Replication busy: " + getMessage();
  }
}
