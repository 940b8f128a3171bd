package LorbeVel;

/**
 * Runs DROP SCHEMA and, when configured, resets the schema cache so later metadata reads no longer
 * see the dropped schema.
 */
class DropSchemaStatement extends Executor {
    @Override
    public ResultSet2 execute() throws Exception {
        command = prepare(connection.getSourceMetadata(), new QueryRef(statement, flags, null, null));

        ResultSet2 resultSet = connection.getSourceMetadata().executeQuery(command, parameters, options);

        if (connection.getBoolean(ConnectionProperty2.ResetSchemaCacheOnDDL, false)) {
            // A failed cache reset is logged and does not fail the statement, which has already
            // run.
            try {
                resetSchemaCache();
            } catch (Exception e) {
                connection.log(3, LogCategory.GENERAL, "Resetting cache in DROP SCHEMA statement is failed. Error: " + StringUtils.exceptionMessage(e));
            }
        }

        return resultSet;
    }

    @Override
    public void validate() throws Exception {
        super.validate();

        // The DROP SCHEMA permission is checked only when permission checks are on.
        if (checkPermissions)
            checkPermission(1, "DROP SCHEMA");
    }
}
