package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * The spreading step of a PIVOT, the counterpart of UnpivotNode:
 * _@@@PIVOT@@@_(pivot column, value column, IN value...). For each source row it gives one row
 * with a column per IN value, named like it: the column whose name equals the pivot column's value
 * holds the value column's value, the others hold NULL. Grouped by the remaining columns, these
 * rows give the pivoted rows.
 */
class PivotNode extends TableValueFunction
{
  private String pivotColumn;
  private String valueColumn;
  private List<String> outputNames;

  /**
   * Constructs query node with specified function and parent node.
   * @param parameters function to be used.
   * @param parent     node.
   */
  public PivotNode(FunctionExpression parameters, QueryNode parent) {
    super(parameters.getName(), parent);
    initColumns(parameters);
  }

  private void initColumns(FunctionExpression parameters)
  {
    outputNames = new ArrayList<String>();
    for (Expression2 arg : parameters.getArguments()) {
      String name = ((Column)arg).getName();
      if (pivotColumn == null) {
        pivotColumn = name;
      } else if (valueColumn == null) {
        valueColumn = name;
      } else {
        outputNames.add(name);
      }
    }
  }

  @Override
  public void replaceChild(Clause oldClause, Clause newClause) {
    if (newClause != null && outputNames.size() > 0) {
      for (String name : outputNames) {
        // The IN values name output columns, not source columns: they are not children.
        if (QueryUtils.equalsIgnoreCase(newClause.getName(), name)) {
          return;
        }
      }
    }
    super.replaceChild(oldClause, newClause);
  }

  @Override
  protected void parseArguments(QueryContext3 context) throws Exception {}

  @Override
  protected ColumnSpec[] describeColumns() throws Exception {
    List<Clause> children = getChildren();
    if (children.size() < 2 || outputNames.isEmpty()) {
      throw ErrorFactory2.create(new DataSourceException(393217, "Pivot column, value column and pivot values should be specified."));
    }
    // Every output column is typed like the value column.
    ColumnSpec spec = children.get(1).getRange(-1, 0);
    ColumnSpec[] columnSpec = new ColumnSpec[outputNames.size()];
    for (int i = 0; i < columnSpec.length; i++) {
      String name = outputNames.get(i);
      columnSpec[i] = new ColumnSpec(getIndex(), spec.getSchema(), spec.getTable(), getTableName(), getTableName(),
          name, name, spec.getDataType(), spec.getPrecision(), spec.getScale(), spec.getRadix(),
          spec.isUnsigned(), false, true, spec.isSearchable(), spec.isCaseSensitive(),
          spec.isFixedScale(), true, null, null, (java.util.Hashtable) null);
    }
    return columnSpec;
  }

  @Override
  protected ResultSet2 openCursor(Target target) throws Exception {
    RowGroup values = buildRows(target);
    Row pivot = values.getRow(0);
    Row value = values.getRow(1);
    String key = pivot == null || pivot.isNull() ? null : String.valueOf(pivot.getValue());
    Object[] row = new Object[outputNames.size()];
    for (int i = 0; i < row.length; i++) {
      row[i] = key != null && QueryUtils.equalsIgnoreCase(key, outputNames.get(i)) ? value : TypedConstant.NULL;
    }
    ResultSetCursor cursor = new ResultSetCursor(describeColumns(), null);
    cursor.addRow(row);
    return cursor;
  }

  @Override
  protected Row createField(ResultSet2 cursor, int columnIndex) throws Exception {
    return (Row)cursor.getValue(columnIndex);
  }
}
