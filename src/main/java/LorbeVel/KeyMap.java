package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps the columns of the rows being written (a cursor over a VALUES list or a temp table) to the
 * columns of the target OData table: for each cursor column its name, its position in the cursor
 * and the target column's spec (null when the table has no such column); and separately the
 * key columns among them.
 */
class KeyMap {
  /** Lower-cased column names, one per written column. */
  final String[] keys;
  /** Column names, lower-cased as the writers' column tables are keyed (mapReturnedKeys). */
  final String[] names;
  /** Position of each column in the cursor. */
  final int[] indexes;
  /** Target column of each column, or null. */
  final ColumnSpec[] specs;
  /** Names of the key columns among them. */
  final String[] keyNames;
  /** Cursor positions of the key columns. */
  final int[] keyColumnIndexes;

  /**
   * @param cursor the rows to write
   * @param valuesText the text of the values (or condition) the rows come from
   * @param sqlText the statement text
   * @param table the target table
   * @param columns the target table's columns
   * @param connection the connection the write runs on
   * @param caseSensitive whether column names match only in the same case
   * @param hasTableOps whether the table takes table operations (columns may be absent from it)
   */
  KeyMap(Cursor2 cursor, String valuesText, String sqlText, Expression table,
      ColumnArrayMetadata columns, Connection2 connection, boolean caseSensitive,
      boolean hasTableOps) {
    String[] cols = cursor.getNames();
    int n = cols == null ? 0 : cols.length;
    keys = new String[n];
    names = new String[n];
    indexes = new int[n];
    specs = new ColumnSpec[n];
    List<String> kn = new ArrayList<String>();
    List<Integer> ki = new ArrayList<Integer>();
    for (int i = 0; i < n; i++) {
      names[i] = cols[i] == null ? null : cols[i].toLowerCase();
      keys[i] = cols[i] == null ? null : cols[i].toLowerCase();
      indexes[i] = i;
      if (columns != null) {
        for (ColumnSpec spec : columns) {
          String c = spec.getColumnName();
          if (c != null && (caseSensitive ? c.equals(cols[i]) : c.equalsIgnoreCase(cols[i]))) {
            specs[i] = spec;
            break;
          }
        }
      }
      if (specs[i] != null && specs[i].isKey()) {
        kn.add(names[i]);
        ki.add(i);
      }
    }
    keyNames = kn.toArray(new String[0]);
    keyColumnIndexes = new int[ki.size()];
    for (int i = 0; i < keyColumnIndexes.length; i++) {
      keyColumnIndexes[i] = ki.get(i);
    }
  }
}
