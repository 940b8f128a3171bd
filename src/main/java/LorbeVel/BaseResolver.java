package LorbeVel;

public abstract class BaseResolver
{
  private ColumnLookup resolver;
  private Scope context;

  protected BaseResolver(Scope context, ColumnLookup resolver)
  {
    this.resolver = resolver;
    this.context = context;
  }

  protected abstract QueryNode createTableSource(Scope scope)
    throws Exception;

  protected abstract ResultSet buildResultSet(ServiceContext2 ctx, Scope scope, boolean flag)
    throws Exception;

  protected void onPlanned(Scope context, ExecSettings inputDS)
  {
  }

  /**
   * Returns a candidate only for a function expression that resolves; anything else gives null.
   */
  protected Candidate resolveReference(Expression2 sim)
    throws Exception
  {
    if (!(sim instanceof FunctionExpression)) {
      return null;
    }
    Candidate mat = this.resolver.resolve((FunctionExpression)sim, false);
    if ((mat != null) && (mat.isResolved())) {
      return mat;
    }
    return null;
  }

  /**
   * Only active, non-aggregate candidates are usable.
   */
  protected boolean isUsable(Candidate mat)
  {
    return (mat != null) && (mat.isActive()) && 
      (!(mat instanceof AggregateFunction));
  }

  public ResultSet run(ServiceContext2 ctx) throws Exception
  {
    QueryNode query = createTableSource(this.context);
    // Without a table source no connection is made, and run returns null.
    if (query == null) {
      return null;
    }

    Scope inputDS = ctx.newConnection(this.context, new Sql(query), null, null);

    // Hook called after the scope is made and before the result set is built. The default does
    // nothing.
    onPlanned(inputDS, ctx.getLogger());

    ResultSet rs = buildResultSet(ctx, inputDS, true);

    return rs;
  }
}
