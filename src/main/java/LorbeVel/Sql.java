package LorbeVel;

import java.util.Locale;

/**
 * A SQL statement: its text and the statement tree parsed from it. The dialect's transformer
 * parses the statements of its own; otherwise the statement kind is taken from the leading
 * keyword, and the statement class for that kind parses the text. Text whose
 * kind has no tree here stays unparsed and is passed on as text. A statement built from a tree
 * gets its text from the tree. {@link ExprParser} is the statement made by the parse methods.
 */
public class Sql implements CopyableObject
{
    private String text;
    private final BaseSqlTransformer context;
    private AbstractDatabaseCatalog node;
    private QueryType queryType;
    private Action operation = Action.UNKNOWN;
    private boolean parsed;
    /** The error the text failed to parse with, or null. */
    public Exception error;

    public Sql(String sql)
    {
        this(sql, null, QueryType.UNKNOWN);
    }

    public Sql(String sql, BaseSqlTransformer context, QueryType queryType)
    {
        this.text = sql;
        this.context = context;
        this.queryType = queryType == null ? QueryType.UNKNOWN : queryType;
    }

    /**
     * A statement for an already built tree.
     */
    public Sql(AbstractDatabaseCatalog node)
    {
        this.context = node == null ? null : node.getContext();
        this.node = node;
        this.parsed = true;
        this.queryType = typeOf(node);
        this.operation = actionOf(this.queryType);
    }

    public static Sql parse(String sql) throws Exception
    {
        return ExprParser.parse(sql, null);
    }

    public static Sql of(String sql) throws Exception
    {
        return ExprParser.parse(sql, null);
    }

    /**
     * Parses the text (once) and returns the statement tree, or null when the text is not parsed
     * into a tree or fails to parse (see {@link #getError()}).
     */
    public Node parse()
    {
        if (this.parsed)
            return (Node) this.node;
        this.parsed = true;
        try
        {
            this.node = parseText();
        }
        catch (Exception e)
        {
            this.error = e;
        }
        return (Node) this.node;
    }

    private AbstractDatabaseCatalog parseText() throws Exception
    {
        String[] words = leadingWords(this.text);
        // The JDBC procedure call escape, {call name(...)} or {? = call name(...)}, is a CALL.
        String first = this.text != null && CALL_ESCAPE.matcher(this.text).lookingAt() ? "CALL" : words[0];
        String second = words[1];
        AbstractDatabaseCatalog result = null;
        // The dialect parses the statements of its own first; for others it returns null.
        if (this.context != null)
        {
            result = this.context.transformRoot(tokens());
            if (result != null)
            {
                this.queryType = typeOf(result);
                this.operation = actionOf(first);
                return result;
            }
        }
        if (first.equals("SELECT") || first.equals("WITH") || first.equals("("))
        {
            this.queryType = QueryType.SELECT;
            result = TokenParser.parseStatement(tokens(), this.context);
        }
        else if (first.equals("INSERT"))
        {
            this.queryType = second.equals("SELECT") ? QueryType.SELECTINTO : QueryType.INSERT;
            result = new InsertStatement(tokens(), this.context);
        }
        else if (first.equals("UPDATE"))
        {
            this.queryType = QueryType.UPDATE;
            result = new SubqueryTable(new Tokenizer(this.text), this.context);
        }
        else if (first.equals("DELETE"))
        {
            this.queryType = QueryType.DELETE;
            result = new NestedQuery(new Tokenizer(this.text), this.context);
        }
        else if (first.equals("CREATE"))
        {
            this.queryType = QueryType.CREATE;
            if (second.equals("TABLE"))
                result = new CreateTableStatement(tokens(), this.context);
            else if (second.equals("VIEW") || second.equals("LOCAL") || second.equals("DERIVED"))
                result = new CreateViewStatement(afterKeyword(), this.context);
            else if (second.equals("DATABASE"))
                result = new CreateDatabaseStatement(afterKeyword());
        }
        else if (first.equals("DROP") && (second.equals("TABLE") || second.equals("VIEW") || second.equals("LOCAL") || second.equals("DERIVED")))
        {
            this.queryType = QueryType.DROP;
            result = new CreateRelationStatement(tokens(), this.context);
        }
        else if (first.equals("TRUNCATE"))
        {
            result = new TruncatePartitionsStatement(new Tokenizer(this.text), this.context);
        }
        else if (first.equals("CALL"))
        {
            this.queryType = QueryType.EXEC;
            result = new CallStatement(tokens(), this.context);
        }
        else if (first.equals("EXEC") || first.equals("EXECUTE"))
        {
            this.queryType = QueryType.EXEC;
            result = new ParameterizedCall(tokens(), this.context);
        }
        else if (first.equals("USE"))
        {
            result = new UseStatement(tokens(), this.context);
        }
        else if (first.equals("UPSERT"))
        {
            this.queryType = QueryType.UPSERT;
            result = new UpsertCommand(tokens(), this.context);
        }
        else if (first.equals("GETDELETED"))
        {
            // GETDELETED FROM table [WHERE ...]: the rows the table gives as deleted, read as the query of all its columns.
            this.queryType = QueryType.GETDELETED;
            result = TokenParser.parseStatement(new Tokenizer("SELECT *" + this.text.substring(this.text.toUpperCase(Locale.ROOT).indexOf(first) + first.length())), this.context);
        }
        else if (first.equals("MERGE"))
        {
            this.queryType = QueryType.UPSERT;
            result = new MergeStatement(tokens(), this.context);
        }
        else if (first.equals("ROLLBACK"))
        {
            result = new RollbackStatement(tokens(), this.context);
        }
        else if (first.equals("EXPLAIN"))
        {
            result = new ExplainStatement(new Tokenizer(this.text), this.context);
        }
        else if (first.equals("CHECKCACHE"))
        {
            this.queryType = QueryType.CHECKCACHE;
            result = new CheckCacheStatement(new Tokenizer(this.text), this.context);
        }
        else if (first.equals("CACHE") || first.equals("REPLICATE"))
        {
            this.queryType = keywordType(first);
            result = new CacheStatement(new Tokenizer(this.text), this.context);
        }
        else
        {
            this.queryType = keywordType(first);
        }
        if (result == null && this.queryType == QueryType.UNKNOWN)
            this.queryType = QueryType.UNPARSED;
        this.operation = actionOf(first);
        return result;
    }

