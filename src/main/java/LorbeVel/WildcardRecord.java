package LorbeVel;

import java.util.Comparator;

/**
 * A record that stands for any column of its expression's table rather than for one column, so
 * its predicate lists combine with lists over any column (Disjunction.propagate).
 */
class WildcardRecord extends ComparableRecord
{
    WildcardRecord(Expression3 expression, Comparator<ComparableRecord> comparator)
    {
        super(expression, comparator);
    }
}
