package LorbeVel;

/**
 * Receives a comparison predicate found by a criteria source.
 */
public interface CriteriaListener
{
    void fireCriteria(final ColumnFactory source, final ComparisonPredicate predicate) throws Exception;
}
