package LorbeVel;

final class ObjectKindParser
{
    private final ConnectionWrapper3 lexer;
    private ObjectKind kind = ObjectKind.TABLE;

    public ObjectKindParser(ConnectionWrapper3 lexer)
    {
        this.lexer = lexer;
    }

    /**
     * Consumes the keyword only when it is TABLE, FUNCTION or PROCEDURE; otherwise the kind stays
     * TABLE and nothing is consumed.
     */
    public void parse() throws Exception {
		ColumnSet word = this.lexer.getNextItem();
        if (word.isKeyword("TABLE"))
        {
            this.kind = ObjectKind.TABLE;
            this.lexer.getFirstItem();
        }
        else if (word.isKeyword("FUNCTION"))
        {
            this.kind = ObjectKind.FUNCTION;
            this.lexer.getFirstItem();
        }
        else if (word.isKeyword("PROCEDURE"))
        {
            this.kind = ObjectKind.PROCEDURE;
            this.lexer.getFirstItem();
        }
    }

    public ObjectKind getKind()
    {
        return this.kind;
    }
}
