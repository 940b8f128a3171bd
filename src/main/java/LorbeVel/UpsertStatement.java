package LorbeVel;

/**
 * Implementation of a SQL UPSERT statement command.
 */
class UpsertStatement extends UpdateCommand {

    /**
     * Checks the UPSERT permission when permissions are checked and the statement has an upsert target.
     * 
     * @throws Exception if the base step fails
     */
    @Override
    public void validate() throws Exception {
        super.validate();
        
        if (!checkPermissions)
            return;
        
        // The UPSERT permission is checked only when the statement has an upsert target.
        if (statement.getUpsertStatement() != null)
            checkPermission(8, "UPSERT");
    }

    /**
     * Prepares the upsert statement for execution when the statement is not ready.
     * 
     * @throws Exception if preparation fails
     */
    @Override
    public void prepare() throws Exception {
        //
        // Check if infrastructure needs to be built (no command prepared yet)
        if (command == null) {
            //
            // Resolve the table, normalize the values and pick the mode
            super.prepare();
         
            //
            // Load the key columns (cached by loadColumns)
            if (table != null)
                loadColumns();
        }
    }
    
    /**
     * Upsert statements are never batched.
     * 
     * @return false
     */
    @Override
    protected boolean isBatchEnabled() {
        // Batching is turned off for upserts whatever the context says.
        return false;
    }
}
