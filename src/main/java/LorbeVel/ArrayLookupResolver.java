package LorbeVel;

public class ArrayLookupResolver extends ExpressionResolver {

  private ColumnSpec[] results;

  private ColumnList<Column> keys;

  public ArrayLookupResolver(ColumnList<Column> keys, ColumnSpec[] results) {
    this.keys = keys;
    this.results = results;
  }

  /**
   * Maps a column to the result at the same index in keys; an unknown column yields null. keys and
   * results must line up.
   */
  @Override
  public ColumnSpec resolve(Expression table,
      Column column) throws Exception {
    int idx = keys.indexOf(column);
    if (idx > -1) {
      return results[idx];
    }
    return null;
  }

}
