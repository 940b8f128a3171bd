package LorbeVel;

import java.nio.charset.Charset;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Builds the result of a SHOW statement of a MySQL-protocol session: the databases of the server,
 * the tables or the columns of a database (read from the connection serving it), or the
 * variables of a scope, each filtered by the LIKE pattern. The other forms answer their columns
 * with no rows.
 */
final class InformationSchemaBuilder
{
    private static final String[][] COLUMNS = {
        { "Database" }, { "Database" }, { "Name" }, { "Tables_in_" },
        { "Field", "Type", "Null", "Key", "Default", "Extra" }, { "Field", "Type", "Null", "Key", "Default", "Extra" },
        { "Table", "Non_unique", "Key_name", "Column_name" }, { "Table", "Non_unique", "Key_name", "Column_name" },
        { "Variable_name", "Value" }, { "Variable_name", "Value" },
        { "Id", "User", "Host", "db", "Command", "Time", "State", "Info" },
        { "Collation", "Charset", "Id", "Default", "Compiled", "Sortlen" },
        { "Charset", "Description", "Default collation", "Maxlen" }, { "Level", "Code", "Message" },
        { "Level", "Code", "Message" }, { "Engine", "Support", "Comment" }, { "Table", "Create Table" },
        { "Grants" }, { "Privilege", "Context", "Comment" } };

    private final ServerContext server;

    private final Charset charset;

    private BackendConnection connection;

    private String databaseName;

    private ExprParser statement;

    /**
     * @param server the server of the session
     * @param informationSchema the connection of INFORMATION_SCHEMA, read when no other is set
     * @param charset the charset the text columns are sent in
     */
    InformationSchemaBuilder(ServerContext server, BackendConnection informationSchema, Charset charset)
    {
        this.server = server;
        this.connection = informationSchema;
        this.charset = charset;
    }

    public void setDatabaseName(String databaseName)
    {
        this.databaseName = databaseName;
    }

    public void setConnection(BackendConnection connection)
    {
        if (connection != null)
            this.connection = connection;
    }

    public void setStatement(ExprParser statement)
    {
        this.statement = statement;
    }

    public ResultCursor2 build() throws Exception
    {
        ShowStatement show = (ShowStatement) statement.getStatement();
        int kind = show.getKind();
        String database = show.getDatabaseName() != null ? show.getDatabaseName() : databaseName;

        String[] names = COLUMNS[kind].clone();
        String kindName = ShowStatement.KINDS[kind];
        if (kindName.equals("TABLES"))
        {
            names[0] = "Tables_in_" + database;
            if (show.isFull())
                names = new String[] { names[0], "Table_type" };
        }
        ColumnMetadata[] columns = new ColumnMetadata[names.length];
        for (int i = 0; i < names.length; i++)
            columns[i] = ResultColumns.forVariable(names[i], charset)[0];

        Vector<Parameters> rows = new Vector<Parameters>();
        if (kindName.equals("DATABASES") || kindName.equals("SCHEMAS"))
        {
            for (String name : server.privileges.names())
                addRow(rows, show, names, name);
        }
        else if (kindName.equals("TABLES") || kindName.equals("TABLE STATUS"))
        {
            for (EntityMetadata table : connection.getTables(null, null, null))
                addRow(rows, show, names, table.getName(), "BASE TABLE");
        }
        else if (kindName.equals("COLUMNS") || kindName.equals("FIELDS"))
        {
            for (ColumnSpec column : connection.getColumns(null, null, show.getTableName()))
            {
                // the column's MySQL type and nullability (kept as searchable), as INFORMATION_SCHEMA.COLUMNS gives them
                int[] dims = new int[2];
                MySqlTypes.typeNameAndSize(column.getDataType(), dims);
                addRow(rows, show, names, column.getColumn(), MySqlTypes.mysqlColumnType(column.getDataType(), column.getPrecision(), dims[0], dims[1], false), column.isSearchable() ? "YES" : "NO",
                    column.isKey() ? "PRI" : "", column.getDefaultValue(), column.isAutoIncrement() ? "auto_increment" : "");
            }
        }
        else if (kindName.equals("VARIABLES") || kindName.equals("STATUS"))
        {
            SessionVariables variables = kindName.equals("STATUS") ? server.statusVariables
                : server.getVariables(show.getScope());
            for (String name : variables.names())
                addRow(rows, show, names, name, variables.get(name));
        }
        return new ResultCursor2(database, columns, rows);
    }

    /** Adds a row of the values, in column order, when its first value matches the LIKE pattern. */
    private static void addRow(Vector<Parameters> rows, ShowStatement show, String[] names, String... values)
        throws Exception
    {
        if (show.getPattern() != null && !like(values[0], show.getPattern()))
            return;
        VariableHolder row = new VariableHolder();
        // A null value is left unset, so the row reads it as null.
        for (int i = 0; i < names.length && i < values.length; i++)
            if (values[i] != null)
                row.put(names[i], values[i]);
        rows.add(row);
    }

    /** SQL LIKE without regard to case: '%' matches any text, '_' one character. */
    private static boolean like(String text, String pattern)
    {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray())
        {
            if (c == '%')
                regex.append(".*");
            else if (c == '_')
                regex.append('.');
            else
                regex.append(Pattern.quote(String.valueOf(c)));
        }
        return text != null && Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).matches();
    }
}
