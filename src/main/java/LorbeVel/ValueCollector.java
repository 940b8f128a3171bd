package LorbeVel;

import java.util.Vector;

public class ValueCollector extends Node2 {
  private int depth = 0;
  private TreeVisitor child = null;

  public ValueCollector(CallContext2 context, String cd, String ca) throws ODataException {
    super(context, cd, ca);
  }

  public ValueCollector(CallContext2 context, String cd) throws ODataException {
    super(context, cd);
  }

  /**
   * Scope is pushed before execution and popped in finally, so every exit path leaves the scope
   * stack balanced.
   */
  @Override
  public void handle(CallContext2 context, boolean generateResultSet) throws ODataException {
    context.state.scopes.push(holder.getCacheSpec());
    context.getVariable("_input").setValue(input);
    this.results = new Vector<AttributeItem>();
    try {
      child = context.getTreeVisitor();

      context.execute(this);

      // logging setting
      AttributeItem current = context.getCurrentElement();
      // An "@info" value on the current element switches this run's log level to info.
      if ((current != null) && (current.getValue("@info") != null)) {
        context.state.logLevel = "info";
      }

      holder.load(context);
      if (results != null) {
        if (results.size() > 0) {
          holder.getCacheSpec().getCache().readCache(context, results);
        }
      }
    } finally {
      context.release();
      context.state.scopes.pop();
    }
  }

  @Override
  public void visit(CallContext2 context, AttributeItem value) throws ODataException {
    // Each visited element is first forwarded to the context's tree visitor, then copied into
    // results when the result cache is enabled but not yet filled.
    depth++;
    if (child != null) {
      child.visit(context, value);
    }
    CacheSpec cache = holder.getCacheSpec();
    if (cache != null) {
      ResultCache rss = cache.getCache();
      if (rss != null) {
        if (!rss.isCached() && rss.useRss) {
          // The root element is copied once, as the first entry, before any record copies.
          if (results.size() == 0) {
            AttributeItem root = AttributeItem.deepCopy(context.getRootElement(), false);
            results.add(root);
          }
          AttributeItem rcd = AttributeItem.deepCopy(value, false);
          results.add(rcd);
        }
      }
    }
  }
}
