package LorbeVel;

class CreateSchemaStatement extends Executor {
    @Override
    public ResultSet2 execute() throws Exception {
        this.command = this.prepare(this.connection.getSourceMetadata(),
                new QueryRef(this.statement, this.flags, null, null));
        ResultSet2 result = this.connection.getSourceMetadata().executeQuery(
                this.command, this.parameters, this.options);
        // The cache reset is opt-in and off by default. If it fails, the error is logged at level
        // 3 and the statement's result is still returned.
        if (this.connection.getBooleanOption(ConnectionProperty2.ResetSchemaCacheOnDDL, false)) {
            try {
                this.resetSchemaCache();
            } catch (Exception ex) {
                this.connection.log(3, LogCategory.STATEMENT,
                        "Resetting cache in CREATE SCHEMA statement is failed. " +
                                "Error: " + StringUtils.describeException(ex));
            }
        }
        return result;
    }

    @Override
    public void validate() throws Exception {
        super.validate();
        // The permission check runs only after the base validation has passed.
        if (this.checkPermissions) {
            this.checkPermission(1, "CREATE SCHEMA");
        }
    }
}
