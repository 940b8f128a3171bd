package LorbeVel;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * 列映射结果集
 **/
public class ColumnMappedResultSet extends ResultSetBase implements Sized {

    /**
     * Indexed by output column. An entry is null when the column is read straight from the source.
     */
    protected ValueExpression[] converters;
    protected ColumnType statement;
    /** The result the rows are read from. */
    protected ResultSet2 source;
    private final ConnectionContext2 context;
    /**
     * Output column index to source column index. -1 means no source column matched.
     */
    protected int[] columnIndexMap;
    private final AbstractDatabaseCatalog connection;
    private Expression defaultDatabase;
    private ColumnList<Column> columns;
    private ExpressionPlanner columnBinder;
    private ExpressionResolver resolver;
    private boolean useRawNames;
    /**
     * Starts at -1, before the first row, and is moved only when the source move succeeds.
     */
    private int currentRow;

    /**
     * 列别名
     */
    private Hashtable<String, String> columnAliases;

    /**
     * 创建列映射结果集
     *
     * @param settings 配置
     * @param catalog  目录
     * @param ds       数据集
     */
    public ColumnMappedResultSet(ConnectionContext2 settings, AbstractDatabaseCatalog catalog, ResultSet2 ds) {
        // Without a catalog, defaultDatabase and columns stay null and the set has zero output
        // columns.
        super(null, settings == null || settings.getServices() == null ? null : settings.getServices().getLogger());
        this.context = settings;
        this.source = ds;
        this.connection = catalog;
        if (connection != null) {
            this.defaultDatabase = connection.getSchema();
            this.columns = connection.createItems();
        }
        this.useRawNames = false;
        this.currentRow = -1;
    }

    /**
     * 设置列绑定器
     *
     * @param columnBinder 列绑定器
     */
    public void setColumnBinder(ExpressionPlanner columnBinder) {
        this.columnBinder = columnBinder;
    }