    private static final java.util.regex.Pattern CALL_ESCAPE =
            java.util.regex.Pattern.compile("\\s*\\{\\s*(\\?\\s*=\\s*)?call\\b", java.util.regex.Pattern.CASE_INSENSITIVE);

    private ConnectionWrapper3 tokens()
    {
        return new Tokenizer(this.text);
    }

    /**
     * Tokens of the text past its leading keyword, for the statements that start reading after it.
     */
    private ConnectionWrapper3 afterKeyword() throws Exception
    {
        ConnectionWrapper3 tokens = tokens();
        tokens.getFirstItem();
        return tokens;
    }

    /**
     * The first two words of the text, upper case, after comments; "(" for a parenthesised
     * query.
     */
    private static String[] leadingWords(String sql)
    {
        String[] words = { "", "" };
        int i = 0;
        int n = sql == null ? 0 : sql.length();
        for (int w = 0; w < 2 && i < n; w++)
        {
            while (i < n)
            {
                if (Character.isWhitespace(sql.charAt(i)))
                    i++;
                else if (sql.startsWith("--", i))
                {
                    int end = sql.indexOf('\n', i);
                    i = end < 0 ? n : end + 1;
                }
                else if (sql.startsWith("/*", i))
                {
                    int end = sql.indexOf("*/", i + 2);
                    i = end < 0 ? n : end + 2;
                }
                else
                    break;
            }
            if (i < n && sql.charAt(i) == '(')
            {
                words[w] = "(";
                i++;
                continue;
            }
            int start = i;
            while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_'))
                i++;
            words[w] = sql.substring(start, i).toUpperCase(Locale.ROOT);
            if (start == i)
                break;
        }
        return words;
    }

    private static QueryType keywordType(String keyword)
    {
        switch (keyword)
        {
            case "UPDATE": return QueryType.UPDATE;
            case "DELETE": return QueryType.DELETE;
            case "UPSERT":
            case "REPLACE": return QueryType.UPSERT;
            case "DROP": return QueryType.DROP;
            case "ALTER": return QueryType.ALTERTABLE;
            case "REPLICATE": return QueryType.REPLICATE;
            case "CACHE": return QueryType.CACHE;
            case "GETDELETED": return QueryType.GETDELETED;
            default: return QueryType.UNKNOWN;
        }
    }

    private static Action actionOf(String keyword)
    {
        switch (keyword)
        {
            case "SELECT":
            case "WITH":
            case "(": return Action.SELECT;
            case "INSERT": return Action.INSERT;
            case "UPDATE": return Action.UPDATE;
            case "DELETE": return Action.DELETE;
            case "UPSERT":
            case "REPLACE": return Action.UPSERT;
            case "MERGE": return Action.MERGE;
            case "GETDELETED": return Action.GETDELETED;
            case "EXEC":
            case "EXECUTE": return Action.EXEC;
            case "CALL": return Action.CALL;
            default: return Action.UNKNOWN;
        }
    }

