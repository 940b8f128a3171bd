package LorbeVel;

/**
 * Forwarding Source
 */
public class ForwardingSource implements ExtendedHandle {

  private final RequestHandler2 source;

  public ForwardingSource(RequestHandler2 src) {
    this.source = src;
  }

  @Override
  public NodeStatus prepare(StorageNode options) throws ODataException {
    return source.prepare(options);
  }

  @Override
  public void run(StorageNode options) throws ODataException {
    source.run(options);
  }

  @Override
  public ObjectFilterList query(StorageNode props) throws ODataException {
    return source.query(props);
  }

  @Override
  public void close() {
    source.close();
  }

  @Override
  public void reset() {
    source.reset();
  }

  @Override
  public RequestHandler2 getDelegate() {
    return source;
  }
}
