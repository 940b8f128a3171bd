package LorbeVel;

/**
 * What parsing a statement prepared over the MySQL protocol yields for the EntryTable: its
 * parameters (filters, in the order of their markers) and the columns of its result
 * (subclauses).
 */
final class ParseResult
{
    private final Param[] filters;
    private final ColumnSpec[] subclauses;

    ParseResult(Param[] filters, ColumnSpec[] subclauses)
    {
        this.filters = filters == null ? new Param[0] : filters;
        this.subclauses = subclauses == null ? new ColumnSpec[0] : subclauses;
    }

    Param[] getFilters()
    {
        return this.filters;
    }

    ColumnSpec[] getSubclauses()
    {
        return this.subclauses;
    }
}
