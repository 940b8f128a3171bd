package LorbeVel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rewrites comparisons between a column and constants using the list of values
 * declared in the column metadata.
 */
public class ValueRangeRewriter extends NestedAggregateVisitor
{
  private final DataSource source;
  private final boolean strict;
  private final ValueComparator comparator;
  private final HashMap<String, ValueSet> entryCache;
  private ProviderContext context;
  private ColumnList<Expression> candidates;

  public ValueRangeRewriter(DataSource source, boolean strict, ProviderContext context)
  {
    this.source = source;
    this.strict = strict;
    this.comparator = new ValueComparator(this.strict);
    this.entryCache = new HashMap<>();
    this.context = context;
  }

  @Override
  protected boolean visit(AbstractDatabaseCatalog expression) throws Exception
  {
    // Candidates and context are scoped per catalog: cleared on entry so columns load fresh for
    // this level, and restored in finally even when the nested visit throws.
    ColumnList savedCandidates = candidates;
    ProviderContext savedContext = context;

    candidates = null;

    // The root catalog keeps the incoming context; only nested catalogs get a child context.
    if (expression != context.getBase())
    {
      context = ProviderContext.withParent(context, expression);
    }

    try
    {
      return super.visit(expression);
    }
    finally
    {
      context = savedContext;
      candidates = savedCandidates;
    }
  }

  @Override
  protected Condition rewriteHaving(Condition condition) throws Exception
  {
    if (!(condition instanceof ComparisonPredicate))
    {
      return condition;
    }

    // Constant predicates are tested before the cast because they are also comparison predicates.
    if (condition instanceof ConstantPredicate)
    {
      return condition;
    }
    else
    {
      ComparisonPredicate comparison = (ComparisonPredicate)condition;
      Expression2 left = comparison.getLeft();
      if (!(left instanceof ColumnRef))
      {
        return condition;
      }

      ColumnRef column = (ColumnRef)left;
      ComparisonOperator operator = comparison.getOperator();
      // Only these operators are rewritten; any other comparison is returned unchanged.
      if (operator != ComparisonOperator.EQUAL
        && operator != ComparisonOperator.NOT_EQUAL
        && operator != ComparisonOperator.BIGGER
        && operator != ComparisonOperator.BIGGER_EQUAL
        && operator != ComparisonOperator.SMALLER
        && operator != ComparisonOperator.SMALLER_EQUAL
        && operator != ComparisonOperator.IN
        && operator != ComparisonOperator.NOT_IN)
      {
        return condition;
      }

      ValueSet valueSet = findEntry(column);
      if (valueSet == null)
      {
        return condition;
      }

      switch (operator)
      {
        case EQUAL:
        case NOT_EQUAL:
          return rewriteEquality(comparison, valueSet);

        case BIGGER:
        case BIGGER_EQUAL:
        case SMALLER:
        case SMALLER_EQUAL:
          return rewriteRange(comparison, valueSet);

        case IN:
        case NOT_IN:
          return rewriteInList(comparison, valueSet);

        default:
          return condition;
      }
    }
  }

  private Condition rewriteEquality(ComparisonPredicate comparison, ValueSet valueSet)
  {
    Value value = extractValue(comparison);
    if (value == null)
    {
      return comparison;
    }

    // Equality passes no used-flags array because coverage only matters for NOT IN.
    MatchResult result = matchValue(value, valueSet.values, null);

    if (result.kind == MatchKind.NO_MATCH)
    {
      // A value outside the declared list makes column <> value true for every non-null row, so it
      // becomes IS NOT NULL; column = value can never hold.
      if (comparison.getOperator() == ComparisonOperator.NOT_EQUAL)
      {
        return toIsNotNull(comparison);
      }
      else
      {
        return ComparisonPredicate.FALSE;
      }
    }

    if (result.kind == MatchKind.MATCH)
    {
      // With a single declared value that matches, column <> value cannot be true for any listed
      // value.
      if (comparison.getOperator() == ComparisonOperator.NOT_EQUAL
        && valueSet.values.length == 1)
      {
        return ComparisonPredicate.FALSE;
      }

      if (shouldReplace(result, value, valueSet.type))
      {
        return withReplacedValue(comparison, (String)result.value.getValue());
      }
    }

    return comparison;
  }

