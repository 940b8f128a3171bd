package LorbeVel;

import java.util.List;

/**
 * Counts the rows a data-changing query affects, by running a count query or by reading the affected rows.
 */
interface RowsCounter
{
    int executeCount(SchemaAccess querySource, QueryRef request) throws Exception;

    int readAffectedRows(SchemaAccess querySource, QueryRef request, List<Parameters> rows) throws Exception;
}
