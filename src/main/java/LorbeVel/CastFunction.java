package LorbeVel;

import java.util.List;

/**
 * Resolves the target type of CAST from its type-name argument and optional size arguments; the
 * result is computed once and cached.
 */
public final class CastFunction extends FunctionNode
{
    private ResolvedType cachedResult;
    
    public CastFunction(final FunctionExpression f, final List<ValueExpression> list) {
        super(f, "CAST", list);
    }
    
    @Override
    public ResolvedType resolveType(final ColumnType datatype) throws Exception {
        // The result depends only on the arguments and the source of the first call's datatype, so
        // later calls reuse it.
        if (this.cachedResult == null) {
            final int count = this.argumentCount();
            Object value1 = null;
            Object value2;
            // Argument 2 feeds length, precision or scale depending on the type name; argument 3
            // is used only as scale for real, double, float and decimal.
            if (count >= 4) {
                value1 = this.argument(2).getValue(datatype, null);
                value2 = this.argument(3).getValue(datatype, null);
            }
            else if (count >= 3) {
                value1 = this.argument(2).getValue(datatype, null);
                value2 = null;
            }
            else {
                value2 = null;
            }
            // With fewer than two arguments no type name exists, cachedResult stays null and the
            // error below is thrown.
            if (count >= 2) {
                final String s = (String)this.argument(1).getValue(datatype, null);
                // Names are matched case-insensitively; several synonyms map to one java.sql.Types
                // code, e.g. int16 and smallint both give 5.
                final boolean isVarchar = TextUtil.equalsIgnoreCase(s, "varchar");
                Object length = null;
                Object precision = null;
                Object scale = null;
                int sqlType;
                if (isVarchar || TextUtil.equalsIgnoreCase(s, "string") || TextUtil.equalsIgnoreCase(s, "nvarchar") || TextUtil.equalsIgnoreCase(s, "nchar") || TextUtil.equalsIgnoreCase(s, "char") || TextUtil.equalsIgnoreCase(s, "text") || TextUtil.equalsIgnoreCase(s, "ntext")) {
                    length = value1;
                    sqlType = 12;
                }
                else if (TextUtil.equalsIgnoreCase(s, "tinyint")) {
                    precision = value1;
                    sqlType = -6;
                }
                else if (TextUtil.equalsIgnoreCase(s, "short") || TextUtil.equalsIgnoreCase(s, "smallint") || TextUtil.equalsIgnoreCase(s, "int16")) {
                    precision = value1;
                    sqlType = 5;
                }
                else if (TextUtil.equalsIgnoreCase("int", s) || TextUtil.equalsIgnoreCase("integer", s) || TextUtil.equalsIgnoreCase("int32", s)) {
                    precision = value1;
                    sqlType = 4;
                }
                else if (TextUtil.equalsIgnoreCase(s, "long") || TextUtil.equalsIgnoreCase(s, "bigint") || TextUtil.equalsIgnoreCase(s, "int64")) {
                    precision = value1;
                    sqlType = -5;
                }
                else if (TextUtil.equalsIgnoreCase(s, "real")) {
                    sqlType = 6;
                    precision = value1;
                    scale = value2;
                }
                else if (TextUtil.equalsIgnoreCase(s, "double") || TextUtil.equalsIgnoreCase(s, "float")) {
                    precision = value1;
                    sqlType = 8;
                    scale = value2;
                }
                else if (TextUtil.equalsIgnoreCase(s, "decimal") || TextUtil.equalsIgnoreCase(s, "numeric") || TextUtil.equalsIgnoreCase(s, "number")) {
                    precision = value1;
                    sqlType = 3;
                    scale = value2;
                    // A decimal given a precision but no scale gets scale 0, so decimal(10)
                    // resolves as decimal(10,0).
                    if (precision != null && scale == null) {
                        scale = 0;
                    }
                }
                else if (TextUtil.equalsIgnoreCase(s, "bool") || TextUtil.equalsIgnoreCase(s, "boolean") || TextUtil.equalsIgnoreCase(s, "bit")) {
                    sqlType = 16;
                }
                else if (TextUtil.startsWith(TextUtil.normalize(s), "datetime", true) || TextUtil.equalsIgnoreCase(s, "timestamp")) {
                    scale = value1;
                    sqlType = 93;
                }
                else if (TextUtil.startsWith(TextUtil.normalize(s), "date", true)) {
                    scale = value1;
                    sqlType = 91;
                }
                else if (TextUtil.equalsIgnoreCase(s, "time")) {
                    scale = value1;
                    sqlType = 92;
                }
                else if (TextUtil.equalsIgnoreCase(s, "guid") || TextUtil.equalsIgnoreCase(s, "uuid")) {
                    length = value1;
                    sqlType = 66647;
                }
                else if (TextUtil.equalsIgnoreCase(s, "binary")) {
                    length = value1;
                    sqlType = -2;
                }
                else if (TextUtil.equalsIgnoreCase(s, "varbinary")) {
                    length = value1;
                    sqlType = -3;
                }
                else {
                    if (TextUtil.equalsIgnoreCase(s, "longvarbinary")) {
                        throw ErrorFactory5.create(ErrorCategory.SQL, "{0} is not supported as a target type for CAST.", s);
                    }
                    throw ErrorFactory5.create(ErrorCategory.SQL, "Unknown datatype: {0}.", s);
                }
                final SchemaAccess source = datatype.getSource();
                // A Connection2 source maps sizes through its type mapper; any other source
                // resolves them with TypeSizes from the values as strings, or null where absent.
                if (source instanceof Connection2) {
                    final ResolvedType resolved = ((Connection2)source).getTypeMapper().createObject(sqlType, length, precision, scale);
                    this.cachedResult = new ResolvedType(sqlType, resolved.length, resolved.precision, resolved.scale);
                }
                else {
                    final int[] sizes = SqlTypes.getDefaults(source, sqlType, (length == null) ? null : ("" + length), (precision == null) ? null : ("" + precision), (scale == null) ? null : ("" + scale), false);
                    this.cachedResult = new ResolvedType(sqlType, sizes[0], sizes[1], sizes[2]);
                }
            }
            if (this.cachedResult == null) {
                throw ErrorFactory5.create(ErrorCategory.SQL, "Invalid CASE expression.");
            }
        }
        return this.cachedResult;
    }
    
    @Override
    public boolean isSupported() throws Exception {
        // A constant first argument of "inf" or "-inf" marks the call unsupported; other cases
        // defer to the base class.
        if (this.argumentCount() >= 2) {
            final ValueExpression value = this.argument(0);
            if (value instanceof ConstantValueExpression) {
                final String s = (String)((ConstantValueExpression)value).getValue(null, null);
                if (TextUtil.textEquals(s, "inf") || TextUtil.textEquals(s, "-inf")) {
                    return false;
                }
            }
        }
        return super.isSupported();
    }
}
