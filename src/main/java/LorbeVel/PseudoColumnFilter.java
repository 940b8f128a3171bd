package LorbeVel;

/**
 * The pseudo columns a connection is configured to expose (its PseudoColumns property): each entry
 * is a column name, optionally qualified by its table.
 */
final class PseudoColumnFilter
{
    private final String[] entries;

    PseudoColumnFilter(Connection2 connection)
    {
        this.entries = connection.getStringArray(ConnectionProperty2.PseudoColumns);
    }

    /**
     * True when an entry names the column. An entry without a table, or a table given as null or
     * blank, matches on the column name alone; names compare without case, and entries that fail
     * to parse are skipped.
     */
    boolean accepts(String table, String column)
    {
        if (this.entries == null)
            return false;
        for (String entry : this.entries)
        {
            try
            {
                ColumnRef ident = TokenParser.parseColumnRef(new Tokenizer(entry));
                if (ident == null)
                    continue;
                String tableName = ident.getTableName();
                if ((StringUtils.isBlank(tableName) || StringUtils.isBlank(table) || StringUtils.equalsIgnoreCase(table, tableName))
                        && StringUtils.equalsIgnoreCase(column, ident.getColumnName()))
                    return true;
            }
            catch (Exception ex)
            {
            }
        }
        return false;
    }
}
