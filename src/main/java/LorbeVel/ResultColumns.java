package LorbeVel;

import java.nio.charset.Charset;

/**
 * The fields (column descriptions) the MySQL protocol server sends for its results: those of a
 * result set, of a session function (CONNECTION_ID(), DATABASE(), ...) and of a variable.
 */
final class ResultColumns
{
    private static final int UTF8_COLLATION = 33;
    private static final int VAR_STRING = 253;
    private static final int LONGLONG = 8;
    /** Field flags: NOT NULL, UNSIGNED, AUTO_INCREMENT. */
    private static final int NOT_NULL_FLAG = 1;
    private static final int UNSIGNED_FLAG = 32;
    private static final int AUTO_INCREMENT_FLAG = 512;

    /** The field of CONNECTION_ID(): an unsigned BIGINT. */
    static final ColumnMetadata[] CONNECTION_ID_COLUMNS = { new ColumnMetadata("", "", "", "CONNECTION_ID()",
            "CONNECTION_ID()", UTF8_COLLATION, NOT_NULL_FLAG | UNSIGNED_FLAG, LONGLONG, 20, 0) };

    /** The fields of a result with no columns. */
    static final ColumnMetadata[] NO_COLUMNS = new ColumnMetadata[0];

    private ResultColumns()
    {
    }

    /** The field of a session function returning text, named as the function. */
    static ColumnMetadata[] forFunction(String name)
    {
        return new ColumnMetadata[] { new ColumnMetadata("", "", "", name, name, UTF8_COLLATION, 0, VAR_STRING, 256, 0) };
    }

    /** The field of a variable read with SELECT @@name, in the session's charset. */
    static ColumnMetadata[] forVariable(String name, Charset charset)
    {
        return new ColumnMetadata[] { new ColumnMetadata("", "", "", name, name, collationOf(charset), 0, VAR_STRING, 256,
                0) };
    }

    /** The fields of a result set's columns, text columns in the given collation. */
    static ColumnMetadata[] describe(ResultSet2 result, int collation) throws Exception
    {
        ColumnSpec[] specs = result.getColumns();
        ColumnMetadata[] columns = new ColumnMetadata[specs.length];
        for (int i = 0; i < specs.length; i++)
        {
            ColumnSpec spec = specs[i];
            int flags = (spec.isSearchable() ? 0 : NOT_NULL_FLAG) | (StringUtils.toBoolean(spec.lookup("IsUnsigned"), false) ? UNSIGNED_FLAG : 0)
                    | (spec.isReadOnly() ? AUTO_INCREMENT_FLAG : 0);
            String label = spec.getColumnLabel() != null ? spec.getColumnLabel() : spec.getColumn();
            columns[i] = new ColumnMetadata(spec.getSchema(), spec.getTable(), spec.getTable(), label, spec.getColumn(),
                    collation, flags, MySqlTypes.mysqlTypeCode(spec.getDataType()), spec.getPrecision(), spec.getScale());
        }
        return columns;
    }

    /** The MySQL collation id of a charset: latin1, ascii, or else utf8. */
    private static int collationOf(Charset charset)
    {
        String name = charset == null ? "" : charset.name();
        if (name.equals("ISO-8859-1"))
        {
            return 8;
        }
        if (name.equals("US-ASCII"))
        {
            return 11;
        }
        return UTF8_COLLATION;
    }
}
