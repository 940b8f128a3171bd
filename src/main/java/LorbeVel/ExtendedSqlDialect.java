package LorbeVel;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Dialect that rewrites bare table renames, supplies a fixed type list, reads column metadata from
 * sys_tablecolumns and creates temp tables with CREATE ... LIKE.
 */
public class ExtendedSqlDialect extends DatabaseDialect2 {

    public ExtendedSqlDialect(SchemaAccess cfg) {
        super(cfg);
    }

    @Override
    public QueryOptions getSettings() {
        // The result is stored in the inherited capabilities field, so later reads of that field
        // also see both flags on. Each call rebuilds it from super.
        capabilities = super.getSettings();
        capabilities.autoReconnect = true;
        capabilities.logQueries = true;
        return capabilities;
    }

    @Override
    public String buildSqlText(AbstractDatabaseCatalog pNode) throws Exception {
        if (pNode instanceof DataStatement) {
            DataStatement zStmt = (DataStatement) pNode;
            TableChangeType alterType = zStmt.getAlteration().getChangeType();
            if (alterType == TableChangeType.RENAME_TABLE) {
                Expression jExpression = zStmt.getSchema();
                // The cast assumes a RENAME_TABLE alteration is always a RenameTableStatement.
                TableName zNewTable = ((RenameTableStatement) zStmt.getAlteration()).getTable();
                // A bare new name keeps the prefix and suffix of the renamed table
                if (StringUtils.isEmpty(zNewTable.getPrefix()) && StringUtils.isEmpty(zNewTable.getSuffix())) {
                    String zNewName = zNewTable.getName();
                    zStmt.setAlteration(new RenameTableStatement(Expression.builder(jExpression.getPrefix(), jExpression.getSuffix(), zNewName).build()));
                }
            }
            // The alteration may have been replaced on the caller's statement object itself.
            return super.buildSqlText(zStmt);
        }
        return super.buildSqlText(pNode);
    }

