package LorbeVel;

import java.sql.Types;
import java.util.Hashtable;

/**
 * Rewrites comparisons of DATE columns against literal values:
 * <code>col &lt;= d</code> becomes <code>col &lt; d + 1 day</code> and
 * <code>col &gt; d</code> becomes <code>col &gt;= d + 1 day</code>.
 */
public final class TimeSpanRewriter extends ExpressionRewriter {
  private SettingsProvider2 schemaProvider;
  private Hashtable<String, ColumnArrayMetadata> schemaCache;

  public TimeSpanRewriter(SettingsProvider2 schemaProvider) {
    this.schemaProvider = schemaProvider;
    schemaCache = null;
  }

  @Override
  protected Column rewriteExpression(Column expression) throws Exception {
    // Bound constants are rewrapped to a fresh WrappedValue only when rewriting the
    // bound query changed it.
    if (expression instanceof ConstantExpression) {
      final WrappedValue wValue = (WrappedValue) expression.getValueExpression();
      AbstractLoadStatement boundValue = wValue.getWrapped();
      if (rewriteQueryBody(boundValue))
        return new ConstantExpression(expression.getAlias(), expression.hasAlias(), new WrappedValue(boundValue));
      return expression;
    }

    return super.rewriteExpression(expression);
  }

  @Override
  protected Condition rewriteCondition(Condition condition) throws Exception {
    if (condition instanceof ComparisonPredicate) {
      final ComparisonPredicate comparePred = (ComparisonPredicate) condition;
      final Expression2 expr1 = comparePred.getLeft();
      final Expression2 expr2 = comparePred.getRight();

      if (expr1 instanceof ColumnRef && expr2 instanceof ColumnExpression) {
        final Column expr = (Column) expr1;
        // Metadata is loaded lazily on the first DATE candidate and reused for later conditions.
        if (schemaCache == null)
          schemaCache = schemaProvider.getColumnMetadata(currentNode);

        final TableName table = currentNode.findSchema(expr.getTable() == null ? null : expr.getTable().getName());
        // Tables without metadata, or non-DATE columns, are left untouched.
        final ColumnArrayMetadata md = schemaCache.get(table.getName().toLowerCase());
        if (md == null)
          return super.rewriteCondition(condition);

        final int fidx = md.findColumn(expr.getColumnName(), expr.getAlias());
        if (fidx == -1 || md.getColumn(expr.getColumnName()).getSqlType() != Types.DATE)
          return super.rewriteCondition(condition);

        final ColumnExpression expr3 = (ColumnExpression) expr2;
        final ComparisonOperator compOp = comparePred.getOperator();
        if (compOp == ComparisonOperator.SMALLER_EQUAL || compOp == ComparisonOperator.BIGGER) {
          ColumnExpression righthand = null;
          final int type = expr3.getSqlType();

          // String literals are parsed as dates; date and timestamp literals are used directly.
          // Other types produce no rewrite.
          if (type == Types.VARCHAR) {
            DateTimeValue dt = DateTimeValue.parseDate(expr3.getText(), false);
            dt.addDays(1);
            // Truncating to year/month/day drops any time part, e.g. 2020-01-05 10:00 plus 1 day
            // gives 2020-01-06.
            DateTimeValue dt2 = new DateTimeValue(dt.getYear(), dt.getMonth(), dt.getDay());
            righthand = new ColumnExpression(
              ValueType.STRING, dt2.toString());
          }
          else if (type == Types.DATE || type == Types.TIMESTAMP) {
            DateTimeValue dt = expr3.getValue().getDateTime((DateTimeValue) null);
            // This moves the literal's own value forward in place.
            dt.addDays(1);
            DateTimeValue dt2 = new DateTimeValue(dt.getYear(), dt.getMonth(), dt.getDay());
            righthand = new ColumnExpression(
              new Value(
                expr3.getSqlType(), dt2, SqlValue.DATE_TIME_FORMAT));
          }

          if (righthand != null) {
            /* Compare against the start of the following day. */
            if (compOp == ComparisonOperator.BIGGER)
              condition = new ComparisonPredicate(expr1, ComparisonOperator.BIGGER_EQUAL, righthand);
            else
              condition = new ComparisonPredicate(expr1, ComparisonOperator.SMALLER, righthand);
          }
        }
      }
    }
    return super.rewriteCondition(condition);
  }
}
