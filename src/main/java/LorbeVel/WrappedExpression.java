package LorbeVel;

/**
 * Column wrapping an ArithmeticExpression; its name and alias are both the given alias.
 */
public final class WrappedExpression extends Column implements Visitable
{
  private final ArithmeticExpression inner;

  public WrappedExpression(ArithmeticExpression inner)
  {
    super(null, null, false);
    this.inner = inner;
  }

  public WrappedExpression(String alias, ArithmeticExpression inner)
  {
    // A null alias makes the column unaliased.
    super(alias, alias, alias != null);
    this.inner = inner;
  }

  public WrappedExpression(String alias, ArithmeticExpression inner, boolean flag)
  {
    super(alias, alias, flag);
    this.inner = inner;
  }

  @Override
  public Expression2 getExpression()
  {
    return this.inner;
  }

  @Override
  public boolean matchesName(String tableName)
  {
    // Never matched by name.
    return false;
  }

  @Override
  public boolean isConstant()
  {
    return this.inner != null && this.inner.isConstant();
  }

  @Override
  public SqlValue getConstantValue()
  {
    if (isConstant())
    {
      return this.inner.getConstantValue();
    }
    else
    {
      // A non-constant value is reported as the SQL null value, not Java null.
      return SqlValue.nullValue();
    }
  }

  @Override
  public Object clone()
  {
    WrappedExpression copy;

    // getName() holds the alias, so the clone keeps the same name and alias.
    copy = new WrappedExpression(getName(), inner, this.isAliased());
    copy.copyFrom(this);

    return copy;
  }
}
