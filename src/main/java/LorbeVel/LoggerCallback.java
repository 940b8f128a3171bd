package LorbeVel;

/**
 * Receives events while tables, rows, columns, keys and indexes are walked.
 */
public interface LoggerCallback {

  void onRowEnd(String name);

  void onNull(String name);

  void addForeignKey(String columnName, String referenceName, String table, boolean enabled);

  void onStringValue(String value);

  void onTypedValue(int type, String value);

  void addValues(String tableName, String[] values);

  void endTable(String name);

  void onColumn(String name);

  void onTableStart(String name);

  void setComment(String name, String comment);

  void addIndex(String tableName, String indexName, String columnName, boolean unique);

  void setAlias(String tableName, String tableAlias);
}
