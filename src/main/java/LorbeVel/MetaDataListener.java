package LorbeVel;

public interface MetaDataListener {
	/**
	 * The errorLog, sqlStates, sqlErrors and severities arrays are all given for one catalog
	 * event.
	 */
	void onCatalog(String catalog, int type, String action, int[] errorLog, String[] sqlStates, String[] sqlErrors,
			String[] severities);

	void onFlags(String catalog, int type, boolean[] flags);

	/**
	 * Column and synonym callbacks take the same long list of parameters in the same order, so a
	 * change to one list should be matched in the other.
	 */
	void onColumn(String catalog, String databaseName, String schema, int type, long version, String message,
			String hint, int operation, long target, long begin, long end, int mode, int option, String error,
			boolean extra, int[] value);

	void onTable(String catalog, String databaseName, String mode, boolean isTemporary, int[] value);

	void onView(String catalog, String databaseName, String mode, boolean isTemporary, int[] value);

	void onSchema(String catalog, int operation, String command);

	void onSequence(String catalog, int index, String tableName);

	void onIndex(String catalog, String databaseName, String schemaName, String behavior, int[] value);

	void onParameter(String catalog, String databaseName, String schemaName, int type, int operation, int count,
			long start, String behavior, String argument, int milliseconds, long typeName, long dateTime, long version,
			int kind, int mode, String expected, String[] values, boolean data, int[] value);

	/**
	 * The array parameters carry type-info attributes for one type name; index picks its position.
	 */
	void onTypeInfo(String errorClass, String className, String typeName, int index, int[] flags,
			long[] dataTypeLength, String[] displaySize, String[] decimalDigits, int[] numberFormat, long[] precision,
			long[] autoIncrement, long[] bufferLength, int[] stringFormat, int[] flag, String[] intervalCode,
			int[] dateTime);

	void onAlias(String catalog, int index, String name, String description);

	void onKey(String catalog, String databaseName, String schemaName, int isTemporary, String[] state, int[] value);

	void onSynonym(String catalog, String databaseName, String schemaName, int type, long version, String message,
			String hint, int operation, long target, long begin, long end, int mode, int option, String error,
			boolean extra, int[] value);

	void onRemark(String catalog, String remark);

	/**
	 * Privilege details arrive as parallel arrays: value, state, privilegeName and alias.
	 */
	void onPrivilege(String catalog, String databaseName, String schemaName, String table, String column,
			boolean[] value, boolean[] state, String[] privilegeName, String[] alias, String remark);

	void onProcedure(String catalog, String databaseName, String schemaName, boolean state, int[] value);

	void onDomain(String catalog, String name, String dataType, long value, boolean state, int[] values);

	void onConstraint(String catalog, String databaseName, String schemaName, long value, int kind, int[] values);

	void onForeignKey(String catalog, String foreignKeyName, String schema, String foreignTableName,
			int kind, boolean user, int[] option);
}
