package LorbeVel;

import java.sql.JDBCType;
import java.util.Map;

/**
 * Names of JDBC data types, as result set metadata and error messages show them.
 */
public final class TypeNames {
	private TypeNames() {
	}

	/** The JDBC name of the type code (VARCHAR, INTEGER, ...), or the code itself when unknown. */
	public static String typeName(int type) {
		try {
			return JDBCType.valueOf(type).getName();
		} catch (IllegalArgumentException e) {
			return String.valueOf(type);
		}
	}

	/**
	 * The type name of the column: the data source's own type name (SystemDataType) when the
	 * column has one, else the JDBC name of its type. A name found in the renames (keys matched
	 * without regard to case) is replaced by its value; the renames may be null.
	 */
	static String getTypeName(ColumnSpec column, Map<String, String> renames) throws ODataException {
		String name = column.getSystemDataType();
		if (StringUtils.isNullOrEmpty(name)) {
			name = typeName(column.getDataType());
		}
		if (renames != null) {
			for (Map.Entry<String, String> entry : renames.entrySet()) {
				if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) {
					return entry.getValue();
				}
			}
		}
		return name;
	}

	/** Whether the table name is the engine's own reserved table (the dummy table) rather than a source table. */
	static boolean isReservedWord(String tableName) {
		return DummyVirtualTable.isReservedName(tableName);
	}
}
