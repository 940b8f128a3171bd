package LorbeVel;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Wraps a JDBC ResultSet and converts column values by SQL type code; column indexes here are
 * zero-based and become one-based only when calling JDBC.
 */
public class QueryResultSet implements QueryResult, ResultSet2  {
    private ResultSet resultSet = null;
    /**
     * rowIndex is the value passed in by the caller and is reported as is, while rowNumber follows
     * cursor moves; both fall back to -1 on reset.
     */
    private int rowIndex = -1;
    private int rowNumber = -1;

    private boolean active = true;

    private ColumnSpec[] columns = null;
    private AbstractRealDbDataAccess resultMapper;
    private ValueConverter primaryConverter;
    private ValueConverter fallbackConverter;

    private int[] ignoredTypes;
    private AbstractDatabaseCatalog columnInfo;
    private Statement statement;

    public QueryResultSet(Statement statement, ResultSet rs, int rowIndex, AbstractRealDbDataAccess resultMapper) throws Exception {
        this(statement, rs, null, rowIndex, resultMapper);
    }

    public QueryResultSet(Statement statement, ResultSet rs, AbstractDatabaseCatalog columnInfo, int rowIndex, AbstractRealDbDataAccess resultMapper) throws Exception {

        this.resultSet = rs;
        this.rowIndex = rowIndex;
        this.rowNumber = -1;
        this.resultMapper = resultMapper;
        this.ignoredTypes = null;
        this.columnInfo = columnInfo;
        this.columns = null;
        this.statement = statement;
        if (this.resultMapper != null) {
            if (this.resultMapper.dataConnection instanceof HashtableConfiguration) {
                this.primaryConverter = ((HashtableConfiguration) resultMapper.dataConnection).getInputConverters();
                this.fallbackConverter = ((HashtableConfiguration) resultMapper.dataConnection).getOutputConverters();
            } else {
                this.primaryConverter = ConverterRegistry.DEFAULT.newInstance();
                this.fallbackConverter = ConverterRegistry.DEFAULT.newInstance();
            }
            // A comma list of type names whose conversion errors become null instead of failing;
            // "*" anywhere switches to the empty array, which means every type.
            final String ignoreTypeErrors = this.resultMapper.dataConnection.getProperty("ignoretypeerrors");
            if (!StringUtils.isEmpty(ignoreTypeErrors)) {
                final String[] items = StringUtils.split(ignoreTypeErrors, ',');
                this.ignoredTypes = new int[items.length];
                for (int i = 0; i < items.length; ++i) {
                    String item = items[i];
                    if (item.equals("*")) {
                        // An empty array signals "all types" to isIgnoredType, so the loop stops
                        // here and later entries are never parsed.
                        this.ignoredTypes = new int[0];
                        break;
                    }
                    this.ignoredTypes[i] = SqlTypes.parse(item);
                }
            }
        } else {
            this.primaryConverter = ConverterRegistry.DEFAULT.newInstance();
            this.fallbackConverter = ConverterRegistry.DEFAULT.newInstance();
        }
    }

    public void setActive(boolean status) {
        this.active = status;
    }

    @Override
    public boolean previous() throws Exception {
        try {
            boolean boolValue = false;
            if (this.resultSet != null && this.resultSet.previous()) {
                --this.rowNumber;
                boolValue = true;
            }
            return boolValue;
        } catch (Exception ex) {
            throw new ODataException("RealDbQueryResultSet", ErrorFormat.format(ex));
        }
    }

    @Override
    public boolean next() throws Exception {
        try {
            boolean boolValue = false;
            if (this.resultSet != null && this.resultSet.next()) {
                ++this.rowNumber;
                boolValue = true;
            }
            return boolValue;
        } catch (Exception ex) {
            throw new ODataException("RealDbQueryResultSet", ErrorFormat.format(ex), ex);
        }
    }

    @Override
    public boolean absolute(int row) throws Exception {
        try {
            boolean boolValue = false;
            if (this.resultSet != null && this.resultSet.absolute(row)) {
                this.rowNumber = row;
                boolValue = true;
            }
            return boolValue;
        } catch (Exception ex) {
            throw new ODataException("RealDbQueryResultSet", ErrorFormat.format(ex), ex);
        }
    }

