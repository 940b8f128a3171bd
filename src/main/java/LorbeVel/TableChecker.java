package LorbeVel;

/**
 * Recognizes the driver's own metadata tables (sys_tables, sys_tablecolumns, sys_schemas,
 * sys_options...): every one of them is named with the sys_ prefix.
 */
final class TableChecker {
	private TableChecker() {
	}

	/** True when the table is one of the metadata tables; the prefix is matched without case. */
	static boolean isSystemTable(String catalog, String schema, String table) {
		return table != null && table.regionMatches(true, 0, "sys_", 0, 4);
	}
}
