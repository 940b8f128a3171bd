package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * A SQL statement made by parsing its text: see {@link Sql}.
 */
public class ExprParser extends Sql
{
    public ExprParser(String sql)
    {
        super(sql);
    }

    public ExprParser(String sql, BaseSqlTransformer context, QueryType queryType)
    {
        super(sql, context, queryType);
    }

    /**
     * A statement for an already built tree.
     */
    public ExprParser(AbstractDatabaseCatalog node)
    {
        super(node);
    }

    /**
     * Applies the given rules (the DummyTable rule) to a parsed statement that reads no table: it
     * reads the one-row table DUAL, so clause analysis that reads the FROM table can run on it.
     */
    public static void addDummyTable(ExprParser statement, SettingsProvider2 settings, List<String> rules)
    {
        Node node = statement == null ? null : statement.parse();
        if (node != null && node.getSchema() == null && rules != null && !rules.isEmpty())
            node.setSchema(Expression.builder("DUAL").build());
    }

    /**
     * Parses the text; a text that fails to parse throws its parse error.
     */
    public static ExprParser parse(String sql) throws Exception
    {
        return parse(sql, null);
    }

    public static ExprParser parse(String sql, BaseSqlTransformer context) throws Exception
    {
        ExprParser statement = new ExprParser(sql, context, QueryType.UNKNOWN);
        statement.parse();
        if (statement.error != null)
            throw statement.error;
        return statement;
    }

    public static ExprParser fromSql(String sql) throws Exception
    {
        return parse(sql);
    }

    /**
     * A statement for a tree built by the program.
     */
    public static ExprParser fromStatement(AbstractDatabaseCatalog statement)
    {
        return new ExprParser(statement);
    }

    /**
     * Parses each statement of a script (see {@link #split}); a statement that fails to parse
     * throws its error. Identifiers are read with the standard quotes whatever the dialect.
     */
    public static ExprParser[] parseAll(String script, SqlDialect dialect) throws Exception
    {
        ExprParser[] statements = split(script);
        for (ExprParser statement : statements)
        {
            statement.parse();
            if (statement.error != null)
                throw statement.error;
        }
        return statements;
    }

    /**
     * Parses each statement of a script with a dialect's SQL context, which reads the dialect's own
     * statements first; a statement that fails to parse keeps its error (getError).
     */
    public static ExprParser[] parseAll(String script, BaseSqlTransformer context)
    {
        ExprParser[] statements = split(script);
        for (int i = 0; i < statements.length; i++)
        {
            statements[i] = new ExprParser(statements[i].getText(), context, QueryType.UNKNOWN);
            statements[i].parse();
        }
        return statements;
    }

    /**
     * Splits a script on the semicolons outside quotes, brackets and comments into its
     * statements; empty statements are dropped. The statements are parsed when first used.
     */
    public static ExprParser[] split(String script)
    {
        List<ExprParser> statements = new ArrayList<ExprParser>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        for (int i = 0; i < script.length(); i++)
        {
            char c = script.charAt(i);
            if (quote != 0)
            {
                current.append(c);
                if (c == quote)
                    quote = 0;
            }
            else if (c == '\'' || c == '"' || c == '`')
            {
                quote = c;
                current.append(c);
            }
            else if (c == '[')
            {
                quote = ']';
                current.append(c);
            }
            else if (c == '-' && i + 1 < script.length() && script.charAt(i + 1) == '-')
            {
                int end = script.indexOf('\n', i);
                end = end < 0 ? script.length() : end;
                current.append(script, i, end);
                i = end - 1;
            }
            else if (c == '/' && i + 1 < script.length() && script.charAt(i + 1) == '*')
            {
                int end = script.indexOf("*/", i + 2);
                end = end < 0 ? script.length() : end + 2;
                current.append(script, i, end);
                i = end - 1;
            }
            else if (c == ';')
            {
                addStatement(statements, current);
            }
            else
            {
                current.append(c);
            }
        }
        addStatement(statements, current);
        return statements.toArray(new ExprParser[0]);
    }

    private static void addStatement(List<ExprParser> statements, StringBuilder text)
    {
        String sql = text.toString().trim();
        if (!sql.isEmpty())
            statements.add(new ExprParser(sql));
        text.setLength(0);
    }

    /**
     * The statement as the query the sync status table keys a replication's runs by: SELECT * FROM
     * the table of a CACHE or REPLICATE statement, else the statement's own SELECT.
     */
    public SelectNode toFilter() throws Exception
    {
        Node root = getStatement();
        if (root instanceof CacheStatement)
            return parse("SELECT * FROM " + Expression.builder(((CacheStatement) root).getCacheName()).build().getPath()).getTree();
        return getTree();
    }

    @Override
    protected Sql newInstance(String sql, BaseSqlTransformer context, QueryType queryType)
    {
        return new ExprParser(sql, context, queryType);
    }
}
