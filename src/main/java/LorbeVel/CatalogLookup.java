package LorbeVel;

/**
* Resolves elements of a catalog context by path.
*/
public class CatalogLookup implements PropertySource {
  /**
  * Creates Lookup
  *
  * @param catalog context to look up elements in
  */
  public CatalogLookup(CallContext2 catalog) {
    this.catalog = catalog;
  }

  /**
  * resolve path to instance.
  *
  * @param path Path to convert
  * @return instance of given path, or null if no element is found
  */
  @Override
  public ConnectionProperties resolve(String path) {
    // Returns null when the path matches no element; any found element is wrapped as writable.
    ConnectionProperties model = null;
    AttributeItem e = this.catalog.findElement(path);
    if (e != null) {
      FeedItemWrapper m = new FeedItemWrapper(e);
      m.setWritable(true);
      model = m;
    }
    return model;
  }
  
  /**
  * Context to look up elements in.
  */
  private CallContext2 catalog = null;
}