    /**
     * The result set reference is cleared even when its close throws, and statement close errors
     * are swallowed so the statement reference is still cleared.
     */
    @Override
    public void close() throws Exception {
        try {
            if (this.resultSet != null) {
                this.resultSet.close();
            }
        } finally {
            this.resultSet = null;
        }
        try {
            if (this.statement != null) {
                this.statement.close();
            }
        } catch (Exception statementEx) {
        }
        this.statement = null;
    }

    @Override
    public ColumnSpec[] getColumns() throws Exception {
        // Columns are built once and cached; reset clears the cache when the cursor moves to
        // another result set, and a missing result set yields an empty array.
        if (this.columns == null) {
            List<ColumnSpec> items;
            if (this.resultSet == null) {
                items = new ArrayList<ColumnSpec>();
            } else if (this.resultMapper == null) {
                items = buildColumns(this.resultSet, this.columnInfo);
            } else {
                items = this.resultMapper.readResultColumns(this.resultSet, this.columnInfo);
            }
            this.columns = items.toArray(new ColumnSpec[items.size()]);
        }
        return this.columns;
    }

    @Override
    public Object getObject(int i) throws Exception {
         return readObject(i);
    }
    @Override
    public Object readTypedValue(final int columnIndex, final int sqlType) throws Exception
    {
        // This code reads the value straight from the driver as LocalDateTime, skipping the
        // conversion done in convertValue.
        if (sqlType == 132183)
            return resultSet.getObject(columnIndex + 1, LocalDateTime.class);

        return readValue(columnIndex, sqlType);
    }

    /**
     * Any error while reading columns is swallowed and reported as zero columns.
     */
    @Override
    public int getColumnCount() {
        int cnt = 0;
        try {
            cnt = this.getColumns().length;
        } catch (Exception exception) {
        }
        return cnt;
    }

    @Override
    public int getRowIndex() throws Exception {
        return this.rowIndex;
    }

    @Override
    public void setListener(ResultHandler listener) {
    }

    private Object readObject(int columnIndex) throws Exception {
        // -99 makes convertValue return the raw fetched value without converting it.
        return this.convertValue(columnIndex, -99, 0);
    }
    
    /**
     * Radix is only taken from the column metadata for numeric targets. For NUMERIC and DECIMAL
     * targets it is only used when the column itself is NUMERIC or DECIMAL, and is -1 otherwise.
     */
    private Object readValue(int column, int target) throws Exception {
        int radix = 0;
        ColumnSpec[] columns = this.getColumns();
        if (column > -1 && columns != null && column < columns.length) {
            switch (target) {
                case Types.DECIMAL:
                case Types.NUMERIC: {
                    if (columns[column].getDataType() == Types.DECIMAL || columns[column].getDataType() == Types.NUMERIC) {
                        radix = columns[column].getRadix();
                        break;
                    }
                    radix = -1;
                    break;
                }
                case Types.FLOAT:
                case Types.DOUBLE: {
                    radix = columns[column].getRadix();
                    break;
                }
            }
        }
        return this.convertValue(column, target, radix);
    }

