package LorbeVel;

import java.sql.Types;

/**
 * Static utility class providing methods to map between java, Edm and SQL
 * simple type names.
 * 
 */
public class TypeMapper2 {

	/**
	 * Derives a valid Edm simple type for the given java fully qualified type
	 * name.
	 * 
	 * @param javaType
	 *            the java fully qualified type name
	 * @return the equivalent Edm type
	 */
	public static String toEdmTypeName(String javaType) {
		return toEdmTypeName(SqlTypeUtil.fromJavaType(javaType));
	}

	/**
	 * Derives a valid Edm simple type for the given SQL type code. Not listed
	 * SQL types will be mapped to "Edm.String".
	 * 
	 * @param sqlType
	 *            the SQL type code
	 * @return the equivalent Edm type
	 */
	public static String toEdmTypeName(int sqlType) {
		// Any code not listed here maps to "Edm.String", including VARCHAR and VARBINARY.
		String result = "Edm.String";
		if (sqlType == Types.DOUBLE) {
			result = "Edm.Double";
		} else if (sqlType == Types.DECIMAL) {
			result = "Edm.Decimal";
		} else if (sqlType == Types.BOOLEAN) {
			result = "Edm.Boolean";
		} else if (sqlType == Types.TIME) {
			result = "Edm.Time";
		} else if ((sqlType == Types.DATE) || (sqlType == Types.TIMESTAMP)) {
			result = "Edm.DateTime";
		} else if (sqlType == Types.INTEGER) {
			result = "Edm.Int32";
		} else if (sqlType == Types.BIGINT) {
			result = "Edm.Int64";
		} else if (sqlType == Types.BINARY) {
			result = "Edm.Binary";
		}
		// This check is separate from the chain; 66647 matches none of the earlier codes, so the
		// result is the same.
		if(sqlType == 66647){
			result = "Edm.Guid";
		}
		return result;
	}

	/**
	 * @param type
	 *            a SQL type code
	 * @return the equivalent type name.
	 */
	public static String toSqlTypeName(int type) {
		String result = "string";

		if (type == Types.DOUBLE) {
			result = "double";
		} else if (type == Types.DECIMAL) {
			result = "decimal";
		} else if (type == Types.BOOLEAN) {
			result = "boolean";
		} else if (type == Types.TIME) {
			result = "time";
		} else if (type == Types.DATE) {
			result = "date";
		} else if (type == Types.TIMESTAMP) {
			result = "datetime";
		} else if (type == Types.INTEGER) {
			result = "integer";
		} else if (type == Types.BIGINT) {
			result = "long";
		} else if (type == Types.BINARY) {
			result = "binary";
		} else if (type == Types.VARBINARY) {
			result = "varbinary";
		} else if (type == 66647) {
			result = "uuid";
		}

		return result;
	}

	/**
	 * @param edmType
	 *            the type in string format
	 * @param strict
	 *            if set, "Edm.Guid" is mapped to the GUID type code
	 * @return a SQL type code
	 */
	public static int toSqlType(String edmType, boolean strict) {
		int result;

		// The checks use suffixes, so a qualified name such as "x.Edm.Int32" also matches. The
		// order matters: "Edm.Date" is tested before "Edm.DateTime", but "Edm.DateTime" does not
		// end with "Edm.Date".
		if (edmType.endsWith("Edm.Boolean")) {
			result = Types.BOOLEAN;
		} else if (edmType.endsWith("Edm.Date")) {
			result = Types.DATE;
		} else if (edmType.endsWith("Edm.DateTime") || edmType.endsWith("Edm.DateTimeOffset")) {
			result = Types.TIMESTAMP;
		} else if (edmType.equals("Edm.Time") || edmType.endsWith("Edm.TimeOfDay")) {
			result = Types.TIME;
		} else if (edmType.endsWith("Edm.Double") || edmType.endsWith("Edm.Single")) {
			result = Types.DOUBLE;
		} else if (edmType.endsWith("Edm.Decimal")) {
			result = Types.DECIMAL;
		} else if (edmType.endsWith("Edm.Byte") || edmType.endsWith("Edm.SByte") || edmType.endsWith("Edm.Int16") || edmType.endsWith("Edm.Int32")) {
			result = Types.INTEGER;
		} else if (edmType.endsWith("Edm.Int64")) {
			result = Types.BIGINT;
		} else if (edmType.endsWith("Edm.Binary")) {
			result = Types.BINARY;
		}  else if (strict && edmType.endsWith("Edm.Guid")) {
			result = 66647;
		} else {
			result = Types.VARCHAR;
		}

		return result;
	}
	
	/**
	 * Returns the "wider" Edm type given two Edm type strings.
	 * @param edmType1 the first Edm type
	 * @param edmType2 the second Edm type
	 * @return the wider of the two Edm types
	 */
	public static String widerEdmType(String edmType1, String edmType2) {
		// Precedence runs from Double down to Byte. If neither type is numeric, edmType1 is
		// returned unchanged.
		if (TextUtil.matches(edmType1, "Edm.Double") || TextUtil.matches(edmType2, "Edm.Double")) {
			return "Edm.Double";
		} else if (TextUtil.matches(edmType1, "Edm.Decimal") || TextUtil.matches(edmType2, "Edm.Decimal")) {
			return "Edm.Decimal";
		} else if (TextUtil.matches(edmType1, "Edm.Int64") || TextUtil.matches(edmType2, "Edm.Int64")) {
			return "Edm.Int64";
		} else if (TextUtil.matches(edmType1, "Edm.Int32") || TextUtil.matches(edmType2, "Edm.Int32")) {
			return "Edm.Int32";
		} else if (TextUtil.matches(edmType1, "Edm.Int16") || TextUtil.matches(edmType2, "Edm.Int16")) {
			return "Edm.Int16";
		} else if (TextUtil.matches(edmType1, "Edm.SByte") || TextUtil.matches(edmType2, "Edm.SByte")) {
			return "Edm.SByte";
		} else if (TextUtil.matches(edmType1, "Edm.Byte") || TextUtil.matches(edmType2, "Edm.Byte")) {
			return "Edm.Byte";
		} else {
			return edmType1;
		}
	}

}
