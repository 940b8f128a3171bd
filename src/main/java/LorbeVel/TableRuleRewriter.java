package LorbeVel;

public class TableRuleRewriter extends SqlTreeTransformer
{
  private DataSource source;

  public TableRuleRewriter(DataSource source)
  {
    this.source = source;
  }

  @Override
  protected Condition rewriteCondition(Condition condition) throws Exception {
    if (condition instanceof ComparisonPredicate) {
      ComparisonPredicate predicate = (ComparisonPredicate) condition;
      if ((predicate.getOperator() == ComparisonOperator.IS) && (predicate.getRight().getValue().isNull()) && (predicate.getLeft() instanceof ColumnRef)) {
        ColumnRef ref = (ColumnRef) predicate.getLeft();
        if (isRestrictedMatch(ref)) {
          return ComparisonPredicate.ALWAYS_FALSE;
        }
      }
      return condition;
    }
    return super.rewriteCondition(condition);
  }

  /**
   * Checks the column's own table first, then the current query table. When the column's table is
   * the query table itself, that table has already been checked, so the result is false.
   */
  private boolean isRestrictedMatch(ColumnRef ref) {
    boolean restricted = false;
    String column = ref.getColumnName();

    Expression disjunctMatchable = ref.getTable();
    if (isListedRestricted(disjunctMatchable, column)) {
      restricted = true;
    }
    else {
      Expression queryTable = currentNode == null ? null : currentNode.getSchema();
      if (queryTable != null) {
        if ((disjunctMatchable != null) && 
          (StringUtils.isEqual(queryTable.getPrefix(), disjunctMatchable
          .getPrefix())) && 
          (StringUtils.isEqual(queryTable.getSuffix(), disjunctMatchable
          .getSuffix())) && 
          (StringUtils.isEqual(queryTable.getName(), disjunctMatchable
          .getName())))
        {
          return false;
        }

        if (isListedRestricted(queryTable, column))
          restricted = true;
      }
    }
    return restricted;
  }

  /**
   * A lookup failure is treated as "not restricted". Only the first column whose name matches is
   * considered.
   */
  private boolean isListedRestricted(Expression disjunctMatchable, String column)
  {
    if ((disjunctMatchable != null) && (disjunctMatchable.isSimple())) {
      ColumnSpec[] columns = null;
      try {
        columns = this.source.getColumns(disjunctMatchable
          .getPrefix(), disjunctMatchable
          .getSuffix(), disjunctMatchable
          .getName());
      } catch (Exception e) {
      }
      if ((columns != null) && (columns.length > 0)) {
        for (int j = 0; j < columns.length; j++) {
          if (StringUtils.isEqual(column, columns[j].getColumn())) {
            if ((!columns[j].isFixedScale()) || (columns[j].isSearchable())) {
              break;
            }

            return true;
          }
        }
      }

    }

    return false;
  }
}
