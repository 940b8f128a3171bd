package LorbeVel;

/**
 * Base class for operations on a backup copy of a table. state is a bit mask; 1 is the initial
 * state.
 */
abstract class BackupTableOperation {

    // parameters
    protected AbstractRealDbDataAccess dataAccess;
    protected Logger4 log;
    protected int state;
    protected Expression backupTableName;

    private boolean useQualifiedNames;

    /**
     * Initializes a new instance.
     */
    public BackupTableOperation(AbstractRealDbDataAccess dataAccess, boolean useQualifiedNames, Logger4 log) {
        this.dataAccess = dataAccess;
        this.log = log;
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

        this.backupTableName = (this.backupTableName == null) ? createBackupTable(tableName) : this.backupTableName;

        try {
            boolean autoCommit = dataAccess.isAutoCommit();

            try {
                // Always restores the original auto-commit setting, even on failure.
                Bulk.beginOperation(dataAccess, true, useQualifiedNames, log);
                Bulk.dropTable(dataAccess, backupTableName);
                Bulk.endOperation(dataAccess, true, useQualifiedNames, log);
            } catch (Exception e) {
                Bulk.failOperation(dataAccess, true, useQualifiedNames, log, e);
                throw e;
            } finally {
                Bulk.restoreAutoCommit(dataAccess, autoCommit);
            }
            this.state = 1;
        } catch (Exception ex) {
            if (log != null) {
                log.log(2, LogCategory.DATABASE.forConnection(dataAccess.getUserConnectionId()), () -> StringUtils.format("Unable to drop the backup table of '{0}'. Error: {1}", true, tableName.getPath(), StringUtils.describe(ex)));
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