    private static Action actionOf(QueryType type)
    {
        switch (type)
        {
            case SELECT: return Action.SELECT;
            case INSERT: return Action.INSERT;
            case UPDATE: return Action.UPDATE;
            case DELETE: return Action.DELETE;
            case EXEC: return Action.EXEC;
            default: return Action.UNKNOWN;
        }
    }

    private static QueryType typeOf(AbstractDatabaseCatalog node)
    {
        if (node instanceof AbstractLoadStatement)
            return QueryType.SELECT;
        if (node instanceof InsertStatement)
            return QueryType.INSERT;
        if (node instanceof CreateTableStatement || node instanceof CreateViewStatement
                || node instanceof CreateDatabaseStatement)
            return QueryType.CREATE;
        if (node instanceof CallStatement || node instanceof ParameterizedCall)
            return QueryType.EXEC;
        if (node instanceof SubqueryTable)
            return QueryType.UPDATE;
        if (node instanceof NestedQuery)
            return QueryType.DELETE;
        if (node instanceof MergeStatement)
            return QueryType.UPSERT;
        if (node instanceof CreateRelationStatement)
            return QueryType.DROP;
        if (node instanceof CheckCacheStatement)
            return QueryType.CHECKCACHE;
        return node == null ? QueryType.UNKNOWN : QueryType.UNPARSED;
    }

    /**
     * The SQL text; for a statement built from a tree, the SQL of the tree.
     */
    public String getText()
    {
        if (this.text == null && this.node != null)
            this.text = this.node.toString();
        return this.text;
    }

    public String getDescription()
    {
        return this.getText();
    }

    public BaseSqlTransformer getContext()
    {
        return this.context;
    }

    public QueryType getQueryType()
    {
        this.parse();
        return this.queryType;
    }

    public QueryType getType()
    {
        return this.getQueryType();
    }

    public Action getOperation()
    {
        this.parse();
        return this.operation;
    }

    public Action getAction()
    {
        return this.getOperation();
    }

    public boolean isWriteOperation()
    {
        QueryType type = this.getQueryType();
        return type == QueryType.INSERT || type == QueryType.UPDATE || type == QueryType.UPSERT
                || type == QueryType.DELETE;
    }

    public boolean isProcedure()
    {
        return this.getQueryType() == QueryType.EXEC;
    }

    public boolean isProcedureCall()
    {
        return this.isProcedure();
    }

    public boolean isCallSyntax()
    {
        return this.parse() instanceof CallStatement;
    }

    public Boolean isExec()
    {
        return Boolean.valueOf(this.getOperation() == Action.EXEC || this.getOperation() == Action.CALL);
    }

    /**
     * True when the text holds no statement.
     */
    public boolean isEmpty()
    {
        return this.node == null && (this.text == null || this.text.trim().isEmpty());
    }

    /**
     * Applies the normalization rules the normalizer enables to the statement tree, and marks the
     * normalizer changed when a rule rewrote it.
     */
    public void applyNormalizer(ValueNormalizer normalizer, SchemaAccess connection) throws Exception
    {
        if (normalizer.isEnabled(OrToInRewriter.RULE) && new OrToInRewriter().processStatement(this))
            normalizer.markChanged();
        if (normalizer.isEnabled(AliasConflictDetector.RULE) && this instanceof ExprParser
                && new AliasConflictDetector((ExprParser) this, false).fix())
            normalizer.markChanged();
    }

    public Exception getError()
    {
        this.parse();
        return this.error;
    }

    public Exception getParseError()
    {
        return this.getError();
    }

    /** The statement tree, or null. */
    public Node getStatement()
    {
        return this.parse();
    }

    /** The first table the statement reads or writes (with the tables joined to it), or null. */
    public Expression getTables()
    {
        Node statement = getStatement();
        return statement == null ? null : statement.getSchema();
    }

    public Node getNode()
    {
        return this.parse();
    }

    public Node getRoot()
    {
        return this.parse();
    }

    public Node getTopNode()
    {
        return this.parse();
    }

    /** The query of a SELECT statement, or null. */
    public AbstractLoadStatement getSelect()
    {
        AbstractDatabaseCatalog root = this.parse();
        return root instanceof AbstractLoadStatement ? (AbstractLoadStatement) root : null;
    }

