package LorbeVel;

/**
 * Wrap around other RequestHandler2 with the errorHolder, so we can throw exception outside the RequestHandler2.
 */
public class ExceptionMappingSource implements ExtendedHandle {

  private final RequestHandler2 source;
  private final DataSession session;
  private final HttpResponseHandler2 errorHolder;
  private boolean closed = false;
  private boolean canceled = false;

  public ExceptionMappingSource(RequestHandler2 src, DataSession session, HttpResponseHandler2 errorHolder) {
    this.source = src;
    this.session = session;
    this.errorHolder = errorHolder;
  }

  @Override
  public NodeStatus prepare(StorageNode node) throws ODataException {
    checkOpen();
    try {
      return source.prepare(node);
    }
    catch (HttpException dse) {
      // These two codes are turned into a not-found status instead of an error. Any other
      // HttpException goes through normal error handling.
      if (dse.getCode() == 524290 || dse.getCode() == 524291) {
        return NodeStatus.notFoundWith(dse);
      }
      handleError(dse);
    }
    catch (Exception e) {
      handleError(e);
    }
    // This is reached only when handleError returned without throwing, for example on an ignored
    // interrupt. If no error is pending, the method returns null.
    throwPendingError();
    return null;
  }

  @Override
  public void run(StorageNode node) throws ODataException {
    checkOpen();
    try {
      source.run(node);
    }
    catch (Exception e) {
      handleError(e);
    }
    throwPendingError();
  }

  @Override
  public ObjectFilterList query(StorageNode node) throws ODataException {
    checkOpen();
    try {
      return source.query(node);
    }
    catch (Exception e) {
      handleError(e);
      // If nothing is pending here, the method falls through and returns the no-file filter
      // instead of failing.
      throwPendingError();
    }
    return RemotePaths.noFileFilter();
  }

  @Override
  public void close() {
    canceled = true;
    source.close();
  }

  @Override
  public void reset() {
    closed = true;
    source.reset();
  }

  private void checkOpen() throws ODataException {
    // A source is done once reset (its listener is finished) or closed (aborted).
    if (closed || canceled) {
      throw ErrorFactory3.newError("Source is closed.");
    }
  }

  /**
   * Throws the pending error, if there is one.
   * 
   * @throws ODataException
   */
  private void throwPendingError() throws ODataException {
    if (errorHolder.error != null) {
      Exception err = errorHolder.error;
      ResponseReader.applyRetryAfter(err, errorHolder.getResponseHeaders());
      clearPendingError();
      throw ErrorMapper.toRuntime(err);
    }
  }

  private void handleError(Exception e2) throws ODataException {
    // An interrupt that follows reset() or close() is expected and is dropped. Any other error is
    // raised even after close.
    if ((closed || canceled) && ErrorMapper.isInterrupted(e2)) {
      // interrupted after reset or close: ignore
      return;
    }
    // clear previous error and handle this one immediately
    clearPendingError();
    ErrorMapper.raise(e2, session, errorHolder);
  }

  // Drops the pending error.
  private void clearPendingError() {
    if (errorHolder != null) {
      errorHolder.error = null;
    }
  }

  @Override
  public RequestHandler2 getDelegate() {
    return source;
  }
}