    @Override
    protected Vector createDataTypeList() throws SQLException {
        Vector<TypeMapping> vTypes = new Vector<>();

        TypeMapping varcharTM = new TypeMapping();
        varcharTM.typeName = "VARCHAR";
        varcharTM.dataType = Types.VARCHAR;
        // 16777216 is 2^24 characters.
        varcharTM.columnSize = 16777216;
        varcharTM.createFormat = "VARCHAR";
        varcharTM.createParams = null;
        varcharTM.localTypeName = "VARCHAR";
        varcharTM.preferred = true;
        varcharTM.fixedScale = true;
        varcharTM.defaultPrecision = null;
        varcharTM.defaultScale = null;
        vTypes.add(varcharTM);

        TypeMapping charTM = new TypeMapping();
        charTM.typeName = "CHAR";
        charTM.dataType = Types.CHAR;
        // Integer.MAX_VALUE leaves the size unbounded in practice. VARIANT below uses the same
        // value.
        charTM.columnSize = Integer.MAX_VALUE;
        charTM.createFormat = "CHAR({0})";
        charTM.createParams = "length";
        charTM.localTypeName = "CHAR";
        charTM.preferred = false;
        charTM.fixedScale = true;
        charTM.defaultPrecision = null;
        charTM.defaultScale = null;
        vTypes.add(charTM);

        TypeMapping variantTM = new TypeMapping();
        variantTM.typeName = "VARIANT";
        // adjustValue returns the same 65536 for VARIANT, so both places must change together.
        variantTM.baseType = 65536;
        variantTM.dataType = 65536;
        variantTM.columnSize = Integer.MAX_VALUE;
        variantTM.createFormat = "VARIANT";
        variantTM.createParams = "length";
        variantTM.localTypeName = "VARIANT";
        variantTM.preferred = true;
        variantTM.fixedScale = true;
        variantTM.defaultPrecision = null;
        variantTM.defaultScale = null;
        // VARIANT is the only built-in mapping that sets this flag bit.
        variantTM.flags |= 2;
        vTypes.add(variantTM);

        TypeMapping bitTM = new TypeMapping();
        bitTM.typeName = "BIT";
        // 16 is the value of Types.BOOLEAN, so BIT is reported with the boolean code.
        bitTM.dataType = 16;
        bitTM.columnSize = 1;
        bitTM.createFormat = "BIT";
        bitTM.createParams = null;
        bitTM.localTypeName = "BIT";
        bitTM.preferred = true;
        bitTM.fixedScale = true;
        bitTM.defaultPrecision = null;
        bitTM.defaultScale = null;
        vTypes.add(bitTM);

        TypeMapping binaryTM = new TypeMapping();
        binaryTM.typeName = "BINARY";
        binaryTM.dataType = Types.BINARY;
        // 8388608 is 2^23 bytes. VARBINARY uses the same limit.
        binaryTM.columnSize = 8388608;
        binaryTM.createFormat = "BINARY({0})";
        binaryTM.createParams = "length";
        binaryTM.localTypeName = "BINARY";
        binaryTM.preferred = false;
        binaryTM.fixedScale = true;
        binaryTM.defaultPrecision = null;
        binaryTM.defaultScale = null;
        vTypes.add(binaryTM);

        TypeMapping varbinaryTM = new TypeMapping();
        varbinaryTM.typeName = "VARBINARY";
        varbinaryTM.dataType = Types.VARBINARY;
        varbinaryTM.columnSize = 8388608;
        varbinaryTM.createFormat = "VARBINARY({0})";
        varbinaryTM.createParams = "length";
        varbinaryTM.localTypeName = "VARBINARY";
        varbinaryTM.preferred = false;
        varbinaryTM.fixedScale = true;
        varbinaryTM.defaultPrecision = null;
        varbinaryTM.defaultScale = null;
        vTypes.add(varbinaryTM);

        TypeMapping bigintTM = new TypeMapping();
        bigintTM.typeName = "BIGINT";
        bigintTM.dataType = Types.BIGINT;
        // Integer sizes are decimal digits: 19 for BIGINT (9223372036854775807), 10 for INTEGER, 5
        // for SMALLINT.
        bigintTM.columnSize = 19;
        bigintTM.createFormat = "BIGINT";
        bigintTM.createParams = null;
        bigintTM.localTypeName = "BIGINT";
        bigintTM.preferred = true;
        bigintTM.fixedScale = true;
        bigintTM.defaultPrecision = null;
        bigintTM.defaultScale = null;
        vTypes.add(bigintTM);

        TypeMapping integerTM = new TypeMapping();
        integerTM.typeName = "INTEGER";
        integerTM.dataType = Types.INTEGER;
        integerTM.columnSize = 10;
        integerTM.createFormat = "INTEGER";
        integerTM.createParams = null;
        integerTM.localTypeName = "INTEGER";
        integerTM.preferred = true;
        integerTM.fixedScale = true;
        integerTM.defaultPrecision = null;
        integerTM.defaultScale = null;
        vTypes.add(integerTM);

        TypeMapping smallintTM = new TypeMapping();
        smallintTM.typeName = "SMALLINT";
        smallintTM.dataType = Types.SMALLINT;
        smallintTM.columnSize = 5;
        smallintTM.createFormat = "SMALLINT";
        smallintTM.createParams = null;
        smallintTM.localTypeName = "SMALLINT";
        smallintTM.preferred = true;
        smallintTM.fixedScale = true;
        smallintTM.defaultPrecision = null;
        smallintTM.defaultScale = null;
        vTypes.add(smallintTM);

        TypeMapping floatTM = new TypeMapping();
        floatTM.typeName = "FLOAT";
        floatTM.dataType = Types.FLOAT;
        // Float sizes are binary mantissa bits: 24 for single precision, 53 for double below.
        floatTM.columnSize = 24;
        floatTM.createFormat = "FLOAT";
        floatTM.createParams = null;
        floatTM.localTypeName = "FLOAT";
        floatTM.preferred = true;
        floatTM.fixedScale = true;
        floatTM.defaultPrecision = null;
        floatTM.defaultScale = null;
        vTypes.add(floatTM);

        TypeMapping doubleTM = new TypeMapping();
        doubleTM.typeName = "DOUBLE";
        doubleTM.dataType = Types.DOUBLE;
        doubleTM.columnSize = 53;
        doubleTM.createFormat = "DOUBLE";
        doubleTM.createParams = null;
        doubleTM.localTypeName = "DOUBLE";
        doubleTM.preferred = true;
        doubleTM.fixedScale = true;
        doubleTM.defaultPrecision = null;
        doubleTM.defaultScale = null;
        vTypes.add(doubleTM);

        TypeMapping decimalTM = new TypeMapping();
        decimalTM.typeName = "DECIMAL";
        decimalTM.dataType = Types.DECIMAL;
        decimalTM.columnSize = 38;
        // {0} takes the precision and {1} the scale. DECIMAL is the only built-in type with
        // fixedScale false, and its defaults are 38 and 0.
        decimalTM.createFormat = "DECIMAL({0},{1})";
        decimalTM.createParams = "precision, scale";
        decimalTM.localTypeName = "DECIMAL";
        decimalTM.preferred = true;
        decimalTM.fixedScale = false;
        decimalTM.defaultPrecision = "38";
        decimalTM.defaultScale = "0";
        vTypes.add(decimalTM);

        TypeMapping dateTM = new TypeMapping();
        dateTM.typeName = "DATE";
        dateTM.dataType = Types.DATE;
        dateTM.columnSize = 3;
        dateTM.createFormat = "DATE";
        dateTM.createParams = null;
        dateTM.localTypeName = "DATE";
        dateTM.preferred = true;
        dateTM.fixedScale = true;
        dateTM.defaultPrecision = null;
        dateTM.defaultScale = null;
        vTypes.add(dateTM);

        TypeMapping timeTM = new TypeMapping();
        timeTM.typeName = "TIME";
        timeTM.dataType = Types.TIME;
        timeTM.columnSize = 5;
        timeTM.createFormat = "TIME";
        timeTM.createParams = null;
        timeTM.localTypeName = "TIME";
        timeTM.preferred = true;
        timeTM.fixedScale = true;
        timeTM.defaultPrecision = null;
        timeTM.defaultScale = null;
        vTypes.add(timeTM);

        TypeMapping timestamp_ltz = new TypeMapping();
        timestamp_ltz.typeName = "TIMESTAMP_LTZ";
        // The dataType code lies outside java.sql.Types. baseType carries the standard TIMESTAMP
        // code.
        timestamp_ltz.dataType = 132184;
        timestamp_ltz.baseType = Types.TIMESTAMP;
        timestamp_ltz.columnSize = 8;
        timestamp_ltz.createFormat = "TIMESTAMP_LTZ";
        timestamp_ltz.createParams = null;
        timestamp_ltz.localTypeName = "TIMESTAMP_TZ";
        timestamp_ltz.preferred = true;
        timestamp_ltz.fixedScale = true;
        timestamp_ltz.defaultPrecision = null;
        timestamp_ltz.defaultScale = null;
        vTypes.add(timestamp_ltz);

        TypeMapping timestamp_ntz = new TypeMapping();
        timestamp_ntz.typeName = "TIMESTAMP_NTZ";
        timestamp_ntz.dataType = Types.TIMESTAMP;
        timestamp_ntz.columnSize = 8;
        timestamp_ntz.createFormat = "TIMESTAMP_NTZ";
        timestamp_ntz.createParams = null;
        timestamp_ntz.localTypeName = "TIMESTAMP";
        timestamp_ntz.preferred = true;
        timestamp_ntz.fixedScale = true;
        timestamp_ntz.defaultPrecision = null;
        timestamp_ntz.defaultScale = null;
        vTypes.add(timestamp_ntz);

        ResultSet typeInfo;
        try {
            // Any failure getting the metadata returns only the fixed list.
            DatabaseMetaData dbMeta = connection.getMetaData();
            typeInfo = dbMeta.getTypeInfo();
        } catch (Exception e) {
            return vTypes;
        }

        // Collects every reported TYPE_NAME upper-cased, so the UUID match ignores case.
        List<String> unsupportedDataTypes = new ArrayList<String>();
        if (typeInfo != null) {
            while (typeInfo.next()) {
                String typeName = typeInfo.getString("TYPE_NAME").toUpperCase();
                unsupportedDataTypes.add(typeName);
            }
        }
        // Appended last, and only when the server reports UUID. It is exposed as VARCHAR with size
        // 16.
        if (unsupportedDataTypes.contains("UUID")) {
            TypeMapping uuid = new TypeMapping();
            uuid.typeName = "VARCHAR";
            uuid.dataType = 66647;
            uuid.baseType = Types.VARCHAR;
            uuid.columnSize = 16;
            uuid.createFormat = "VARCHAR";
            uuid.createParams = null;
            uuid.localTypeName = "UUID";
            uuid.preferred = false;
            uuid.fixedScale = false;
            uuid.defaultPrecision = null;
            uuid.defaultScale = null;
            vTypes.add(uuid);
        }

        return vTypes;
    }