    public AbstractLoadStatement getQuery()
    {
        return this.getSelect();
    }

    public AbstractLoadStatement getQueryBody()
    {
        return this.getSelect();
    }

    public AbstractLoadStatement getLoadStatement()
    {
        return this.getSelect();
    }

    /** The statement as a single SELECT, or null. */
    public SelectNode getTree()
    {
        AbstractDatabaseCatalog root = this.parse();
        return root instanceof SelectNode ? (SelectNode) root : null;
    }

    public SelectNode getRootNode()
    {
        return this.getTree();
    }

    public SelectNode getBody()
    {
        return this.getTree();
    }

    public InsertStatement getInsert()
    {
        AbstractDatabaseCatalog root = this.parse();
        return root instanceof InsertStatement ? (InsertStatement) root : null;
    }

    public InsertStatement getInsertClause()
    {
        return this.getInsert();
    }

    public InsertStatement getInsertStatement()
    {
        return this.getInsert();
    }

    /** The UPDATE statement, or null. */
    public SubqueryTable getUpdateClause()
    {
        AbstractDatabaseCatalog root = this.parse();
        return root instanceof SubqueryTable ? (SubqueryTable) root : null;
    }

    public SubqueryTable getUpdateStatement()
    {
        return this.getUpdateClause();
    }

    /** The DELETE statement, or null. */
    public NestedQuery getDeleteClause()
    {
        AbstractDatabaseCatalog root = this.parse();
        return root instanceof NestedQuery ? (NestedQuery) root : null;
    }

    public NestedQuery getDeleteStatement()
    {
        return this.getDeleteClause();
    }

    public NestedQuery getCatalog()
    {
        return this.getDeleteClause();
    }

    /** The MERGE (upsert) statement, or null. */
    public MergeStatement getUpsertClause()
    {
        AbstractDatabaseCatalog root = this.parse();
        return root instanceof MergeStatement ? (MergeStatement) root : null;
    }

    public MergeStatement getUpsertStatement()
    {
        return this.getUpsertClause();
    }

    /** The ALTER TABLE statement, or null. */
    public DataStatement getAlterTable()
    {
        AbstractDatabaseCatalog root = this.parse();
        return root instanceof DataStatement ? (DataStatement) root : null;
    }

    public CreateTableStatement getCreateTable()
    {
        AbstractDatabaseCatalog root = this.parse();
        return root instanceof CreateTableStatement ? (CreateTableStatement) root : null;
    }

    /** The DROP TABLE (or VIEW) statement, or null. */
    public CreateRelationStatement getDropTable()
    {
        AbstractDatabaseCatalog root = this.parse();
        return root instanceof CreateRelationStatement ? (CreateRelationStatement) root : null;
    }

    public CallStatement getCallStatement()
    {
        AbstractDatabaseCatalog root = this.parse();
        return root instanceof CallStatement ? (CallStatement) root : null;
    }

    /** The procedure a CALL or EXEC statement runs, or null. */
    public Node getProcedureNode()
    {
        AbstractDatabaseCatalog root = this.parse();
        return root instanceof CallStatement || root instanceof ParameterizedCall ? (Node) root : null;
    }

    public Node getProcedureCall()
    {
        return this.getProcedureNode();
    }

    public Node getFunctionCall()
    {
        return this.getProcedureNode();
    }

    public String getProcedureName()
    {
        Node procedure = this.getProcedureNode();
        return procedure == null ? null : procedure.getName();
    }

    /** The table the statement reads or writes, or null. */
    public Expression getTable()
    {
        AbstractDatabaseCatalog root = this.parse();
        return root == null ? null : root.getSchema();
    }

    public String getTableName()
    {
        Expression table = this.getTable();
        return table == null ? null : table.getName();
    }

    public ExplainStatement getExplain()
    {
        AbstractDatabaseCatalog root = this.parse();
        return root instanceof ExplainStatement ? (ExplainStatement) root : null;
    }

    @Override
    public Object clone()
    {
        Sql copy = this.newInstance(this.text, this.context, this.queryType);
        copy.parsed = this.parsed;
        copy.node = this.node == null ? null : (AbstractDatabaseCatalog) this.node.clone();
        copy.operation = this.operation;
        copy.error = this.error;
        return copy;
    }

    /**
     * A new, unparsed statement of this kind.
     */
    protected Sql newInstance(String sql, BaseSqlTransformer context, QueryType queryType)
    {
        return new Sql(sql, context, queryType);
    }

    @Override
    public String toString()
    {
        return this.getText();
    }
}
