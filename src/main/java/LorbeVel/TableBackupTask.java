package LorbeVel;

/**
 * Backup and restore table data.
 *
 *  - {@link #runWithLog(TableName, Context2)} - LOCK TABLE  ⇒ BACKUP TABLE  ⇒ COMMIT TABLE
 *  - {@link #run(TableName)}          - LOCK TABLE  ⇒ CLEAR TABLE ⇒ RESTORE TABLE ⇒ DROP BACKUP ⇒ COMMIT TABLE
 *
 *  RESTORE TABLE runs only after BACKUP TABLE has completed.
 *
 */
class TableBackupTask extends BackupTableOperation
{
  private boolean forceRecreate;

  /**
   * Constructor of the {@link TableBackupTask}.
   *
   * @param connection The data access holding the table.
   *
   * @param forceRecreate Whether the backup table is recreated.
   *
   * @param listener If the listener is not null then operation errors are reported to it.
   */
  public TableBackupTask(AbstractRealDbDataAccess connection, boolean forceRecreate, Logger2 listener)
  {
    super(connection, forceRecreate, listener);

    this.forceRecreate = forceRecreate;
  }


  /**
   * Backup the table.
   *
   */
  @Override
  public void runWithLog(TableName table, Context2 context) throws Exception
  {
    // A backup is taken only from state 1; a second call before a restore returns without doing
    // anything.
    if (!hasState(1))
      return;

    backupTable = createBackupTable(table);

    // The auto-commit mode is captured before the transaction starts and put back in finally, on
    // success or failure.
    boolean autoCommit = source.isAutoCommit();

    try
    {
      Bulk.beginTransaction(source, true, forceRecreate, listener);

      try
      {
        backupTable = source.createTempTable(Expression.builder(table.getPrefix(), table.getSuffix(), table.getName()).build(), backupTable, true, context);
      }
      catch(Exception e)
      {
        if (listener != null)
        {
            listener.log(2,
                         LogCategory.TABLE_BACKUP.forConnection(source.getUserConnectionId()),
                         () -> StringUtils.format(
                                  "Unable to create the backup table of the '{0}' for backup. Error: {1}",
                                  true,
                                  new Object[]{table.getPath(),StringUtils.errorMessage(e)}
                                )
                        );
        }

        throw e;
      }

      try
      {
        Bulk.copyRows(source, table, backupTable);

        // The state moves to 2 only after the rows are copied, so a failed copy leaves run() a
        // no-op.
        state = 2;
      }
      catch (Exception e)
      {
        if (listener != null)
        {
            listener.log(2,
                         LogCategory.TABLE_BACKUP.forConnection(source.getUserConnectionId()),
                         () -> StringUtils.format(
                                  "Unable to merge the original table '{0}' to the backup table for backup. Error: {1}",
                                  true,
                                  new Object[]{table.getPath(),StringUtils.errorMessage(e)}
                                )
                        );
        }

        throw e;
      }

      Bulk.commitTransaction(source, true, forceRecreate, listener);
    }
    catch(Exception e)
    {
      // Any failure from either step is rolled back and rethrown, so the caller sees the original
      // exception.
      Bulk.rollbackTransaction(source, true, forceRecreate, listener, e);

      throw e;
    }
    finally
    {
      Bulk.setAutoCommit(source, autoCommit);
    }
  }

  /**
   * Restore the backup body to the table.
   *
   */
  @Override
  public void run(TableName table) throws Exception
  {
    // A restore runs only after a successful backup; otherwise it returns silently.
    if (!hasState(2))
      return;

    boolean autoCommit = source.isAutoCommit();

    try
    {
      Bulk.beginTransaction(source, true, forceRecreate, listener);

      try
      {
        // The original rows are cleared before the copy back, all within one transaction, so a
        // failed copy rolls back the clear too.
        Bulk.clearRows(source, table);
      }
      catch (Exception e)
      {
        if (listener != null)
        {
            listener.log(2,
                         LogCategory.TABLE_BACKUP.forConnection(source.getUserConnectionId()),
                         () -> StringUtils.format(
                                  "Unable to clear rows of the original table '{0}'. Error: {1}",
                                  true,
                                  new Object[]{table.getPath(),StringUtils.errorMessage(e)}
                                )
                        );
        }

        throw e;
      }

      try
      {
        Bulk.copyRows(source, backupTable, table);

        drop(table);

        // The state returns to 1 only after the copy and drop succeed, allowing a new backup; on
        // failure it stays 2 so a restore can be retried.
        state = 1;
      }
      catch (Exception e)
      {
        if (listener != null)
        {
            listener.log(2,
                         LogCategory.TABLE_RESTORE.forConnection(source.getUserConnectionId()),
                         () -> StringUtils.format(
                                  "Unable to merge the backup table back to the original table '{0}' for restoration. Error: {1}",
                                  true,
                                  new Object[]{table.getPath(),StringUtils.errorMessage(e)}
                                )
                        );
        }

        throw e;
      }

      Bulk.commitTransaction(source, true, forceRecreate, listener);
    }
    catch(Exception e)
    {
      Bulk.rollbackTransaction(source, true, forceRecreate, listener, e);

      throw e;
    }
    finally
    {
      Bulk.setAutoCommit(source, autoCommit);
    }
  }
}
