package LorbeVel;

/**
 * Implementation of a SQL UPSERT statement command.
 */
class UpsertStatement extends UpdateCommand {

    /**
     * Checks the UPSERT permission when permissions are checked and a primary key is present.
     * 
     * @throws Exception if the base step fails
     */
    @Override
    public void validate() throws Exception {
        super.validate();
        
        if (!checkPermissions)
            return;
        
        // The UPSERT permission is checked only when the context has a primary key.
        if (context.getPrimaryKey() != null)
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
        // Check if infrastructure needs to be built
        if (!statement.isReady()) {
            //
            // Prepare columns and assignments
            prepareColumns();
         
            //
            // Load data column values
            if (hasColumns())
                cachedColumns = loadColumns();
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
