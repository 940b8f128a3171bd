package LorbeVel;

class TableBackup extends BackupTableOperation {

  private boolean tempTableMode;

  public TableBackup(AbstractRealDbDataAccess source, boolean tempTableMode, Logger2 listener) {
    super(source, tempTableMode, listener);
    this.tempTableMode = tempTableMode;
  }

  @Override
  public void runWithLog(TableName targetName, Context2 processor) throws Exception {
    // Backup runs only from state 1 and moves to state 2; restore does the reverse, so each runs
    // at most once per state change.
    if (!hasState(1)) {
      return;
    }

    TableName backupName = createBackupTable(targetName);

    boolean isOriginalAutoCommit = source.isAutoCommit();

    try {
      Bulk.beginTransaction(source, true, tempTableMode, listener);
      try {
        // The old backup table is dropped first so the rename has a free name; a failed drop is
        // only logged, since the table may not exist.
        Bulk.dropTable(source, backupName);
      } catch (Exception ex) {
        if (listener != null)
          listener.log(5, LogCategory.TABLE.forSource(source.getUserConnectionId()), () -> {
            return StringUtils.format("Unable to drop the table '{0}' for backup. Error: {1}", true, new Object[] {
                targetName.getPath(),
                StringUtils.describe(ex)
            });
          });
      }
      try {
        Bulk.renameTable(source, targetName, backupName);

        // State changes only after the rename succeeds, so a failed rename leaves restore
        // disabled.
        state = 2;
      } catch (Exception ex) {
        if (listener != null)
          listener.log(2,
              LogCategory.TABLE.forSource(source.getUserConnectionId()).withContext("[Insert Temporary Table Mode]"),
              () -> {
                return StringUtils.format("Unable to rename the table '{0}' for backup. Error: {1}", true, new Object[] {
                    targetName.getPath(), 
                    StringUtils.describe(ex)
                });
              });
        throw ex;
      }
      Bulk.commitTransaction(source, true, tempTableMode, listener);
    } catch (Exception ex) {
      Bulk.rollbackTransaction(source, true, tempTableMode, listener, ex);
      throw ex;
    } finally {
      // Auto-commit is put back whether the transaction committed or rolled back.
      Bulk.setAutoCommit(source, isOriginalAutoCommit);
    }
  }

  @Override
  public void run(TableName targetName) throws Exception {
    if (!hasState(2)) {
      return;
    }

    boolean isOriginalAutoCommit = source.isAutoCommit();

    try {
      Bulk.beginTransaction(source, true, tempTableMode, listener);
      try {
        Bulk.dropTable(source, targetName);
      } catch (Exception ex) {
        if (listener != null)
          listener.log(5,
              LogCategory.TABLE.forSource(source.getUserConnectionId()),
              () -> {
                return StringUtils.format("Unable to drop the table '{0}' for restoration. Error: {1}", true, new Object[] {
                    targetName.getPath(), 
                    StringUtils.describe(ex)
                });
              });
        // Unlike during backup, a failed drop of the target aborts the restore, since the rename
        // would collide with it.
        throw ex;
      }

      TableName backupName = createBackupTable(targetName);
      try {
        Bulk.renameTable(source, backupName, targetName);

        state = 1;
      } catch (Exception ex) {
        if (listener != null)
          listener.log(2,
              LogCategory.TABLE.forSource(source.getUserConnectionId()),
              () -> {
                return StringUtils.format("Unable to rename the backup table back to the table '{0}' for restoration. Error: {1}", true, new Object[] {
                    targetName.getPath(),
                    StringUtils.describe(ex)
                });
              });
        throw ex;
      }

      Bulk.commitTransaction(source, true, tempTableMode, listener);
    } catch (Exception ex) {
      Bulk.rollbackTransaction(source, true, tempTableMode, listener, ex);
      throw ex;
    } finally {
      Bulk.setAutoCommit(source, isOriginalAutoCommit);
    }
  }  
}
