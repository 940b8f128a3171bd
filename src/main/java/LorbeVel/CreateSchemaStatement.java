package LorbeVel;

class CreateSchemaStatement extends BaseStatement2 {
    @Override
    public CacheResultSet executeStatement() throws Exception {
        this.statement = this.prepareStatement(this.getProvider(),
                new QueryRef(this.commandText, this.commandArguments, null, null));
        CacheResultSet result = this.getProvider().executeQuery(
                this.statement, this.parameters, this.options);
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
        if (this.readOnly) {
            this.reject(1, "CREATE SCHEMA");
        }
    }
}
