package LorbeVel;

/**
 * Base class for operations on a backup copy of a table. state is a bit mask; 1 is the initial
 * state.
 */
abstract class BackupTableOperation {

    // parameters
    protected AbstractRealDbDataAccess source;
    protected Logger2 listener;
    protected int state;
    protected Expression backupTable;

    private boolean useQualifiedNames;

    /**
     * Initializes a new instance.
     */
    public BackupTableOperation(AbstractRealDbDataAccess source, boolean useQualifiedNames, Logger2 listener) {
        this.source = source;
        this.listener = listener;
        this.useQualifiedNames = useQualifiedNames;
        this.state = 1;
    }

    /**
     * Runs the operation.
     *
     * @param tableName The base table name.
     * @param logContext The log context.
     *
     * @throws Exception if an exception occurred.
     */
    public abstract void runWithLog(TableName tableName, Context2 logContext) throws Exception;

    /**
     * Runs the operation.
     *
     * @param tableName The base table name.
     *
     * @throws Exception if an exception occurred.
     */
    public abstract void run(TableName tableName) throws Exception;

    /**
     * Drops the backup table only when state bit 2 is set, then resets state to 1. Failures are
     * logged, not thrown, and leave the state unchanged.
     */
    public void drop(TableName tableName) {
        if (!this.hasState(2)) {
            return;
        }

        this.backupTable = (this.backupTable == null) ? createBackupTable(tableName) : this.backupTable;

        try {
            boolean autoCommit = source.isAutoCommit();

            try {
                // Always restores the original auto-commit setting, even on failure.
                Bulk.beginOperation(source, true, useQualifiedNames, listener);
                Bulk.dropTable(source, backupTable);
                Bulk.endOperation(source, true, useQualifiedNames, listener);
            } catch (Exception e) {
                Bulk.failOperation(source, true, useQualifiedNames, listener, e);
                throw e;
            } finally {
                Bulk.restoreAutoCommit(source, autoCommit);
            }
            this.state = 1;
        } catch (Exception ex) {
            if (listener != null) {
                listener.log(2, LogCategory.DATABASE.forConnection(source.getUserConnectionId()), () -> StringUtils.format("Unable to drop the backup table of '{0}'. Error: {1}", true, tableName.getPath(), StringUtils.describe(ex)));
            }
        }
    }

    public boolean hasState(int mask) {
        return (mask & state) > 0;
    }

    protected static Expression createBackupTable(TableName tableName) {
        // The backup table keeps the base table's prefix and suffix, e.g. "orders" becomes
        // "orders_cdata_backup_table_".
        String backupTableName = tableName.getName() + "_cdata_backup_table_";

        return Expression.builder(tableName.getPrefix(), tableName.getSuffix(), backupTableName).build();
    }

}
