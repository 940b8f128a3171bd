package LorbeVel;

/**
 * Driver that reports a fixed class name and takes every capability answer from the wrapped
 * dialect.
 */
class NamedFlagView extends JdbcDriverFactory
{
  private String name;
  private SqlDialect flags;

  public NamedFlagView(String name, SqlDialect flags)
  {
    this.name = name;
    this.flags = flags;
  }

  @Override
  public String getDefaultClassName()
  {
    return this.name;
  }

  @Override
  public boolean supportsNullableColumns()
  {
    return this.flags.supportsNullableColumns();
  }

  @Override
  public boolean supportsSequences()
  {
    return this.flags.supportsSequences();
  }

  @Override
  public boolean supportsMerge()
  {
    return this.flags.supportsMerge();
  }

  @Override
  public boolean supportsPaging()
  {
    return this.flags.supportsPaging();
  }

  @Override
  public boolean supportsSchemas()
  {
    return this.flags.supportsSchemas();
  }

  @Override
  public SqlDialect getDriverInfo()
  {
    return this.flags;
  }

  @Override
  public JdbcDriverFactory createInstance()
  {
    // A copy shares the same name and dialect object.
    return new NamedFlagView(this.name, this.flags);
  }
}
