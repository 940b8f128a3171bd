package LorbeVel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

class SysOptionsTable extends TableBase {

  public SysOptionsTable() {
    super("sys_options");
  }


  @Override
  public void initColumns() throws Exception {

    // Set up the table and columns
    columns = new ColumnSpec[2];
    columns[0] = createColumn(0, "Name", 255);
    // Column order matters: buildRow puts the name in index 0 and the value in index 1.
    columns[1] = createColumn(1, "Value", 2000);

    super.initColumns();
  }


  @Override
  public List<Parameters> getRows(Connection3 connection,
                                  ErrorReporting errorReporting,
                                  AbstractLoadStatement queryNode,
                                  ParamList paramList)
      throws Exception {

    // build the set of rows from the option values
    List<Parameters> result = buildOptionRows(((ContextWrapper) connection).getSchemaAccess());

    // attempt to filter the encoded rows
    Condition condition = queryNode.getParameters();
    // Only a single comparison filter is applied here; other filter shapes return every row.
    if (condition instanceof Condition2 == false) {
      return result;
    }

    // if there was a filter, try to handle the filter
    Condition2 predicate = (Condition2) condition;
    // Filtering needs a column on the left plus an operator and a right-hand value; otherwise all
    // rows are returned.
    if (predicate.getLeft() instanceof ColumnRef &&
        predicate.getOperator() != null &&
        predicate.getRight() != null) {

      String column = predicate.getColumnName();
      String operator = predicate.getOperator() == ComparisonOperator.EQUAL ? "=" : predicate.getOperator().name();
      String value = predicate.getRight().getValue().asString((String) null);
      return filterRows(column, operator, value, result);
    }

    // lastly, if nothing was filtered, return all of the rows un-filtered
    return result;
  }

  /**
   * Applies a filter to the set of rows.
   */
  private static List<Parameters> filterRows(String column, String operator,
                                             String value, List<Parameters> rows)
    throws ODataException {

    List<Parameters> filteredSet = new ArrayList<Parameters>();

    // attempt to filter only on the option name
    for (Parameters item : rows) {

      // get a ref to the specified cell so it can be filtered
      String filterValue = item.getValue(column);
      // Rows lacking the filtered column are dropped, not kept.
      if (filterValue == null) {
        continue;
      }

      // apply the operator to the current row to filter the data
      boolean matches = false;
      // Only LIKE and = are applied; any other operator matches no rows, so the result is empty.
      if (operator.equalsIgnoreCase("LIKE")) {
        matches = GlobMatcher.matches(filterValue, StringUtils.likeToPattern(value));
      } else if (operator.equals("=")) {
        // Equality ignores case, so a filter on "MAXROWS" matches a row named "MaxRows".
        matches = filterValue.equalsIgnoreCase(value);
      }

      if (matches) {
        filteredSet.add(item);
      }
    }

    return filteredSet;
  }


  /**
   * Builds a row of items from the given data.
   */
  private Parameters buildRow(HashMap columns, String name, String value)
    throws Exception {

    Vector dataset = new Vector(columns.size());
    // The vector is sized to the column count so set(0) and set(1) do not throw.
    dataset.setSize(columns.size());
    dataset.set(0, name);
    dataset.set(1, value);

    return new FeedItemWrapper(new AttributeItem("",
        new RsbItem(false, columns, dataset, null)), true);
  }


  private List<Parameters> buildOptionRows(SchemaAccess access) throws Exception {

    ArrayList<Parameters> result = new ArrayList<Parameters>();
    HashMap columns = buildColumnIndex(selectColumns(this.columns, null));

    ConnectionProperty2[] cols = ConnectionProperty2.values();
    if (cols != null) {
      for (int i = 0; i < cols.length; i++) {
        ConnectionProperty2 prop = cols[i];

        Object obj = access.getSetting(prop);

        // Options with no value are left out of the table.
        if (obj == null) {
          continue;
        }

        // if the object is a recognized primitive we could stringify and add
        // it to the table as a row
        if (obj instanceof String ||
            obj instanceof Boolean ||
            obj instanceof Integer) {
          result.add(buildRow(columns, prop.name(), obj.toString()));
        }

        // if the object is an array, build a string from it's contents and
        // add it to the result set
        else if (obj instanceof String[]) {
          // String arrays are joined with commas, so {"a","b"} becomes "a,b"; other object types
          // are skipped.
          StringBuffer sb = new StringBuffer();
          String[] objArray = (String[]) obj;
          for (int j = 0; j < objArray.length; j++) {
            if (j != 0) {
              sb.append(",");
            }
            sb.append(objArray[j]);
          }
          result.add(buildRow(columns, prop.name(), sb.toString()));
        }
      }
    }

    return result;
  }
}
