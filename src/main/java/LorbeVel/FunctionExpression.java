package LorbeVel;

/**
 * Function call column whose default name is built from the function name and its argument names.
 */
public class FunctionExpression extends Column implements Visitable
{
  private final ColumnList<Expression2> arguments;
  private final WindowSpec defaultValue;
  /** Null treatment of a window function call: IGNORE NULLS given with the call. */
  private boolean ignoreNulls;

  private static String[] keywords =
  {"EXPR", "FORMAT"};

  public FunctionExpression(String functionName, ColumnList<Expression2> arguments)
  {
    // Without an alias, the name comes from buildName and isAliased is false.
    this(functionName, buildName(functionName, arguments), arguments, false, null);
  }

  public FunctionExpression(String functionName, ColumnList<Expression2> arguments, WindowSpec defaultValue)
  {
    this(functionName, buildName(functionName, arguments), arguments, false, defaultValue);
  }

  public FunctionExpression(String functionName, String alias, ColumnList<Expression2> arguments)
  {
    this(functionName, alias, arguments, true, null);
  }

  public FunctionExpression(String functionName, String alias, ColumnList<Expression2> arguments,
      WindowSpec defaultValue)
  {
    this(functionName, alias, arguments, true, defaultValue);
  }

  public FunctionExpression(String functionName, String alias, ColumnList<Expression2> arguments,
      boolean isAliased, WindowSpec defaultValue)
  {
    super(functionName, alias, isAliased);
    this.arguments = arguments;
    this.defaultValue = defaultValue;
  }

  @Override
  public boolean matchesName(String tableName)
  {
    // An empty or null name never matches; otherwise the comparison ignores case.
    if (!StringUtils.isEmpty(tableName))
    {
      return tableName.equalsIgnoreCase(getName());
    }

    return false;
  }

  /** The name of the called function. */
  public String getFunctionName()
  {
    return getName();
  }

  public ColumnList<Expression2> getArguments()
  {
    return this.arguments;
  }

  public WindowSpec getDefaultValue()
  {
    return this.defaultValue;
  }

  /** True when the window function skips NULL values (IGNORE NULLS). */
  public boolean ignoresNulls()
  {
    return this.ignoreNulls;
  }

  /** Sets the null treatment of the call; set by whoever reads the call's OVER window. */
  public void setIgnoreNulls(boolean ignoreNulls)
  {
    this.ignoreNulls = ignoreNulls;
  }

  @Override
  public boolean isConstant()
  {
    return false;
  }

  @Override
  public SqlValue getConstantValue()
  {
    return null;
  }

  @Override
  public Object clone()
  {
    FunctionExpression copy;

    // The argument list is shared with the clone, not copied.
    copy = new FunctionExpression(this.getName(), this.getAlias(), getArguments(), this.isAliased(), defaultValue);
    copy.copyFrom(this);
    copy.ignoreNulls = this.ignoreNulls;

    return copy;
  }


  public String getPackageName()
  {
    String functionName;

    functionName = getName();

    // Everything before the last dot is treated as the package, for example "a.b.f" gives "a.b"; a
    // name with no dot gives null.
    if (!StringUtils.isEmpty(functionName))
    {
      int pos;

      pos = functionName.lastIndexOf(".");

      if (pos > -1)
      {
        return functionName.substring(0, pos);
      }
    }

    return null;
  }

  public boolean isFunctionName()
  {
    return getName().startsWith("fn ");
  }


  // Builds a display name from the function name and the names of its arguments.
  public static String buildName(String name, ColumnList<Expression2> args)
  {
    StringBuffer displayName;

    displayName = new StringBuffer();

    if (name != null)
    {
      boolean include;

      // Dots become underscores, so "a.b" starts the name as "a_b".
      displayName.append(StringUtils.replace(name, ".", "_"));

      for (Expression2 arg : args)
      {
        include = false;

        // ColumnExpression arguments contribute to the name only when the function is EXPR or
        // FORMAT; all other argument kinds always contribute.
        if (arg instanceof ColumnExpression)
        {
          for (String keyword : keywords)
          {
            if (StringUtils.equalsIgnoreCase(keyword, name))
            {
              include = true;
              break;
            }
          }
        }
        else
        {
          include = true;
        }

        if (include)
        {
          String argName;

          argName = nameOf(arg);

          // Arguments with an empty name add nothing, so no doubled underscores appear.
          if (argName != null && argName.length() > 0)
          {
            displayName.append("_").append(argName);
          }
        }
      }
    }

    return displayName.toString();
  }

  private static String nameOf(Expression2 arg)
  {
    if (arg instanceof FunctionExpression)
    {
      FunctionExpression fe;

      fe = (FunctionExpression)arg;
      return fe.getAlias();
    }
    else if (arg instanceof Column)
    {
      String qualifier;

      qualifier = null;

      if (((Column)arg).getTable() != null)
      {
        // The table name is run through buildName with no arguments, which only replaces its dots.
        qualifier =
          buildName(((Column)arg).getTable().getName(),
              new ColumnList<Expression2>());
      }

      if (qualifier != null && qualifier.length() > 0)
      {
        return qualifier + "_" + sanitize(((Column)arg).getName());
      }
      else
      {
        return sanitize(((Column)arg).getName());
      }
    }
    else if (arg instanceof ArithmeticExpression)
    {
      ArithmeticExpression ie;
      Expression2 left;
      Expression2 right;

      ie = (ArithmeticExpression)arg;
      left = ie.getLeft();
      right = ie.getRight();

      StringBuilder sb;

      sb = new StringBuilder();
      // Binary expressions are named recursively as left_right; predicates also add the operator
      // between them.
      sb.append(nameOf(left)).append("_").append(nameOf(right));

      return sb.toString();
    }
    else if (arg instanceof ComparisonPredicate)
    {
      ComparisonPredicate cp;
      Expression2 left;
      Expression2 right;

      cp = (ComparisonPredicate)arg;
      left = cp.getLeft();
      right = cp.getRight();

      StringBuilder sb;

      sb = new StringBuilder();
      sb.append(nameOf(left)).append("_").append(cp.getOperator()).append("_")
          .append(nameOf(right));

      return sb.toString();
    }
    else if (arg instanceof LogicalCondition)
    {
      LogicalCondition lc;
      Expression2 left;
      Expression2 right;

      lc = (LogicalCondition)arg;
      left = lc.getLeft();
      right = lc.getRight();

      StringBuilder sb;

      sb = new StringBuilder();
      sb.append(nameOf(left)).append("_").append(lc.getOperator()).append("_")
          .append(nameOf(right));

      return sb.toString();
    }
    else if (arg instanceof ColumnExpression && arg.isConstant())
    {
      // A constant is rendered as text, falling back to the null value's text.
      return arg.getConstantValue().toText((String)SqlValue.nullValue().getValue());
    }
    else
    {
      // Unrecognised arguments yield "", which buildName then skips.
      return "";
    }
  }

  // converts the characters of a column name into a name part
  private static String sanitize(String name)
  {
    String clean;

    clean = "";

    for (int i = 0; i < name.length(); i++)
    {
      // Each non-name character is replaced by its escaped form unless the text built so far is
      // already escaped.
      if (!StringUtils.isNameChar(name.charAt(i)) && !StringUtils.isEscaped(clean))
      {
        clean += StringUtils.escapeChar((int)name.charAt(i));
      }
      else
      {
        clean += name.charAt(i);
      }
    }

    return clean;
  }
}
