package LorbeVel;

/**
 * Combines the per-column criteria of two conditions: AND (or the values of one row, which must
 * all hold) conjoins them key by key, OR (or alternative rows) disjoins them. Each gives null when
 * no criteria survive.
 */
final class CriteriaMerger
{
    private CriteriaMerger()
    {
    }

    static CriteriaMap mergeAnd(CriteriaMap left, CriteriaMap right, PropagationMode mode, MetadataResolver resolver) throws Exception
    {
        return left.propagateValues(right, mode, resolver);
    }

    static CriteriaMap mergeValues(CriteriaMap left, CriteriaMap right, PropagationMode mode, MetadataResolver resolver) throws Exception
    {
        return mergeAnd(left, right, mode, resolver);
    }

    static CriteriaMap mergeOr(CriteriaMap left, CriteriaMap right, PropagationMode mode, MetadataResolver resolver) throws Exception
    {
        return left.propagateEither(right, mode, resolver);
    }

    static CriteriaMap mergeEither(CriteriaMap left, CriteriaMap right, PropagationMode mode, MetadataResolver resolver) throws Exception
    {
        return mergeOr(left, right, mode, resolver);
    }
}
