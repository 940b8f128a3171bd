package LorbeVel;

/**
 * Parses a procedure call statement: a name, then an optional parenthesised argument list.
 */
public class CallStatement extends Node {
    public CallStatement(ConnectionWrapper3 parser, BaseSqlTransformer context) throws Exception {
        super(context);

        // The JDBC escape {call name(...)} or {? = call name(...)}: the braces (and the return
        // value's marker, read from the call's row as an output) around the CALL.
        boolean escape = parser.getNextItem().is("{");
        if (escape) {
            parser.getFirstItem();
            if (parser.getNextItem().is("?")) {
                parser.getFirstItem();
                parser.setPath("=");
            }
        }
        parser.getFirstItem();
        parseName(parser);

        // The argument list is parsed only when the next token is an opening parenthesis.
        if (parser.getNextItem().is(Token.OPEN_PAREN.text)) {
            parser.getFirstItem();
            parseParameters(parser);
        }
        if (escape)
            parser.setPath("}");
    }

    public CallStatement(BaseSqlTransformer context) {
        super(context);
    }

    private void parseName(ConnectionWrapper3 parser) throws Exception {
        TableName objName = TokenParser.parseTableName(parser, context);

        // A missing name means the statement ended too early and is reported as a parse error.
        if (StringUtils.isNullOrEmpty(objName.getName()))
            throw parser.getError(Messages2.get("Expected stored procedure name but statement ended prematurely."));

        this.name = objName.getName();
        this.schema = TableName.builder(objName.getPrefix(), objName.getSuffix(), this.name).build();
    }

    private void parseParameters(ConnectionWrapper3 parser) throws Exception {
        while (true) {
            Expression2 param = TokenParser.parseExpression(parser, this);
            if (param == null)
                break;

            // Allowed arguments are accepted unchanged; column expressions are recorded in tables;
            // anything else is an error.
            if (TokenParser.isAllowedArgument(param)) {
            } else if (param instanceof ColumnExpression) {
                tables.add((ColumnExpression) param);
            } else {
                throw parser.getError(Messages2.format("Expected '?' but found: {0}.", new Object[]{parser.getCurrentItem().text}));
            }

            Token next = Token.of(parser.getNextItem());
            // Arguments are comma separated; any other token ends the list.
            if (!next.is(","))
                break;

            parser.getFirstItem();
        }

        // The list must be closed by a closing parenthesis.
        parser.setPath(Token.CLOSE_PAREN.text);
    }

    @Override
    public void execute(NodeVisitor2 visitor) throws Exception {
        this.schema.accept(visitor);
    }

    public String getProcedureName() {
        return name;
    }

    @Override
    public Object clone() {
        // Copies carry no context; copyFrom fills in the state from the source node.
        CallStatement copy = new CallStatement(null);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(Node node) {
        super.copyFrom(node);
    }
}
