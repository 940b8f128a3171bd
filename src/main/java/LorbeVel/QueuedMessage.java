package LorbeVel;

/**
 * One item waiting in a BatchWorker's queue: its type and its data.
 */
class QueuedMessage {
  private final int type;
  private final String value;

  QueuedMessage(int type, String value) {
    this.type = type;
    this.value = value;
  }

  int getType() {
    return type;
  }

  String getValue() {
    return value;
  }
}
