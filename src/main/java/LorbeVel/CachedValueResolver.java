package LorbeVel;

/**
 * A column-mapped result set whose values are read through the column converters.
 */
public class CachedValueResolver extends ColumnMappedResultSet
{

    /**
     * Establishes the resource with the columns mapped to the base field names.
     *
     * @param connectedTo The settings for the connection.
     * @param uses        The catalog.
     * @param base        The results for the query.
     */
    public CachedValueResolver(ConnectionContext2 connectedTo, AbstractDatabaseCatalog uses, ResultSet2 base)
    {
        super(connectedTo, uses, base);
    }

    /**
     * Creates a column; the name is ignored.
     *
     * @param i The column position.
     * @param relStr Unused.
     * @param c The details for the column.
     * @param seq The reader for the field.
     */
    @Override
    protected ColumnSpec createColumnWithName(int i, String relStr, Column c, ValueExpression seq) throws Exception
    {
        // relStr is dropped, so columns keep their base field names.
        return super.createDefaultColumn(i, c, seq);
    }

    @Override
    protected boolean isColumnIgnored()
    {
        return true;
    }

    /**
     * Provides the value for a column for the current row.
     *
     * @param columnIndex The column position.
     * @param forType The type needed by the caller (<code>-99</code> for the unconverted value).
     * @param originalType The type passed on to the conversion.
     */
    @Override
    protected Object getValue(int columnIndex, int forType, int originalType) throws Exception
    {
        if (source == null)
            return null;

        Object theRetVal = null;
        // A mapped index (zero or more) reads through the base results; -1 means the value comes
        // from the column's converter.
        int x = columnIndexMap[columnIndex];
        if (x > -1)
            theRetVal = readValue(columnIndex, forType, x);
        else
        {
            ValueExpression sequence = converters[columnIndex];

            try
            {
                theRetVal = sequence.evaluate(statement, source);
            } catch (Exception e)
            {
                // The error is logged before it is rethrown, so the log has the original cause.
                if (logger != null)
                    logger.log(0, LogCategory.ERROR, e);
                throw ErrorFactory5.wrap(e);
            }

            // -99 asks for the value exactly as the converter returned it.
            if (forType == -99)
                return theRetVal;
            else
            {
                ResolvedType fmt;
                try
                {
                    fmt = sequence.resolveType(statement);
                } catch (Exception e)
                {
                    if (logger != null)
                        logger.log(0, LogCategory.ERROR, e);
                    throw ErrorFactory5.wrap(e);
                }
                int tos = fmt == null ? FormatSpec.DEFAULT.sqlType : TypeMapper.toSqlType(fmt.sqlType);

                // When the format's type already matches the requested type, no conversion is
                // done.
                if (forType == tos)
                    return theRetVal;

                //Convert the value to the requested type.
                return convertValue(
                        forType, originalType, theRetVal, sequence, tos);
            }
        }

        return theRetVal;
    }

}