    @Override
    public ColumnSpec[] getColumns3(String catalog, String schema, String table, String column)
            throws Exception {
        // The connection is checked before the query is built.
        ensureOpen();
        logDebug(StringUtils.format("Invoking getColumns({0}, {1}, {2})", new String[]{catalog, schema, table}), 2);

        // Each non-null filter adds a placeholder and a parameter in the same order. With all
        // filters null, every row is returned. Example: schema and table only give " WHERE
        // SchemaName = ? AND  TableName = ?".
        String query = "SELECT * FROM sys_tablecolumns";
        StringBuilder whereClause = new StringBuilder();
        ParamList params = new ParamList();
        if (catalog != null) {
            if (whereClause.length() == 0) {
                whereClause.append(" WHERE ");
            }
            whereClause.append(" CatalogName = ?");
            params.add(new Parameter("catalog", catalog));
        }
        if (schema != null) {
            if (whereClause.length() == 0) {
                whereClause.append(" WHERE ");
            } else {
                whereClause.append(" AND ");
            }
            whereClause.append(" SchemaName = ?");
            params.add(new Parameter("schema", schema));
        }
        if (table != null) {
            if (whereClause.length() == 0) {
                whereClause.append(" WHERE ");
            } else {
                whereClause.append(" AND ");
            }
            whereClause.append(" TableName = ?");
            params.add(new Parameter("table", table));
        }
        query += whereClause.toString();

        return queryColumns(query, params);
    }

