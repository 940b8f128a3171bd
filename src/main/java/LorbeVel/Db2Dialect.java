package LorbeVel;

import java.util.Iterator;

/**
 * Dialect for DB2 that turns ALTER TABLE column actions into SQL text and parses them back,
 * delegating every other statement to the base transformer.
 */
public class Db2Dialect
    extends BaseSqlTransformer
{
    private SqlDialect options = SqlDialect.DEFAULT;

    /**
     * Type names that the type parser accepts in column definitions; a name listed twice does no
     * harm since it is only used for matching.
     */
    private static final String TYPE_NAMES[] =
    {
        "SMALLINT",
        "INTEGER",
        "INT",
        "BIGINT",
        "DECIMAL",
        "DEC",
        "NUMERIC",
        "NUM",
        "FLOAT",
        "REAL",
        "DOUBLE",
        "DECFLOAT",
        "CHARACTER",
        "CHAR",
        "VARCHAR",
        "CHARACTER VARYING",
        "CHAR VARYING",
        "CLOB",
        "CHAR",
        "GRAPHIC",
        "VARGRAPHIC",
        "DBCLOB",
        "NCHAR",
        "NATIONAL CHAR",
        "NATIONAL CHARACTER",
        "NVARCHAR",
        "NCHAR VARYING",
        "CHARACTER",
        "NCLOB",
        "BLOB",
        "DATE",
        "TIME",
        "TIMESTAMP",
        "XML",
        "DB2SECURITYLABEL",
    };

    public Db2Dialect()
    {
        this(null);
    }

    /**
     * The given dialect is copied, so changes made to it afterwards do not affect this instance;
     * null falls back to a copy of the default dialect.
     */
    public Db2Dialect(SqlDialect dialect)
    {
        if (dialect == null)
        {
            this.options = SqlDialect.DEFAULT.copy();
        }
        else
        {
            this.options = dialect.copy();
        }
    }

    @Override
    public String printTable(Expression name)
        throws Exception
    {
        StringBuilder builder = new StringBuilder();
        // A table with no name prints as an empty string; otherwise the quoted name comes after a
        // leading space.
        if (name.hasName() == true)
        {
            builder.append(" ");
            builder.append(this.options.quoteIdentifier(name.getName()));
        }
        return builder.toString();
    }

    @Override
    public String printColumn(ColumnSet column)
        throws Exception
    {
        // Quoted identifiers keep their exact text, while unquoted ones are case-normalized.
        if (column.quoted == true)
        {
            return column.text;
        }
        else
        {
            return StringUtils.normalizeCase(column.text);
        }
    }

    @Override
    public String printFrom(UpdateTarget statement)
        throws Exception
    {
        // Only UpdateTarget statements with one of the four column actions are handled here;
        // anything else falls through to the base printer.
        if (statement instanceof UpdateTarget)
        {
            UpdateTarget table = statement;
            ColumnList columns = table.getColumns();
            TableChangeType action = table.getAction();
            if (action == TableChangeType.ADD_COLUMN)
            {
                // Each of ADD, ALTER and DROP requires exactly one column and throws
                // ConnectorException for zero columns or several.
                if (columns.size() != 1)
                    throw new ConnectorException("DB2Dialect",
                        "Add column action must have one column definition.");

                StringBuffer buffer = new StringBuffer();
                buffer.append(" ADD");

                ColumnDefinition column = (ColumnDefinition)columns.get(0);
                buffer.append(this.printLimit(column));

                return buffer.toString();
            }
            else if (action == TableChangeType.ALTER_COLUMN)
            {
                if (columns.size() != 1)
                    throw new ConnectorException("DB2Dialect",
                        "Alter column action must have one column definition.");

                StringBuffer buffer = new StringBuffer();
                buffer.append(" ALTER");

                ColumnDefinition column = (ColumnDefinition)columns.get(0);
                buffer.append(" ").append(this.options.quoteIdentifier(
                    IdentifierNormalizer.normalize(column.name, this.options)));
                // ALTER only changes the data type, so nullability and primary key flags of the
                // column are not printed here.
                buffer.append(" SET DATA TYPE ").append(
                    SqlSyntax.formatType(column.sqlType, column.label, column.defaultValue));

                return buffer.toString();
            }
            else if (action == TableChangeType.DROP_COLUMN)
            {
                StringBuffer buffer = new StringBuffer();
                buffer.append(" DROP");
                if (columns.size() != 1)
                    throw new ConnectorException("DB2Dialect",
                        "Drop column action must have one column definition.");

                ColumnDefinition column = (ColumnDefinition)columns.get(0);
                buffer.append(" ").append(this.options.quoteIdentifier(
                    IdentifierNormalizer.normalize(column.name, this.options)));

                return buffer.toString();
            }
            else if (action == TableChangeType.RENAME_COLUMN)
            {
                // The cast assumes every RENAME_COLUMN target is a RenameColumnStatement.
                RenameColumnStatement rename = (RenameColumnStatement)table;

                StringBuffer buffer = new StringBuffer();
                buffer.append(" RENAME COLUMN");

                buffer.append(" ").append(this.options.quoteIdentifier(IdentifierNormalizer.normalize
                    (rename.getFrom().getName(), this.options)));
                buffer.append(" TO ").append(this.options.quoteIdentifier(
                    IdentifierNormalizer.normalize(rename.getTo().getName(), this.options)));

                return buffer.toString();
            }
        }
        return super.printFrom(statement);
    }

    @Override
    public UpdateTarget transformFrom(ConnectionWrapper3 tokenizer)
        throws Exception
    {
        // The next token is peeked first and consumed with getFirstItem only after it matches a
        // keyword, so the base parser still sees it when nothing matches.
        ColumnSet token = tokenizer.getNextItem();
        if (token.matches("ADD") == true)
        {
            ColumnList columns = new ColumnList();
            tokenizer.getFirstItem();
            columns.add(this.transformLimit(tokenizer));
            return new AddColumnStatement(columns, false, false);
        }
        else if (token.matches("ALTER") == true)
        {
            ColumnList columns = new ColumnList();
            tokenizer.getFirstItem();
            if (tokenizer.getNextItem().matches("COLUMN") == true)
            {
                tokenizer.getFirstItem();
            }
            ColumnSet name = tokenizer.getFirstItem();
            ColumnDefinition column = new ColumnDefinition();
            column.name = SqlSyntax.toIdentifier(name, this);
            // If ALTER is not followed by SET DATA, the code falls through to the base parser
            // after the name has already been consumed.
            if (tokenizer.getNextItem().matches("SET") == true)
            {
                tokenizer.getFirstItem();
                if (tokenizer.getNextItem().matches("DATA") == true)
                {
                    tokenizer.getFirstItem();
                    tokenizer.setPath("TYPE");
                    // Only the first type argument becomes the label; any further arguments are
                    // dropped for ALTER.
                    NamedValues result = SqlSyntax.parseType(tokenizer,
                        this.TYPE_NAMES);
                    column.sqlType = result.getName();
                    if (result.getValues().length >= 1)
                        column.label = result.getValues()[0];
                    columns.add(column);
                    return new AlterColumnStatement(columns);
                }
            }
        }
        else if (token.matches("DROP") == true)
        {
            ColumnList columns = new ColumnList();
            tokenizer.getFirstItem();
            if (tokenizer.getNextItem().matches("COLUMN") == true)
            {
                tokenizer.getFirstItem();
            }
            ColumnSet name = tokenizer.getFirstItem();
            ColumnDefinition column = new ColumnDefinition();
            column.name = SqlSyntax.toIdentifier(name, this);
            columns.add(column);
            return new DropColumnStatement(columns, false);
        }
        else if (token.matches("RENAME") == true)
        {
            tokenizer.getFirstItem();
            // The COLUMN keyword is optional, so both RENAME COLUMN a TO b and RENAME a TO b are
            // accepted.
            if (tokenizer.getNextItem().matches("COLUMN") == true)
            {
                tokenizer.getFirstItem();
            }

            Assignment from = TokenParser.parseName(tokenizer, this);

            tokenizer.setPath("TO");
            ColumnSet token1 = tokenizer.getFirstItem();

            String to = SqlSyntax.toIdentifier(token1, this);

            return new RenameColumnStatement(from, new Assignment(to));
        }
        return super.transformFrom(tokenizer);
    }

    @Override
    public String printLimit(ColumnDefinition column)
        throws Exception
    {
        StringBuilder builder = new StringBuilder();
        builder.append(" ").append(this.quoteIdentifier3(column.name));
        builder.append(" ").append(SqlSyntax.formatType(column.sqlType,
            column.label, column.defaultValue));

        // Primary key columns always print NOT NULL, even when they are flagged as nullable.
        if (column.nullable == false || column.primaryKey == true)
        {
            builder.append(" NOT NULL");
        }

        if (StringUtils.isNullOrEmpty(column.comment) == false)
        {
            // The comment field is what is printed after DEFAULT.
            builder.append(" DEFAULT ").append(column.comment);
        }

        return builder.toString();
    }

    /**
     * Builds a PRIMARY KEY(a, b) clause from the flagged columns in list order; with no key
     * columns the base printer is used.
     */
    @Override
    public String printParameters(ColumnList<ColumnDefinition> columns)
        throws Exception
    {
        StringBuilder builder = new StringBuilder();
        Iterator iterator = columns.iterator();
        while (iterator.hasNext() == true)
        {
            ColumnDefinition column = (ColumnDefinition)iterator.next();
            if (column.primaryKey == true)
            {
                if (builder.length() > 0)
                    builder.append(", ");

                builder.append(this.quoteIdentifier3(column.name));
            }
        }

        if (builder.length() > 0)
        {
            builder.insert(0, "PRIMARY KEY(");
            builder.append(")");
            return builder.toString();
        }

        return super.printParameters(columns);
    }

    @Override
    public ColumnDefinition transformLimit(ConnectionWrapper3 tokenizer)
        throws Exception
    {
        ColumnSet name = tokenizer.getFirstItem();
        ColumnDefinition column = new ColumnDefinition();
        column.name = this.printColumn(name);
        // The first type argument goes into label and the second into defaultValue, so
        // DECIMAL(10,2) yields 10 and 2.
        NamedValues types = SqlSyntax.parseType(tokenizer, this.TYPE_NAMES);
        column.sqlType = types.getName();
        if (types.getValues().length >= 1)
            column.label = types.getValues()[0];

        if (types.getValues().length >= 2)
            column.defaultValue = types.getValues()[1];

        // PRIMARY KEY has to come before NOT NULL; the reverse order is not recognized by this
        // method.
        ColumnSet token = tokenizer.getNextItem();
        if (token.matches("PRIMARY") == true)
        {
            tokenizer.getFirstItem();
            tokenizer.setPath("KEY");
            column.primaryKey = true;
        }

        token = tokenizer.getNextItem();
        if (token.matches("NOT") == true)
        {
            tokenizer.getFirstItem();
            tokenizer.setPath("NULL");
            column.nullable = false;
        }
        return column;
    }

    @Override
    public String printExpression(Expression2 expression)
        throws Exception
    {
        if (expression instanceof AliasExpression)
        {
            AliasExpression function = (AliasExpression)expression;
            // Only NEGATE calls get a context built from this dialect's options; other functions
            // use the base printer.
            if (StringUtils.equalsIgnoreCase(function.getFunctionName(), "NEGATE"))
            {
                Database context = Database.createWithSettings(this);
                context.setTransaction(this.options);
                return SqlSyntax.formatExpression(function, context);
            }
        }

        return super.printExpression(expression);
    }

    /**
     * Normalizes a name and then quotes it with the dialect's options.
     */
    private String quoteIdentifier3(String name)
    {
        return this.options.quoteIdentifier(IdentifierNormalizer.normalize(name, this.options));
    }
}
