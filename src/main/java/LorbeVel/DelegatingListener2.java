package LorbeVel;

abstract class DelegatingListener2 {
  public DelegatingListener2(FileTransferHandler handler) {
    this.delegate = handler;
  }
  /**
   * Subclasses return true to mute codes, statuses and binary chunks, while messages, details,
   * ranges, writes and text still pass through.
   */
  protected boolean isSuppressed() { return false; }

  /**
   * Each send method does nothing when no handler is set.
   */
  public void sendCode(int val) {
    if(delegate != null && !isSuppressed()) {
      delegate.applySeverity(val);
    }
  }

  public void sendMessage(int num, String message) {
    if(delegate != null) {
      delegate.reportMessage(num, message);
    }
  }

  /**
   * Flags and pairs are dropped unless a subclass overrides these methods.
   */
  public void sendFlags(int errorCode, int transferMode, boolean[] value) {
    // No-op by default.
  }
  public void sendPair(String localFile, String remote) {
    // No-op by default.
  }

  public void sendDetail(int id, String path, String localFile) {
    if(delegate != null) {
      delegate.reportNamedMessage(id, path, localFile);
    }
  }

  public void sendRange(int id, long startIndex, long lastOffset, int maxBuff) {
    if(delegate != null) {
      delegate.reportRange(id, startIndex, lastOffset, maxBuff);
    }
  }

  public void write(byte[] data, String path, String mimeType, String charset, boolean[] closeStream) {
    if(delegate != null) {
      delegate.writeData(data, path, mimeType, charset, closeStream);
    }
  }

  public void onMessage(String text) {
    if(delegate != null) {
      delegate.sendMessage(text);
    }
  }

  public void sendStatus(int status) {
    if(delegate != null && !isSuppressed()) {
      delegate.applyLimit(status);
    }
  }

  public void sendBinary(int sourceIndex, long amount, int numEntries, byte[] offsets) {
    if(delegate != null && !isSuppressed()) {
      delegate.writeChunk( sourceIndex, amount, numEntries, offsets);
    }
  }
  protected FileTransferHandler delegate;
}
