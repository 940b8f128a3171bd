package LorbeVel;

/**
 * Callback interface that reports table, index and constraint definitions along with warnings.
 */
public interface ResultSink4 extends EventSink {
	public void onTableDefined(String alias, String tableName, int dbmsType,
			String primaryKey, long seedId, String selfReferenceColumn,
			String inheritedFrom, String declaredAs, String userData, boolean doNotUse,
			boolean delegateNotifications, int columnOffset);

	/**
	 * flags covers batchSize entries starting at offset.
	 */
	public void sendFlags(int offset, int batchSize, boolean[] flags);

	public void onIndexDefined(String alias, String dataSource, String tableName, boolean isView,
			int sequenceNumber);

	public void onConstraintDefined(String alias, String sql, String pattern,
			String suffix, String typeName);

	public void reportWarning(String warningMessage);
}