    /**
     * The reader is closed in finally even when reading the columns throws.
     */
    private ColumnSpec[] queryColumns(String query, ParamList params) throws Exception {

        ResultSetReader rs = null;
        try {
            ColumnSpec[] columns = null;
            rs = executeSimpleQuery(query, params);
            columns = readColumns(rs);
            logDebug("Success getColumns. columnCount:" + columns.length, 5);
            return columns;
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
    }

    /**
     * Missing fields fall back to defaults: DataType -99, Ordinal -1, Length and scale 0, nullable
     * true.
     */
    private ColumnSpec[] readColumns(ResultSetReader rs) throws Exception {
        List<ColumnSpec> columns = new ArrayList();
        if (columns != null) {
            while (rs.next()) {
                String catalog = rs.getString("CatalogName", "");
                String schema = rs.getString("SchemaName", "");
                String tableName = rs.getString("TableName", "");
                String columnName = rs.getString("ColumnName", "");
                int dataType = rs.getInt("DataType", -99);
                int length = rs.getInt("Length", 0);
                int numericScale = rs.getInt("NumericScale", 0);
                boolean isNullable = rs.getBoolean("IsNullable", true);
                String description = rs.getString("Description", "");
                int columnOrdinal = rs.getInt("Ordinal", -1);
                boolean isAutoIncrement = rs.getBoolean("IsAutoIncrement", false);
                boolean isGeneratedColumn = rs.getBoolean("IsGeneratedColumn", false);
                boolean isReadOnly = rs.getBoolean("IsReadOnly", false);
                boolean isKey = rs.getBoolean("IsKey", false);
                int numericPrecision = rs.getInt("NumericPrecision", 0);
                boolean isHidden = rs.getBoolean("IsHidden", false);
                String rddataType = rs.getString("InternalType", "");
                // Name/value pairs: SystemDataType holds InternalType, and RealDbExtendDataType
                // holds adjustValue's result, for example "65536" for VARIANT.
                List extend = new ArrayList();
                extend.add("SystemDataType");
                extend.add(rddataType);
                extend.add("RealDbExtendDataType");
                int rdLength = adjustValue(rddataType, dataType);
                extend.add(rdLength + "");
                ColumnSpec columnInfo = new ColumnSpec(columnOrdinal, catalog, schema, tableName, columnName, dataType, 0, length,
                        numericPrecision, numericScale, isGeneratedColumn, true, isHidden, isNullable, isReadOnly, isKey, isAutoIncrement, description, null, extend);
                logDebug(StringUtils.format("ColumnInfo Catalog:{0}, Schema:{1}, Name:{2}, TypeName:{3}, TypeCode:{4}, Size:{5}, Precision:{6}, Scale:{7}, IsKey:{8}", new String[]{columnInfo.getCatalog(), columnInfo.getSchema(), columnInfo.getColumn(), columnInfo.getSystemDataType(), columnInfo.getDataType() + "", columnInfo.getPrecision() + "", columnInfo.getScale() + "", columnInfo.getRadix() + "", columnInfo.isFixedScale() + ""}), 2);
                columns.add(columnInfo);
            }
        }
        return columns.toArray(new ColumnSpec[columns.size()]);
    }

    @Override
    public String getTempKeyword(boolean flg) throws Exception {
        DbVersion serverVersion = getServerVersion();
        if (serverVersion.majorVersion >= 21) {
            return "LOCAL TEMP";
        }
        return "TEMP";
    }

    @Override
    public Expression createTempTable(Expression pTable, Expression pOrigTbl, boolean dropIfExists, Context2 cxt) throws Exception {
        String unquoted = IdentifierParser.unquote(pOrigTbl.getName(), identifierCaseRules);
        Expression zTmpTable = Expression.builder(IdentifierParser.unquote(pOrigTbl.getPrefix(), identifierCaseRules), IdentifierParser.unquote(pOrigTbl.getSuffix(), identifierCaseRules), unquoted).build();
        String tmpTable = getQualifiedName(zTmpTable);
        if (dropIfExists) {
            String dropSql = "DROP TABLE IF EXISTS {0}";
            dropSql = StringUtils.formatArg(dropSql, tmpTable);
            ExprParser dropQuery = new ExprParser(dropSql, null, QueryType.UNKNOWN);
            try {
                QueryRef qrf = new QueryRef(dropQuery, AbstractStatement.QUERY);
                executeRequest(qrf, null, 0);
            } catch (Exception dropex) {
                String msg = "Unable to drop the temp table[{0}], error: {1}";
                logMessage(2, msg, new Object[]{tmpTable, StringUtils.getMessage(dropex)});
            }
        }
        try {
            if (pTable == null || StringUtils.isEmpty(pTable.getName()) || zTmpTable == null || StringUtils.isEmpty(zTmpTable.getName())) {
                throw new Exception("Lack of the original table name or temp table name.");
            }

            String tempType = "TEMP";
            DbVersion serverVersion = getServerVersion();
            if (serverVersion.majorVersion >= 21) {
                tempType = "LOCAL TEMP";
            }
            String crtSql = StringUtils.format("CREATE {0} TABLE {1} LIKE {2}", new String[]{tempType, getQualifiedName(zTmpTable), getQualifiedName(pTable)});
            // The statement runs as a double-quoted NATIVEEXECUTE argument, so inner quotes are
            // backslash-escaped: "a"."b" becomes \"a\".\"b\".
            String query = "NATIVEEXECUTE \"" + crtSql.replace("\"", "\\\"") + "\"";
            ExprParser prs = new ExprParser(query, null, QueryType.UNKNOWN);
            QueryRef ref2 = new QueryRef(prs, AbstractStatement.QUERY);
            executeRequestFull(ref2, null, 0, commandTimeout, true);
        } catch (Exception ex) {
            String errorMsg = "Failed to create the temp table '{0}'. Error message: [{1}].";
            throw ErrorMessages3.createException(getProviderName(), errorMsg, new Object[]{zTmpTable == null ? "" : zTmpTable.getPath(), StringUtils.getMessage(ex)});
        }
        return zTmpTable;
    }

    @Override
    protected int adjustValue(String rdType, int sqlType) {
        if (StringUtils.equalsIgnoreCase("VARIANT", rdType)) {
            return 65536;
        }
        return super.adjustValue(rdType, sqlType);
    }

}