  private Condition rewriteRange(ComparisonPredicate comparison, ValueSet valueSet)
  {
    // Only numeric and date columns get a min and max, so ranges on text columns stay as they are.
    if (!isNumericType(valueSet.type))
    {
      return comparison;
    }

    if (valueSet.minValue == null || valueSet.maxValue == null)
    {
      return comparison;
    }

    Value value = extractValue(comparison);
    if (value == null)
    {
      return comparison;
    }

    ComparisonOperator operator = comparison.getOperator();
    boolean greater = operator == ComparisonOperator.BIGGER
      || operator == ComparisonOperator.BIGGER_EQUAL;
    // For > and >= the maximum is tested, for < and <= the minimum. With values 1,5,9 and x > 9,
    // max 9 compared with 9 is EQUAL, not GREATER, so the predicate becomes FALSE.
    Value range = greater ? valueSet.maxValue : valueSet.minValue;
    ValueComparer.ComparisonResult result = comparator.compareSubs(range, value, -99);

    if (result == ValueComparer.ComparisonResult.NOT_COMPARABLE)
    {
      return comparison;
    }

    return matchesOperator(operator, result) ? comparison : ComparisonPredicate.FALSE;
  }

  private Condition rewriteInList(ComparisonPredicate comparison, ValueSet valueSet)
  {
    if (!(comparison.getRight() instanceof CompositeTask))
    {
      return comparison;
    }

    CompositeTask task = (CompositeTask)comparison.getRight();
    Expression2[] list = task.getSteps();
    ArrayList<Expression2> seconds = new ArrayList<>();
    boolean negated = comparison.getOperator() == ComparisonOperator.NOT_IN;
    // Flags record which declared values appear in a NOT IN list, so a list naming every declared
    // value can become FALSE.
    boolean[] used = negated ? new boolean[valueSet.values.length] : null;

    boolean changed = false;
    boolean conservative = false;

    for (int i = 0; i < list.length; ++i)
    {
      Expression2 expression = list[i];

      if (!(expression instanceof ColumnExpression))
      {
        // Non-constant, non-column or null items keep their place and block the all-covered
        // shortcut, since their value is not known here.
        conservative = true;
        seconds.add(expression);
        continue;
      }

      ColumnExpression constant = (ColumnExpression)expression;
      if (!constant.isConstant())
      {
        conservative = true;
        seconds.add(expression);
        continue;
      }

      Value value = constant.getValue();
      if (value.isNull())
      {
        conservative = true;
        seconds.add(expression);
        continue;
      }

      MatchResult result = matchValue(value, valueSet.values, used);
      if (result.kind == MatchKind.NO_MATCH)
      {
        // A constant outside the declared list is dropped; it cannot change the result of IN or
        // NOT IN.
        changed = true;
        continue;
      }

      if (result.kind == MatchKind.MATCH)
      {
        if (shouldReplace(result, value, valueSet.type))
        {
          expression = withReplacedConstant(constant, (String)result.value.getValue());
          changed = true;
        }
      }
      else if (result.kind == MatchKind.UNKNOWN)
      {
        conservative = true;
      }

      seconds.add(expression);
    }

    // If NOT IN names every declared value and no item was uncertain, no listed row passes. With
    // values A,B and NOT IN (A,B,C), both flags are set and the result is FALSE.
    if (used != null && !conservative)
    {
      boolean all = true;
      for (int i = 0; i < used.length; ++i)
      {
        if (!used[i])
        {
          all = false;
          break;
        }
      }

      if (all)
      {
        return ComparisonPredicate.FALSE;
      }
    }

    if (!changed)
    {
      return comparison;
    }

    // Every item was dropped: IN of nothing is FALSE, and NOT IN of nothing keeps any non-null
    // row.
    if (seconds.size() == 0)
    {
      return negated
        ? toIsNotNull(comparison)
        : ComparisonPredicate.FALSE;
    }

    return new ComparisonPredicate(
      comparison.getLeft(),
      comparison.getOperator(),
      comparison.getQuantifier(),
      new CompositeTask(seconds.toArray(new Expression2[0])),
      comparison.getOptions());
  }

