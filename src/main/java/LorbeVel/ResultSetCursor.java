package LorbeVel;

import java.util.ArrayList;

/**
 * Position starts at -1, before the first row. Reading a value before next() succeeds throws.
 */
class ResultSetCursor implements CacheResultSet {
  private ArrayList<Object[]> rows = new ArrayList<Object[]>();
  private int position = -1;
  private ColumnSpec[] columns;
  private ConverterRegistry converters;

  private int updateCount = -1;

  public ResultSetCursor(ColumnSpec[] columns, ConverterRegistry converters) {
    this.columns = columns;
    this.converters = converters;
  }

  /** The result of a statement that returns no rows: its update count (-1 when unknown). */
  public ResultSetCursor(int updateCount, ConverterRegistry converters) {
    this(new ColumnSpec[0], converters);
    this.updateCount = updateCount;
  }

  @Override
  public int getUpdateCount() throws Exception {
    return this.updateCount;
  }

  public void addRow(Object[] row) {
    this.rows.add(row);
  }

  @Override
  public int getRowCount() throws Exception {
    return this.rows.size();
  }

  /**
   * From -1, this moves to -2. Only position 0 is stopped.
   */
  public boolean previous() throws Exception {
    if (position == 0) {
      return false;
    }
    position--;
    return true;
  }

  public boolean next() throws Exception {
    if (position == (rows.size() - 1)) {
      return false;
    }
    position++;
    return true;
  }

  public boolean isValidRow(int rowIndex) throws Exception {
    // The current row itself is excluded; only rows before the position count as valid.
    return rowIndex >= 0 && rowIndex < position;
  }

  public void clear() throws Exception {
    position = -1;
    rows = new ArrayList<Object[]>();
  }

  public ColumnSpec[] getColumns() throws Exception {
    return columns;
  }

  /** The value of the column in the current row as it was added. */
  @Override
  public Object getValue(int ordinal) throws Exception {
    return getRaw(ordinal);
  }

  public Object getRaw(int ordinal) throws Exception {
    return rows.get(position)[ordinal];
  }

  @Override
  public void setResultHandler(ResultHandler handler) {
  }

  @Override
  public Object getValue(int ordinal, int outputType) throws Exception {
    Object value = rows.get(position)[ordinal];
    if (value == null) {
      return value;
    }
    // When the requested type differs, the value is converted from its string form, using the
    // column radix.
    if (outputType != columns[ordinal].getDataType()) {
      int radix = columns[ordinal].getRadix();
      return converters.convertValue((Object)String.valueOf(value),
                                     outputType, radix);
    }
    return value;
  }

  @Override
  public int getColumnCount() {
    return columns.length;
  }

  /**
   * -1 is returned because the total count is not reported.
   */
  public int getTotalCount() throws Exception {
    return -1;
  }
}