    private Object convertValue(int column, int target, int radix) throws Exception {
        Object value = this.fetchRaw(column, target);
        // Time values are rebuilt from hours, minutes and seconds, so any fractional seconds are
        // dropped.
        if (value instanceof Time) {
            Time time = (Time) value;
            value = NumberFormatter.of(time.getHours(), time.getMinutes(), time.getSeconds(), 0);
        }
        try {
            // VARCHAR and CHAR targets go through the primary converter. Everything else that falls
            // through is converted to a string and then to the target by the fallback converter.
            if (target == Types.VARCHAR || target == Types.CHAR) {
                return this.primaryConverter.convert(value);
            }
            if (target == Types.BINARY || target == Types.VARBINARY || target == Types.LONGVARBINARY) {
                return value;
            }
            if (target == -99) {
                return value;
            }
            // Date or time values already in a date form are passed through unchanged rather than
            // turned into strings.
            if ((target == Types.TIME || target == Types.DATE || target == Types.TIMESTAMP) && (value instanceof DateTimeValue || value instanceof Date || value instanceof Timestamp || value instanceof DateValue)) {
                return value;
            }
            if (target == Types.TIME && value instanceof NumberFormatter) {
                return value;
            }
            if (target == 66647) {
                ColumnSpec[] columns = this.getColumns();
                if (columns != null && column < columns.length) {
                    return this.toUuid(value);
                }
                return value;
            }
            if (target == Types.DECIMAL && value instanceof BigDecimal) {
                return value;
            }
            // Large objects, streams and byte arrays are returned as they are, because a string
            // round trip would read them fully or corrupt them.
            if (value instanceof Clob || value instanceof InputStream || value instanceof Blob || value instanceof Reader || value instanceof NClob) {
                return value;
            }
            if (value instanceof byte[]) {
                return value;
            }
            String temp = this.fallbackConverter.convert(value);
            return this.fallbackConverter.convert((Object) temp, target, radix);
        } catch (Exception ex) {
            // A conversion error is logged and becomes null only for types listed in
            // ignoretypeerrors. A non-empty list requires resultMapper, which was checked in the
            // constructor.
            if (this.isIgnoredType(target)) {
                if (this.resultMapper.dataConnection != null) {
                    Logger4 logger = this.resultMapper.dataConnection.getLogger();
                    if (logger != null) {
                        logger.log(0, LogCategory.CONVERSION, ErrorFormat.format(ex));
                    }
                }
                return null;
            }
            throw ex;
        }
    }

    private Object fetchRaw(int column, int target) throws Exception {
        try {
            Object obj;
            // Without a mapper the JDBC getter is picked by target type, so LOB and date columns
            // come back in their native JDBC form.
            if (this.resultMapper == null) {
                if (target == Types.LONGVARBINARY) {
                    obj = this.resultSet.getBinaryStream(column + 1);
                } else if (target == Types.LONGVARCHAR || target == Types.CLOB) {
                    obj = this.resultSet.getClob(column + 1);
                } else if (target != Types.LONGNVARCHAR && target != Types.NCLOB) {
                    if (target == Types.DATE) {
                        obj = this.resultSet.getDate(column + 1);
                    } else if (target == Types.TIME) {
                        obj = this.resultSet.getTime(column + 1);
                    }
                    else if (target == Types.TIMESTAMP) {
                        obj = this.resultSet.getTimestamp(column + 1);
                    } else {
                        obj = this.resultSet.getObject(column + 1);
                    }
                } else {
                    obj = this.resultSet.getNClob(column + 1);
                }
            } else {
                obj = this.resultMapper.readColumnValue(this.resultSet, column, target);
            }
            // These marker strings from the mapper stand for booleans and are turned into Boolean
            // values here.
            final String cmp = (obj instanceof String) ? (String) obj : null;
            if (cmp != null && cmp.equals("__0_false__")) {
                return false;
            }
            if (cmp != null && cmp.equals("__1_true__")) {
                return true;
            }
            return obj;
        } catch (Exception ex) {
            if (this.resultMapper != null) {
                this.resultMapper.logMessage(1, "RealDbQueryResultSet.getObjectInternal is failed.. Error: {0}, Trace: {1}", new Object[]{ErrorFormat.format(ex), StringUtils.stackTrace(ex)});
            }
            throw new ODataException("RealDbQueryResultSet", ErrorFormat.format(ex) + " ColumnIndex: " + column + ".", ex);
        }
    }

    /**
     * Null means nothing is ignored, an empty array means everything is ignored, and otherwise
     * only the listed type codes are ignored.
     */
    private boolean isIgnoredType(final int sqlTypeNumber) {
        if (this.ignoredTypes == null) {
            return false;
        }
        if (this.ignoredTypes.length == 0) {
            return true;
        }
        for (final int type : this.ignoredTypes) {
            if (type == sqlTypeNumber)
                return true;
        }
        return false;
    }

