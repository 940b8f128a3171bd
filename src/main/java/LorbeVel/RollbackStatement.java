package LorbeVel;

/** 
 * Represents a ROLLBACK statement. 
 */
public class RollbackStatement extends Node {

    /** Represents the option provided to the savepoint command */
    private String savepointName;

    public RollbackStatement(final BaseSqlTransformer transformer) {
        super(transformer);
    }

    public RollbackStatement(final ConnectionWrapper3 cmd, 
                             final BaseSqlTransformer transformer) 
        throws Exception {

        // Super class. 
        super(transformer);

        // Parses "ROLLBACK [savepoint]". At most one token is accepted after the keyword; any
        // second token is an error.
        cmd.setName("ROLLBACK");

        ColumnSet token = cmd.getFirstItem();
        if (!token.isEnd()) {

            savepointName = token.text;

            token = cmd.getFirstItem();
            if (!token.isEnd()) {
                throw Messages2.error("Unexpected token encountered: [{0}].", 
                    token.text);
            }
        }
    }

    /** 
     * Gets the name of the target savepoint. 
     */
    public String getSavepointName() {
        return savepointName;
    }

    /**
     * Does nothing when visited; the statement only carries the parsed savepoint name.
     */
    @Override
    public void execute(final NodeVisitor2 visitor) 
        throws Exception {
    }

    /**
     * Creates a copy of this object. 
     */
    @Override
    public Object clone() {

        // The null transformer is acceptable only because copyFrom below fills in the state from
        // this object.
        final RollbackStatement stmt = 
            new RollbackStatement(null);

        stmt.copyFrom(this);
        
        return stmt;
    }

    @Override
    protected void copyFrom(final AbstractDatabaseCatalog toCopy) {
        
        // Super
        super.copyFrom(toCopy);
        
        this.savepointName = 
            ((RollbackStatement)toCopy).getSavepointName();
    }

}
