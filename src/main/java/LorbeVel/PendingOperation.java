package LorbeVel;

/**
 * Holds one pending call to the owner and replays it on flush.
 */
class PendingOperation {

  /**
   * Holds only one operation at a time; queueing again before flush overwrites the earlier call.
   */
  private OperationSink owner;
  private Object lock;

  private int pendingType;
  private int firstInt, secondInt, thirdInt;
  int size, offset, count;
  byte[] data;
  String text, name, label;
  boolean flagOne, flagTwo;

  PendingOperation(OperationSink owner) {
    this.owner = owner;
    // Shares the owner's lock so flush is serialized with other work the owner guards with it.
    this.lock = owner.lock;
  }

  void queueFourInts(int first, int second, int third, int offset) {
    this.pendingType = 1;
    this.firstInt = first;
    this.secondInt = second;
    this.thirdInt = third;
    this.offset = offset;
  }

  void queueBlob(int first, String text, int count, byte[] data, boolean flagOne, boolean flagTwo) {
    this.pendingType = 2;
    this.firstInt = first;
    this.text = text;
    this.count = count;
    this.data = data;
    this.flagOne = flagOne;
    this.flagTwo = flagTwo;
  }

  void queueNamed(String name, int size, int offset) {
    this.pendingType = 3;
    this.name = name;
    this.size = size;
    this.offset = offset;
  }

  void queueLabel(String label, int offset) {
    this.pendingType = 4;
    this.label = label;
    this.offset = offset;
  }

  void queueAltBlob(int first, String text, int count, byte[] data, boolean flagOne, boolean flagTwo) {
    this.pendingType = 5;
    this.firstInt = first;
    this.text = text;
    this.count = count;
    this.data = data;
    this.flagOne = flagOne;
    this.flagTwo = flagTwo;
  }

  /**
   * Flush the pending operation.
   */
  void flush() {
    synchronized (lock) {

      // store the type and reset
      final int type = pendingType;
      // Reset before dispatch so the slot shows idle even if an apply call queues a new operation.
      pendingType = 0;

      switch (type) {
        case 1:
          owner.applyInts(firstInt, secondInt, thirdInt, offset);
          break;
        case 2:
          owner.applyBlob(firstInt, text, count, data, flagOne, flagTwo);
          break;
        case 3:
          owner.applyNamed(name, size, offset);
          break;
        case 4:
          owner.applyLabel(label, offset);
          break;
        case 5:
          owner.applyAltBlob(firstInt, text, count, data, flagOne, flagTwo);
          break;
        // Type 0 means nothing is pending, so flushing an idle slot only wakes waiters.
        default:
          break;
      }

      // Notify any waiting operations
      TimeSource.notifyWaiters(lock);
    }
  }

  boolean isIdle() {
    return this.pendingType == 0;
  }
}
