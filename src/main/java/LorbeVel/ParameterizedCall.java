package LorbeVel;

/**
 * Parses a procedure call whose arguments may be named, as name = value, or unnamed, with no
 * surrounding parentheses.
 */
public class ParameterizedCall extends Node {
    private ColumnList<Column> parameters;

    public ParameterizedCall(ConnectionWrapper3 parser, BaseSqlTransformer context) throws Exception {
        super(context);

        parser.getFirstItem();
        parseName(parser);
        parseParameters(parser);
    }

    public ParameterizedCall(BaseSqlTransformer context) {
        super(context);
    }

    @Override
    public void execute(NodeVisitor2 visitor) throws Exception {
        this.schema.accept(visitor);
    }

    @Override
    public ColumnList<Column> createItems() {
        // Parsed parameters replace the default item list when present.
        if (parameters != null)
            return parameters;
        else
            return super.createItems();
    }

    @Override
    public Object clone() {
        ParameterizedCall copy = new ParameterizedCall(null);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(Node src) {
        super.copyFrom(src);

        ParameterizedCall node = (ParameterizedCall) src;
        // Parameters are cloned so the copy and the original do not share one list.
        parameters = node.parameters == null ? null : (ColumnList) node.parameters.clone();
    }

    protected void parseName(ConnectionWrapper3 parser) throws Exception {
        TableName objName = TokenParser.parseTableName(parser, context);

        if (StringUtils.isNullOrEmpty(objName.getName()))
            throw parser.getError(Messages2.get("Expected stored procedure name but statement ended prematurely."));

        this.name = objName.getName();
        this.schema = TableName.builder(objName.getPrefix(), objName.getSuffix(), this.name).build();
    }

    protected void parseParameters(ConnectionWrapper3 parser) throws Exception {
        // No parameters are parsed when the parser reports isOpen.
        if (parser.isOpen())
            return;

        Token next = Token.of(parser.getNextItem());

        // A terminator right after the name means a call without arguments; the token is consumed.
        if (next.isTerminator()) {
            parser.getFirstItem();
            return;
        }

        parameters = new ColumnList();

        while (!parser.isOpen()) {
            Expression2 varExpr = null;

            Expression2 namedExpr = null;

            Token token = Token.of(parser.getNextItem());

            // Extract either named or unnamed placeholders
            if (token.type == TokenType.Parameter) {
                // With ?, the placeholder is the name when "= value" follows; otherwise the
                // placeholder itself is the value.
                if (token.is("?")) {
                    varExpr = TokenParser.parseExpression(parser, this);

                    namedExpr = parseValue(parser);
                    if (namedExpr == null) {
                        namedExpr = varExpr;
                        varExpr = null;
                    }
                } else {
                    // A named placeholder without "= value" is recorded as a plain argument and
                    // listed in tables.
                    varExpr = new ColumnExpression(token.text);

                    parser.getFirstItem();

                    namedExpr = parseValue(parser);
                    if (namedExpr == null) {
                        tables.add((ColumnExpression) varExpr);
                        namedExpr = varExpr;
                        varExpr = null;
                    }
                }
            } else if (token.type == TokenType.Identifier || token.type == TokenType.Keyword) {
                varExpr = new ColumnExpression(token.text);
                String n = token.text;

                parser.getFirstItem();

                namedExpr = parseValue(parser);
                if (namedExpr == null) {
                    // A bare identifier or keyword without "= value" is taken as a string literal
                    // value, not a column.
                    namedExpr = new ColumnExpression(null, new LiteralValue(ValueType.STRING, n));
                    tables.add((ColumnExpression) namedExpr);
                    varExpr = null;
                }
            } else {
                // Any other token is a literal whose type follows the token type; unknown types
                // become strings.
                if (token.type == TokenType.Number)
                    namedExpr = new ColumnExpression(ValueType.NUMBER, token.text);
                else if (token.type == TokenType.Bool)
                    namedExpr = new ColumnExpression(ValueType.BOOLEAN, token.text);
                else if (token.type == TokenType.Null)
                    namedExpr = new ColumnExpression(LiteralValue.nullValue());
                else
                    namedExpr = new ColumnExpression(ValueType.STRING, token.text);

                tables.add((ColumnExpression) namedExpr);
                parser.getFirstItem();
            }

            // The name is set only for named arguments; positional ones have a null name.
            ColumnRef ref = new ColumnRef(
                    varExpr != null ? ((ColumnExpression) varExpr).getName() : null,
                    namedExpr);

            parameters.add(ref);

            Token end = Token.of(parser.getNextItem());
            // Arguments are comma separated; any other token ends the list.
            if (!end.is(","))
                break;

            parser.getFirstItem();
        }
    }

    private Expression2 parseValue(ConnectionWrapper3 parser) throws Exception {
        // Returns null unless the next token is "=", so callers tell named from positional by the
        // result.
        Token next = Token.of(parser.getNextItem());

        Expression2 valueExpr = null;

        if (next.is("=")) {
            parser.getFirstItem();

            Token valueTok = Token.of(parser.getNextItem());

            // A token that can start an expression is parsed in full; otherwise a single literal
            // token is taken.
            if (valueTok.isExpressionStart())
                valueExpr = TokenParser.parseExpression(parser, this);
            else if (valueTok.type == TokenType.Number) {
                valueExpr = new ColumnExpression(ValueType.NUMBER, valueTok.text);
                parser.getFirstItem();
            } else if (valueTok.type == TokenType.Null) {
                valueExpr = new ColumnExpression(LiteralValue.nullValue());
                parser.getFirstItem();
            } else if (valueTok.type == TokenType.Bool) {
                valueExpr = new ColumnExpression(ValueType.BOOLEAN, valueTok.text);
                parser.getFirstItem();
            } else {
                valueExpr = new ColumnExpression(ValueType.STRING, valueTok.text);
                parser.getFirstItem();
            }
        }

        return valueExpr;
    }
}
