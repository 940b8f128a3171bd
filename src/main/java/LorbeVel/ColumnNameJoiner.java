package LorbeVel;

/**
 * Joins selected column names into a comma separated string.
 * 
 */
public class ColumnNameJoiner {
  /**
   * Join the names of the matching columns.
   * 
   * @param table
   *        the table node
   * @return column names
   * @throws ODataException
   */
  public String joinNames(Node table) throws ODataException {
    // Only columns that are wildcards, or that have an expression with no name, are collected. Any
    // other table type yields an empty string.
    StringBuffer columns = new StringBuffer(200);
    if (table instanceof SubqueryTable) {
      for (Column col : ((SubqueryTable) table).getItems()) {
        boolean excl = false;
        if (col.isWildcard()) {
          excl = true;
        }
        else if (col.hasExpression()) {
          // The cast assumes every column expression is a ColumnExpression. Any other type throws
          // ClassCastException.
          ColumnExpression cf = (ColumnExpression) col.getExpression();
          if (cf == null || cf.getName() == null) {
            excl = true;
          }
        }

        // The comma is added only before the second and later names, so there is no leading
        // separator.
        if (excl) {
          if (columns.length() > 0) {
            columns.append(",");
          }

          columns.append(col.getName());
        }
      }
    }

    return columns.toString();
  }

}
