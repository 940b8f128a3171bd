package LorbeVel;

/**
 * Keeps a cursor over a chain of PathNode elements; head is the current node, and each added
 * element becomes the child of the previous head.
 */
class PathSelector {
  private String prefix;
  private PathNode head;
  private boolean empty;
  private boolean pretty;

  public PathSelector() {
    prefix = "";
    head = null;
    empty = true;
    pretty = true;
  }

  public PathSelector(String in, boolean pretty) {
    this.prefix = in;
    this.pretty = pretty;
    head = null;
    empty = true;
  }

  public String getPrefix() {
    return prefix;
  }

  public boolean isEmpty() {
    return empty;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Throws if nothing was ever added, since head stays null until the first add.
    head.appendTo("", sb, pretty);
    return sb.toString();
  }

  /**
   * Walks from the current node up through every parent, closing each, but keeps head so the chain
   * can still be inspected.
   */
  public void clear() throws ODataException {
    PathNode curr = head;
    while (curr != null) {
      curr.close();
      curr = curr.getParent();
    }
    empty = true;
  }

  public void close() throws ODataException {
    if (head != null) {
      head.close();
    }
    head = null;
  }

  /**
   * Anything up to and including the first colon is dropped, so "ns:item" is stored as "item".
   */
  public void add(String base) throws ODataException {
    String elem = stripPrefix(base);
    if (head == null) {
      // create and walk into the new element.
      head = new PathNode(elem);
      empty = false;
    } else {
      PathNode argNext = new PathNode(elem);
      argNext.setParent(head);
      head.addChild(argNext);
      head = argNext;
    }
  }

  /**
   * Steps back to the parent; at the root there is nowhere to go, so the selector is only marked
   * empty and head stays put.
   */
  public void moveNext() throws ODataException {
    if (head.getParent() != null) {
      head = head.getParent();
    } else {
      empty = true;
    }
  }

  public void setValue(String path, String value) throws ODataException {
    String elem = stripPrefix(path);
    if (head != null) {
      head.setValue(elem, value);
    }
  }

  public void remove(String path) throws ODataException {
    if (head != null) {
      head.remove(path);
    }
  }

  /**
   * Only the first colon counts: "a:b:c" becomes "b:c".
   */
  private String stripPrefix(String path) {
    int colon = path.indexOf(':');
    if (colon == -1) {
      return path;
    }
    return path.substring(colon + 1);
  }
}
