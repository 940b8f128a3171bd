package LorbeVel;

/**
 * Runs DROP SCHEMA and, when configured, resets the schema cache so later metadata reads no longer
 * see the dropped schema.
 */
class DropSchemaStatement extends BaseStatement2 {
    @Override
    public ResultSet2 run() throws Exception {
        handle = createHandle(this.getConnection(), new QueryRef(catalogName, schemaName, null, null));

        ResultSet2 resultSet = getConnection().executeQuery(handle, parameters, timeout);

        if (session.getBoolean(ConnectionProperty2.ResetSchemaCacheOnDDL, false)) {
            // A failed cache reset is logged and does not fail the statement, which has already
            // run.
            try {
                resetSchemaCache();
            } catch (Exception e) {
                session.log(3, LogCategory.GENERAL, "Resetting cache in DROP SCHEMA statement is failed. Error: " + StringUtils.exceptionMessage(e));
            }
        }

        return resultSet;
    }

    @Override
    public void checkAccess() throws Exception {
        super.checkAccess();

        // The DROP SCHEMA permission is checked only when permission checks are on.
        if (checkPermissions)
            requirePermission(1, "DROP SCHEMA");
    }
}
