package LorbeVel;

import java.util.ArrayList;
import java.util.List;

class UnpivotNode extends TableValueFunction
{
  private List<String> valueColumns;
  private List<String> outputNames;
  private int maxValueLength = 0;

  /**
   * Constructs query node with specified function and parent node.
   * @param parameters function to be used.
   * @param parent     node.
   */
  public UnpivotNode(FunctionExpression parameters, QueryNode parent) {
    super(parameters.getName(), parent);
    initColumns(parameters);
  }

  private void initColumns(FunctionExpression parameters)
  {
    valueColumns = new ArrayList<String>();
    outputNames = new ArrayList<String>();
    for (Expression2 arg : parameters.getArguments()) {
      if (outputNames.size() < 2) {
        outputNames.add(((Column)arg).getName());
      } else {
        String name = ((Column)arg).getName();
        if (name.length() > maxValueLength) {
          maxValueLength = name.length();
        }
        valueColumns.add(name);
      }
    }
  }

  @Override
  public void replaceChild(Clause oldClause, Clause newClause) {
    if (newClause != null && (QueryUtils.equalsIgnoreCase(newClause.getName(), outputNames.get(0)) || QueryUtils.equalsIgnoreCase(newClause.getName(), outputNames.get(1)))) {
      //----------------------------------------------------------
      // Clauses named like an unpivot output column are not replaced.
      //----------------------------------------------------------
      return;
    }
    super.replaceChild(oldClause, newClause);
  }

  @Override
  protected void parseArguments(QueryContext3 context) throws Exception {}

  @Override
  protected ColumnSpec[] describeColumns() throws Exception {
    QueryNode[] queryNodes = getChildren().toArray(new QueryNode[0]);
    if (queryNodes == null || queryNodes.length == 0) {
      throw ErrorFactory2.create(new DataSourceException(393217, "Unpivot columns should be specified."));
    }
    ColumnSpec[] columnSpec = null;
    int dataType = Integer.MAX_VALUE;
    for (QueryNode target : queryNodes) {
      int offset = 0;
      for (QueryNode query : target.getSubqueries()) {
        ColumnSpec spec = query.getRange(query.getOffset(), offset);
        if (columnSpec == null) {
          dataType = spec.getDataType();
          columnSpec = new ColumnSpec[2];
          columnSpec[0] = new ColumnSpec(getIndex(), spec.getSchema(), spec.getTable(), getTableName(), getTableName(),
              outputNames.get(0), outputNames.get(0), spec.getDataType(), spec.getPrecision(), spec.getScale(), spec.getRadix(),
              spec.isUnsigned(), spec.isAutoIncrement(), spec.isNullable(), spec.isSearchable(), spec.isCaseSensitive(),
              spec.isFixedScale(), spec.isReadOnly(), spec.getDefaultValue(), null, (java.util.Hashtable) null);
          columnSpec[1] = new ColumnSpec(getIndex(), "", "", getTableName(), getTableName(), outputNames.get(1), outputNames.get(1),
              12, 0, maxValueLength, 0, 0, false, false, false, true, true, false, false, null, null, (java.util.Hashtable) null);
        } else if (spec.getDataType() != dataType) {
          throw ErrorFactory2.create(new DataSourceException(393217, "Incomparable type of unpivot columns."));
        }
        offset++;
      }
    }
    return columnSpec;
  }

  @Override
  protected ResultSet2 openCursor(Target target) throws Exception {
    return new UnpivotResultSet(valueColumns, buildRows(target), getMaxRows());
  }

  @Override
  protected Row createField(ResultSet2 cursor, int rowIndex) throws Exception {
    return (Row)cursor.getValue(rowIndex);
  }
}