    private static List<ColumnSpec> buildColumns(ResultSet in, AbstractDatabaseCatalog columnInfo) throws Exception {

        ResultSetMetaData metaData = in.getMetaData();

        int n = in.getMetaData().getColumnCount();

        List<ColumnSpec> list = new ArrayList<ColumnSpec>();
        for (int i = 0; i < n; i++) {
            int index = i + 1;
            String catalogName = null;

            // Some drivers throw on getCatalogName, so failures are swallowed and the catalog
            // stays null.
            try {
                catalogName = metaData.getCatalogName(index);
            } catch (Throwable z) {
            }
            String schemaName = metaData.getSchemaName(index);

            String tableName = null;

            // A table name from the catalog is used only when it has exactly one item per result
            // column, so position i lines up; otherwise the driver's table name is used, or ""
            // when it gives none.
            if (columnInfo != null && columnInfo.createItems() != null && columnInfo.createItems().size() == n) {
                Expression tbl = AbstractRealDbDataAccess.getTableOfColumn(columnInfo, i);
                if (tbl != null) {
                    tableName = tbl.getName();
                }
            }

            if (tableName == null) {
                tableName = metaData.getTableName(index) == null ? "" : metaData.getTableName(index);
            }
            String columnName = metaData.getColumnLabel(index);

            boolean isComputed = false;

            int sqlType = metaData.getColumnType(index);

            String typeName = metaData.getColumnTypeName(index);

            List<Object> extraInfo = new ArrayList<Object>();
            extraInfo.add("SystemDataType");
            extraInfo.add(typeName);

            ColumnSpec item = new ColumnSpec(index - 1, catalogName, schemaName, tableName, tableName, columnName, columnName, sqlType, 0,
                    metaData.getColumnDisplaySize(index), metaData.getPrecision(index), metaData.getScale(index), false, false, false,
                    metaData.isNullable(index) != 0, metaData.isReadOnly(index), isComputed, metaData.isAutoIncrement(index), null, null, extraInfo);

            list.add(item);

        }
        return list;
    }

    @Override
    public boolean nextResultSet() throws Exception {
        if (this.resultSet == null) {
            return false;
        }
        // The statement decides whether more results exist; state is reset only on success, so a
        // false return leaves the current result set in place.
        boolean b = this.statement.getMoreResults();
        if (b) {
            this.reset();
            this.resultSet = this.statement.getResultSet();
            
        }
        return b;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    private UUID toUuid(Object uuidValue) {
        if (uuidValue == null) {
            return null;
        }
        // Sixteen bytes are read big-endian: bytes 0-7 form the most significant half and bytes
        // 8-15 the least. For example, byte 0 = 0x12 contributes 0x12 << 56. Masking each byte
        // removes sign extension.
        if (uuidValue instanceof byte[] && ((byte[]) uuidValue).length == 16) {
            byte[] rawBytes = (byte[]) uuidValue;
            long most = (long) rawBytes[0] << 56 & -72057594037927936L | (long) rawBytes[1] << 48 & 0xFF000000000000L
                    | (long) rawBytes[2] << 40 & 0xFF0000000000L | (long) rawBytes[3] << 32 & 0xFF00000000L
                    | (long) rawBytes[4] << 24 & 0xFF000000L | (long) rawBytes[5] << 16 & 0xFF0000L
                    | (long) rawBytes[6] << 8 & 0xFF00L | (long) rawBytes[7] & 0xFFL;
            long least = (long) rawBytes[8] << 56 & -72057594037927936L | (long) rawBytes[9] << 48 & 0xFF000000000000L
                    | (long) rawBytes[10] << 40 & 0xFF0000000000L | (long) rawBytes[11] << 32 & 0xFF00000000L
                    | (long) rawBytes[12] << 24 & 0xFF000000L | (long) rawBytes[13] << 16 & 0xFF0000L
                    | (long) rawBytes[14] << 8 & 0xFF00L | (long) rawBytes[15] & 0xFFL;
            return new UUID(most, least);
        }
        if (uuidValue instanceof String) {
            return UUID.fromString((String) uuidValue);
        }
        if (uuidValue instanceof UUID) {
            return (UUID) uuidValue;
        }
        // Any other type, including byte arrays that are not 16 long, gives null. A malformed
        // string throws from UUID.fromString.
        return null;
    }

    private void reset() {
        this.columns = null;
        this.resultSet = null;
        this.rowNumber = -1;
        this.rowIndex = -1;
    }

}
