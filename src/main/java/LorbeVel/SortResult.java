package LorbeVel;

import java.util.Collection;

/**
 * The sorted rows of a sort buffer together with their keys, in the same order.
 */
final class SortResult
{
    final Collection<Target> values;
    final Collection<SortKey> keys;

    SortResult(Collection<Target> values, Collection<SortKey> keys)
    {
        this.values = values;
        this.keys = keys;
    }
}