  private ValueSet findEntry(ColumnRef reference) throws Exception
  {
    Expression column = findColumn(reference);
    if (column == null)
    {
      return null;
    }

    String key = buildCacheKey(column, reference.getColumnName());
    if (entryCache.containsKey(key))
    {
      return entryCache.get(key);
    }

    // A null placeholder is stored first, so a failed or unusable lookup is cached and not
    // retried; later calls get null from the cache.
    entryCache.put(key, null);

    ColumnSpec spec = lookupEntry(column, reference);
    if (spec == null)
    {
      return null;
    }

    int type = spec.getDataType();
    boolean special = isSpecialType(type);
    if (!special && !isNumericType(type))
    {
      return null;
    }

    // The info:value entry takes precedence over values; the text is split on commas into the
    // declared list.
    String info = StringUtils.firstNonEmpty(spec.lookup("info:value"), spec.lookup("values"));
    if (StringUtils.isEmpty(info))
    {
      return null;
    }

    String[] parts = StringUtils.split(info, true, ",", true);
    if (parts == null || parts.length == 0)
    {
      return null;
    }

    Value[] values = new Value[parts.length];
    for (int i = 0; i < parts.length; ++i)
    {
      if (special)
      {
        // Text column values stay plain strings; other types are parsed with the date-time format.
        values[i] = new Value(ValueType.STRING, parts[i]);
      }
      else
      {
        values[i] = new Value(type, parts[i], Value.DATE_TIME_FORMAT);
      }
    }

    Value minValue = null;
    Value maxValue = null;

    // Min and max come from a linear scan; one incomparable pair clears both, which switches range
    // rewriting off for this column.
    if (!special)
    {
      minValue = values[0];
      maxValue = minValue;

      for (int i = 1; i < values.length; ++i)
      {
        Value value = values[i];
        ValueComparer.ComparisonResult lower = comparator.compareSubs(value, minValue, -99);
        if (lower == ValueComparer.ComparisonResult.NOT_COMPARABLE)
        {
          minValue = null;
          maxValue = null;
          break;
        }

        ValueComparer.ComparisonResult upper = comparator.compareSubs(value, maxValue, -99);
        if (upper == ValueComparer.ComparisonResult.NOT_COMPARABLE)
        {
          minValue = null;
          maxValue = null;
          break;
        }

        if (lower == ValueComparer.ComparisonResult.LESS)
        {
          minValue = value;
        }

        if (upper == ValueComparer.ComparisonResult.GREATER)
        {
          maxValue = value;
        }
      }
    }

    ValueSet valueSet = new ValueSet(type, values, minValue, maxValue);
    entryCache.put(key, valueSet);
    return valueSet;
  }

  private Expression findColumn(ColumnRef reference) throws Exception
  {
    Expression table = reference.getTable();

    // An unqualified reference resolves only when exactly one candidate column is loaded; a
    // default table that is not usable stops the search.
    if (table == null)
    {
      Expression defaultTable = context.getBase().getSchema();
      if (defaultTable != null && !isUsableColumn(defaultTable))
      {
        return null;
      }

      ColumnList list = loadColumns();
      Expression column = list.size() == 1
        ? (Expression)list.get(0)
        : null;

      return isUsableColumn(column) ? column : null;
    }

    String suffix = table.getSuffix();
    String prefix = table.getPrefix();
    String name = table.getName();

    if (!StringUtils.isEmpty(suffix) || !StringUtils.isEmpty(prefix))
    {
      Expression candidate = null;

      for (Expression column : loadColumns())
      {
        if (!StringUtils.equalsIgnoreCase(name, column.getName()))
        {
          continue;
        }

        if (!StringUtils.isEmpty(suffix)
          && !StringUtils.equalsIgnoreCase(suffix, column.getSuffix()))
        {
          continue;
        }

        if (!StringUtils.isEmpty(prefix)
          && !StringUtils.equalsIgnoreCase(prefix, column.getPrefix()))
        {
          continue;
        }

        // A second match makes the reference ambiguous, so no column is returned.
        if (candidate != null)
        {
          return null;
        }

        candidate = column;
      }

      return isUsableColumn(candidate) ? candidate : null;
    }

    String alias = table.getAlias();
    // Without prefix or suffix the alias wins over the name when both are set.
    table = findTable(StringUtils.firstNonEmpty(alias, name));
    return isUsableColumn(table) ? table : null;
  }

  private ColumnList<Expression> loadColumns() throws Exception
  {
    if (candidates == null)
    {
      // The tables of the FROM clause of the statement being visited, in order.
      candidates = new ColumnList<Expression>();
      for (Expression from = context.getBase().getSchema(); from != null;
        from = from.getPredicate() == null ? null : from.getPredicate().getTable())
      {
        candidates.add(from);
      }
    }

    return candidates;
  }

