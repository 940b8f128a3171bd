package LorbeVel;

/**
 * Connects an object-store connection (a BaseConnection with these bucket, object and part types)
 * to the FileTransferHandler it works for: the connection's events go to the handler as its own
 * reports, and the objects and prefixes a listing finds become the handler's file entries
 * (prefixes as folders). While the connection is busy with a request, codes, statuses and
 * transfer data are held back, as the other provider bindings do.
 */
abstract class EntryBinding<B extends StateHolder2, O extends ObjectEntry, P extends ConnectionProperties2>
    extends DelegatingListener2 implements FlagsCallback {

  private BaseConnection<B, O, P> handler;

  EntryBinding(FileTransferHandler host) {
    super(host);
  }

  /** The connection whose events this binding passes on. */
  void setHandler(BaseConnection<B, O, P> handler) {
    this.handler = handler;
  }

  @Override
  protected boolean isSuppressed() {
    return this.handler != null && !this.handler.isFinished();
  }

  // ---- the connection's events, as the handler's reports ----

  public void onCode(int direction) {
    sendCode(direction);
  }

  public void onMessage(int code, String message) {
    sendMessage(code, message);
  }

  public void onStatus(int fragment, int count, boolean[] interrupt) {
    sendFlags(fragment, count, interrupt);
  }

  public void onFlagsChanged(int fragment, int count, boolean[] interrupt) {
    sendFlags(fragment, count, interrupt);
  }

  public void onHeader(String name, String value) {
    sendPair(name, value);
  }

  public void onError(int level, String message, String logType) {
    sendDetail(level, message, logType);
  }

  public void onTransfer(int direction, long bytes, long total, int percent) {
    sendRange(direction, bytes, total, percent);
  }

  public void onEnd(int direction) {
    sendStatus(direction);
  }

  public void onData(int direction, long bytes, int percent, byte[] text) {
    sendBinary(direction, bytes, percent, text);
  }

  /** Directory entries of file protocols; an object store lists objects and prefixes instead. */
  public void onDetailedEvent(String file, String shortPath, String attributes, int permissions, String isLink,
      long size, String symbolicLink) {
  }

  public void onEvent(String file, String shortPath, String attributes, int size) {
  }

  // ---- listings ----

  /** An object found by a listing is a file entry. */
  public void onTransfer(String bucket, String objectName, String lastModified, long size, String etag,
      String ownerId, String ownerName, String uploadId, String versionId, boolean latest, boolean deleted) {
    if (delegate != null) {
      delegate.addFileEntry(objectName, false, size, lastModified, "");
    }
  }

  /** A common prefix of a listing is a folder entry. */
  public void onLog(String bucket, String prefix) {
    if (delegate != null) {
      delegate.addFileEntry(prefix, true, 0L, "", "");
    }
  }

  /** Object metadata has no file entry. */
  public void onDebug(String name, String value) {
  }

  /** The parts of a multipart upload have no file entry. */
  public void onProgress(int partNumber, String objectName, String lastModified, long size, String etag,
      String ownerId, String ownerName) {
  }
}
