package LorbeVel;

/**
 * Rule to reshape a simple table. Returns a copy of the table reference with its alias.
 *
 */
final class SimpleTableRule implements TableFilter
{
  /**
   * Reproduces the reference from its prefix, suffix, name and alias, dropping all other details.
   */
  @Override
  public Expression resolve(Expression ref, TableSourceKind kind)
  {
    return Expression.builder(ref.getPrefix(), ref.getSuffix(), ref.getName()).setAlias(ref.getAlias()).build();
  }

  @Override
  public boolean accepts(Expression ref, TableSourceKind kind)
  {
    // Used only for simple table sources, even though the tables inside every reference are searched.
    return TableSourceKind.SimpleTable == kind;
  }

  /**
   * Searches inside any table reference
   */
  @Override
  public boolean searchesInside(Expression ref, TableSourceKind kind)
  {
    return true;
  }
}