  /** The FROM table whose alias, or name when it has none, is the given name. */
  private Expression findTable(String name) throws Exception
  {
    for (Expression table : loadColumns())
    {
      if (StringUtils.equalsIgnoreCase(name, StringUtils.firstNonEmpty(table.getAlias(), table.getName())))
      {
        return table;
      }
    }

    return null;
  }

  /** Whether the name is that of a WITH query of the visited statement or of one containing it. */
  private static boolean isWithQuery(String name, ProviderContext scope)
  {
    for (; scope != null; scope = scope.getParent())
    {
      ColumnList<VisitableEntry> entries = scope.getBase().getFilters();
      for (int i = 0; entries != null && i < entries.size(); i++)
      {
        if (StringUtils.equalsIgnoreCase(name, entries.get(i).getName()))
        {
          return true;
        }
      }
    }

    return false;
  }

  private boolean isUsableColumn(Expression column)
  {
    if (column == null
      || column.hasSubQuery()
      || column.hasParent()
      || column.hasNamespace()
      || column.isAnonymous())
    {
      return false;
    }

    if (StringUtils.isEmpty(column.getName()))
    {
      return false;
    }

    if (!StringUtils.isEmpty(column.getPrefix())
      || !StringUtils.isEmpty(column.getSuffix()))
    {
      return true;
    }

    // Unqualified names are usable only when they name no WITH query in scope.
    return !isWithQuery(column.getName(), context);
  }

  private ColumnSpec lookupEntry(Expression table, ColumnRef reference) throws Exception
  {
    if (source == null)
    {
      return null;
    }

    ColumnSpec[] list = source.findColumns(table.getPrefix(), table.getSuffix(), table.getName());
    if (list == null)
    {
      return null;
    }

    ColumnSpec result = null;
    for (int i = 0; i < list.length; ++i)
    {
      ColumnSpec spec = list[i];
      if (spec == null)
      {
        continue;
      }

      // The first spec whose column name matches without regard to case is taken.
      if (StringUtils.equalsIgnoreCase(reference.getColumnName(), spec.getColumn()))
      {
        result = spec;
        break;
      }
    }

    return result;
  }

  private MatchResult matchValue(Value value, Value[] list, boolean[] used)
  {
    boolean unknown = false;
    Value exact = null;
    int count = 0;

    for (int i = 0; i < list.length; ++i)
    {
      Value candidate = list[i];
      ValueComparer.ComparisonResult result = comparator.compareSubs(candidate, value, -99);

      if (result == ValueComparer.ComparisonResult.EQUAL)
      {
        if (used != null)
        {
          used[i] = true;
        }

        ++count;
        exact = candidate;
      }
      else if (result == ValueComparer.ComparisonResult.NOT_COMPARABLE)
      {
        unknown = true;
      }
    }

    // Several equal entries give a match with no single value, so nothing is replaced. Any equal
    // entry outranks incomparable ones; UNKNOWN is returned only when nothing equalled.
    if (count == 1)
    {
      return new MatchResult(MatchKind.MATCH, exact);
    }

    if (count > 1)
    {
      return new MatchResult(MatchKind.MATCH, null);
    }

    if (unknown)
    {
      return new MatchResult(MatchKind.UNKNOWN, null);
    }

    return new MatchResult(MatchKind.NO_MATCH, null);
  }

  private Value extractValue(ComparisonPredicate comparison)
  {
    Expression2 right = comparison.getRight();
    if (!(right instanceof ColumnExpression))
    {
      return null;
    }

    ColumnExpression constant = (ColumnExpression)right;
    if (!constant.isConstant())
    {
      return null;
    }

    Value value = constant.getValue();
    return value.isNull() ? null : value;
  }

  private boolean shouldReplace(MatchResult result, Value value, int type)
  {
    // A string constant is replaced by the declared spelling only in non-strict mode for text
    // columns, and only when the two strings differ, as with a case-only difference.
    return !strict
      && isSpecialType(type)
      && value.getValueType() == ValueType.STRING
      && result.value != null
      && !StringUtils.equals(value.getString((String)null), (String)result.value.getValue());
  }

