package LorbeVel;

/**
 * Adapts a ResultIterator to the RowReader interface and to a Java Iterable of rows.
 */
public class ResultSetIterable implements RowReader {
  private ResultIterator resultIterator = null;

  public ResultSetIterable(OperationContext rsb, Authenticator auth, Parameters request) throws ODataException {
    resultIterator = ResultIterator.create(rsb, auth, request, null, null, false);
  }

  @Override
  public void setFetchSize(int size) throws ODataException {
    resultIterator.setQueueSize(size);
  }

  @Override
  public void setMaxRows(int size) throws ODataException {
    // The max-row count is forwarded as the iterator's overflow policy.
    resultIterator.setOverflowPolicy(size);
  }

  @Override
  public void setTimeout(int size) throws ODataException {
    resultIterator.setTimeoutSeconds(size);
  }

  @Override
  public boolean moveNext() throws ODataException {
    // -1 is passed as the timeout here, as opposed to fetchRow's explicit timeout.
    return resultIterator.hasNext(-1);
  }

  @Override
  public boolean fetchRow(int timeoutSeconds) throws ODataException {
    return resultIterator.hasNext(timeoutSeconds);
  }

  @Override
  public void open(ConfigSession sess) throws ODataException {
    resultIterator.fetch(sess);
  }

  @Override
  public void close() throws ODataException {
    // Closing is done by failing the iterator with a null cause; isClosed then reports its done
    // state.
    resultIterator.fail(null);
  }

  @Override
  public boolean isClosed() {
    return resultIterator.isDone();
  }

  // Implement Pattern - Iterable interface

  @Override
  public java.util.Iterator<Parameters> iterator() {
    return new RowIterator();
  }

  /**
   * Checked ODataExceptions are rethrown as RuntimeException because Iterator methods cannot
   * declare them.
   */
  class RowIterator implements java.util.Iterator {
    @Override
    public boolean hasNext() {
      try {
        return resultIterator.hasNext(-1);
      } catch (ODataException e) {
        throw new RuntimeException(e);
      }
    }

    public Parameters nextRow() {
      try {
        // next() does not call hasNext first; callers must call hasNext to advance before each
        // next.
        return resultIterator.toResultSet();
      } catch (ODataException e) {
        throw new RuntimeException(e);
      }
    }

    @Override
    public void remove() {
      throw new RuntimeException("Remove is not supported.");
    }

    @Override
    public Object next() {
      return nextRow();
    }
  }
}
