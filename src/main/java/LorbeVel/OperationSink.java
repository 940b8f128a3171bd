package LorbeVel;

/**
 * The owner a PendingOperation replays its queued call on: the document callbacks of NodeVisitor4
 * (position, binary, range, name, named binary) under their apply names, and the lock that
 * serializes them.
 */
abstract class OperationSink {
  final Object lock = new Object();

  abstract void applyInts(int line, int column, int offset, int length);

  abstract void applyBlob(int sampleIndex, String name, int cin, byte[] value, boolean validOnly, boolean signature);

  abstract void applyNamed(String value, int start, int end);

  abstract void applyLabel(String name, int sampleIndex);

  abstract void applyAltBlob(int sampleIndex, String name, int cin, byte[] value, boolean validOnly, boolean signature);
}