  private ComparisonPredicate withReplacedValue(ComparisonPredicate comparison, String value)
  {
    ColumnExpression constant = (ColumnExpression)comparison.getRight();
    return new ComparisonPredicate(
      comparison.getLeft(),
      comparison.getOperator(),
      comparison.getQuantifier(),
      withReplacedConstant(constant, value),
      comparison.getOptions());
  }

  private ColumnExpression withReplacedConstant(ColumnExpression constant, String value)
  {
    Value previous = constant.getValue();
    Value expression = new Value(previous.getValueType(), value, previous.getLocale());
    // The new constant keeps the old value type and locale; only its text changes.
    return new ColumnExpression((String) null, expression);
  }

  private ComparisonPredicate toIsNotNull(ComparisonPredicate comparison)
  {
    return new ComparisonPredicate(comparison.getLeft(), ComparisonOperator.IS_NOT, ColumnExpression.nullLiteral());
  }

  private boolean matchesOperator(ComparisonOperator operator, ValueComparer.ComparisonResult result)
  {
    switch (operator)
    {
      case BIGGER:
        return result == ValueComparer.ComparisonResult.GREATER;

      case BIGGER_EQUAL:
        return result == ValueComparer.ComparisonResult.GREATER || result == ValueComparer.ComparisonResult.EQUAL;

      case SMALLER:
        return result == ValueComparer.ComparisonResult.LESS;

      case SMALLER_EQUAL:
        return result == ValueComparer.ComparisonResult.LESS || result == ValueComparer.ComparisonResult.EQUAL;

      default:
        return false;
    }
  }

  private static boolean isSpecialType(int type)
  {
    return type == java.sql.Types.CHAR
      || type == java.sql.Types.VARCHAR
      || type == java.sql.Types.LONGVARCHAR;
  }

  private static boolean isDateType(int type)
  {
    return type == java.sql.Types.DATE
      || type == java.sql.Types.TIME
      || type == java.sql.Types.TIMESTAMP;
  }

  private static boolean isNumericType(int type)
  {
    return type == java.sql.Types.TINYINT
      || type == java.sql.Types.INTEGER
      || type == java.sql.Types.SMALLINT
      || type == java.sql.Types.BIGINT
      || type == java.sql.Types.DECIMAL
      || type == java.sql.Types.NUMERIC
      || isDateType(type);
  }

  private static String buildCacheKey(Expression table, String column)
  {
    // Parts are joined with a NUL separator, so different splits of the same characters give
    // different keys.
    String result = StringUtils.join(
      "\0",
      new String[]
      {
        table.getPrefix(),
        table.getSuffix(),
        table.getName(),
        column
      },
      "");
    return StringUtils.normalize(result);
  }

  enum MatchKind
  {
    MATCH,
    NO_MATCH,
    UNKNOWN;
  }

  static class MatchResult
  {
    public final MatchKind kind;
    public final Value value;

    public MatchResult(MatchKind kind, Value value)
    {
      this.kind = kind;
      this.value = value;
    }
  }

  static class ValueSet
  {
    public final int type;
    public final Value[] values;
    public final Value minValue;
    public final Value maxValue;

    public ValueSet(int type, Value[] values, Value minValue, Value maxValue)
    {
      this.type = type;
      this.values = values;
      this.minValue = minValue;
      this.maxValue = maxValue;
    }
  }

  static class ValueComparator extends ValueComparer
  {
    public ValueComparator(boolean caseSensitive)
    {
      this.stringCompare = true;
      this.numericCompare = true;
      this.binaryCompare = true;
      this.caseSensitive = caseSensitive;
    }

    @Override()
    public int inferType(Value left, Value right)
    {
      // Two strings compare as VARCHAR; a string against a date takes the date type, so the string
      // is read as a date.
      if (left.getValueType() == ValueType.STRING && right.getValueType() == ValueType.STRING)
      {
        return java.sql.Types.VARCHAR;
      }

      if (left.getValueType() == ValueType.STRING && isDateType(right.getType()))
      {
        return right.getType();
      }

      if (right.getValueType() == ValueType.STRING && isDateType(left.getType()))
      {
        return left.getType();
      }

      return super.inferType(left, right);
    }

    @Override()
    public boolean compare(
      ComparisonPredicate target,
      ComparisonPredicate source,
      int type,
      BoolOp op)
    {
      // Predicate-to-predicate comparison always reports false here.
      return false;
    }
  }
}
