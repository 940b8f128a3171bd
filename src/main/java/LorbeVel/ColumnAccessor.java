package LorbeVel;

public class ColumnAccessor extends ValueExpression {
    protected final Column column;
    private int columnIndex;
    protected ResolvedType cachedType;
    private String name;

    public ColumnAccessor(Column column) {
        this.column = column;
        this.columnIndex = -1;
    }

    @Override
    public Object evaluate(ColumnType tableMeta, ResultSet2 rs)
            throws Exception {
        return rs.getValue(findColumnIndex(rs.getColumns()));
    }

    /**
     * The type is cached after the first lookup. The unsigned-widened path returns early without
     * caching, so it is looked up again on every call.
     */
    @Override
    public ResolvedType resolveType(ColumnType tableMeta) throws Exception {
        if (cachedType == null) {
            Column columnInfo = tableMeta.findColumn(column);
            if (columnInfo == null) {
                throw ErrorFactory5.create(ErrorCategory.SQL,"The column \'{0}\' was not found.",
                        new Object[] { column.isQualified() ? column.getFullName() : column.getColumnName() });
            }

            // An unsigned column whose SQL type widens gets a range type for the wider type,
            // created by the connection's type mapper when there is one.
            if (StringUtils.toBoolean(columnInfo.lookup("IsUnsigned"), false)) {
                int sqlType = columnInfo.getDataType();
                int sqlNewType = Bulk.toUnsignedType(sqlType);
                if (sqlNewType != sqlType) {
                    SchemaAccess pc = tableMeta.getConnection();
                    if ((pc instanceof Connection2) && ((Connection2)pc).getTypeMapper() != null) {
                        return ((Connection2)pc).getTypeMapper().createRange(sqlNewType, -1, -1, -1);
                    }
                    return new FormatSpec(sqlNewType, -1, -1, -1);
                }
            }

            cachedType = new FormatSpec(columnInfo.getDataType(), columnInfo.getLength(), 
                columnInfo.getPrecision(), columnInfo.getScale());
        }
        return cachedType;
    }

    public String getName()
    {
        if (name == null) name = column.getFullName().toLowerCase();
        return name;
    }

    /**
     * The index is resolved once and cached. A missing table name on either side matches any
     * table; column names compare case-insensitively, and the first match wins.
     */
    private int findColumnIndex(ColumnSpec[] resultSetSpec) throws Exception
    {
        if (this.columnIndex == -1) {
            if (resultSetSpec != null) {
                TableName tableExpr = column.getTable();
                String columnName = column.getColumnName();

                for (int j = 0; j < resultSetSpec.length; j++) {
                    ColumnSpec rsInfo = resultSetSpec[j];
                    String tableName;
                    if (((tableExpr == null) || ((tableName = tableExpr.getName()) == null) || (rsInfo.getTableName() == null) || (StringUtils.equalsIgnoreCase(tableName, rsInfo.getTableName()))) && 
                            (StringUtils.equalsIgnoreCase(columnName, rsInfo.getColumnName())))
                    {
                        this.columnIndex = j;
                        break;
                    }
                }
            }

            if (this.columnIndex == -1) {
            	throw ErrorFactory5.create(ErrorCategory.SQL, "Unable to find the \'{0}\' column in the ResultSet.", new Object[] {column.isQualified() ? column.getColumnName() : column.getFullName() });
            }
        }
        return this.columnIndex;
    }
}