    /**
     * 设置列的解析器
     *
     * @param resolver 解析器
     */
    public void setResolver(ExpressionResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * 设置语句对象
     *
     * @param statement 语句对象
     */
    public void setStatement(ColumnType statement) {
        this.statement = statement;
    }

    /**
     * 设置使用原始命名
     *
     * @param useRawNames 是否使用原始命名
     */
    public void setUseRawNames(boolean useRawNames) {
        this.useRawNames = useRawNames;
    }

    /**
     * 设置列映射别名
     *
     * @param columnAliases 列映射别名
     */
    public void setColumnAliases(Hashtable<String, String> columnAliases) {
        this.columnAliases = columnAliases;
    }

    /**
     * 初始化创建列
     */
    public void initialize() throws Exception {
        // The statement context must exist before the columns are built, because the binders and
        // converters read it; the rows reach the converters with each evaluate call.
        if (statement == null) {
            statement = new MetadataAccessor(context, connection, source.getColumns());
        }
        //创建列绑定器
        if (columnBinder == null) {
            columnBinder = new ExpressionPlanner();
        }
        //构建列
        buildColumns(columns);
        //构建列索引
        buildColumnIndex();
    }

    /**
     * 当前行号
     *
     * @return 返回当前行
     */
    @Override
    public int size() {
        // Returns the current row position, not a row count. It is -1 before the first row.
        return currentRow;
    }

    @Override
    public int getRowIndex() {
        return currentRow;
    }

    /**
     * 设置上一行
     *
     * @return 返回是否获取到上一条数据
     */
    @Override
    public boolean previous() throws Exception {
        if (closed) {
            return false;
        }
        try {
            boolean goPrev = source.previous();
            if (goPrev) {
                currentRow--;
            }
            return goPrev;
        } catch (Exception e) {
            throw DbException.wrap((Throwable) e);
        }
    }

    /**
     * 设置下一行
     *
     * @return 返回是否获取到一条数据
     */
    @Override
    public boolean next() throws Exception {
        if (closed) {
            return false;
        }
        try {
            boolean goNext = source.next();
            if (goNext) {
                currentRow++;
            }
            return goNext;
        } catch (Exception e) {
            throw DbException.wrap((Throwable) e);
        }

    }

    /**
     * 移动
     *
     * @param rowIndex 行
     */
    @Override
    public boolean moveTo(int rowIndex) throws Exception {
        if (this.closed) {
            return false;
        }
        try {
            boolean success = source.moveTo(rowIndex);
            if (success) {
                // A successful moveTo sets the position to the requested index directly.
                currentRow = rowIndex;
            }
            return success;
        } catch (Exception e) {
            throw DbException.wrap((Throwable) e);
        }
    }

    /**
     * 关闭资源
     */
    @Override
    public void close() throws Exception {
        // Closing is idempotent.
        if (!closed) {
            defaultDatabase = null;
            columns = null;
            columnSpecs = null;
            columnIndexMap = null;
            statement = null;
            currentRow = -1;
            super.close();
        }
    }

    /**
     * 获取数据
     *
     * @param columnIndex 索引
     * @return 返回值
     */
    @Override
    public Object getObject(int columnIndex) throws Exception {
        // -99 is the marker for "no type conversion".
        return getValue(columnIndex, -99, -1);
    }

    /**
     * 获取在索引里面的值
     *
     * @param columnIndex 索引
     * @param targetType  目标类型
     * @return 返回值
     */
    @Override
    public Object getValue(int columnIndex, int targetType) throws Exception {
        return getValue(columnIndex, targetType, -1);
    }


    /*---------------------- protected methods ---------------*/

    /**
     * 创建列
     *
     * @param columnIndex 索引
     * @param aliasName   别名
     * @param column      列
     * @param converter   类型转换器
     * @return 返回列对象
     */
    protected ColumnSpec createColumnWithName(int columnIndex, String aliasName, Column column, ValueExpression converter) throws Exception {
        return createColumn(columnIndex, aliasName, column);
    }

    /**
     * 获取值
     *
     * @param columnIndex  列索引
     * @param targetType   目标类型，-99 表示不转换
     * @param typeArgument 传给转换器的附加类型参数
     * @return 返回值对象
     */
    protected Object getValue(int columnIndex, int targetType, int typeArgument) throws Exception {
        if (source == null) {
            return null;
        }
        // An unmatched column (index -1) always yields null, even when it has a converter.
        int convIndex = columnIndexMap[columnIndex];
        Object v = null;
        if (convIndex > -1) {
            ValueExpression converter = converters[columnIndex];
            if (converter != null) {
                int dataType = columnSpecs[columnIndex].getDataType();
                //使用类型转换器
                if (converter instanceof DecimalExpression) {
                    try {
                        v = converter.evaluate(statement, source);
                    } catch (Exception exception) {
                        if (logger != null) {
                            logger.logException(0, LogCategory.DATA_CONVERSION, exception);
                        }
                        throw DbException.wrap((Throwable) exception);
                    }
                } else {
                    v = source.getValue(convIndex);
                }
                if (targetType == -99) {
                    return v;
                } else {
                    return convertValue(targetType, typeArgument, v, converter, dataType);
                }
            } else {
                // Columns without a converter are read from the source, typed by their column spec
                // when there is one.
                return readValue(columnIndex, targetType, convIndex);
            }
        }
        return v;
    }

    /**
     * 是否列忽略
     *
     * @return 返回 true 或 false
     */
    protected boolean isColumnIgnored() {
        return false;
    }

    /*--------------------------------------------------------------------*/

    /**
     * 读取值
     *
     * @param columnIndex       列索引
     * @param targetType        目标类型
     * @param columnTypePairIdx 结果集中的列号
     * @return 返回值对象
     * @throws ODataException 异常
     */
    protected Object readValue(int columnIndex, int targetType, int columnTypePairIdx) throws ODataException {
        try {
            if (targetType == -99) {
                ColumnSpec columns = columnSpecs[columnIndex];
                if (columns != null) {
                    return source.getValue(columnTypePairIdx, columns.getDataType());
                } else {
                    return source.getValue(columnTypePairIdx);
                }
            } else {
                return source.getValue(columnTypePairIdx, targetType);
            }

        } catch (Exception exception) {
            throw DbException.wrap((Throwable) exception);
        }
    }

    /**
     * 转换值
     *
     * @param targetType   目标类型
     * @param typeArgument 附加类型参数
     * @param value        值对象
     * @param converter    转换器
     * @param dataType     列的原始数据类型
     * @return 返回转换后的值
     */
    protected Object convertValue(
            int targetType,
            int typeArgument,
            Object value,
            ValueExpression converter,
            int dataType) throws Exception {
        try {
            return statement.getConverter().convert(value, targetType, typeArgument, null);
        } catch (Exception exception) {
            // Lenient target types turn a failed conversion into a logged null. Otherwise the
            // error is thrown, with a message naming the column and both types when detailedErrors
            // is on.
            if (isNullOnError(targetType)) {
                if (logger != null) {
                    logger.logException(0, LogCategory.DATA_CONVERSION, exception);
                }
                return null;
            } else if (!compactErrors) {
                String columnName = converter instanceof FunctionNode ? ((FunctionNode) converter).getName()
                        : converter instanceof ColumnAccessor ? ((ColumnAccessor) converter).getName() : null;
                String newType = TypeNames.typeName(targetType);
                String oldType = TypeNames.typeName(dataType);
                String errormsg = "Error obtaining value for column '"
                        + columnName
                        + "'. Failed to convert  to datatype: '"
                        + newType
                        + "'. The original datatype of the column is: '"
                        + oldType
                        + "'.";
                throw DbException.create(ErrorCategory.CORE, errormsg);
            } else {
                throw exception;
            }
        }
    }

    /**
     * 创建默认参数列
     *
     * @param columnIndex 列索引
     * @param column      列
     * @param field       列转换器
     */
    protected ColumnSpec createDefaultColumn(int columnIndex, Column column, ValueExpression field) throws Exception {
        // Builds a spec from the converter's format alone (the default one when it gives none). It
        // has no catalog, schema or table, and it is marked searchable and case-sensitive.
        ResolvedType fi = field.resolveType(statement);
        if (fi == null) {
            fi = FormatSpec.DEFAULT;
        }
        // A column without a name is named by its expression, as the engine names it.
        String name = column.getOutputName() != null || !column.hasExpression() ? column.getOutputName() : Database.createDefault().toSql(column.getExpression());
        return new ColumnSpec(
                columnIndex,
                "",
                "",
                (String) null,
                (String) null,
                name,
                name,
                TypeMapper.toSqlType(fi.sqlType),
                0,
                fi.precision,
                fi.scale,
                fi.radix,
                false,
                false,
                false,
                true,
                true,
                false,
                false,
                (String) null,
                (String) null,
                (List) null);
    }

    /**
     * 构建列
     *
     * @param columnList 列列表
     */
    private void buildColumns(ColumnList<Column> columnList) throws Exception {
        // A null column list gives empty arrays, and initialize still succeeds.
        int columnCount = columnList == null ? 0 : columnList.size();
        columnSpecs = new ColumnSpec[columnCount];
        converters = new ValueExpression[columnCount];
        for (int index = 0; index < columnCount; index++) {
            Column column = columnList.get(index);
            Expression tableName = column.getTableExpression();
            String alias = tableName == null ? null : tableName.getAlias();
            ColumnSpec columns = null;
            if (column instanceof FunctionExpression) {
                ValueExpression field = columnBinder.plan(column);
                SqlFunction exp = null;
                if (field instanceof FunctionNode) {
                    exp = FunctionRegistry.getFunctions().get(((FunctionNode) field).getName());
                }
                // Aggregate function columns get no converter here, so their values come from the
                // source column found by name.
                if (exp == null || !exp.isAggregate()) {
                    columns = createColumnWithName(index, alias, column, field);
                    if (columns == null && field != null) {
                        columns = createDefaultColumn(index, column, field);
                    }
                    converters[index] = field;
                }
            } else if (column instanceof TerminalNode || column instanceof WrappedExpression) {
                // A constant or an arithmetic expression is evaluated from the expression the column holds.
                converters[index] = columnBinder.plan(column.getExpression());
                if (converters[index] != null) {
                    columns = createDefaultColumn(index, column, converters[index]);
                }
            } else if (column instanceof EqualityPredicate) {
                // Equality predicate columns use the default format, because no converter
                // describes them.
                ResolvedType fi = FormatSpec.DEFAULT;
                columns = new ColumnSpec(
                        index,
                        "",
                        "",
                        (String) null,
                        (String) null,
                        column.getOutputName(),
                        column.getOutputName(),
                        TypeMapper.toSqlType(fi.sqlType),
                        0,
                        fi.precision,
                        fi.scale,
                        fi.radix,
                        false,
                        false,
                        false,
                        true,
                        true,
                        false,
                        false,
                        (String) null,
                        (String) null,
                        (List) null);
            }
            // Anything left without a spec falls back to resolving the column in the catalog. That
            // may still produce null.
            if (columns == null) {
                columns = createColumn(index, alias, column);
            }
            columnSpecs[index] = columns;
        }
    }

    /**
     * 解析别名
     *
     * @param name 名称
     */
    private String resolveAlias(String name) {
        if (columnAliases != null && name != null) {
            String aliasedName = columnAliases.get(name);
            if (aliasedName != null) {
                return aliasedName;
            }
        }
        return name;
    }

    /**
     * 按别名映射后的名称查找结果列
     *
     * @param columnName 列名称
     * @throws Exception 异常
     */
    private ColumnSpec findColumnByName(String columnName) throws Exception {
        if (columnAliases == null || columnName == null || source == null) {
            return null;
        }
        String resolvedName = resolveAlias(columnName);
        // This only returns a column when an alias actually renamed the name. An unaliased name
        // returns null, and the resolver's result stands.
        if (StringUtils.areEqual(resolvedName, columnName)) {
            return null;
        }
        ColumnSpec[] resultColumns = source.getColumns();
        if (resultColumns == null) {
            return null;
        }
        for (ColumnSpec column : resultColumns) {
            // Labels are matched case-insensitively.
            if (resolvedName.equalsIgnoreCase(column.getLabel())) {
                return column;
            }
        }
        return null;
    }

    /**
     * 解析参数列
     *
     * @param context 上下文关联对象
     * @param column  列对象
     * @throws Exception 异常
     */
    private ColumnSpec resolveColumn(Expression context, Column column) throws Exception {
        ColumnSpec resolved = resolver.resolve(context, column);
        if (resolved == null) {
            resolved = findColumnByName(column.getOutputName());
        }
        return resolved;
    }

    /**
     * 构建列索引
     *
     * @throws Exception 异常
     */
    private void buildColumnIndex() throws Exception {
        /* 如果支持批处理或可更新，需要用表名称限定列名称 */
        boolean qualifiedNames = connection != null && (connection.supportsBatch() || connection.supportsUpdates());
        /* 从列名称到列号的映射 */
        HashMap columnNumbers = null;
        /* 构建结果列名称到列号的哈希 */
        if (source != null) {
            try {
                ColumnSpec[] tableColumns = source.getColumns();
                if (tableColumns != null && tableColumns.length > 0) {
                    columnNumbers = new HashMap();
                    for (int index = 0; index < tableColumns.length; index++) {
                        ColumnSpec columns = tableColumns[index];
                        if (columns != null && (columns.getLabel() != null || columns.getColumn() != null)) {
                            // The label wins over the column name, and keys are lowercased so
                            // lookups ignore case.
                            String columnName = columns.getLabel() == null ? columns.getColumn().toLowerCase() : columns.getLabel().toLowerCase();
                            if (qualifiedNames) {
                                String tableName = columns.getTableAlias();
                                if (StringUtils.isNullOrEmpty(tableName)) {
                                    // A source column with no table alias takes the default
                                    // schema's alias as its qualifier.
                                    tableName = defaultDatabase == null ? null : defaultDatabase.getAlias();
                                }
                                String qualifiedColumnName = StringUtils.isNullOrEmpty(tableName)
                                        ? columnName
                                        : tableName.toLowerCase() + "." + columnName;
                                // With duplicate names, the first source column keeps the mapping.
                                if (!columnNumbers.containsKey(qualifiedColumnName)) {
                                    columnNumbers.put(qualifiedColumnName, index);
                                }
                            } else {
                                if (!columnNumbers.containsKey(columnName)) {
                                    columnNumbers.put(columnName, index);
                                }
                            }
                        }
                    }
                }
            } catch (Exception exception) {
                throw DbException.wrap((Throwable) exception);
            }
        }
        Expression defaultSchema = defaultDatabase;
        int columnCount = columns == null ? 0 : columns.size();
        columnIndexMap = new int[columnCount];
        /* 将结果列与表列匹配 */
        for (int index = 0; index < columnCount; index++) {
            Column column = columns.get(index);
            //跳过被忽略的转换列
            if (converters[index] != null && isColumnIgnored()) {
                columnIndexMap[index] = -1;
                continue;
            }
            int resultColumn = -1;
            Object resultColumnObj = null;
            if (columnNumbers != null) {
                if (column instanceof ColumnRef) {
                    /* 在查询结果中查找该列 */
                    String columnName = null;
                    // An alias table takes priority. Otherwise useRawNames chooses between the
                    // output name and the underlying name.
                    if (columnAliases != null && column.getOutputName() != null) {
                        columnName = resolveAlias(column.getOutputName());
                    } else {
                        columnName = useRawNames ? column.getOutputName() : column.getName();
                    }
                    if (qualifiedNames) {
                        Expression tableName = column.getTableExpression();
                        if (tableName == null) {
                            tableName = defaultSchema;
                        }
                        if (tableName != null) {
                            String tableNameStr = tableName.getAlias();
                            if (!StringUtils.isNullOrEmpty(tableNameStr)) {
                                columnName = tableNameStr.toLowerCase() + "." + columnName;
                            }
                        }
                    }
                    if (columnName != null) {
                        resultColumnObj = columnNumbers.get(columnName.toLowerCase());
                    }
                } else if (column instanceof FunctionExpression) {
                    // Function columns are matched by their, possibly aliased, output name,
                    // qualified only by the default schema.
                    String columnName = resolveAlias(column.getOutputName());
                    if (qualifiedNames && defaultSchema != null) {
                        String tableNameStr = defaultSchema.getAlias();
                        if (!StringUtils.isNullOrEmpty(tableNameStr)) {
                            columnName = tableNameStr.toLowerCase() + "." + columnName;
                        }
                    }
                    if (columnName != null) {
                        resultColumnObj = columnNumbers.get(columnName.toLowerCase());
                    }
                } else {
                    Expression tableName = column.getTableExpression();
                    if (tableName == null) {
                        tableName = defaultSchema;
                    }
                    String columnName = resolveAlias(column.getOutputName());
                    // When the output name is null, the label found by the resolver is used
                    // instead.
                    if (columnName == null) {
                        ColumnSpec resolved = resolveColumn(tableName, column);
                        if (resolved != null) {
                            columnName = resolved.getLabel();
                        }
                    }
                    if (qualifiedNames && tableName != null) {
                        String tableNameStr = tableName.getAlias();
                        if (!StringUtils.isNullOrEmpty(tableNameStr)) {
                            columnName = tableNameStr.toLowerCase() + "." + columnName;
                        }
                    }
                    if (columnName != null) {
                        resultColumnObj = columnNumbers
                                .get(columnName.toLowerCase());
                    }
                }
            }
            if (resultColumnObj != null) {
                // The map stores boxed Integer positions.
                resultColumn = (Integer) resultColumnObj;
            }
            columnIndexMap[index] = resultColumn;
        }
    }

    /*--------------------------------------*/

    /**
     * 创建列
     *
     * @param columnIndex 列索引
     * @param aliasName   别名
     * @param column      列
     */
    private ColumnSpec createColumn(int columnIndex, String aliasName, Column column) throws Exception {
        // The column is first resolved without context, then against the default database.
        ColumnSpec foundColumn = resolveColumn(null, column);
        if (foundColumn == null) {
            foundColumn = resolveColumn(defaultDatabase, column);
        }
        String columnName = (column instanceof ColumnRef)
                ? column.getName()
                : column.getOutputName();
        /* 列的别名  */
        String columnAliasName = column.getOutputName();
        // A column with neither a name nor an alias takes both from the resolved column.
        if (columnName == null && columnAliasName == null && foundColumn != null) {
            columnName = foundColumn.getColumn();
            columnAliasName = foundColumn.getLabel();
        }
        if (foundColumn != null) {
            // Batch-capable connections mark the column as searchable and writable. Otherwise
            // these flags are copied from the resolved column.
            return (connection.supportsBatch())
                    ? /* 创建可批量更新的列。*/
                    new ColumnSpec(
                            columnIndex,
                            foundColumn.getCatalog(),
                            foundColumn.getSchema(),
                            foundColumn.getTable(),
                            aliasName,
                            columnName,
                            columnAliasName,
                            foundColumn.getDataType(),
                            foundColumn.getLength(),
                            foundColumn.getPrecision(),
                            foundColumn.getScale(),
                            foundColumn.getRadix(),
                            foundColumn.isUnsigned(),
                            foundColumn.isAutoIncrement(),
                            foundColumn.isNullable(),
                            true,
                            foundColumn.isCaseSensitive(),
                            false,
                            false,
                            foundColumn.getComment(),
                            foundColumn.getDefaultValue(),
                            foundColumn.getTypeInfoList())
                    : new ColumnSpec(
                    columnIndex,
                    foundColumn.getCatalog(),
                    foundColumn.getSchema(),
                    foundColumn.getTable(),
                    aliasName,
                    columnName,
                    columnAliasName,
                    foundColumn.getDataType(),
                    foundColumn.getLength(),
                    foundColumn.getPrecision(),
                    foundColumn.getScale(),
                    foundColumn.getRadix(),
                    foundColumn.isUnsigned(),
                    foundColumn.isAutoIncrement(),
                    foundColumn.isNullable(),
                    foundColumn.isSearchable(),
                    foundColumn.isCaseSensitive(),
                    foundColumn.isFixedScale(),
                    foundColumn.isReadOnly(),
                    foundColumn.getComment(),
                    foundColumn.getDefaultValue(),
                    foundColumn.getTypeInfoList());
        } else {
            // Null tells the caller that no catalog column matched.
            return null;
        }
    }
}
