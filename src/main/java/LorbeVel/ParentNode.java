package LorbeVel;

import java.util.ArrayList;
import java.util.List;

public abstract class ParentNode<P> extends VisitorNode<P> {

  protected ParentNode(P payload, AbstractDatabaseCatalog context, Visitor<P> node) {
    super(node);
    this.context = context;
    this.payload = payload;
  }

  /**
   * Resolves the table name of this node's context.
   */
  private Expression createRootNode() {
    return resolveRoot(this.getContext());
  }

  P getPayload() {
    return this.payload;
  }

  /**
   * Adds this node to the children of the node it was created under, so walks from that node
   * reach it.
   */
  protected void initialize() {
    if (this.getVisitor() instanceof ParentNode) {
      ((ParentNode<P>) this.getVisitor()).getChildren().add(this);
    }
  }

  /** The walker bound to this node (DelegatingBinding); null until one is set. */
  public ExprWalker getWalker() {
    return this.walker;
  }

  public void setWalker(ExprWalker walker) {
    this.walker = walker;
  }

  /** Binds the walker to this node and to every node below it. */
  public void attachWalker(ExprWalker walker) {
    setWalker(walker);
    for (Visitor<P> child : this.getChildren()) {
      if (child instanceof ParentNode) {
        ((ParentNode<P>) child).attachWalker(walker);
      }
    }
  }

  public List<Visitor<P>> getChildren() {
    return this.children;
  }

  public AbstractDatabaseCatalog getContext() {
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
  public void visitAll(ExprWalker tc) throws Exception {
    this.visit(tc);
    visitRecursive(0, tc);
    tc.setComplete(true);
  }

  public void visit(ExprWalker tc) throws Exception {
    ArrayList results = collectResults(tc, this.getContext());
    tc.addLevel(countDepth(), results);
  }

  private void visitRecursive(int level, ExprWalker tc)
      throws Exception {
    for (Visitor child : this.getChildren()) {
      if (child instanceof ParentNode) {
        ((ParentNode) child).visitRecursive(level + 1, tc);
      }
    }
    visitNode(level, tc);
  }

  protected ArrayList<Expression> collectResults(
      ExprWalker tc,
      AbstractDatabaseCatalog context)
      throws Exception {
    // The list holds at most one entry, and it stays empty when the context has no schema.
    ArrayList<Expression> results = new ArrayList<Expression>();
    Expression model = this.createRootNode();
    if (model != null) {
      results.add(model);
    }
    return results;
  }

  protected Expression resolveRoot(AbstractDatabaseCatalog context) {
    return context.getSchema();
  }

  protected abstract void visitNode(int level, ExprWalker tc)
      throws Exception;

  private List<Visitor<P>> children = new ArrayList();

  private AbstractDatabaseCatalog context;

  private P payload;

  private ExprWalker walker;
}
