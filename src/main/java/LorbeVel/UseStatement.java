package LorbeVel;

public class UseStatement extends Node {
    private String table;

    public UseStatement(ConnectionWrapper3 tokenContext, BaseSqlTransformer sqlTransformer) throws Exception {
        super(sqlTransformer);
        tokenContext.setName("USE");
        // The name must be set before SysVarUtils processes the tokens.
        SysVarUtils.process(this, tokenContext);
        this.table = tokenContext.getFirstItem().text;
        // Throws when the token context is closed or has no first item text. The message gives the
        // token count.
        if (!tokenContext.isOpen() || this.table == null) {
            throw tokenContext.getError(Messages2.format("Syntax error near [{0}]", Integer.valueOf(tokenContext.getCount())));
        }
    }

    /**
     * Used only by clone; copyFrom fills in every field afterwards.
     */
    private UseStatement(BaseSqlTransformer sqlTransformer) {
        super(sqlTransformer);
    }

    @Override // LorbeVel.AbstractDatabaseCatalog
    public void execute(NodeVisitor2 visitor) throws Exception {
    }

    public String getTable() {
        return this.table;
    }

    @Override // java.lang.Object, LorbeVel.AbstractDatabaseCatalog
    public Object clone() {
        UseStatement useStatement = new UseStatement(null);
        useStatement.copyFrom(this);
        return useStatement;
    }

    @Override // LorbeVel.AbstractDatabaseCatalog
    protected void copyFrom(AbstractDatabaseCatalog other) {
        super.copyFrom(other);
        this.table = ((UseStatement) other).table;
    }
}
