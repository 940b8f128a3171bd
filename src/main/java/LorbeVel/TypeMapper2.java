package LorbeVel;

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
		// Any code not listed here maps to "Edm.String", including 12 and -3.
		String result = "Edm.String";
		if (sqlType == 8) {
			result = "Edm.Double";
		} else if (sqlType == 3) {
			result = "Edm.Decimal";
		} else if (sqlType == 16) {
			result = "Edm.Boolean";
		} else if (sqlType == 92) {
			result = "Edm.Time";
		} else if ((sqlType == 91) || (sqlType == 93)) {
			result = "Edm.DateTime";
		} else if (sqlType == 4) {
			result = "Edm.Int32";
		} else if (sqlType == -5) {
			result = "Edm.Int64";
		} else if (sqlType == -2) {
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

		if (type == 8) {
			result = "double";
		} else if (type == 3) {
			result = "decimal";
		} else if (type == 16) {
			result = "boolean";
		} else if (type == 92) {
			result = "time";
		} else if (type == 91) {
			result = "date";
		} else if (type == 93) {
			result = "datetime";
		} else if (type == 4) {
			result = "integer";
		} else if (type == -5) {
			result = "long";
		} else if (type == -2) {
			result = "binary";
		} else if (type == -3) {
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
			result = 16;
		} else if (edmType.endsWith("Edm.Date")) {
			result = 91;
		} else if (edmType.endsWith("Edm.DateTime") || edmType.endsWith("Edm.DateTimeOffset")) {
			result = 93;
		} else if (edmType.equals("Edm.Time") || edmType.endsWith("Edm.TimeOfDay")) {
			result = 92;
		} else if (edmType.endsWith("Edm.Double") || edmType.endsWith("Edm.Single")) {
			result = 8;
		} else if (edmType.endsWith("Edm.Decimal")) {
			result = 3;
		} else if (edmType.endsWith("Edm.Byte") || edmType.endsWith("Edm.SByte") || edmType.endsWith("Edm.Int16") || edmType.endsWith("Edm.Int32")) {
			result = 4;
		} else if (edmType.endsWith("Edm.Int64")) {
			result = -5;
		} else if (edmType.endsWith("Edm.Binary")) {
			result = -2;
		}  else if (strict && edmType.endsWith("Edm.Guid")) {
			result = 66647;
		} else {
			result = 12;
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
