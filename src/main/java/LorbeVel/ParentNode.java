package LorbeVel;

import java.util.ArrayList;
import java.util.List;

public abstract class ParentNode<P> extends VisitorNode<P> {

  protected ParentNode(P payload, Node context, Visitor<P> node) {
    super(node);
    this.context = context;
    this.payload = payload;
  }

  /**
   * Resolves the table name of this node's context.
   */
  private TableName createRootNode() {
    return resolveRoot(this.getContext());
  }

  P getPayload() {
    return this.payload;
  }

  public List<Visitor<P>> getChildren() {
    return this.children;
  }

  public Node getContext() {
    return this.context;
  }

  /**
   * Counts the visitor chain by following unwrap() until null, so a node with no visitor yields 0
   * and each wrapping layer adds 1.
   */
  protected int countDepth() {
    Visitor current = this.getVisitor();
    int value = 0;
    while (current != null) {
      current = current.unwrap();
      value += 1;
    }
    return value;
  }

  protected void clearChildren() {
    // Any failure while clearing is swallowed, so callers never see an exception from this method.
    try {
      this.clearItems(this.children);
    } catch (Exception ex) {
    }
  }

  protected void clearItems(List<Visitor<P>> items) {
    items.clear();
  }

  @Override
  protected <R> void accept(VisitOperation<R, P> map) throws Exception {
    for (Visitor child : this.getChildren()) {
      child.visit(map);
    }
    map.apply(this, this.getPayload());
  }

  /**
   * Records this node's own level first, then walks children bottom-up, and only then marks the
   * context complete.
   */
  public void visitAll(TraversalContext tc) throws Exception {
    this.visit(tc);
    visitRecursive(0, tc);
    tc.setComplete(true);
  }

  public void visit(TraversalContext tc) throws Exception {
    ArrayList results = collectResults(tc, this.getContext());
    tc.addLevel(countDepth(), results);
  }

  private void visitRecursive(int level, TraversalContext tc)
      throws Exception {
    for (Visitor child : this.getChildren()) {
      if (child instanceof ParentNode) {
        ((ParentNode) child).visitRecursive(level + 1, tc);
      }
    }
    visitNode(level, tc);
  }

  protected ArrayList<TableName> collectResults(
      TraversalContext tc,
      Node context)
      throws Exception {
    // The list holds at most one entry, and it stays empty when the context has no schema.
    ArrayList<TableName> results = new ArrayList<TableName>();
    TableName model = this.createRootNode();
    if (model != null) {
      results.add(model);
    }
    return results;
  }

  protected TableName resolveRoot(Node context) {
    return context.getSchema();
  }

  protected abstract void visitNode(int level, TraversalContext tc)
      throws Exception;

  private List<Visitor<P>> children = new ArrayList();

  private Node context;

  private P payload;
}
