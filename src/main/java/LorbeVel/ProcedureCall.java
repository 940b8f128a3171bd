package LorbeVel;

/**
 * A call of a stored procedure made from a query: the query that names it, the parameters bound to
 * that query, and the run that gives the procedure's result set.
 */
public interface ProcedureCall
{
    void setQuery(QueryRef query);

    void setParameters(ParamList parameters);

    /** Runs the procedure and returns its rows; maxRows is passed on to the data source as given. */
    ResultSet2 execute(int maxRows) throws Exception;
}
