package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows a cross-applied sub-query is run with: the columns of the outer query it refers to
 * (QueryResolver2.resolveSubqueryRefs), kept with the sub-query by the resolver's walker.
 */
class ResultRows
{
    private final List<SubqueryExpr> references;

    ResultRows(List<SubqueryExpr> references)
    {
        this.references = references == null ? new ArrayList<SubqueryExpr>() : references;
    }
}
