package LorbeVel;

class UseClause extends Node
{

    public UseClause(Tokenizer pTokenizer, ConnectionContext pContext)
            throws Exception {
        super(pContext);
        pTokenizer.setName("USE");
        SysVarUtils.process(this, pTokenizer);
        // The name is the first token left after parsing the USE statement.
        name2 = pTokenizer.getFirstItem().text;
    }

    private UseClause() {
        super(null);
    }

    public String getDatabaseName() {
        return name2;
    }

    /**
     * Intentionally does nothing when executed.
     */
    @Override
    public void execute(NodeVisitor2 pContext)
            throws Exception {
    }

    @Override
    public Object clone() {
        UseClause useclause = new UseClause();
        useclause.copyFrom(this);
        return useclause;
    }

    @Override
    protected void copyFrom(Node pSource) {
        super.copyFrom(pSource);
        name2 = ((UseClause) pSource).name2;
    }

    private String name2;
}
