package LorbeVel;

/**
 * A resolver which maps a column in the key list to its column specification at the same position.
 */
class ColumnMapper extends ExpressionResolver
{
    private ColumnList<Column> keyList;
    private ColumnList<Column> valueList;
    private ColumnSpec[] primaryColumns;
    private ColumnSpec[] secondaryColumns;

    public ColumnMapper(ColumnList<Column> keyList, ColumnList<Column> valueList,
                        ColumnSpec[] secondaryColumns, ColumnSpec[] primaryColumns)
    {
        this.keyList = keyList;
        this.valueList = valueList;
        this.primaryColumns = primaryColumns;
        this.secondaryColumns = secondaryColumns;
    }

    @Override
    public ColumnSpec resolve(Expression source, Column expression) throws Exception
    {
        // Column lists are paired by position: the key at index i maps to the specs at index i. A
        // null secondaryColumns falls back to the primary specs.
        int index = keyList.indexOf(expression);
        if (index > -1)

        {
            // Names fall back to the primary column; the returned spec prefers the secondary one.
            ColumnSpec primary = primaryColumns[index];
            ColumnSpec spec = secondaryColumns == null ? primary : secondaryColumns[index];

            Column metadata = keyList.get(index);
            // A name set on the key column wins. Otherwise the primary spec's name is used.
            String tableName = metadata.getTableName() == null ? primary.getTableName() : metadata.getTableName();
            String columnName = metadata.getColumnName() == null ? primary.getColumnName() : metadata.getColumnName();

            return ConnectionInfo.create(index, metadata.getAlias(), null, tableName, columnName, spec);
        }

        return null;
    }
}
