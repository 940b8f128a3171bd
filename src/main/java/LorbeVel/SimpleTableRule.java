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
  public Expression reshape(Expression ref, TableSourceKind kind)
  {
    return Expression.builder(ref.getPrefix(), ref.getSuffix(), ref.getName()).setAlias(ref.getAlias()).build();
  }

  @Override
  public boolean appliesTo(Expression ref, TableSourceKind kind)
  {
    // Used only for simple table sources, even though matches accepts every reference.
    return TableSourceKind.SimpleTable == kind;
  }

  /**
   * Matches any table reference
   */
  @Override
  public boolean matches(Expression ref, TableSourceKind kind)
  {
    return true;
  }
}
