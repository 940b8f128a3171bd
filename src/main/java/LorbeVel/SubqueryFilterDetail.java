package LorbeVel;

/**
 * What a JOIN_SUBQUERY_FILTER_EXECUTION retry needs: the {@code x IN (SELECT ...)} filter to run
 * ahead of the query, and the converter that writes each value the sub-query returns as the text
 * of a literal.
 */
class SubqueryFilterDetail
{
    private final ValueConverter converter;
    private final ConstantPredicate predicate;

    SubqueryFilterDetail(ValueConverter converter, ConstantPredicate predicate)
    {
        this.converter = converter;
        this.predicate = predicate;
    }

    ValueConverter getConverter()
    {
        return converter;
    }

    ConstantPredicate getPredicate()
    {
        return predicate;
    }
}
