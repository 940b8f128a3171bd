package LorbeVel;

public class QueryUtils {
  /**
   * Null sorts before any non-null string, and two nulls compare equal.
   */
  public static int compareIgnoreCase(String a, String b) {
    return
      a == null ?
        (b == null ? 0 : -1) :
        (b == null? 1 : String.CASE_INSENSITIVE_ORDER.compare(a, b));
  }

  public static int compareCaseSensitive(String a, String b) {
    return
      a == null ?
        (b == null ? 0 : -1) :
        (b == null ?  1 : a.compareTo(b));
  }
  public static boolean equalsIgnoreCase(String a, String b) {
    return compareIgnoreCase( a, b) == 0;
  }
  public static boolean isEmpty(String s) {
    return s == null || s.length() == 0;
  }


  public static boolean isNotSpecialNode(TableName model) {
    return !model.hasSubQuery() && !model.hasParent();
  }

  /**
   * The match is case-insensitive by default.
   */
  public static boolean containsValue(String[] options, String value) {
    return containsValueMatch(options, value, true);
  }

  public static boolean containsValueMatch(
      String[] options,
      String value,
      boolean ignoreCase) {
    // A null array or a null value never matches. A null item matches nothing when the match is
    // case-sensitive.
    if(options == null || value == null) {
      return false;
    }

    boolean found = false;

    for (String item : options) {
      boolean match = ignoreCase && QueryUtils.equalsIgnoreCase(item, value) ||
        (!ignoreCase && (item != null && item.equals(value)));
      if (match) {
        found = true;
        break;
      }
    }
    return found;
  }

  public static boolean isPseudoColumn(ColumnSpec spec) {
    // A column counts as a pseudo column when either flag equals "true", ignoring case.
    return spec != null && (
            equalsIgnoreCase(spec.lookup("IsPseudoColumn"), "true") ||
            equalsIgnoreCase(spec.lookup("IsVirtualPseudoColumn"), "true"));
  }
  /**
  * Throws an error indicating that the specified clause is not supported when
  the specified column is an analytic dimension not included in the select and thus it cannot
  be evaluated.
  * @param col referenced column
  * @param curCtx current pushdown context
  * @param clause clause that references the column
  */
  public static void checkClauseSupported(Column col, QueryPushdown curCtx, ClauseType clause) throws Exception {
    Node q = curCtx.getQuery();

    // A column without its own table falls back to the query's schema.
    TableName m = col.getTable() == null ? q.getSchema() : col.getTable();

    if (isAnalyticDimension(col.getColumnName(), m, curCtx.getSettings())) {
      throw unsupportedClauseError(m, col, clause);
    }
  }

  public static String clauseName(ClauseType clause) {
    // A clause type not listed below yields an empty name.
    String clauseName = "";

    switch (clause) {
    case None:
      clauseName = "None";
      break;
    case Full:
      clauseName = "Full";
      break;
    case SelectListItem:
      clauseName = "SelectListItem";
      break;
    case Where:
      clauseName = "Where";
      break;
    case Join:
      clauseName = "Join";
      break;
    case Grouping:
      clauseName = "Grouping";
      break;
    case Having:
      clauseName = "Having";
      break;
    case OrderBy:
      clauseName = "OrderBy";
      break;
    case Limit:
      clauseName = "Limit";
      break;
    case Offset:
      clauseName = "Offset";
      break;
    case SubSelect:
      clauseName = "SubSelect";
      break;
    case NoTableSelectListItem:
      clauseName = "NoTableSelectListItem";
      break;
    case Union:
      clauseName = "Union";
      break;
    }
    return clauseName;
  }

  public static HttpException unsupportedClauseError(TableName model, Column col, ClauseType clause) {
    return unsupportedClauseMessage(model, col, QueryUtils.clauseName(clause));
  }

  public static HttpException unsupportedClauseMessage(TableName model, Column col, String clauseName) {
    // Both error methods use the same code 393220, and only the wording of the message differs.
    String tableName = tableNameOf(model);
    return ErrorFactory2.wrap(
      new DataSourceException.Builder()
      .category(ErrorCategory.SQL)
      .code(393220)
      .withMessage(
        "The query cannot be supported because the {0} clause references column " +
        "'{1}' in table '{2}', which is an analytic dimension not included in " +
        "the SELECT projection. Evaluating this clause client-side would require " +
        "adding the dimension to the projection, which changes the granularity of " +
        "the result set returned by the server. To resolve this, either include " +
        "'{3}' in the SELECT list or remove the {4} clause that references it.",
        clauseName, col.getColumnName(), tableName, col.getColumnName(), clauseName)
      .build()
    );
  }

  public static HttpException unsupportedSubqueryError(TableName model, Column col) {
    String tableName = tableNameOf(model);
    return ErrorFactory2.wrap(
      new DataSourceException.Builder()
      .category(ErrorCategory.SQL)
      .code(393220)
      .withMessage(
        "The query cannot be supported because a correlated subquery clause " +
        "references column '{0}' in table '{1}', which is an analytic dimension not included in " +
        "the SELECT projection. Evaluating this clause client-side would require " +
        "adding the dimension to the projection, which changes the granularity of " +
        "the result set returned by the server. To resolve this, either include " +
        "'{2}' in the SELECT list or remove the correlated subquery clause that references it.",
        col.getColumnName(), tableName, col.getColumnName())
      .build()
    );
  }

  /**
  * Returns the table name as formatted by the default database.
  * Falls back to the simple name if that fails.
  */
  private static String tableNameOf(TableName model) {
    try {
      return Database.createDefault().buildValueSql(model);
    } catch (Exception ex) {
      return model.getName();
    }
  }

  /**
  * Returns if a column is an analytic dimension that cannot be evaluated.
  * @param col column name
  * @param model table of the column
  * @param settings provider of the column metadata
  * @return true if the column is marked as an analytic dimension
  */
  public static boolean isAnalyticDimension(String col, TableName model, SettingsProvider2 settings) {
    boolean isDimension = false;

    // Anonymous or namespaced tables are never treated as dimensions.
    if (model != null && !model.isAnonymous() && !model.hasNamespace()) {
      ColumnSpec colSpec = null;

      try {
        ColumnSpec[] cols = settings.getColumns(model.getPrefix(), model.getSuffix(), model.getName());
        if (cols == null) {
          return false;
        }

        colSpec = new ColumnArrayMetadata(cols).lookup(col);
        if (colSpec == null) {
          return false;
        }
      } catch (Exception ex) {
      }

      // A missing or unparsable flag defaults to false.
      isDimension = colSpec != null && StringUtils.toBoolean(colSpec.lookup("other:analyticDimension"),false);
    }
    return isDimension;
  }

  /**
   * A copy of the query whose FROM table is named without catalog and schema, the way the base
   * schema names its own (metadata) tables.
   */
  public static ExprParser adaptToSchema(ExprParser query, Connection2 connection) {
    ExprParser copy = (ExprParser) query.clone();
    SelectNode tree = copy.getTree();
    Expression table = tree == null ? null : tree.getSchema();
    if (table != null)
      tree.setSchema(Expression.builderFrom(table).setPrefix(null).setSuffix(null).build());
    return copy;
  }

  /** The query with each select column given the column info of the result column at its position. */
  public static ExprParser bindResult(ExprParser query, ResultSet2 result) throws Exception {
    ColumnSpec[] specs = result.getColumns();
    ColumnList<Column> columns = query.getTree().getColumns();
    for (int i = 0; i < columns.size() && i < specs.length; i++)
      columns.get(i).setInfo(new ColumnInfo(specs[i]));
    return query;
  }
}
