package LorbeVel;

import java.sql.Types;

/**
 * One entry of a dialect's data type table: the native type name, its JDBC type code and the
 * size, scale and DDL details used for type info results and CREATE TABLE statements.
 */
class TypeMapping {
	public String typeName;
	public String localTypeName;
	public String genericTypeName;
	public String nativeType;
	public String mappedType;
	public String sqlName;
	public String[] aliases;
	public int dataType;
	public int sqlType;
	public int sqlDataType;
	public int jdbcType;
	public int altJdbcType;
	public int javaType;
	public int baseType;
	public int baseSqlType;
	public int flags;
	public int columnSize;
	public int precision;
	public String createFormat;
	public String createPattern;
	public String createParams;
	public String createParamNames;
	public String createParamLabel;
	public String defaultPrecision;
	public String defaultScale;
	public String maximumScale;
	public String minimumScale;
	public String maxScale;
	public String minScale;
	public String maxValue;
	public String minValue;
	public boolean caseSensitive;
	public boolean searchable;
	public boolean nullable;
	public boolean fixedLength;
	public boolean fixedPrecision;
	public boolean fixedScale;
	public boolean ignoreLength;
	public boolean autoMapped;
	public boolean preferred;

	/** Name of the Java class that values of the given JDBC type are returned as. */
	public static String getClassName(int sqlType) {
		switch (sqlType) {
		case Types.BIT:
		case Types.BOOLEAN:
			return "java.lang.Boolean";
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return "java.lang.Integer";
		case Types.BIGINT:
			return "java.lang.Long";
		case Types.REAL:
			return "java.lang.Float";
		case Types.FLOAT:
		case Types.DOUBLE:
			return "java.lang.Double";
		case Types.NUMERIC:
		case Types.DECIMAL:
			return "java.math.BigDecimal";
		case Types.DATE:
			return "java.sql.Date";
		case Types.TIME:
		case Types.TIME_WITH_TIMEZONE:
			return "java.sql.Time";
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return "java.sql.Timestamp";
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return "[B";
		case Types.CLOB:
		case Types.NCLOB:
			return "java.sql.Clob";
		case Types.ARRAY:
			return "java.sql.Array";
		case Types.NULL:
		case Types.OTHER:
		case Types.JAVA_OBJECT:
			return "java.lang.Object";
		default:
			return "java.lang.String";
		}
	}
}
